/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   the maker's binary-format (MFL) engine is not rebuilt; every conversion fails with a message. */
package com.bea.wli.ide.typesystem.core.xsd;

import org.eclipse.core.resources.IFile;

public final class MFLTransformer {

	private MFLTransformer() {
	}

	public static String mflToXML(byte[] mflData, IFile mflFile) throws Exception {
		throw new UnsupportedOperationException("MFL (Format Builder) data is not supported: " + mflFile);
	}

	public static Object xmlToMFL(String xml, IFile mflFile) throws Exception {
		throw new UnsupportedOperationException("MFL (Format Builder) data is not supported: " + mflFile);
	}
}
