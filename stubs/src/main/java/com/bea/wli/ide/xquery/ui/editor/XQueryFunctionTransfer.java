/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.editor), which can't be had:
   drag and drop of a Functions palette node within the workbench (the node itself is kept here,
   the native data is its call template). */
package com.bea.wli.ide.xquery.ui.editor;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

public class XQueryFunctionTransfer extends ByteArrayTransfer {
	private static final String TYPE_NAME = "com.bea.wli.ide.xquery.functionNode";
	private static final int TYPE_ID = registerType(TYPE_NAME);
	private static final XQueryFunctionTransfer INSTANCE = new XQueryFunctionTransfer();

	private XQueryFunctionNode node;

	public static XQueryFunctionTransfer getInstance() {
		return INSTANCE;
	}

	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	public void javaToNative(Object object, TransferData transferData) {
		node = (XQueryFunctionNode) object;
		super.javaToNative(node.getFunction().getBytes(StandardCharsets.UTF_8), transferData);
	}

	public Object nativeToJava(TransferData transferData) {
		return super.nativeToJava(transferData) == null ? null : node;
	}
}
