/*
 * Hosts the test page: a source view and a result view side by side in a sash. The result view
 * reports XQuery runs to the source view. currActiveView records which of the two tab views is
 * active. It changes when a view reports activation, when the background is clicked, and through a
 * workbench part listener. That listener deactivates both views when the mapper editor is
 * deactivated, hidden or closed. When the mapper editor is activated on the test tab, it
 * reactivates the last active view, or the source view if there is none. createPartControl
 * registers the listeners and dispose removes them.
 */
package com.bea.wli.ide.mapper.editors.test;

import com.bea.ide.common.help.HelpSvc;
import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.mapper.util.EclipseTabView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.views.testview.TestResultView;
import workshop.xml.mapper.document.xq.views.testview.TestSourceView;
import workshop.xml.mapper.util.IXQTabChangeListener;

public class TestEditor
        extends EditorPart
{
    /**
     * Background colour of the page container.
     */
    protected static RGB BACKGROUND = new RGB(239, 235, 222);

    protected TestSourceView testSourceView;
    protected TestResultView testResultView;
    protected Composite container;
    /**
     * The tab view last marked active; null means neither view is active.
     */
    protected EclipseTabView currActiveView;

    private IPartListener2 partListener = new IPartListener2()
    {

        public void partActivated(IWorkbenchPartReference partRef)
        {
            // getPart(false) avoids restoring a part that has not been created yet.
            IWorkbenchPart part = partRef.getPart(false);
            // page index 2 is the test page of the mapper editor
            if (part instanceof MapperEditor
                    && ((MapperEditor) part).getActivePageIndex() == IXQTabChangeListener.TEST_TAB)
            {
                // With no view remembered, the source view becomes active by default.
                if (currActiveView == null)
                {
                    currActiveView = testSourceView;                    
                }
                currActiveView.setActive(true);
            }
        }

        public void partBroughtToTop(IWorkbenchPartReference partRef)
        {
        }

        public void partClosed(IWorkbenchPartReference partRef)
        {
            IWorkbenchPart part = partRef.getPart(false);
            if (part instanceof MapperEditor)
            {
                // Both views are turned off, since either one may have been active.
                testSourceView.setActive(false);
                testResultView.setActive(false);
            }
        }

        public void partDeactivated(IWorkbenchPartReference partRef)
        {
            IWorkbenchPart part = partRef.getPart(false);
            if (part instanceof MapperEditor)
            {
                testSourceView.setActive(false);
                testResultView.setActive(false);
            }
        }

        public void partOpened(IWorkbenchPartReference partRef)
        {
        }

        public void partHidden(IWorkbenchPartReference partRef)
        {
            IWorkbenchPart part = partRef.getPart(false);
            if (part instanceof MapperEditor)
            {
                testSourceView.setActive(false);
                testResultView.setActive(false);
            }
        }

        public void partVisible(IWorkbenchPartReference partRef)
        {
        }

        public void partInputChanged(IWorkbenchPartReference partRef)
        {
        }
    };

    protected EclipseTabView.ActivationListener activationListener = new EclipseTabView.ActivationListener()
    {
        public void activated(EclipseTabView tabView)
        {
            // Marks the reporting view active if it is not already.
            if ( !tabView.isActive())
            {
                tabView.setActive(true);
            }
            // Turns the previous view off, so this listener leaves at most one of the two views
            // active.
            if (currActiveView != null && currActiveView != tabView)
            {
                currActiveView.setActive(false);

            }
            currActiveView = tabView;
        }
    };

    public TestEditor(XqDataModel model)
    {
        testSourceView = new TestSourceView(model);
        testResultView = new TestResultView(model);
        // The source view receives notice when the result view runs the XQuery.
        testResultView.addXQueryExecutionListener(testSourceView);
    }

    public TestSourceView getTestSourceView()
    {
        return testSourceView;
    }

    public TestResultView getTestResultView()
    {
        return testResultView;
    }

    public void doSave(final IProgressMonitor monitor)
    {
    }

    public void doSaveAs()
    {
    }
    public void init(IEditorSite site, IEditorInput input)
            throws PartInitException
    {
        setSite(site);
        setInput(input);
    }

    public boolean isDirty()
    {
        return false;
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
        // Container that carries the page background and margins around the sash.
        container = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 3;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));

        container.setBackground(new Color(container.getDisplay(), BACKGROUND));

        // Children are added left to right, so the source view is on the left and the result view
        // on the right.
        final SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));

        testSourceView.createControl(sashForm);
        testResultView.createControl(sashForm);

        // Listeners are attached after the controls exist, so each view reports only its own
        // activation.
        testSourceView.addActivationListener(activationListener);
        testResultView.addActivationListener(activationListener);

        // A click on the container outside both views leaves neither view active.
        container.addMouseListener(new MouseAdapter(){
           public void mouseUp(MouseEvent ev) {
                if (currActiveView != null)
                {                    
                    currActiveView.setActive(false);
                    currActiveView = null;
                }
           }
        });

        // The listener is added to the workbench page, so it hears about every part, and it checks
        // for MapperEditor itself.
        getSite().getPage().addPartListener(partListener);

        // Default help topic for the test page.
        HelpSvc.setHelp(container, "com.bea.alsb.common.mapper.testView_default");
    }

    public void setFocus()
    {
        // Focus goes to the test source text whenever the page takes focus.
        testSourceView.getTextEditor().setFocus();
    }

    public void dispose()
    {
        super.dispose();
        // Removing the part listener stops it from calling setActive on views that are disposed
        // next.
        getSite().getPage().removePartListener(partListener);
        testSourceView.removeActivationListener(activationListener);
        testResultView.removeActivationListener(activationListener);
        // The views are disposed only after their listeners are removed.
        testSourceView.dispose();
        testResultView.dispose();
    }

}
