/*
 * Lets the user edit a mapped node's function as XQuery text in a snippet editor and write the
 * result back to the map model. setModel and setTargetNode pass the data model and the selected
 * node to the editor's drop adapter and context provider. setTargetNode first offers to apply
 * pending edits, then loads the node's function text. The apply button is enabled only by the
 * compilation listener, when the latest compile has no errors and the text is dirty. onApply trims
 * the text and picks add, remove or change on the map model. createControl must run before either
 * setter, because only it assigns editor and btnApply.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.compiler.ui.ICompilationEvent;
import com.bea.wli.ide.compiler.ui.ICompilationListener;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.views.TargetExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.ui.editor.XQuerySnippetEditor;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;

/**
 * Function editing internal page.
 *
 */
public class 
FunctionExpressionPage 
extends TargetExpression.ExpressionPage
{
  /**
   * Created in createControl; supplies the text, the dirty flag, the error state and the AST that
   * onApply and getXQueryExpressions read.
   */
  private XQuerySnippetEditor 		editor;
  /**
   * Its enabled state means "edits compiled cleanly and are pending"; promptSaveExpression reads
   * it as well as the listener and onApply.
   */
  private ToolItem                  btnApply;
  
  @Override
  public void          
  setModel( final XqDataModel model )
  {
    ((MapperDropAdapter)this.editor.getDropAdapter()).setModel( model );
    this.contextProvider.setModel( model );
    
    this._model = model;
    // Derived from the data model and null whenever the model is null; the add, remove and change
    // handlers call through it.
    this._xsdMapModel = this._model != null ? this._model.getMapModel ( ) : null;
    
    // Edits made against the previous model are no longer offered for apply; a later COMPILED
    // event re-enables the button only if the text is dirty and error-free.
    this.btnApply.setEnabled( false );
    // A null model detaches the selection and empties the editor; a non-null model keeps the
    // current target node.
    if ( this._model == null )
    {
      ((MapperDropAdapter)this.editor.getDropAdapter()).setTargetNode( null );
      this.contextProvider.setTargetNode ( null );
      this.editor.setText( "" );
      this.editor.setDragDropEnabled( false );            
    }
  }
  
  //--------------------------------------------------------------------------
  @Override
  public void          
  setTargetFunction( final MapperNodePeer selNode )
  {
  }
  
  //--------------------------------------------------------------------------
  @Override
  public void          
  setTargetNode( final MapperNodePeer selNode )
  {
    // Runs before _selNode is replaced, so pending text is applied to the node it was written for,
    // not the newly selected one.
    this.promptSaveExpression ( );
    
    this._selNode = selNode;
    ((MapperDropAdapter)this.editor.getDropAdapter()).setTargetNode( this._selNode );
    this.contextProvider.setTargetNode( this._selNode );
    if (this._selNode != null)
    {
      // The editor is editable only while a node is selected; a node without a function starts
      // with empty text.
      this.editor.getSourceViewer().setEditable( true );
      final Function function = this._selNode.getFunction();
      this.editor.setContextObject( function );
      if (function != null)
        this.editor.setText( function.toString() );
      else
        this.editor.setText( "" );
    }
    else
    {
      this.editor.getSourceViewer().setEditable( false );
      this.editor.setText( "" );
    }
    // Loading new text must not count as an applicable edit, so the button stays off until the
    // user's changes compile.
    this.btnApply.setEnabled( false );
    // Dropping into the editor needs both a model and a target node.
    this.editor.setDragDropEnabled( this._model != null && this._selNode != null );
  }
  
  //--------------------------------------------------------------------------
  // Asks the user whether pending, applicable changes to the function should
  // be applied; otherwise they are discarded.
  public void
  promptSaveExpression ( ) 
  {
    // A dirty editor alone does not prompt: after a failed compile or a setModel call the edits
    // are kept dirty without asking. The else belongs to the inner if, so answering No clears the
    // dirty flag and leaves the model untouched.
    if (this.editor.isDirty() && this.btnApply.isEnabled()) 
      if (MessageDialog.openQuestion(null, FunctionExpressionPage.rsrcPkg.getString("titleEditFunction"), FunctionExpressionPage.rsrcPkg.getString("msgFunctionChangeWarning")))
        this.onApply();
      else
        this.editor.setDirty( false );
  }

  @Override
  public void          
  createControl( final Composite parent )
  {
    // Outer column with zero spacing: the header row first, then the padded editor area.
    final Composite container = new Composite( parent, SWT.NONE );
    final GridLayout gridLayout = new GridLayout();
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 0;
    container.setLayout( gridLayout );
    final GridData gdContainer = new GridData( GridData.FILL_BOTH );
    container.setLayoutData ( gdContainer );
    
    this.createHeader( container );
    
    final Composite editorContainer = new Composite( container, SWT.NONE );
    final GridLayout gridLayout2 = new GridLayout();
    gridLayout2.marginHeight = 4;
    gridLayout2.marginWidth = 4;
    gridLayout2.verticalSpacing = 4;
    gridLayout2.horizontalSpacing = 4;
    editorContainer.setLayout( gridLayout2 );
    final GridData gLayoutII = new GridData( GridData.FILL_BOTH );
    editorContainer.setLayoutData( gLayoutII );
    
    // The bordered inner composite frames the source viewer, which fills it.
    final Composite editorContainerII = new Composite( editorContainer, SWT.BORDER );
    final GridLayout gridLayout3 = new GridLayout();
    gridLayout3.marginHeight = 0;
    gridLayout3.marginWidth = 0;
    gridLayout3.verticalSpacing = 0;
    gridLayout3.horizontalSpacing = 0;
    editorContainerII.setLayout( gridLayout3 );
    final GridData gdEditorContainerII = new GridData( GridData.FILL_BOTH );
    editorContainerII.setLayoutData ( gdEditorContainerII );
    
    // create the editor itself
    
    this.editor = new XQuerySnippetEditor( this._selNode != null ? this._selNode.getFunction() : null, FUNCTION_EXPRESSION_HOVER_INFO );
    this.editor.createPartControl( editorContainerII );
    final GridData gdEditor = new GridData( GridData.FILL_BOTH );
    this.editor.getSourceViewer().getControl().setLayoutData( gdEditor );
    
    // setModel and setTargetNode cast the drop adapter to MapperDropAdapter, which relies on the
    // adapter set here.
    this.editor.setDropAdapter( new MapperDropAdapter( this.editor ) );
    this.editor.setContextProvider( this.contextProvider );
    
    // Compile results drive the apply button; see compilationListener.
    this.editor.addCompilationListener( this.compilationListener );

    // Read-only until setTargetNode supplies a node.
    this.editor.getSourceViewer().setEditable( false );
    this.editor.setText ( "" );
    this.setControl ( container );
  }
  
  public XQuerySnippetEditor
  getSourceEditor( )
  {
    return this.editor;
  }
  
  private void
  createHeader( final Composite container )
  {
    final Composite headerContainer = new Composite( container, SWT.NONE );
    final GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 0;
    headerContainer.setLayout( gridLayout );
    final GridData gLayout = new GridData ( GridData.FILL_HORIZONTAL );
    headerContainer.setLayoutData( gLayout );
    
    final Label label = new Label( headerContainer, SWT.BORDER );
    label.setText( "    " + FunctionExpressionPage.FUNCTION_EXPRESSION );
    label.setBackground( new Color( label.getDisplay(), FunctionExpressionPage.LABEL_BACKGROUND ) );
    // The label's current font is copied from its first FontData entry and made bold.
    final FontData [] fdArray = label.getFont().getFontData();
    fdArray[0].setStyle( SWT.BOLD );
    label.setFont( new Font( label.getDisplay(), fdArray[0] ) );
    final GridData gLayout2 = new GridData ( GridData.FILL_HORIZONTAL );
    gLayout2.heightHint = 18;
    gLayout2.verticalAlignment = 8;
    label.setLayoutData( gLayout2 );

    // buttons
    final ToolBar bar = new ToolBar ( headerContainer, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL );
    // The toolbar shares the label's background so the header looks like one strip.
    bar.setBackground( new Color( label.getDisplay(), FunctionExpressionPage.LABEL_BACKGROUND ) );
    
    // apply button (undo icon)
    this.btnApply = new ToolItem (bar, SWT.PUSH);
    this.btnApply.setText( FunctionExpressionPage.APPLY );
    this.btnApply.setToolTipText( FunctionExpressionPage.APPLY + " " + FunctionExpressionPage.FUNCTION_EXPRESSION );
    // The button uses the workbench's shared undo images for its enabled and disabled states.
    this.btnApply.setImage(
      PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_UNDO")
    );
    this.btnApply.setDisabledImage(
      PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_UNDO_DISABLED")
    );
    this.btnApply.setEnabled( false );
    this.btnApply.addSelectionListener( new SelectionAdapter() 
    {
      @Override
      public void
      widgetSelected( final SelectionEvent e )
      {
        FunctionExpressionPage.this.onApply();
      }
    } );

    final GridData gridData = new GridData();
    // The toolbar sits at the right end and takes no extra width, so the label fills the rest of
    // the row.
    gridData.horizontalAlignment = SWT.END;
    gridData.verticalAlignment = SWT.FILL;
    gridData.grabExcessHorizontalSpace = false;
    bar.setLayoutData( gridData );

  }

  @Override
  public void          
  setFocus()
  {
    this.editor.getSourceViewer().getControl().setFocus();
  }
  
  //--------------------------------------------------------------------------
  private void
  onApply()
  {
    // Without a valid model state or a selected node, nothing happens and the button and dirty
    // flag stay as they are.
    if (this._model != null && this._model.isStateValid())
      if (this._selNode != null)
      {
        final String expression = this.editor.getText();
        final MapperNodePeer peer = this._selNode;
        // If the map model refuses a function for this node, return before clearing the dirty
        // flag, so the edits remain pending.
        if (!this._xsdMapModel.canAddFunction(this._selNode, null))
          return;
        this._selNode = peer;
        String sExpression = expression;
        if (sExpression != null)
        {
          // Blank text means "no function": for example "   " trims to "", becomes null and leads
          // to removal of an existing function.
          sExpression = sExpression.trim();
          if (sExpression.length() == 0)
            sExpression = null;
        }
        
        // No function with text adds; no function and blank text does nothing; a function with
        // blank text is removed; a function with text is changed.
        if (this._selNode.getFunction() == null)
        {
          if (sExpression != null)
            this.onAddFunction( this._selNode, sExpression );
        }
        else 
        {
          if (sExpression == null)
            this.onRemoveFunction( this._selNode );
          else
            this.onChangeFunction( this._selNode, sExpression );
        }
      
        // nothing left to apply
        this.btnApply.setEnabled( false );
        // Cleared even when a handler returned early through proceedOnError, so those edits are no
        // longer tracked as pending.
        this.editor.setDirty( false );      
      }
  }
  
  //--------------------------------------------------------------------------
  /**
   *  Handler for "add function" action
   *
   *  @param expression
   *    XQuery expression to add the new function
   */
  
  private void
  onAddFunction(
	final MapperNodePeer selNode,
    final String expression
  )
  {
    // The data model decides whether to go on when errors exist; if not, the map model is left
    // unchanged.
    if (!this._model.proceedOnError())
      return;
    
    // Parsed against the editor's top-level expression nodes, or null when the editor has no AST.
    final Function function =
      this._model.getFunctionFactory().parse ( selNode, expression, this.getXQueryExpressions() );
    this._xsdMapModel.onAddFunction( selNode, function );
  }
  
  //--------------------------------------------------------------------------
  /**
   *  Handler for "remove function" action
   */
  
  private void
  onRemoveFunction( final MapperNodePeer selNode )
  {
    if (!this._model.proceedOnError())
      return;
    
    this._xsdMapModel.onRemoveFunction (selNode);
  }
  
  //--------------------------------------------------------------------------
  /**
   *  Handler for "change function" action
   *
   *  @param expression
   *    XQuery expression to replace current function
   */
  
  private void
  onChangeFunction( 
	final MapperNodePeer selNode,
	final String expression
  )
  {
    if (!this._model.proceedOnError())
      return;
    final Function function =
      this._model.getFunctionFactory().parse ( selNode, expression, this.getXQueryExpressions() );
    // The change is checked with canAddFunction again after parsing before the map model is
    // updated.
    if (this._xsdMapModel.canAddFunction(selNode, null))
      this._xsdMapModel.onChangeFunction( selNode, function );
  }
  
  //--------------------------------------------------------------------------
  private List
  getXQueryExpressions()
  {
    // Direct XQAstExpression children of the compiled AST root; null when the editor has no AST
    // yet.
    final XQAstNode rootAst = this.editor.getAstRoot();
    final List list;
    if (rootAst != null)
      list = rootAst.getChildrenByClass( XQAstExpression.class );
    else
      list = null;

    return list;
  }

  private   static String                   APPLY;
  private   static String                   FUNCTION_EXPRESSION;
  private   static String                   FUNCTION_EXPRESSION_HOVER_INFO;
  /**
   * Background shared by the header label and the toolbar.
   */
  private   static RGB                      LABEL_BACKGROUND = new RGB ( 231, 227, 231 );
  /**
   * Static initializers run in textual order, so the bundle exists before the static block below
   * reads its keys.
   */
  private   static ResourceBundle           rsrcPkg = ResourceUtil.getResourceBundle( "strings.workshop.xml.mapper.mapper" ); //$NON-NLS-1$

  static 
  {
    APPLY = FunctionExpressionPage.rsrcPkg.getString( "apply" ); 

    FUNCTION_EXPRESSION = FunctionExpressionPage.rsrcPkg.getString( "lblFunctionExpression" ); 
    FUNCTION_EXPRESSION_HOVER_INFO = FunctionExpressionPage.rsrcPkg.getString( "hiFunctionExpression" ); 
  }

  /**
   * Reacts only to COMPILED events and recomputes whether the button is enabled from the editor's
   * errors and dirty flag.
   */
  private ICompilationListener              compilationListener = new ICompilationListener()
  {
    public void
    compilationStateChange( final ICompilationEvent event )
    {
      if (event.getType() == ICompilationEvent.COMPILED)
        FunctionExpressionPage.this.btnApply.setEnabled( 
			!FunctionExpressionPage.this.editor.hasErrors() && FunctionExpressionPage.this.editor.isDirty()
		);
    }
    
  };
  
  //--------------------------------------------------------------------------
  private XqDataModel			            _model;
  private MapModel					        _xsdMapModel;
  private MapperNodePeer		            _selNode;
  /**
   * Created without a model and handed to the editor in createControl; setModel and setTargetNode
   * keep it in step with the page.
   */
  private MapperXQSnippetContextProvider    contextProvider = 
    new MapperXQSnippetContextProvider( null );
}
