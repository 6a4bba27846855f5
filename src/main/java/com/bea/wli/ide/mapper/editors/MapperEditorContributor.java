/*
 * Switches the workbench's global action handlers each time the multipage mapper editor changes
 * pages. Before it installs new handlers it clears the old ones and disposes the helpers made for
 * the previous page. The design page gets undo/redo from its attached text editor. The test page
 * gets a StyledTextActionHandler bound to the test source text, and any other page gets a standard
 * text editor action contributor.
 */
package com.bea.wli.ide.mapper.editors;

import com.bea.wli.ide.mapper.editors.design.DesignEditor;
import com.bea.wli.ide.mapper.editors.test.TestEditor;
import com.bea.wli.ide.mapper.util.StyledTextActionHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class MapperEditorContributor
        extends MultiPageEditorActionBarContributor
{
    /**
     * The page whose handlers are installed now; it lets a repeated call for the same page do
     * nothing.
     */
    private IEditorPart activeEditorPart;

    private StyledTextActionHandler textActionHandler;
    private TextEditorActionContributor sourceEditorActionHandler;


    protected IAction getAction(ITextEditor editor, String actionID)
    {
        // A null editor gives a null action, so that global action has no handler.
        return (editor == null ? null : editor.getAction(actionID));
    }

    /**
     * Removes the action handlers installed for the previously active page.
     *
     * @param bars
     */
    private void resetPrevPageActionHandlers(IActionBars bars)
    {
        // Clears the handlers first so none from the previous page stays bound to the new one.
        bars.clearGlobalActionHandlers();
        if (textActionHandler != null)
        {
            textActionHandler.dispose();
        }
        if (sourceEditorActionHandler != null)
        {
            sourceEditorActionHandler.dispose();
            // Removes status line items that the text editor contributor added for the previous
            // page.
            bars.getStatusLineManager().removeAll();
        }
    }

    public void setActivePage(IEditorPart targetEditor)
    {
        // Re-selecting the same page would otherwise create and dispose handlers for nothing.
        if (activeEditorPart == targetEditor)
        {
            return;
        }

        activeEditorPart = targetEditor;

        IActionBars actionBars = getActionBars();
        // Action bars may be missing before the contributor is initialised; in that case only the
        // active page is recorded.
        if (null != actionBars)
        {

            if (targetEditor instanceof DesignEditor)
            {
                resetPrevPageActionHandlers(actionBars);
                // Undo and redo come from the text editor that was passed to setUndoRedoEditor; if
                // none was set, both actions stay without a handler.
                actionBars.
                        setGlobalActionHandler(
                                ActionFactory.UNDO.getId(),
                                getAction(
                                        ((DesignEditor) targetEditor).getUndoRedoEditor(),
                                        ITextEditorActionConstants.UNDO));
                actionBars.
                        setGlobalActionHandler(
                                ActionFactory.REDO.getId(),
                                getAction(
                                        ((DesignEditor) targetEditor).getUndoRedoEditor(),
                                        ITextEditorActionConstants.REDO));
                // Refreshes the menus and toolbars so they show the newly installed handlers.
                actionBars.updateActionBars();
            }
            else if (targetEditor instanceof TestEditor)
            {
                resetPrevPageActionHandlers(actionBars);
                // A fresh handler is made on each activation and disposed on the next page switch.
                textActionHandler = new StyledTextActionHandler(actionBars);
                // Binds the cut, copy and paste style actions to the test source text widget, then
                // gives it focus so those actions apply at once.
                textActionHandler.addStyledText( ((TestEditor)targetEditor).getTestSourceView().getTextEditor());
                ((TestEditor)targetEditor).getTestSourceView().getTextEditor().setFocus();
                actionBars.updateActionBars();
            }
            else
            {
                resetPrevPageActionHandlers(actionBars);

                // Pages that are not text editors get a contributor with no active editor.
                ITextEditor editor = targetEditor instanceof ITextEditor ? (ITextEditor) targetEditor : null;
                sourceEditorActionHandler = new TextEditorActionContributor();
                // init must come before setActiveEditor so the contributor's actions are tied to
                // these action bars.
                sourceEditorActionHandler.init(actionBars);
                sourceEditorActionHandler.setActiveEditor(editor);
                actionBars.updateActionBars();
            }
        }
    }

}
