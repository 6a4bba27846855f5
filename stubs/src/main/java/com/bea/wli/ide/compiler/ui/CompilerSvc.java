/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.ui), which can't be had:
   one compiler per XQuery file (content type com.bea.alsb.common.mapper.xquery), over the file's shared
   text buffer, so the Source page and the mapper model see the same document and compiler. */
package com.bea.wli.ide.compiler.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.ResourceUtil;

import com.bea.wli.ide.xquery.ui.compiler.XQueryCompiler;

public class CompilerSvc {
	public static final String XQUERY_CONTENT_TYPE = "com.bea.alsb.common.mapper.xquery";

	private static final CompilerSvc INSTANCE = new CompilerSvc();

	private final Map<IPath, ICompiler> byFile = new HashMap<IPath, ICompiler>();
	private final Map<IDocument, ICompiler> byDocument = new HashMap<IDocument, ICompiler>();

	public static CompilerSvc get() {
		return INSTANCE;
	}

	/** The compiler of the input's file, null when it is no XQuery file. */
	public synchronized ICompiler getCompiler(IEditorInput input) {
		IFile file = input == null ? null : ResourceUtil.getFile(input);
		IContentType xquery = Platform.getContentTypeManager().getContentType(XQUERY_CONTENT_TYPE);
		IContentType type = file == null ? null : Platform.getContentTypeManager().findContentTypeFor(file.getName());
		if (type == null || xquery == null || !type.isKindOf(xquery)) {
			return null;
		}
		ICompiler compiler = byFile.get(file.getFullPath());
		if (compiler == null) {
			ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
			try {
				manager.connect(file.getFullPath(), LocationKind.IFILE, null);
			} catch (CoreException e) {
				return null;
			}
			IDocument document = manager.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument();
			compiler = new XQueryCompiler(file, document);
			byFile.put(file.getFullPath(), compiler);
			byDocument.put(document, compiler);
		}
		return compiler;
	}

	/** The compiler of a document got through getCompiler(IEditorInput), else null. */
	public synchronized ICompiler getCompiler(IDocument document) {
		return byDocument.get(document);
	}

	/** Forgets a compiler being cleaned up and releases its file's buffer. */
	public synchronized void release(IFile file, IDocument document) {
		if (byFile.remove(file.getFullPath()) != null) {
			byDocument.remove(document);
			try {
				FileBuffers.getTextFileBufferManager().disconnect(file.getFullPath(), LocationKind.IFILE, null);
			} catch (CoreException e) {
				// already released
			}
		}
	}
}
