/*
 * Checks that one compiler serves both a .xq file's editor input and its text document, and that
 * an edit to the document is recompiled into the mapper model and into the problem markers. The
 * model is attached to the document and registered as the compiler's checker. After a first
 * explicit compile succeeds, an edit that removes a separator must bring the model to a fatal
 * error state and leave one marker at the broken line. The test cleans up its compiler
 * registration and deletes its project at the end.
 */
package workshop.xml.mapper.document.xq.model.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.Test;

import com.bea.wli.ide.compiler.ui.CompilerSvc;
import com.bea.wli.ide.compiler.ui.ICompiler;
import com.bea.wli.ide.mapper.editors.MapperEditor;

/** The compiler of a .xq file, shared by the Source page's document and the mapper model, its checker. */
class XqDataModelCompileTest {

	@Test
	void editsAreRecompiledIntoTheModelAndTheProblemMarkers() throws Exception {
		// The project is created only if it is missing, and it is deleted at the end, so the test
		// can run again in the same workspace.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("compile");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile file = project.getFile("po2inv.xq");
		String xquery = "declare namespace xf = \"urn:x\";\n\ndeclare function xf:po2inv($po as element())\n    as element() {\n"
			+ "    <inv/>\n};\n\ndeclare variable $po as element() external;\n\nxf:po2inv($po)\n";
		file.create(new ByteArrayInputStream(xquery.getBytes(StandardCharsets.UTF_8)), true, null);
		MapperEditor editor = new MapperEditor();
		// The editor is never opened, so it is removed as a resource listener and does not react
		// to workspace changes during the test.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(editor);
		XqDataModel model = new XqDataModel(file, editor);

		ICompiler compiler = CompilerSvc.get().getCompiler(new FileEditorInput(file));
		IDocument document = FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument();
		// The compiler looked up by editor input and the one looked up by the file buffer's
		// document must be the same instance.
		assertSame(compiler, CompilerSvc.get().getCompiler(document));
		AtomicInteger compiled = new AtomicInteger();
		// An event of type 2 counts 1 and any other type counts 100. The explicit compile and the
		// edit's recompile must each give one type-2 event, so any other event pushes the count
		// past 2 and fails the check that follows.
		compiler.addCompilationListener(event -> compiled.addAndGet(event.getType() == 2 ? 1 : 100));
		// The model gets the document before it is registered as checker, so a compile that checks
		// it can read the text.
		model.setDocument(document);
		compiler.registerChecker(model);
		compiler.compile();
		assertEquals(XqDataModel.COMPILATION_ERROR_NONE, model.hasCompilationErrors());
		assertEquals("xf:po2inv", model.getMainFunction().getName());

		// Turning "};" into "}" removes the separator after the function body, which makes the
		// query fatally wrong.
		document.replace(xquery.indexOf("};"), 2, "}");
		// The recompile after the edit is asynchronous. This waits up to 5 seconds for the count
		// to reach 2, dispatching UI events when on the display thread and sleeping otherwise.
		for (long end = System.currentTimeMillis() + 5000; compiled.get() < 2 && System.currentTimeMillis() < end;) {
			if (Display.getCurrent() == null || !Display.getCurrent().readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		assertEquals(2, compiled.get());
		assertEquals(XqDataModel.COMPILATION_ERROR_FATAL, model.hasCompilationErrors());
		IMarker[] markers = file.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals(8, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));

		// cleanup unregisters the compiler, so the lookup by document returns null afterwards.
		compiler.cleanup();
		assertNull(CompilerSvc.get().getCompiler(document));
		project.delete(true, null);
	}
}
