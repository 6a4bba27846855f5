package com.bea.wli.ide.mapper.editors;

import com.bea.wli.ide.compiler.ui.CompilerSvc;
import com.bea.wli.ide.compiler.ui.ICompilationEvent;
import com.bea.wli.ide.compiler.ui.ICompilationListener;
import com.bea.wli.ide.compiler.ui.ICompiler;
import com.bea.wli.ide.compiler.ui.editor.SourceEditor;
import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.editors.design.DesignEditor;
import com.bea.wli.ide.mapper.editors.test.TestEditor;
import com.bea.wli.ide.mapper.perspectives.MapperPerspective;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.views.DataPalette;
import com.bea.wli.ide.typesystem.core.ITypeSystemEvent;
import com.bea.wli.ide.typesystem.core.ITypeSystemListener;
import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.TypeSystemProjectUtil;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.xquery.core.context.XQueryContextProvider;
import com.bea.wli.ide.xquery.core.engine.compiler.ContextProvider;
import com.bea.wli.ide.xquery.ui.XQueryUI;
import com.bea.wli.ide.xquery.ui.compiler.XQueryCompiler;
import com.bea.wli.ide.xquery.ui.views.FunctionsPalette;
import com.bea.wli.ide.xquery.ui.views.IFunctionPaletteUpdater;
import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.event.EventListenerList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.INestableKeyBindingService;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.progress.IProgressService;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.NamespaceMap;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.prolog.JavaFunctionDecl;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.views.designview.MapView;
import workshop.xml.mapper.document.xq.views.designview.MapperNodeSelection;
import workshop.xml.mapper.document.xq.views.designview.VariablesGrid;
import workshop.xml.mapper.document.xq.views.testview.TestResultView;
import workshop.xml.mapper.util.IXQTabChangeListener;

/**
 * Multi-page editor showing one XQuery file as design, source and test pages over a shared
 * XqDataModel. It also follows workspace, type-system and compilation changes to keep the pages
 * current.
 */
