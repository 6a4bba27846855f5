/*
 * Hosts the design page of the mapper editor: a MapView built on the shared XqDataModel, which
 * also serves as the page's selection provider. The dirty state reflects the model's
 * XQuery-changed flag, and the save methods do nothing on this page. The editor also holds a text
 * editor whose undo/redo actions the action bar contributor installs for this page. Context help
 * picks a topic from which pane has focus and whether a mapping is selected.
 */
package com.bea.wli.ide.mapper.editors.design;

import com.bea.ide.common.help.HelpSvc;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.views.designview.MapView;
import workshop.xml.mapper.document.xq.views.designview.MapperNodeSelection;

public class DesignEditor
        extends EditorPart
{
    /**
     * Model shared with the other mapper pages; its change flag drives isDirty.
     */
    XqDataModel model;
    MapView mapView;
    /**
     * Text editor that supplies undo/redo for this page; it stays null until setUndoRedoEditor is
     * called.
     */
    ITextEditor undoRedoEditor;

    public DesignEditor(XqDataModel model)
    {
        this.model = model;
    }

    /**
     * Saving does nothing on this page.
     */
    public void doSave(IProgressMonitor monitor)
    {
    }

    public void doSaveAs()
    {
    }

    public void init(IEditorSite site, IEditorInput input)
            throws PartInitException
    {
        // Site and input must be set here, or getSite() in createPartControl would have nothing to
        // return.
        setSite(site);
        setInput(input);
    }

    public boolean isDirty()
    {
        // The page is dirty exactly when the model reports that the XQuery has changed.
        return model.getXQueryChanged();
    }

    public boolean isSaveAsAllowed()
    {
        return true;
    }

    /**
     * Creates the controls for this editor page.
     */
    public void createPartControl(Composite parent)
    {
        // The map view is created only here, so getMapView returns null until the control exists.
        mapView = new MapView(model, parent, SWT.NONE);
        // Makes the map view's selections visible to the workbench and to the help listener.
        getSite().setSelectionProvider(mapView);

        // The listener is on the parent, so a help request from any control inside it arrives
        // here.
        parent.addHelpListener(new DesignViewHelpListener());
    }

    public void setFocus()
    {
        // The target tree may not exist yet, in which case focus is left unchanged.
        if (mapView.getTargetTree() != null)
        {
            mapView.getTargetTree().getTree().setFocus();
        }
    }

    public MapView getMapView()
    {
        return mapView;
    }

    public void dispose()
    {
        // mapView is null if the control was never created, so there are no listeners to remove.
        if (mapView != null)
        {
            mapView.removeListeners();
        }
    }

    /**
     * Read by the action bar contributor when this page becomes active.
     */
    public void setUndoRedoEditor(ITextEditor undoRedoEditor)
    {
        this.undoRedoEditor = undoRedoEditor;
    }

    public ITextEditor getUndoRedoEditor()
    {
        return undoRedoEditor;
    }

    private class DesignViewHelpListener
            implements HelpListener
    {
        public void helpRequested(HelpEvent helpEvent)
        {
            MapView mapView = getMapView();
            // The current selection decides between the map link topic and the default topic when
            // neither XSD pane has focus.
            MapperNodeSelection selection = (MapperNodeSelection) mapView.getSelection();

            // Checked in order: the source pane first, then the target pane, then the selection.
            if (hasFocus(mapView.getSourceXSDPane()))
            {
                HelpSvc.displayHelp("com.bea.alsb.common.mapper.designView_sourceXSDPane");
            }
            else
            {
                if (hasFocus(mapView.getTargetXSDPane()))
                {
                    HelpSvc.displayHelp("com.bea.alsb.common.mapper.designView_targetXSDPane");
                }
                else
                {
                    if (selection == null || selection.isEmpty())
                    {
                        HelpSvc.displayHelp("com.bea.alsb.common.mapper.designView_default");
                    }
                    else
                    {
                        HelpSvc.displayHelp("com.bea.alsb.common.mapper.designView_mapLink");
                    }
                }
            }
        }

        /** Whether the focus is in the pane, on it or on a control inside it. */
        private boolean hasFocus(Control pane)
        {
            // Walks from the focused control up through its parents; for example, focus on a tree
            // inside the target pane reaches the pane and gives true. With no focused control the
            // loop does not run and the result is false.
            for (Control c = pane.getDisplay().getFocusControl(); c != null; c = c.getParent())
            {
                if (c == pane)
                {
                    return true;
                }
            }
            return false;
        }
    }
}
