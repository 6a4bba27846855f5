/*
 * Drives a MapperDropAdapter against an XQuerySnippetEditor built inside a throwaway SWT shell. It
 * drops a function node from the palette, then drops two paths: the second is dropped onto a
 * selected placeholder. After each stage it checks the editor text, the error and dirty state, the
 * last compilation event and the AST. The helper finds the palette node by scanning the function
 * categories for a signature that starts with the wanted name.
 */
package workshop.xml.mapper.document.xq.views.designview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.ui.XQueryUI;
import com.bea.wli.ide.xquery.ui.editor.XQuerySnippetEditor;
import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

import workshop.xml.mapper.common.model.api.Function;

/** A function dragged from the Functions palette into an expression editor, then paths onto its parameters. */
class MapperDropAdapterTest {

	@Test
	void paletteFunctionDropsAsItsCallWhoseParametersDropsThenFill() {
		// The shell only parents the editor's controls, and disposing it in finally releases them
		// even when an assertion fails.
		Shell shell = new Shell(Display.getDefault());
		try {
			XQuerySnippetEditor editor = new XQuerySnippetEditor(null, "");
			// The controls are created before any drop, so the drops have a viewer and a document
			// to write into.
			editor.createPartControl(shell);
			MapperDropAdapter adapter = new MapperDropAdapter(editor);
			editor.setDropAdapter(adapter);
			List<Boolean> errors = new ArrayList<Boolean>();
			// Records one flag per compilation event: true when the event type is 2 and the editor
			// has errors. Only the last flag is checked below, so events raised while placeholders
			// remain may have recorded true.
			editor.addCompilationListener(event -> errors.add(event.getType() == 2 && editor.hasErrors()));

			assertTrue(adapter.performDrop(function("fn:concat")));
			assertEquals("fn:concat($xs:anyAtomicType?-arg1, $xs:anyAtomicType?-arg2)", editor.getText());
			// The placeholders left by the drop make the text fail to compile, and the drop counts
			// as an edit, so the editor is dirty.
			assertTrue(editor.isDirty() && editor.hasErrors());
			// No range is selected here; the final text shows that this path takes the place of
			// the first placeholder.
			assertTrue(adapter.performDrop("$po/ns0:name"));
			// Selects the whole remaining placeholder, found at the first "$xs" still in the text,
			// so that the next drop replaces exactly it.
			editor.getSourceViewer().setSelectedRange(editor.getText().indexOf("$xs"), "$xs:anyAtomicType?-arg2".length());
			assertTrue(adapter.performDrop("$po/ns0:id"));
			assertEquals("fn:concat($po/ns0:name, $po/ns0:id)", editor.getText());
			assertFalse(editor.hasErrors());
			assertEquals(false, errors.get(errors.size() - 1));
			assertEquals(1, editor.getAstRoot().getChildrenByClass(XQAstExpression.class).size());
			assertEquals("xs:int", Function.getCastFunction("string", "int", XQueryUI.getTypeConversionFunctions()));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Returns null when no category holds the function. Appending "(" keeps a name from matching a
	 * function whose name only begins with it.
	 */
	private static XQueryFunctionNode function(String name) {
		for (XQueryFunctionNode category : XQueryUI.addFunctionCategory(new XQueryFunctionNode[0])) {
			for (Object child : category.getChildren()) {
				if (((XQueryFunctionNode) child).getFunction().startsWith(name + "(")) {
					return (XQueryFunctionNode) child;
				}
			}
		}
		return null;
	}
}