@SuppressWarnings("restriction")
public class MapperEditor extends MultiPageEditorPart
    implements IResourceChangeListener, IFunctionPaletteUpdater, IGotoMarker {

  protected static ResourceBundle MAPPER_STRINGS = ResourceUtil.getResourceBundle(
    "strings.workshop.xml.mapper.mapper");
  protected static ResourceBundle MESSAGE_STRINGS = ResourceUtil.getResourceBundle(
    "strings.workshop.xml.mapper.outputmessages");

  /**
   * The xquery source editor.
   */
  protected SourceEditor sourceEditor;
  protected DesignEditor designEditor;
  protected TestEditor testEditor;

  /**
   * Workshop XMLMapper DataModel
   */
  protected XqDataModel model;

  protected int designPageIndex;
  protected int sourcePageIndex;
  protected int testPageIndex;
  protected int currSelPageIndex;

  protected boolean reloadDesignView;
  protected boolean reloadTestView;

  protected EventListenerList listeners = new EventListenerList();

  protected ICompilationListener xqCompilationListener =
    new ICompilationListener() {
      public void compilationStateChange(final ICompilationEvent event) {
        // Compilation events may arrive off the UI thread, and the handler touches SWT views, so
        // it runs on the display thread.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
          public void run() {
            if (event.getType() == ICompilationEvent.COMPILED) {

              // Tell the diagram that it might want to update
              if (currSelPageIndex == designPageIndex) {
                designEditor.getMapView().updateCaption();
              }

              // A compile while the model's XQuery-changed flag is set only clears the flag and
              // leaves the views alone; otherwise the design view is reloaded or its links rebuilt
              // from the compiled XQuery.
              if (model.getXQueryChanged()) {
                model.setXQueryChanged(false);
              } else {
                if (currSelPageIndex == designPageIndex) {
                  if (!model.isInitialized()) {
                    reloadDesignView();
                  } else {
                    designEditor.getMapView().initLinksFromXQuery();
                  }
                } else if (currSelPageIndex == sourcePageIndex && !model.isInitialized()) {
                  reloadDesignView = true;
                  reloadTestView = true;
                }
              }
            }
          }
        });
      }
    };

  protected ITypeSystemListener typeSystemListener =
    new ITypeSystemListener() {
      public void fileAdded(ITypeSystemEvent event) {
      }

      public void fileRemoved(ITypeSystemEvent event) {
        // true makes removed namespaces count as well as changed ones; added files never trigger a
        // reload.
        onTypeSystemChange(event, true);
      }

      public void fileChanged(ITypeSystemEvent event) {
        onTypeSystemChange(event, false);
      }

      public void typeSystemChanged(ITypeSystemEvent event) {
        onTypeSystemChange(event, false);
      }
    };


  /**
   * Listener we add to our getSite().getPage() to listen to the active editor.  When
   * the active editor changes, update the dataview's input.
   */
  protected IPartListener2 partListener =
    new IPartListener2() {
      public void partActivated(final IWorkbenchPartReference partRef) {
        final IWorkbenchPart workbenchPart = partRef.getPart(false);

        if (workbenchPart instanceof MapperEditor && workbenchPart == MapperEditor.this) {

          // if part refers to this editor, re-load the design or test view if necessary
          if (currSelPageIndex == designPageIndex && reloadDesignView) {
            reloadDesignView();
            reloadDesignView = false;
          } else if (currSelPageIndex == testPageIndex && reloadTestView) {
            // The test view is refreshed by reinitializing the model and replaying a switch from
            // the source tab to the test tab on both test views.
            model.initModel();

            testEditor.getTestSourceView().tabSelected(IXQTabChangeListener.TEST_TAB, IXQTabChangeListener.SOURCE_TAB);
            testEditor.getTestResultView().tabSelected(IXQTabChangeListener.TEST_TAB, IXQTabChangeListener.SOURCE_TAB);

            reloadTestView = false;
          }
        }

        if (workbenchPart instanceof DataPalette) {
          DataPalette dataPalette = (DataPalette) workbenchPart;
          VariablesGrid grid = dataPalette.getVariablesGrid();

          // It's possible that the DataPalette came up (and got activated)
          // after this editor was opened, so be sure to give it a model
          if (model != grid.getCurrentModel()) {
            grid.setModel(model);
          }

          // workbenchPart is the DataPalette:  check to see if the data
          // we're showing is for the right node

          // Get the currently selected source or target node from the
          // MapView, so the test in DataPalette.setTargetNode will find it
          // equal, and not re-initialize the variables grid.

          // Grab the current editor selection MapperNodeSelection
          if (getDesignEditor() == null) return;
          ISelection selection = getDesignEditor().getMapView().getSelection();

          if (!(selection instanceof MapperNodeSelection)) return;

          final MapperNodeSelection mnSelection = (MapperNodeSelection) selection;

          final MapperNodePeer node = mnSelection.getTargetNode();

          // Identity comparison: the same node means the grid is already showing it and is not
          // reinitialized.
          if (node == grid.getCurrentTargetNode()) // if the selected node didn't change
          {
            return;
          }

          final Function contextFunc = mnSelection.getContextFunction();

          // Pretend the DesignEditor's selection just changed
          grid.setTargetNode(node, contextFunc);
        }
      }

      public void partBroughtToTop(IWorkbenchPartReference partRef) {
      }

      public void partClosed(IWorkbenchPartReference partRef) {
      }

      public void partDeactivated(IWorkbenchPartReference partRef) {
      }

      public void partOpened(IWorkbenchPartReference partRef) {
      }

      public void partHidden(IWorkbenchPartReference partRef) {
      }

      public void partVisible(IWorkbenchPartReference partRef) {
      }

      public void partInputChanged(IWorkbenchPartReference partRef) {
      }
    };

  public MapperEditor() {
    super();

    // Registered before init, so resourceChanged may fire before an input is set; it is removed in
    // dispose.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
  }

  /**
   * Creates the source page of the multi-page editor, which contains a text editor.
   */
  void createSourcePage() {
    try {
      sourceEditor = new SourceEditor();

      sourcePageIndex = addPage(sourceEditor,
        getEditorInput());

      setPageText(sourcePageIndex, MAPPER_STRINGS.getString("sourceTab"));
    } catch (PartInitException e) {
      ErrorDialog.openError(getSite().getShell(),
        MESSAGE_STRINGS.getString("msgNestedTextEditorCreationError"), null,
        e.getStatus());
    }
  }

  /**
   * Creates the design page of the multi-page editor.
   */
  void createDesignPage() {
    try {
      // Create the DesignEditor.  This is the XQuery Mapper's outside-most
      // interface, and contains the DesignView
      designEditor = new DesignEditor(model);

      designPageIndex = addPage(designEditor,
        getEditorInput());

      setPageText(designPageIndex, MAPPER_STRINGS.getString("designTab"));

      addTabChangeListener(designEditor.getMapView());
    } catch (PartInitException e) {
      ErrorDialog.openError(getSite().getShell(),
        MESSAGE_STRINGS.getString("msgNestedTextEditorCreationError"), null,
        e.getStatus());
    }
  }

  void createTestPage() {
    try {
      // Create the TestEditor.  This is the XQuery Mapper's outside-most
      // interface, and contains the TestSourceView and TestResultView
      testEditor = new TestEditor(model);

      testPageIndex = addPage(testEditor,
        getEditorInput());

      setPageText(testPageIndex, MAPPER_STRINGS.getString("testTab"));

      addTabChangeListener(testEditor.getTestSourceView());
      addTabChangeListener(testEditor.getTestResultView());

      // Listen to the TestResultView
      testEditor.getTestResultView().
        addXQueryExecutionListener(new TestResultView.IXQueryExecutionListener() {
        public void onExecuteXQuery() {
          // Save the editor before the XQuery is executed
          doSave(null);
        }
      });
    } catch (PartInitException e) {
      ErrorDialog.openError(getSite().getShell(),
        MESSAGE_STRINGS.getString("msgNestedTextEditorCreationError"), null,
        e.getStatus());
    }
  }

  public void addTabChangeListener(IXQTabChangeListener listener) {
    listeners.add(IXQTabChangeListener.class, listener);
  }

  public void removeTabChangeListener(IXQTabChangeListener listener) {
    listeners.remove(IXQTabChangeListener.class, listener);
  }

  public XqDataModel getDataModel() {
    return this.model;
  }

  public DesignEditor getDesignEditor() {
    return this.designEditor;
  }

  public SourceEditor getSourceEditor() {
    return this.sourceEditor;
  }

  public TestEditor getTestEditor() {
    return this.testEditor;
  }

  public int getActivePageIndex() {
    return this.currSelPageIndex;
  }

  /**
   * Creates the pages of the multi-page editor.
   */
  protected void createPages() {
    // These call this.addTabChangeListener; after all listeners have been
    // added, initialize this.currSelPageIndex with the active page index
    createDesignPage();
    createSourcePage();
    createTestPage();

    // Runs after every page has registered its tab listeners, so pageChange sees a valid
    // currSelPageIndex.
    initState();
  }  //createPages

  protected void initState() {
    // Now set the initial page
    this.currSelPageIndex = this.designPageIndex;

    this.designEditor.setUndoRedoEditor(sourceEditor);

    IEditorInput editorInput = getEditorInput();
    IDocument doc = sourceEditor.getDocumentProvider().getDocument(editorInput);
    model.setDocument(doc);

    String xquery = doc.get();
    // An empty query produces nothing for the compile listener to load from, so the design view is
    // initialized directly.
    if (xquery.length() == 0) {
      reloadDesignView();
    }

    // The compilation listener was attached in init, so this first compile already drives the
    // design view through xqCompilationListener.
    final ICompiler compiler =
      CompilerSvc.get().getCompiler(editorInput);

    // The context must be set before compiling, so the model's user and control functions are
    // known to the compiler.
    updateCompilerContext(compiler);

    compiler.registerChecker(model);
    compiler.compile();
  } //initState

  /**
   * Tries to open the Workshop XMLMapper perspective in same window.
   */
  public static void openMapperPerspective() {
    try {
      IWorkbench workbench = PlatformUI.getWorkbench();

      workbench.showPerspective(MapperPerspective.ID,
        workbench.getActiveWorkbenchWindow());

    } catch (WorkbenchException e) {
      MapperPlugin.logError(e);
    }
  }

  /**
   * Disposes the editor.
   */
  public void dispose() {
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);

    ICompiler compiler =
      CompilerSvc.get().getCompiler(getEditorInput());
    compiler.removeCompilationListener(xqCompilationListener);
    compiler.cleanup();

    // init has already rejected any input that is not an IFileEditorInput, so this cast holds.
    IXSDTypeSystem xsdTypeSystem =
      TypeSystemCore.getXSDTypeSystem(((IFileEditorInput) getEditorInput()).
        getFile().
        getProject(), "xsd");
    if (xsdTypeSystem != null) {
      xsdTypeSystem.removeListener(typeSystemListener);
    }

    IXSDTypeSystem mflTypeSystem =
      TypeSystemCore.getXSDTypeSystem(((IFileEditorInput) getEditorInput()).
        getFile().
        getProject(), "mfl");
    if (mflTypeSystem != null) {
      mflTypeSystem.removeListener(typeSystemListener);
    }

    if (model != null) {
      model.releaseResources();
    }

    // getListeners returns an array copy, so removing while iterating is fine.
    IXQTabChangeListener[] tabListeners =
      listeners.getListeners(IXQTabChangeListener.class);
    for (int i = 0; i < tabListeners.length; i++) {
      removeTabChangeListener(tabListeners[i]);
    }

    getSite().getPage().removePartListener(partListener);

    super.dispose();
  }

  /**
   * Saves the multi-page editor's document.
   */
  public void doSave(IProgressMonitor monitor) {
    // Fail fast if the file has been changed 'read-only' and the validateEdit fails
    final IEditorInput editorInput = getEditorInput();
    final IFile file = ((editorInput instanceof IFileEditorInput) ?
      ((IFileEditorInput) editorInput).getFile() : null);
    if (file != null) {
      // For a read-only file, validateEdit may ask the user to make it writable; if it does not
      // return OK the save is skipped silently. Inputs that are not files go straight to saving.
      if (file.isReadOnly()) {
        IStatus status = file.getWorkspace().
          validateEdit(new IFile[]{file},
            getSite().getShell());
        if (!status.isOK()) {
          return;
        }
      }
    }

    // The source page's editor owns the document, so saving goes through it.
    getEditor(sourcePageIndex).doSave(monitor);
  }

  /**
   * Saves the multi-page editor's document as another file and opens it
   * in an editor.
   */
  public void doSaveAs() {
    Shell shell = getSite().getShell();

    // Pop the gui to ask for confirmation to overwrite, browse for a
    // file, etc.
    final IEditorInput editorInput = getEditorInput();
    final SaveAsDialog dialog = new SaveAsDialog(shell);
    final IFile file = ((editorInput instanceof IFileEditorInput) ?
      ((IFileEditorInput) editorInput).getFile() : null);

    if (file != null) {
      dialog.setOriginalFile(file);
    }
    dialog.create();

    // If cancelled, we return
    if (dialog.open() == Window.CANCEL) return;

    IPath path = dialog.getResult();

    if (path == null) {
      return;
    }

    // Try and save the file
    IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
    try {
      String newName = newFile.getName();
      // Cuts at the first dot, so "a.b.xq" yields "a"; a name without a dot is used whole.
      int dot = newName.indexOf('.');
      if (dot == -1) dot = newName.length();
      newName = newName.substring(0, dot);
      // Keeps the namespace prefix of the main function, up to and including the first ':', and
      // appends the new base name. For example, "xf:oldName" saved as "Orders.xq" gives
      // "xf:Orders"; without a ':' indexOf returns -1, so the prefix is empty and the name is just
      // "Orders".
      newName = model.getMainFunction().getName().substring(0, model.getMainFunction().getName().indexOf(':') + 1) + newName;

      // Replace the occurrences of the main function name with the new file name
      String xQuery = model.getXQuery().replaceAll(model.getMainFunction().getName(), newName);

      InputStream inStream = new ByteArrayInputStream(xQuery.getBytes());

      if (newFile.exists()) {
        // Existing targets are overwritten with force and local history kept.
        newFile.setContents(inStream, true, true, null);
      } else {
        newFile.create(inStream, true, null);
      }
      inStream.close();
      // Open the saved file
      IWorkbenchPage page = getSite().getPage();
      try {
        IDE.openEditor(page, newFile, true);
      } catch (PartInitException e) {
        ErrorDialog.openError(shell, null, null, e.getStatus());
      }
    } catch (IOException e) {
      MapperPlugin.logError(e);
    }
    catch (CoreException e) {
      ErrorDialog.openError(shell, null, null, e.getStatus());
    }
  }  //doSaveAs

  public void gotoMarker(IMarker marker) {
    // Shows the source page before moving to the marker, whose position refers to the source text.
    setActivePage(sourcePageIndex);
    IDE.gotoMarker(getEditor(sourcePageIndex), marker);
  }

  /**
   * The <code>MultiPageEditorPart</code> implementation of this
   * <code>IEditorPart</code> method checks that the input is an instance of
   * <code>IFileEditorInput</code>. Also creates the Workshop XMLMapper DataModel.
   */
  public void init(IEditorSite site, IEditorInput editorInput)
    throws PartInitException {
    if (!(editorInput instanceof IFileEditorInput))
      throw new PartInitException("Invalid Input: Must be IFileEditorInput");

    super.init(site, editorInput);

    setPartName(editorInput.getName());

    IFile iFile = org.eclipse.ui.ide.ResourceUtil.getFile(editorInput);

    // Check project has been configured to be type-system capable so painting of
    // the GUI components will work.
    ensureTypeSystemCapable(iFile);

    // Fails opening the editor when no compiler is bound to the input, before the model or any
    // listener is created.
    ICompiler compiler =
      CompilerSvc.get().getCompiler(editorInput);
    if (null == compiler) {
      throw new PartInitException("The extension of this file is not associated with the xquery content type");
    }
    compiler.addCompilationListener(xqCompilationListener);

    // Initialize the Workshop XMLMapper DataModel
    model = new XqDataModel(iFile, this);

    // Listen to the active editor
    site.getPage().addPartListener(partListener);

    // Blocks this thread until every job named exactly "Building workspace" finishes; an interrupt
    // simply ends the wait.
    try {
      // Postpone this editor's initialization until the active workspace build job
      // is completed
      Job[] items =
        Job.getJobManager().find(null); // find(null) returns all jobs

      for (Job item : items) {
        if (item.getName().equals("Building workspace")) {
          item.join(); // block till completed.
        }
      }
    } catch (InterruptedException e) {
    }


    IXSDTypeSystem xsdTypeSystem =
      TypeSystemCore.getXSDTypeSystem(iFile.getProject(), "xsd");
    if (xsdTypeSystem != null) {
      xsdTypeSystem.addListener(typeSystemListener);
    }

    IXSDTypeSystem mflTypeSystem =
      TypeSystemCore.getXSDTypeSystem(iFile.getProject(), "mfl");
    if (mflTypeSystem != null) {
      mflTypeSystem.addListener(typeSystemListener);
    }
  }  // init

  /**
   * Ensure the project the current file is within has been set up in
   * such a way as to be type-system capable.
   *
   * @param iFile file which is currently being edited.
   * @throws PartInitException if an error occurs
   */
  protected void ensureTypeSystemCapable(final IFile iFile)
    throws PartInitException {
    IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
    try {
      // fork=true runs the setup off the UI thread with a non-cancelable progress dialog. The
      // CoreException is wrapped because run may only throw InvocationTargetException, and it is
      // rethrown as the cause of a PartInitException.
      progressService.run(true, false, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException {
          try {
            TypeSystemProjectUtil.ensureTypeSystemCapable(iFile.getProject(), monitor);
          } catch (CoreException e) {
            throw new InvocationTargetException(e);
          }
        }
      });
    } catch (InvocationTargetException e) {
      throw new PartInitException("", e);
    } catch (InterruptedException e) {
      throw new PartInitException("", e);
    }
  }

  /*
   * (non-Javadoc) Method declared on EditorPart.
   */
  public boolean isSaveAsAllowed() {
    return true;
  }

  /**
   * Calls the <code>tabSelected</code> and <code>tabUnselected</code>
   * methods of the <code>IXQTabChangeListener</code>s registered with the
   * editor.
   */
  protected void pageChange(int newPageIndex) {
    // Pending reloads happen before listeners are told of the change, so they see fresh data.
    super.pageChange(newPageIndex);

    if (newPageIndex == designPageIndex && reloadDesignView) {
      reloadDesignView();
      designEditor.getMapView().updateCaption();
      reloadDesignView = false;
    } else if (newPageIndex == testPageIndex && reloadTestView) {
      model.initModel();
      reloadTestView = false;
    }

    IXQTabChangeListener[] tabListeners =
      listeners.getListeners(IXQTabChangeListener.class);

    // Each listener gets the new index first and the previous index second, for both calls;
    // currSelPageIndex is updated last so it still holds the old page here.
    for (int i = 0; i < tabListeners.length; i++) {
      tabListeners[i].tabUnselected(newPageIndex, this.currSelPageIndex);
      tabListeners[i].tabSelected(newPageIndex, this.currSelPageIndex);
    }

    this.currSelPageIndex = newPageIndex;
  }  //pageChange

  /*
   * (non-Javadoc) Method declared on IResourceChangeListener.
   */
  public void resourceChanged(final IResourceChangeEvent event) {
    switch (event.getType()) {
      case IResourceChangeEvent.PRE_CLOSE: {
        // If the project of the currently edited xquery is being closed,
        // close the source editor.
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
            for (int i = 0; i < pages.length; i++) {
              // event.getResource() is the project being closed; every workbench page holding an
              // editor for this input closes it, prompting to save.
              if (((FileEditorInput) sourceEditor.getEditorInput()).getFile().getProject()
                .equals(event.getResource())) {
                IEditorPart part =
                  pages[i].findEditor(sourceEditor.getEditorInput());
                pages[i].closeEditor(part, true);
              }
            }
          }
        });
        break;
      }
      case IResourceChangeEvent.POST_CHANGE: {
        if (getEditorInput() == null)
          return;

        // Path strings are compared, so only a delta for this exact full path matters.
        final String thisResourcePath = ((FileEditorInput) getEditorInput()).
          getFile().
          getFullPath().
          toString();

        IResourceDelta rootDelta = event.getDelta();

        // This visitor will be called for all resources that changed.
        IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
          public boolean visit(final IResourceDelta delta) throws CoreException {
            IResource resource = delta.getResource();

            String deltaResourcePath = resource.getFullPath().toString();

            if (deltaResourcePath.equals(thisResourcePath)) {
              int changeType = delta.getKind();
              int flags = delta.getFlags();

              MapperPlugin.logInfo("ResourceDeltaVisitor for: " + deltaResourcePath +
                " changeType: " + changeType +
                " flags: " + flags);

              // A move or rename also reports the old path as REMOVED, so the editor closes in
              // that case too, without saving.
              if (changeType == IResourceDelta.REMOVED) {
                // The edited file was removed: close the mapper editor
                Display.getDefault().asyncExec(new Runnable() {
                  public void run() {
                    IWorkbenchPage workbenchPage = getSite().getPage();

                    workbenchPage.closeEditor(MapperEditor.this, false);
                  }
                });
              }
            }
            // Returning true descends into child deltas, so the edited file is reached however
            // deep it sits.
            return true;
          }
        };
        try {
          rootDelta.accept(visitor);
        } catch (Exception e) {
          MapperPlugin.logError(e);
        }
      }
    }
  }  //resourceChanged

  public void setFocus() {
    super.setFocus();

    IWorkbenchPartSite site = getSite();

    IKeyBindingService service = site.getKeyBindingService();

    int pageIndex = getActivePage();

    // -1 means no page is active yet.
    if (pageIndex == -1) {
      return;
    }

    // Make the default KeyBindingService the active one
    if (getEditor(pageIndex) == testEditor && service instanceof INestableKeyBindingService) {
      ((INestableKeyBindingService) service).activateKeyBindingService(null);
    }
  }

  /**
   * Opens the source tab, and highlights the text in the given range.
   */
  public void viewCode(int startIndex, int length) {
    setActivePage(sourcePageIndex);
    pageChange(sourcePageIndex);
    // startIndex and length are a character offset and span in the source document.
    sourceEditor.selectAndReveal(startIndex, length);
  }

  protected void onTypeSystemChange(ITypeSystemEvent event, boolean ignoreExists) {

    // An event without a file gives no namespaces to compare, so both views are marked for reload
    // unconditionally.
    if (event.getFile() == null) {
      reloadTestView = true;
      reloadDesignView = true;
      return;
    }
    Collection<String> namespaces = new ArrayList<String>();
    namespaces.addAll(event.getChangedNamespaces());
    // on removal, the removed namespaces are considered too
    if (ignoreExists) {
      namespaces.addAll(event.getRemovedNamespaces());
    }
    // Cleared before the scan, so a pending design reload is dropped when none of the changed
    // namespaces is used by the model; reloadTestView is only ever set here, never cleared.
    reloadDesignView = false;
    NamespaceMap nsMap = model.getNamespaceMap();
    NamespaceMap mflNSMap = model.getMFLNamespaceMap();
    for (Iterator<String> iter = namespaces.iterator(); iter.hasNext(); ) {
      String ns = iter.next();
      if (nsMap.containsNamespace(ns) || mflNSMap.containsNamespace(ns)) {
        reloadDesignView = true;
        reloadTestView = true;
        break;
      }
    }
  }

  protected void reloadDesignView() {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();

    // AVOID_UPDATE batches resource changes made while loading and defers their notification until
    // the run ends.
    try {
      workspace.run(new LoadDocumentRunnable(designEditor.getMapView(), model),
        null, IWorkspace.AVOID_UPDATE, null);

      // A failed load switches to the source page so the query can be corrected.
      if (model.initFailed()) {
        setActivePage(sourcePageIndex);
      }
    } catch (CoreException ce) {
      MapperPlugin.logError(ce);
    }
  }

  /**
   * Initializes the model and loads it into the map view, clearing the view
   * if the initialization failed, and updates the open palettes.
   */
  public static class LoadDocumentRunnable implements IWorkspaceRunnable {
    protected MapView mapView;
    protected XqDataModel model;

    public LoadDocumentRunnable(MapView mapView, XqDataModel model) {
      this.mapView = mapView;
      this.model = model;
    }

    /**
     * setViewInitializing brackets the load so the map view can tell initialization from user
     * edits.
     */
    public void run(IProgressMonitor monitor) throws CoreException {
      mapView.setViewInitializing(true);

      model.initModel();

      if (!model.initFailed()) {
        mapView.setInputTypes(model.getSourceTypes());
        mapView.setOutputType(model.getTargetType());

        mapView.initLinksFromXQuery();

        // If the model was an old model and upgraded in memory, regenerate
        // the XQuery now so links are preserved next time
        if (model.isUpgraded()) {
          model.generateXQueryAfterUpgrade();
        }
      } else {
        // If it is failed, clear anything that's on the screen
        mapView.setInputTypes(new TransformType[0]);
        mapView.setOutputType(null);
      }

      // Update the Data Palette view
      try {
        // notify the Data Palette to change its input variable, if it is open
        IWorkbenchPage page = model.getEditor().getSite().getPage();
        IViewPart dataView = page.findView("com.bea.alsb.common.mapper.views.DataPalette");
        IViewPart functionView =
          page.findView("com.bea.alsb.common.xquery.ui.views.FunctionsPalette");
        if (dataView instanceof DataPalette) {
          DataPalette dPalette = (DataPalette) dataView;
          dPalette.getVariablesGrid().setModel(model);
        }
        if (functionView instanceof FunctionsPalette) {
          FunctionsPalette fPalette = (FunctionsPalette) functionView;
          fPalette.refreshInput(XQueryUI.addFunctionCategory(getXQUserFunctions(model)));
        }
      } catch (Throwable e) {
        MapperPlugin.logError(e);
      }

      mapView.setViewInitializing(false);
    }
  }

  /*** FunctionPaletteUpdater interface begin ***/

  public void onViewClose(FunctionsPalette fPalette) {
    // Do nothing
  }

  public void update(FunctionsPalette fPalette) {
    fPalette.refreshInput(XQueryUI.addFunctionCategory(getXQUserFunctions(model)));
  }

  /*** FunctionPaletteUpdater interface end ***/

  public static XQueryFunctionNode[] getXQUserFunctions(XqDataModel model) {
    List<XQueryFunctionNode> nodes = new ArrayList<XQueryFunctionNode>();

    // User functions
    if (model.getDTFXQueryFunctions() != null && model.getDTFXQueryFunctions().size() > 0) {
      XQueryFunctionNode rootNode =
        XQueryUI.createXQueryFunctionRootNode(MAPPER_STRINGS.getString("userFunctions"));

      for (Iterator<JavaFunctionDecl> intr = model.getDTFXQueryFunctions().iterator(); intr.hasNext(); ) {
        JavaFunctionDecl jfd = intr.next();
        XQueryFunctionNode fNode =
          XQueryUI.createXQueryFunctionNode(jfd.getFunctionDefinition());
        rootNode.addChild(fNode);
      }
      nodes.add(rootNode);
    }

    // Control functions
    if (model.getDTFControlFunctions() != null && model.getDTFControlFunctions().size() > 0) {
      XQueryFunctionNode rootNode =
        XQueryUI.createXQueryFunctionRootNode(MAPPER_STRINGS.getString("controlFunctions"));
      for (String groupName : model.getDTFControlFunctions().keySet()) {
        XQueryFunctionNode groupNode = XQueryUI.createXQueryFunctionGroupNode(groupName);
        for (Iterator<JavaFunctionDecl> intr =
               ((Collection<JavaFunctionDecl>) (Collection) model.getDTFControlFunctions().get(groupName)).iterator();
             intr.hasNext(); ) {
          JavaFunctionDecl jfd = intr.next();
          XQueryFunctionNode fNode =
            XQueryUI.createXQueryFunctionNode(jfd.getFunctionDefinition());
          groupNode.addChild(fNode);
        }// inner for
        rootNode.addChild(groupNode);
      }  // outer for
      nodes.add(rootNode);
    }

    return nodes.toArray(new XQueryFunctionNode[0]);
  }   // method


  protected void updateCompilerContext(ICompiler compiler) {
    // set the context info on the context interpreter
    if (compiler instanceof XQueryCompiler) {
      ContextProvider iContextProvider = (
        (XQueryCompiler) compiler).getContextProvider();
      // The declared types are unrelated at compile time, so the check and cast go through Object.
      if ((Object) iContextProvider instanceof XQueryContextProvider) {
        XQueryContextProvider contextProvider = (
          XQueryContextProvider) (Object) iContextProvider;
        // Only user and control functions are supplied; the other context parts are always empty.
        Map nonFunctionDecls = new HashMap();
        List dataServiceConstraints = Collections.emptyList();
        List userFunctions = new ArrayList();
        if (model != null) {
          if (model.getDTFXQueryFunctions() != null) {
            for (JavaFunctionDecl jfd : model.getDTFXQueryFunctions()) {
              userFunctions.add(jfd.getCorrespondingContextFunction());
            }
          }
          if (model.getDTFControlFunctions() != null) {
            for (Object fns : model.getDTFControlFunctions().values()) {
              for (JavaFunctionDecl fn : (Collection<JavaFunctionDecl>) fns) {
                userFunctions.add(fn.getCorrespondingContextFunction());
              }
            }
          }
        }
        contextProvider.setContext(
          nonFunctionDecls, dataServiceConstraints, userFunctions);
      }
    }
  }

  /**
   * Determines whether or not this FunctionPaletteUpdater is active,
   * i.e., it needs to run to update the FunctionPalette when an update
   * is needed.
   *
   * @return true if this FunctionPaletteUpdater is active, false if not.
   */
  public boolean isUpdateRequired() {
    // getXQUserFunctions never returns null, so this is true exactly when at least one function
    // root exists.
    if (getXQUserFunctions(model) != null && getXQUserFunctions(model).length > 0) {
      return true;
    }
    return false;
  }
}    //class
