/*
 * Enables and runs the workbench's global Cut, Copy, Paste, Delete and Select All actions against
 * whichever registered StyledText is currently active. Texts are registered with addStyledText,
 * and a shared listener on each one tracks activation, deactivation and disposal. After each
 * tracked event, every action recomputes its enabled state from the active text's selection,
 * editability and length. A TextAction runs its edit on the active text and then refreshes all
 * five actions. dispose detaches every text and clears only those global handlers that still point
 * at this handler's own actions.
 */
package com.bea.wli.ide.mapper.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Global Cut, Copy, Paste, Delete and Select All handlers acting on the focused
 * StyledText; the StyledText twin of org.eclipse.ui.actions.TextActionHandler.
 */
public class StyledTextActionHandler
{
    /**
     * Operation codes, used as indices into FACTORIES and actions, so their order must match the
     * FACTORIES array.
     */
    private static final int CUT = 0, COPY = 1, PASTE = 2, DELETE = 3, SELECT_ALL = 4;
    private static final ActionFactory[] FACTORIES = {
        ActionFactory.CUT, ActionFactory.COPY, ActionFactory.PASTE, ActionFactory.DELETE, ActionFactory.SELECT_ALL };
    /**
     * Events after which enablement may change: focus moves, caret or selection moves by key or
     * mouse, text edits, and disposal.
     */
    private static final int[] EVENTS = { SWT.Activate, SWT.Deactivate, SWT.KeyUp, SWT.MouseUp, SWT.Selection, SWT.Modify, SWT.Dispose };

    private IActionBars actionBars;
    private List<StyledText> texts = new ArrayList<StyledText>();
    /**
     * The registered text that last received Activate, or null when none has focus.
     */
    private StyledText activeText;
    private TextAction[] actions = new TextAction[FACTORIES.length];

    private Listener listener = new Listener() {
        public void handleEvent(Event e) {
            StyledText text = (StyledText) e.widget;
            if (e.type == SWT.Activate) {
                activeText = text;
            } else if (e.type == SWT.Deactivate && activeText == text) {
                activeText = null;
            } else if (e.type == SWT.Dispose) {
                removeStyledText(text);
            }
            // Runs for every tracked event, including selection and modify events, so enablement
            // follows each caret move and edit.
            update();
        }
    };

    /**
     * Each call replaces whatever global handler the action bars held for the five action ids.
     */
    public StyledTextActionHandler(IActionBars actionBars)
    {
        this.actionBars = actionBars;
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new TextAction(i);
            actionBars.setGlobalActionHandler(FACTORIES[i].getId(), actions[i]);
        }
        // No text is registered yet, so this first refresh disables all five actions.
        update();
    }

    public void addStyledText(StyledText text)
    {
        // Null, disposed and already registered texts are ignored, so the listener is never
        // attached twice to one text.
        if (text == null || text.isDisposed() || texts.contains(text)) {
            return;
        }
        texts.add(text);
        for (int type : EVENTS) {
            text.addListener(type, listener);
        }
        // A text that already has focus when it is added would otherwise stay inactive until its
        // next Activate event.
        if (text.isFocusControl()) {
            activeText = text;
        }
        update();
    }

    public void removeStyledText(StyledText text)
    {
        // Unregistered texts, including a second removal of the same text, return without any
        // change.
        if (!texts.remove(text)) {
            return;
        }
        // Listeners cannot be removed from a disposed SWT widget, so that step is skipped on the
        // Dispose path.
        if (!text.isDisposed()) {
            for (int type : EVENTS) {
                text.removeListener(type, listener);
            }
        }
        if (activeText == text) {
            activeText = null;
        }
        update();
    }

    public void dispose()
    {
        // Iterates over a copy because removeStyledText removes entries from texts.
        for (StyledText text : new ArrayList<StyledText>(texts)) {
            removeStyledText(text);
        }
        for (int i = 0; i < actions.length; i++) {
            // Only handlers still owned by this instance are cleared, so a handler installed later
            // by another party is left in place.
            if (actionBars.getGlobalActionHandler(FACTORIES[i].getId()) == actions[i]) {
                actionBars.setGlobalActionHandler(FACTORIES[i].getId(), null);
            }
        }
    }

    private void update()
    {
        for (TextAction action : actions) {
            action.update();
        }
    }

    private class TextAction extends Action
    {
        private final int op;

        TextAction(int op)
        {
            this.op = op;
            setId(FACTORIES[op].getId());
            setActionDefinitionId(FACTORIES[op].getCommandId());
        }

        void update()
        {
            // A disposed active text is treated the same as having no active text.
            StyledText t = (activeText == null || activeText.isDisposed()) ? null : activeText;
            boolean sel = t != null && t.getSelectionCount() > 0;
            switch (op) {
            case CUT:    setEnabled(sel && t.getEditable()); break;
            case COPY:   setEnabled(sel); break;
            case PASTE:  setEnabled(t != null && t.getEditable()); break;
            // Delete needs a selection or a character after the caret; for example, with the caret
            // at offset 5 in a five-character text and nothing selected, it is disabled.
            case DELETE: setEnabled(t != null && t.getEditable() && (sel || t.getCaretOffset() < t.getCharCount())); break;
            // Select All is enabled whenever the active text holds at least one character, even if
            // it is read-only.
            default:     setEnabled(t != null && t.getCharCount() > 0);
            }
        }

        public void run()
        {
            if (activeText == null || activeText.isDisposed()) {
                return;
            }
            switch (op) {
            case CUT:    activeText.cut(); break;
            case COPY:   activeText.copy(); break;
            case PASTE:  activeText.paste(); break;
            // DELETE_NEXT removes the selection if there is one, otherwise the character after the
            // caret.
            case DELETE: activeText.invokeAction(ST.DELETE_NEXT); break;
            default:     activeText.selectAll();
            }
            // Refreshes after the edit; for example, a cut leaves no selection, so Cut and Copy
            // become disabled.
            StyledTextActionHandler.this.update();
        }
    }
}
