package workshop.xml.mapper.document.xq.model.data;

import com.bea.ide.common.util.URIUtil;
import com.bea.wli.ide.compiler.core.CompilerDiagnostic;
import com.bea.wli.ide.compiler.core.IChecker;
import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerResult;
import com.bea.wli.ide.compiler.ui.CompilerSvc;
import com.bea.wli.ide.compiler.ui.ICompiler;
import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.util.TransformUtil;
import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.typesystem.core.xsd.MFLTransformer;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.xquery.core.ast.XQAstFunctionDecl;
import com.bea.wli.ide.xquery.core.ast.XQAstNSDecl;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.ast.XQAstUnit;
import com.bea.wli.ide.xquery.core.compiler.XQueryCompilerResult;
import com.bea.wli.ide.xquery.core.engine.compiler.TokenArchive;
import com.bea.wli.ide.xquery.core.engine.runtime.XQueryProcessor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.MapPath;
import workshop.xml.mapper.common.model.api.NamespaceMap;
import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.prolog.JavaFunctionDecl;
import workshop.xml.mapper.common.model.variable.UnboundVariable;
import workshop.xml.mapper.document.xq.model.expression.XqXQueryExpressionFactory;
import workshop.xml.mapper.document.xq.model.function.XqXQueryFunctionFactory;
import workshop.xml.mapper.document.xq.model.prolog.MainFunctionDecl;
import workshop.xml.mapper.document.xq.model.source.IXqXQueryParserExceptionListener;
import workshop.xml.mapper.document.xq.model.source.XqXQueryBuilder;
import workshop.xml.mapper.document.xq.model.source.XqXQueryParser;
import workshop.xml.mapper.document.xq.model.source.XqXQueryParserException;
import workshop.xml.mapper.document.xq.model.util.Utils;

/**
 * Associates the Mapper Model with an XQuery file and updates the model
 * upon changes to the XQuery definition
 */
public class XqDataModel extends DataModel implements IDocumentListener, IChecker
{
    /**
     * Results of hasCompilationErrors: NONE when the compiler reports no errors, FATAL when it
     * reports errors and there is no AST or no main function, and RECOVERABLE when it reports
     * errors but both exist.
     */
    public static final int COMPILATION_ERROR_NONE = 1;
    public static final int COMPILATION_ERROR_FATAL = 2;
    public static final int COMPILATION_ERROR_RECOVERABLE = 3;
    
    /**
     * Values of the proceedOnError field: WAIT_FOR_CONFIRM is stored before the confirmation
     * dialog opens and is replaced by one of the other two once the user answers.
     */
    protected static final int WAIT_FOR_CONFIRM = 1;
    protected static final int PROCEED_ON_ERROR = 2;
    protected static final int DONT_PROCEED_ON_ERROR = 3;
        
    /**
     * Mapper editor this model is associated with
     */
    protected MapperEditor _editor;
    
    /**
     * XQuery file this model is associated with
     */
    protected IResource _xqFile;
    
    /**
     * XQuery document this model is associated with
     */
    protected IDocument _xqDocument;
    
    /**
     * _initFailed is set on every failure path of initModel and cleared on success. _initialized
     * becomes true only when initModel succeeds. It is reset when a compile yields no AST or main
     * function, when the main function's signature changes, or when the source or target is
     * reconfigured.
     */
    protected boolean _initFailed;
    protected boolean _initialized;
    
    /**
     * getStatusMessage returns _compilationStatus while the compiler reports errors, and
     * _parseStatus when only model parse errors exist.
     */
    protected String _parseStatus;
    protected String _compilationStatus;
    
    /**
     * Raised around each write this class makes into _xqDocument, so that documentChanged does not
     * mark the query as user-edited or copy the text back.
     */
    protected boolean _ignoreTextUpdate;
    
    /**
     * Category of the last initModel outcome. It is reset to None at the start of each call.
     */
    protected ErrorType _error;
    
    /**
     * Prolog definitions
     */
    protected List _prologDefs;
    
    /**
     * Function definitions
     */
    protected List _functionDefs;
    
    /**
     * Main function model
     */
    protected MainFunctionDecl _mainFunctionDecl;

    /**
     * Root node of the XQ DOM tree
     */
    protected XQAstUnit _astRoot;
    
    protected List _pragmas;
    
    /**
     * XQuery functions interfacing with DTF functions of the .java file
     */
    protected Collection<JavaFunctionDecl> dtfXQueryFunctions;
    
    /**
     * Java class functions control functions
     */
    protected Map<String, Collection<JavaFunctionDecl>> dtfControlFunctions;
    
    /**
     * Substituted types of particles 
     */
    protected Map<MapPath, TransformType> _particleSubstitutions;
    
    /**
     * Written inside the confirmation dialog callback, which may run on the UI thread, and read by
     * the thread that called proceedOnError.
     */
    protected int proceedOnError;
    
    /**
     * Exceptions reported by the model parser through the listener below. The list is cleared
     * before each parse and on setXQueryChanged(true), and check turns its entries into compiler
     * diagnostics.
     */
    protected List lstModelParserExceptions = new ArrayList();
    
    /**
     * Indicate whether the upgrade to XQuery contents done after dtf pragma change
     */
    private boolean upgradeDone = false;
    
    /**
     * Indicate whether the upgrade prompt has been or is being displayed
     */
    private boolean upgradePrompt = false;
    
    /**
     * Indicate whether xquery has been generated post upgrade
     */
    private boolean xqueryGeneratedAfterUpgrade = false;
    
    /**
     * Errors that need to be reported to the user after switch to a new dtf pragma jar
     */
    private List<String> missingPragmaErrors = null;
    
    /*
     * Collects the exceptions reported while parsing the model
     */    
    private IXqXQueryParserExceptionListener _modelParserExceptionListener =
        new IXqXQueryParserExceptionListener() {

            // Collects the exception instead of throwing it, so parsing can continue and all
            // reported problems reach getModelParseDiagnostics.
            public void giveException(XqXQueryParserException ex) {
                lstModelParserExceptions.add(ex);
            }
    };
    
    /**
     * Message bundle used for dialogs and execution errors. The status updaters load their own
     * bundles instead.
     */
    private final ResourceBundle res = ResourceUtil.getResourceBundle(
    "strings.workshop.xml.mapper.outputmessages");
    
    /**
     * Only updateChangedStatus sets this message.
     */
    private String _changedExpressionStatus;
    
    /**
     * The factories are bound to this model. DTF functions are loaded at once from the file's
     * project, so xqFile must be a non-null IFile, because initDTFXQueryFunctions casts it.
     */
    public XqDataModel(IResource xqFile, MapperEditor editor) {
        _xqFile = xqFile;
        _editor = editor;
        _functionFactory = new XqXQueryFunctionFactory(this);
        _expressionFactory = new XqXQueryExpressionFactory(this);
        _particleSubstitutions = new HashMap<MapPath, TransformType>();
        
        initDTFXQueryFunctions();
    }
    
    /**
     * Registers this model as the document's listener so user edits reach documentChanged.
     * releaseResources removes the registration.
     */
    public void setDocument(IDocument document) {
        if (!isStateValid()) {
            return;
        }
        
        _xqDocument = document;
        _xqDocument.addDocumentListener(this);
    }
    
    /**
     * @return Whether the upgrade to xquery from the dtf jar files completed
     */
    public boolean isUpgraded() {
        return upgradeDone;
    }
    
    /**
     * After an upgrade, generate the xquery contents in the source view
     */
    public void generateXQueryAfterUpgrade() {
        if (xqueryGeneratedAfterUpgrade == false) {
            setXQuery(new XqXQueryBuilder(this).buildXQuery());
            xqueryGeneratedAfterUpgrade = true;
            
            if (missingPragmaErrors != null) {
                if (missingPragmaErrors.size() > 0) {
                    StringBuffer buf = new StringBuffer();
                    int counter = 0;
                    Iterator<String> iter = missingPragmaErrors.iterator();
                    while (iter.hasNext()) {
                        final String element = iter.next();
                        buf.append(counter + ". " + element);
                        buf.append("\n");
                        counter++;
                    }
                    MessageDialog.openError(null, res.getString("msgMissingPragmas1"),
                            res.getString("msgMissingPragmas2") + "\n" + buf.toString());
                    missingPragmaErrors = null;
                    return;
                }
            }
        }
    }
    
    /**
     * Validate this document compilation results
     * @param comResult
     */
    public void check(ICompilerResult comResult) {
        // The compile result is stored first, which may parse the query and fill
        // lstModelParserExceptions. The collected model parse exceptions are then appended to the
        // same result as error diagnostics.
        setCompilationResult(comResult);
        
        List lst = getModelParseDiagnostics();
        for (int i = 0; i < lst.size(); i++) {
            comResult.addDiagnostic((ICompilerDiagnostic)lst.get(i));
        }
    }
    
    /**
     * Parses the compiled AST into the mapper model and returns false if there is no AST or the
     * parser throws. With no AST, updateParseStatus(null) selects the syntax-error message.
     */
    protected boolean parseXQuery() {
        if (_astRoot == null) {
            updateParseStatus(null);
            return false;
        }
        
        /*
         * Parse the XQuery source document
         */
        XqXQueryParser parser = new XqXQueryParser(this, _modelParserExceptionListener);
        // Cleared before the parse so the diagnostics describe only this run.
        lstModelParserExceptions.clear();
        try {
            parser.parse();
        } catch (XqXQueryParserException e) {
            // The exception's details are not passed on, so with an AST present the status becomes
            // the default parse-error message.
            updateParseStatus(null);
            return false;
        } finally {
            // These run in finally, so prolog and function definitions are taken from the parser,
            // and DTF functions and substitutions are reloaded, even when parsing throws.
            _prologDefs = parser.getPrologDefs();
            _functionDefs = parser.getFunctionDefs();
            
            initDTFXQueryFunctions();
            initSubstitutions();
        }
        
        return true;
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#getXQuery()
     */
    public String getXQuery() {
        // The query is regenerated from the model only when the model changed and the user has not
        // typed into the document. Otherwise the cached text is returned, which documentChanged
        // keeps equal to the user's edits.
        if (!isStateValid()) {
            return "";
        }
        
        if (_bXQueryChanged && !_bXQueryEditted)
            setXQuery(buildXQuery());
        
        return _strXQuery;
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#setXQuery(java.lang.String)
     */
    public void setXQuery(String xquery) {
        if (!isStateValid()) {
            return;
        }
        
        // The cached text is updated before the document, so getXQuery returns the new text even
        // if writing to the document fails and is only logged.
        _strXQuery = xquery;
        
        try {
            // Suppresses documentChanged for this programmatic write so the text is not flagged as
            // user-edited.
            _ignoreTextUpdate = true;
            _xqDocument.set(_strXQuery);
            _ignoreTextUpdate = false;
        } catch (Throwable e) {
            MapperPlugin.logError(e);
        }
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#setXQueryChanged(boolean)
     */
    public void setXQueryChanged(boolean bChanged) {
        // A model change clears the earlier model parse errors and their exceptions, and calls
        // getXQuery so the regenerated text reaches the document when the user has not edited it.
        super.setXQueryChanged(bChanged);
        
        if (bChanged) {
            _modelParseErrors = false;
            lstModelParserExceptions.clear();
            getXQuery();
        }
    }

    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#executeXQuery(workshop.xml.mapper.common.model.api.DataModel.IXQueryExecutionListener)
     */
    public void executeXQuery(IXQueryExecutionListener listener) {
        // The runnable executes on the calling thread with a null progress monitor. Only delivery
        // of the result to the listener is asynchronous.
        IWorkspaceRunnable run = new ExecuteXQuery(listener);
        try {
            run.run(null);
        } catch (CoreException e) {
            MapperPlugin.logError(e);
        }
    }
    
    private final class ExecuteXQuery implements IWorkspaceRunnable {

        private final IXQueryExecutionListener listener;

        private ExecuteXQuery(IXQueryExecutionListener listener) {
            this.listener = listener;
        }

        public void run(IProgressMonitor monitor) throws CoreException {
            
            // Keeps a reference to this runnable for the anonymous UI callback below, which needs
            // the listener field.
            final ExecuteXQuery _this = this;
            
            final XQueryProcessor xqueryProcessor = new XQueryProcessor();
            
            // Create Variables
            Collection vars = new ArrayList();
            // Fills vars with one processor variable per unbound variable. It returns null on
            // success, or a message when converting MFL input fails.
            String errMsg = createXQueryVariables(vars);
            Object finalExecutionResult = null;
            
            if (errMsg == null) {
                XQueryProcessor.IVariable [] varArray =
                    new XQueryProcessor.IVariable[vars.size()];
                vars.toArray(varArray);
                
                // Runs the current document text, with the DTF external function declarations
                // passed separately, against the file and the prepared variables.
                xqueryProcessor.execute(
                        getExternalFunctionDecls(),
                        _xqFile,
                        _xqDocument.get(), 
                        varArray);
                
                // An error type of 0 means success. Codes 1 to 3 select the messages below, and
                // any other code leaves both errMsg and the result null, so the listener then
                // receives null.
                if (xqueryProcessor.getErrorType() == 0) {
                    finalExecutionResult = xqueryProcessor.getExecutionResult();
                    // The final result of the transformation is an XML document.
                    // We need to convert it back to an MFL document.
                    if (_mainFunctionDecl.getReturnType().getTypeOrigin() == TransformType.MFL_ELEMENT) {
                        try {
                            finalExecutionResult = MFLTransformer.xmlToMFL(
                                (String) finalExecutionResult,
                                _targetNode.getSchemaObject().getSourceFile());
                        } catch (Exception e) {
                            errMsg = MessageFormat.format(
                                    res.getString("msgMFLResultConversionError"),
                                    new Object[] { getExMsg(e) });
                        }
                    }
                } else {
                    switch(xqueryProcessor.getErrorType()) {
                    case 1:
                        errMsg = res.getString("msgUnboundVariable"); //$NON-NLS-1$
                        break;
                    case 2:
                        errMsg = res.getString("msgXQueryExecutionError"); //$NON-NLS-1$
                        break;
                    case 3:
                        errMsg = res.getString("msgXQueryExecutionError") + // $NON-NLS-1$
                             " " + xqueryProcessor.getExceptionMessage() + ". " + //$NON-NLS-1$ //$NON-NLS-2$
                             res.getString("msgUseWebTestConsole"); //$NON-NLS-1$
                        break;
                    }
                }
            }
            
            // Any error reaches the listener as an <error> element wrapping the message instead of
            // a result.
            if (errMsg != null)
                finalExecutionResult = "<error>" + errMsg + "</error>";  //$NON-NLS-1$ //$NON-NLS-2$
                
            final Object finalExecutionResult1 = finalExecutionResult;
            
            // Notify the listener on the UI thread
            PlatformUI.getWorkbench().getDisplay().asyncExec(
                new Runnable() {
                    public void run() {
                        try {
                            _this.listener.xqueryExecuted(finalExecutionResult1);
                        } catch (Throwable t) {
                            MapperPlugin.logError(t);
                        }
                    }
                }
            );                
        }
        
        /**
         * Builds variables in the order of _unboundVariables, which initModel fills in
         * main-function parameter order. MFL instance data is expected as bytes and converted to
         * XML through its schema component's file; a missing component throws instead of returning
         * a message. All other instance data must be a String or null because of the cast below.
         */
        private String createXQueryVariables(Collection vars) {
            for (int ii = 0; ii < _unboundVariables.length; ii++) {
                final UnboundVariable variable = _unboundVariables[ii];
                Object instanceData = variable.getInstanceData(false);
                
                if (variable.getSourceType().getTypeOrigin() == TransformType.MFL_ELEMENT) {
                    
                    IXSDComponent component =
                        TransformTypeFactory.getSchemaComponentForType(variable.getSourceType(),
                                getXQFile().getProject());
                    if (component == null) {
                        throw new IllegalArgumentException("Could not find Schema Component for Type in the TypeSystem");
                    }
                    IFile mflFile = component.getSourceFile();
                    try {
                        instanceData = MFLTransformer.mflToXML((byte [])instanceData, mflFile);
                    } catch (Exception e) {
                        return MessageFormat.format(
                                res.getString("msgMFLSourceConversionError"), //$NON-NLS-1$
                                new Object[] { variable.getName(), getExMsg(e) });
                    }
                }
                
                // Captured in a final local so the anonymous variable below can return it.
                final Object finalData = (String)instanceData;
                
                vars.add(
                    new XQueryProcessor.IVariable() {
                        // Maps a built-in type name to the processor's integer code by exact
                        // string match, including the "xs:" prefix. A type that is not built-in,
                        // or a built-in written with any other prefix, yields 8.
                        public int getType() {
                            String type = variable.getSourceType().getTypeName();
                            if (Utils.isBuiltInType(type, variable.getSourceType().getSourceFile(), _mapNamespaces)) {
                                if (type.equals("xs:string")) {
                                    return 6;
                                }
                                if (type.equals("xs:boolean")) {
                                    return 1;
                                }
                                if (type.equals("xs:int")) {
                                    return 2;
                                }
                                if (type.equals("xs:float")) {
                                    return 3;
                                }
                                if (type.equals("xs:double")) {
                                    return 4;
                                }
                                if (type.equals("xs:long")) {
                                    return 5;
                                }
                                if (type.equals("xs:dateTime")) {
                                    return 7;
                                }
                                if (type.equals("xs:date")) {
                                    return 11;
                                }
                                if (type.equals("xs:byte")) {
                                    return 9;
                                }
                                if (type.equals("xs:short")) {
                                    return 10;
                                }
                            }
                            return 8;
                        }

                        public String getName() {
                            // Drops the first character of the variable name; for example "$order"
                            // is passed to the processor as "order".
                            return variable.getName().substring(1);
                        }

                        public Object getValue() {
                            return finalData;
                        }
                    });
            }
            return null;
        }

        /**
         * Substitutes an empty string for a null message, so formatted errors never show the word
         * "null".
         */
        private String getExMsg(Exception ex) {
            String msg = ex.getLocalizedMessage();
            if (msg == null) msg = ""; //$NON-NLS-1$
            return msg;
        }
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#getXQFile()
     */
    public IResource getXQFile() {
        return _xqFile;
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#getEditor()
     */
    public MapperEditor getEditor() {
        return _editor;
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#proceedOnError()
     */
    public boolean proceedOnError() {
        // Returns true at once unless there are recoverable compilation errors or model parse
        // errors. A FATAL result with no model parse errors therefore also returns true without
        // asking.
        if ((hasCompilationErrors() != COMPILATION_ERROR_RECOVERABLE) && !_modelParseErrors) {
            return true;
        }
        
        proceedOnError = WAIT_FOR_CONFIRM; 
        
        // On the UI thread the dialog opens directly. From any other thread syncExec blocks until
        // the dialog is answered, so both branches have stored the answer before the loop below.
        if (Display.getDefault().getThread() == Thread.currentThread()) {
            proceedOnError = showWarningConfirmMsgBox((Shell)null, getEditor().getTitle(), getStatusMessage()) ? PROCEED_ON_ERROR : DONT_PROCEED_ON_ERROR;
        } else {
            Display.getDefault().syncExec(
                new Runnable() {
                    public void run() {
                            proceedOnError = showWarningConfirmMsgBox((Shell)null, getEditor().getTitle(), getStatusMessage()) ? PROCEED_ON_ERROR : DONT_PROCEED_ON_ERROR;
                    }
                }
            );
        }
        
        // Waits until the answer replaces WAIT_FOR_CONFIRM. Since both branches above assign the
        // field synchronously, the loop exits on its first check.
        while (proceedOnError == WAIT_FOR_CONFIRM) {}
        if (proceedOnError == PROCEED_ON_ERROR )
            return true;
        else
            return false;
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#getStatusMessage()
     */
    public String getStatusMessage() {
        // Compiler errors take priority over model parse errors. With neither, the message is
        // empty.
        if (hasCompilationErrors() != COMPILATION_ERROR_NONE) {
            return _compilationStatus;
        } else if (_modelParseErrors) {
            return _parseStatus;
        } else {
            return "";
        }
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#initFailed()
     */
    public boolean initFailed() {
        return _initFailed;
    }
    
    public boolean isInitialized() {
        return _initialized;
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#releaseResources()
     */
    public void releaseResources() {
        // Detaches the document listener and drops the file. After this, setCompilationResult
        // returns early because _xqFile is null.
        super.releaseResources();
        
        if (_xqDocument != null) {
            _xqDocument.removeDocumentListener(this);
            _xqDocument = null;
        }
        
        _xqFile = null;
    }

    /**
     * Builds a separate namespace map holding prefixes only for the namespaces of MFL-origin
     * parameters and of an MFL-origin return type. It is empty when there is no main function.
     */
    public NamespaceMap getMFLNamespaceMap() {
        NamespaceMap nsmap = new NamespaceMap();
    
        if (_mainFunctionDecl == null) {
            return nsmap;
        }
        
        

        // Add namespace prefixes only for MFL parameters
        Parameter [] parms = _mainFunctionDecl.getParameters();
        for (int ii = 0; ii < parms.length; ii++) {
            // Use a separate namespace map for MFL sources (just namespace-uri = prefix)
            TransformType tt = parms[ii].getParameterType();
            if (tt.getTypeOrigin() == TransformType.MFL_ELEMENT) {
                nsmap.getOrCreatePrefix(tt.getQName().getNamespaceURI());
            }
        }
        
        // Get prefix for return type
        TransformType tt = _mainFunctionDecl.getReturnType();
        if (tt.getTypeOrigin() == TransformType.MFL_ELEMENT) {
            nsmap.getOrCreatePrefix(tt.getQName().getNamespaceURI());
        }
        
        return nsmap;
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#buildXQuery()
     */
    public String buildXQuery() {
        // Returns an empty string when the state is invalid but null when no target node is set,
        // and callers see these two cases as different results.
        if (!isStateValid()) {
            return "";
        }
        
        if (getTargetNode() == null) {
            return null;
        }
        
        // build XQuery
        return new XqXQueryBuilder(this).buildXQuery();
    }
    
    /**
     * Besides the base model, drops the parsed prolog and function definitions and all particle
     * substitutions. reconfigureTarget relies on this when the return type changes.
     */
    protected void clearModel() {
        if (!isStateValid()) {
            return;
        }
        
        super.clearModel();
        
        _prologDefs = null;
        _functionDefs = null;
        
        _particleSubstitutions.clear();
    }
    
    public void documentAboutToBeChanged(DocumentEvent event) {
    }
    
    /**
     * A user edit marks the query as edited and caches the new text, so getXQuery stops
     * regenerating and returns what the user typed.
     */
    public void documentChanged(DocumentEvent event) {
        if (!_ignoreTextUpdate) {
            try {
                setXQueryEditted(true);
                _strXQuery = event.fDocument.get();
            } catch (Exception e) {
                MapperPlugin.logError(e);
            }
        }
    }
    
    /*
     * Get the compilation result from the Source View, claim the DOM Tree
     * of the query 
     */
    public void setCompilationResult(ICompilerResult result) {
        if (_xqFile == null) {
            return;
        }
        
        if (!isStateValid()) {
            return;
        }

        // Casting through Object allows the cast to XQAstUnit whatever the declared type of getDOM
        // is.
        _astRoot = (XQAstUnit) (Object) result.getDOM();

        if (_astRoot == null) {
            _initialized = false;
            updateCompilationStatus();
            return;
        }
        
        _pragmas = ((XQueryCompilerResult)result).getPragmas();
        
        MainFunctionDecl mainFunctionDecl = findMainFunction();
        if (mainFunctionDecl == null) {
            _mainFunctionDecl = null;
            updateCompilationStatus();
            _initialized = false;
            return;
        }
        
        // Compares the new signature with the previous one. A different parameter count, any
        // parameter not equal at the same position, or a different return type clears _initialized
        // so the model is rebuilt; for example, old parameters (a, b) and new (a) differ by
        // length.
        if (_mainFunctionDecl != null) {
            boolean parmsDiff = false;
            Parameter parmsNew[] = mainFunctionDecl.getParameters();
            Parameter parmsOld[] = _mainFunctionDecl.getParameters();
            if (parmsNew.length == parmsOld.length) {
                for (int i=0; i < parmsNew.length; i++) {
                    if (!parmsNew[i].equals(parmsOld[i])) {
                        parmsDiff = true;
                        break;
                    }
                }
            } else {
                parmsDiff = true;
            }
            
            if (!parmsDiff) {
                TransformType newType = mainFunctionDecl.getReturnType();
                TransformType oldType = _mainFunctionDecl.getReturnType();
                // A return type that became null counts as a change. Otherwise equals decides,
                // with the old type possibly null.
                if (newType == null) {
                    if (oldType != null) {
                        parmsDiff = true;
                    }
                } else if (!newType.equals(oldType)) {
                    parmsDiff = true;
                }
            }
            
            if (parmsDiff) {
                _initialized = false;
            }
        }
        
        _mainFunctionDecl = mainFunctionDecl;
        
        updateCompilationStatus();
        // The AST is parsed into the mapper model only when editor page index 1 is active and the
        // errors are not fatal.
        if (_editor.getActivePageIndex() == 1 && hasCompilationErrors() !=
            COMPILATION_ERROR_FATAL) {
            parseXQuery();
        }
    }
    
    /**
     * Return the DOM tree of the XQuery
     */
    public XQAstUnit getAstRoot() {
        return _astRoot;
    }
    
    public MainFunctionDecl getMainFunction() {
        return _mainFunctionDecl;
    }
 
    public List getPrologDefs() {
        return _prologDefs;
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#getFunctionDefs()
     */
    public List getFunctionDefs() {
        return _functionDefs;
    }
    
    // initializes the data model from the compiled XQuery.
    public boolean initModel() {
        if (!isStateValid()) {
            return false;
        }
        
        _error = ErrorType.None;
        
        if (_astRoot == null) {
            _initFailed = true;
            _error = ErrorType.ParseError;
            return false;
        }
        
        /*
         * Update Namespace prefixes
         */ 
        initNamespaces(_astRoot);
        /*
         * initialize particle substitution map
         */
        initSubstitutions();
        
        MainFunctionDecl mainFunctionDecl = findMainFunction();
        if (mainFunctionDecl != null && mainFunctionDecl.isValid()) {
            /*
             * Load the XQuery functions and control functions of the DTF
             * class associated with the XQuery file
             */ 
            initDTFXQueryFunctions();
            
            _mainFunctionDecl = mainFunctionDecl;
            
            Parameter [] parms = _mainFunctionDecl.getParameters();
            
            /*
             * Offer to add missing location information to the pragmas
             */
            IXSDTypeSystem xsdTypeSystem =
                TypeSystemCore.getXSDTypeSystem(_xqFile.getProject(), 
                        "xsd");
            // The upgrade prompt is offered at most once per model and only when the project's XSD
            // type system needs location information. An accepted upgrade has already re-run
            // initModel from promptUpgradeXQuery, and upgradePrompt being true stops that nested
            // call from prompting again, so this call returns at once.
            if (!upgradePrompt && 
                    (xsdTypeSystem != null && xsdTypeSystem.needsLocationInfo())) {
                determineMissingPragmas();
                if (upgradeDone) return true;
            }
            /*
             * Validate parameters
             */
            _sourceTypes = new TransformType[parms.length];
            _unboundVariables = new UnboundVariable[parms.length];
            
            for (int i = 0; i < parms.length; i++) {
                _sourceTypes[i] = parms[i].getParameterType();
                
                if (TransformTypeFactory.getSchemaComponentForType(_sourceTypes[i], getXQFile().getProject()) == null ||
                        parms[i].getParameterName() == null) {
                    _sourceTypes = null;
                    _unboundVariables = null;
                    _initFailed = true;
                    _modelParseErrors = true;
                    _error = ErrorType.InvalidParameterType;
                    updateCompilationStatus();
                    return false;
                }
                _unboundVariables[i] = new UnboundVariable(parms[i].getParameterType(),
                        parms[i].getParameterName(), getXQFile().getProject());

            }
          
            // The return type must also resolve to a schema component, or initialization fails
            // with InvalidReturnType.
            _targetType = _mainFunctionDecl.getReturnType();

            if (TransformTypeFactory.getSchemaComponentForType(_targetType, getXQFile().getProject()) == null) {
                _initFailed = true;
                _modelParseErrors = true;
                _error = ErrorType.InvalidReturnType;
                updateCompilationStatus();
                return false;
            }
            // Caches the current document text as the model's XQuery once every check has passed.
            _strXQuery = _xqDocument.get();
            
        } else {
            _initFailed = true;
            _modelParseErrors = true;
            // Distinguishes a missing main function from one that exists but is not valid.
            _error = mainFunctionDecl == null ? 
                    ErrorType.MainFunctionMissing : 
                        ErrorType.MainFunctionNotValid;
            updateCompilationStatus();
            return false;
        }
        
        _initFailed = false;
        _initialized = true;
        
        return true;
    }
    
    private void initSubstitutions() {
        /*
         * Initialize particle substitutions
         */
        _particleSubstitutions.clear();
        TransformTypeFactory.parsePragmaForAnyType(_particleSubstitutions, _pragmas,
                getNamespaceMap(), null, (IFile)getXQFile());
    }
    
    /**
     * Asks the compiler registered for this document. No compiler, or no result yet, counts as no
     * errors.
     */
    public int hasCompilationErrors() {
        boolean hasErrors = false;

        ICompiler compiler = CompilerSvc.get().getCompiler(_xqDocument);
        if (compiler != null) {
            if (compiler.getCompilerResult() != null) {
                hasErrors = compiler.getCompilerResult().hasErrors();
            }
        }
        
        if (hasErrors) {
            if (_astRoot == null || _mainFunctionDecl == null) {
                return COMPILATION_ERROR_FATAL;
            }
            return COMPILATION_ERROR_RECOVERABLE;
        }
        return COMPILATION_ERROR_NONE;
    }

    private void initNamespaces(XQAstUnit astRoot) {
        // Rebuilt from scratch so prefixes from declarations that were removed from the query
        // disappear.
        _mapNamespaces.clear();
        
        // add namespaces for the namespace declarations of the query.
        List lstNSDecls = astRoot.getChildrenByClass(XQAstNSDecl.class);
        for (int i = 0; i < lstNSDecls.size(); i++) {
            XQAstNSDecl nsDecl = (XQAstNSDecl)lstNSDecls.get(i);
            if (nsDecl.getUri() != null) {
                // Strips quote characters and URI-decodes the value; for example the literal
                // "urn:a" with its quotes becomes urn:a. Declarations without a URI are skipped.
                String uri = nsDecl.getUri().replaceAll("\"", "");
                uri = URIUtil.decode(uri);
                _mapNamespaces.add(nsDecl.getPrefix(), uri);
            }
        }
    }
    
    /**
     * Takes the file name up to its first dot; for example "Order.Map.xq" gives "Order".
     */
    private String getMainFunctionName() {
        String fileName = _xqFile.getName();
        int ix = fileName.indexOf('.');
        if (ix != -1) {
            fileName = fileName.substring(0, ix);
        }
        return fileName;
    }
    
    private MainFunctionDecl findMainFunction() {
        String fileName = getMainFunctionName();
        return findMainFunction(_astRoot, fileName);
    }
    
    /**
     * Looks up "xf:" plus the file name first, then the bare file name, and otherwise takes the
     * last declared function. Null is returned only when the query declares no functions.
     */
    private MainFunctionDecl findMainFunction(XQAstUnit astRoot, String fileName) {
        List lstFunctionDefs = astRoot.getChildrenByClass(XQAstFunctionDecl.class);
        
        XQAstFunctionDecl functionDecl = getFunctionDecl(lstFunctionDefs, "xf:" + fileName);
        if (functionDecl != null) {
            return new MainFunctionDecl(functionDecl, _pragmas, _mapNamespaces, (IFile)getXQFile());
        } else {
            functionDecl = getFunctionDecl(lstFunctionDefs, fileName);
            if (functionDecl != null) {
                return new MainFunctionDecl(functionDecl, _pragmas, _mapNamespaces, (IFile)getXQFile());
            }
        }
        
        if (lstFunctionDefs.size() > 0) {
            functionDecl = (XQAstFunctionDecl)lstFunctionDefs.get(lstFunctionDefs.size() - 1);
            return new MainFunctionDecl(functionDecl, _pragmas, _mapNamespaces, (IFile)getXQFile());
        }
        
        return null;
    }
    
    /**
     * Linear search by exact name; the first match wins.
     */
    private XQAstFunctionDecl getFunctionDecl(List lstFunctionDefs, String name) {
        XQAstFunctionDecl functionDecl = null;
        
        for (int i = 0; i < lstFunctionDefs.size(); i++) {
            functionDecl = (XQAstFunctionDecl)lstFunctionDefs.get(i);
            if (functionDecl.getName().equals(name)) {
                return functionDecl;
            }
        }
        
        return null;
    }
    
    /**
     * Picks the syntax-error message when there is no AST, a formatted message with node name and
     * text for a given exception, and a default message otherwise.
     */
    private void updateParseStatus(XqXQueryParserException parseEx) {
        ResourceBundle res = ResourceUtil.getResourceBundle(
                                                            "strings.workshop.xml.mapper.outputmessages");
        
        if (_astRoot == null) {
            _parseStatus = res.getString("msgXQuerySyntaxError");
        } else if (parseEx != null) {
            Object[] objs = new Object[2];
            if (parseEx.getNode() != null) {
                objs[0] = parseEx.getNode().getNodeName();
            } else {
                objs[0] = "";
            }
            
            objs[1] = parseEx.getMessage() != null ? parseEx.getMessage() : "";
            
            _parseStatus = MessageFormat.format(res.getString("msgXQueryParseError"), objs);
        } else {
            _parseStatus = res.getString("msgXQueryDefaultParseError");
        }
    }

    /**
     * Only the if-then-else, FLWOR and typeswitch function types set a warning; any other type
     * leaves the previous message in place.
     */
    private void updateChangedStatus(XqXQueryParserException parseEx, int functionType) {
        ResourceBundle res = ResourceUtil.getResourceBundle(
                                                            "strings.workshop.xml.mapper.mapper");
        
        switch (functionType) {
        case Function.IF_THEN_ELSE:
            _changedExpressionStatus = res.getString("msgIfThenElseFunctionWarning");
            break;
        case Function.FLOWER:
            _changedExpressionStatus = res.getString("msgFlowerFunctionWarning");
            break;
        case Function.TYPESWITCH:
            _changedExpressionStatus = res.getString("msgTypeswitchFunctionWarning");
            break;
        }
    }
    
    /**
     * Without compile errors the compilation status is cleared, unless init failed, in which case
     * the parse status is set to the incompatibility message and the compilation status is left
     * unchanged. With errors, the warning is shown only when init succeeded and both AST and main
     * function exist.
     */
    private void updateCompilationStatus() {
        ResourceBundle res = ResourceUtil.getResourceBundle(
        "strings.workshop.xml.mapper.outputmessages");
        
        boolean hasCompErrors = hasCompilationErrors() != COMPILATION_ERROR_NONE;
        
        if (!hasCompErrors) {
            if (!initFailed()) {
                _compilationStatus = "";
            } else {
                _parseStatus = res.getString("notMapperCompatible");
            }
        } else if (!initFailed() && _astRoot != null && _mainFunctionDecl != null) {
            _compilationStatus = res.getString("msgSourceViewErrorWarning");
        } else {
            _compilationStatus = "";
        }        
    }

    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#setSourceNodes(workshop.xml.mapper.common.model.data.MapperNodePeer[], java.lang.String[])
     */
    public void setSourceNodes(MapperNodePeer[] sourceNodes, String rootNames[]) {
        if (!isStateValid()) {
            return;
        }

        // _mainFunctionDecl must be set before source nodes are assigned.
        Parameter [] parms = _mainFunctionDecl.getParameters();
        
        // Null or empty input represents the "Select Input" entry and leaves both arrays empty.
        if (sourceNodes == null || sourceNodes.length <= 0) {
            // list box entry for "Select Input"
            _sourceNodes = new MapperNodePeer[0];
            _unboundVariables = new UnboundVariable[0];
            return;
        }
        
        // Copies the caller's array so later changes to it do not alter the model's sources.
        _sourceNodes = new MapperNodePeer[sourceNodes.length];
        System.arraycopy(sourceNodes, 0, _sourceNodes, 0, sourceNodes.length);
        
        for (int i = 0; i < _sourceNodes.length; i++) {
            setNamespacePrefix(_sourceNodes[i]);
            
            // Pairs node i with unbound variable i, so the nodes must come in parameter order and
            // be no more in number than the variables built by initModel.
            _sourceNodes[i].setUnboundVariable(_unboundVariables[i]);
        }
    }
    
    /* (non-Javadoc)
     * @see workshop.xml.mapper.common.model.api.DataModel#setTargetNode(workshop.xml.mapper.common.model.data.MapperNodePeer)
     */
    public void setTargetNode(MapperNodePeer targetNode) {
        // A null argument clears the target. A non-null node also gets its namespace prefix
        // assigned.
        if (!isStateValid()) {
            return;
        }
        
        // assume the request just cleared the _targetNode
        if (targetNode != null) {
            _targetNode = targetNode;
            setNamespacePrefix(_targetNode);
        } else {
            _targetNode = null;
        }
    }
    
    /**
     * Does nothing when the new parameters equal the current ones position by position. Otherwise
     * it replaces the source types, refreshes namespaces, updates the main function, marks the
     * model uninitialized and writes the regenerated query into the document with the listener
     * suppressed. _unboundVariables is left as it was; initModel rebuilds it.
     */
    public void reconfigureSource(Parameter [] parms) {
        // check for any change
        boolean parmsDiff = false;
        Parameter oldParms[] = _mainFunctionDecl.getParameters();
        if (parms.length == oldParms.length) {
            for (int i=0; i < parms.length; i++) {
                if (!parms[i].equals(oldParms[i])) {
                    parmsDiff = true;
                    break;
                }
            }
        } else {
            parmsDiff = true;
        }
        if (!parmsDiff)
            // no change in source parameters
            return;
        
        _sourceTypes = new TransformType[parms.length];
        for (int i = 0; i < parms.length; i++) {
            TransformType ttype = parms[i].getParameterType();
            
            _sourceTypes[i] = ttype;
        }
        
        updateNamespaceMap();
        
        _mainFunctionDecl.setParameters(parms);
        _initialized = false;
        String xquery = buildXQuery();
        _ignoreTextUpdate = true;
        _xqDocument.set(xquery);
        _ignoreTextUpdate = false;
    }
    
    /**
     * newReturnType must be non-null because equals is called on it. A new type clears the whole
     * model, since expressions built for the old target no longer fit, then regenerates the query
     * text.
     */
    public void reconfigureTarget(TransformType newReturnType) {
        // check for any change
        TransformType oldReturnType = _targetType;
        if (newReturnType.equals(oldReturnType))
            // no change in return type
            return;
        
        _targetType = newReturnType;

        updateNamespaceMap();
        
        _mainFunctionDecl.setReturnType(_targetType);
        clearModel(); // new return type - clear all associated expressions
        _initialized = false;
        String xquery = buildXQuery();
        _ignoreTextUpdate = true;
        _xqDocument.set(xquery);
        _ignoreTextUpdate = false;
    }
    
    /**
     * Restricts the namespace map to the namespaces used by the target and source types plus the
     * namespace of the main function's prefix, then reassigns prefixes to those types from the
     * updated map. _targetType and _sourceTypes must be set.
     */
    private void updateNamespaceMap() {
        HashSet nsset = new HashSet();
        _targetType.collectNamespaces(nsset, getXQFile().getProject());
        for (int i = 0; i < _sourceTypes.length; i++) {
            _sourceTypes[i].collectNamespaces(nsset, getXQFile().getProject());
        }
        // keep the namespace of the main function's name (xf)
        String name = _mainFunctionDecl.getName();
        // indexOf(':') > 0 requires a non-empty prefix; for example "xf:Order" keeps the URI bound
        // to "xf" when that prefix is mapped.
        if (name != null && name.indexOf(':') > 0 && _mapNamespaces.getNamespace(name.substring(0, name.indexOf(':'))) != null)
            nsset.add(_mapNamespaces.getNamespace(name.substring(0, name.indexOf(':'))));
        _mapNamespaces.update(nsset);
        _targetType.assignNamespacePrefix(_mapNamespaces);
        for (int i = 0; i < _sourceTypes.length; i++) {
            _sourceTypes[i].assignNamespacePrefix(_mapNamespaces);
        }
    }
    
    /**
     * Yes is button 0 and No is button 1, which is the default. Only Yes returns true; any other
     * result counts as No.
     */
    private boolean showWarningConfirmMsgBox(Shell parentShell, String title, String msg) {
        MessageDialog dialog =
            new MessageDialog(
                parentShell,
                title,
                null,
                msg,
                MessageDialog.WARNING,
                new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL },
                1);
        if (dialog.open() == 0) return true;
        return false;
    }
    
    /**
     * Turns each collected parser exception into an error diagnostic. When the exception carries
     * an expression node, the offset and length come from that node, and the line and column come
     * from the document; otherwise they are all 0. For example, a node starting at offset 120 on a
     * line that begins at offset 100 gives column 20, and the line number is zero-based as the
     * document reports it.
     */
    private List getModelParseDiagnostics() {
        List lst = new ArrayList();
        
        for (int i = 0; i < lstModelParserExceptions.size(); i++) {
            XqXQueryParserException ex = (XqXQueryParserException)lstModelParserExceptions.get(i);
            
            CompilerDiagnostic diag = null;
            XQAstNode node = null;
            int startingOffset = 0;
            int endingOffset = 0;
            int lineNumber = 0;
            int lineOffset = 0;
            String msg = ex.getLocalizedMessage();
            
            if ((node = ex.getExpression()) != null) {
                startingOffset = node.getStartingOffset();
                endingOffset = node.getEndingOffset();
                
                try {
                    lineNumber = _xqDocument.getLineOfOffset(startingOffset);
                    int lineOffsetAtLineNumber = _xqDocument.getLineOffset(lineNumber);
                    lineOffset = startingOffset - lineOffsetAtLineNumber;
                } catch (BadLocationException e) {
                    MapperPlugin.logError(e);
                }
            }
            
            diag = new CompilerDiagnostic();
            // type, line, column, offset, length and message of the diagnostic
            diag.setAttribute(ICompilerDiagnostic.TYPE, new Integer(ICompilerDiagnostic.ERROR));
            diag.setAttribute(ICompilerDiagnostic.LINE, new Integer(lineNumber));
            diag.setAttribute(ICompilerDiagnostic.COLUMN, new Integer(lineOffset));
            diag.setAttribute(ICompilerDiagnostic.OFFSET, new Integer(startingOffset));
            diag.setAttribute(ICompilerDiagnostic.LENGTH, new Integer(endingOffset - startingOffset));
            diag.setAttribute(ICompilerDiagnostic.MESSAGE, msg);
            
            lst.add(diag);
        }
        
        return lst;
    }
    
    /**
     * Init XQuery Mapper Functions interfacing with DTF functions
     */
    protected void initDTFXQueryFunctions() {
    
        // Both lookups use the DTF class name derived from the XQuery file and search the file's
        // project.
        dtfXQueryFunctions = TransformUtil.getXQueryFunctions(
                TransformUtil.getDTFClassName((IFile)getXQFile()), 
                getXQFile().getProject());
        
        dtfControlFunctions = TransformUtil.getControlFunctions(
                TransformUtil.getDTFClassName((IFile)getXQFile()), 
                getXQFile().getProject());
    }
    
    public Collection<JavaFunctionDecl> getDTFXQueryFunctions() {
        return dtfXQueryFunctions;
    }
    
    public Map<String, Collection<JavaFunctionDecl>> getDTFControlFunctions() {
        return dtfControlFunctions;
    }
    
    /**
     * Returns null when the path has no entry, when its entry is null, or when the substituted
     * type does not resolve to a schema component.
     */
    public IXSDComponent getParticleSubstitution(MapPath mapPath) {
        TransformType transformType = _particleSubstitutions.get(mapPath);
        return transformType != null ? TransformTypeFactory.getSchemaComponentForType(
                        transformType, getXQFile().getProject()) : null;
    }
    
    /**
     * A non-null component maps the path to a type built from the component's Java type name, or
     * to null when it has none, and ensures a prefix for the component's namespace. A null
     * component stores an explicit null entry, which isSubstituted still counts as present.
     */
    public void setParticleSubstitution(IQNamePath path, IXSDComponent component, boolean isAttribute) {
        MapPath mapPath = new MapPath(path, isAttribute);
        String namespaceURI;
        String currentPrefix;
        if (component != null) {
            TransformType transformType = null;
            if (component.getJavaTypeName(true) != null) {
                transformType =
                    TransformTypeFactory.createTransformType(
                        component.getJavaTypeName(true),
                        getXQFile().getProject());
            }
            _particleSubstitutions.put(mapPath, transformType);
            _mapNamespaces.getOrCreatePrefix(component.getNamespace());
            
            if (transformType != null) {
                transformType.assignNamespacePrefix(_mapNamespaces);
            }
        } else {
            // The old type's prefix is removed only when it differs from the prefix of the path's
            // first component and does not occur as a substring anywhere in the current document
            // text.
            TransformType oldType = _particleSubstitutions.get(mapPath);
            String pathPrefix = oldType != null ? oldType.getQName().getPrefix() : null;
            currentPrefix = ""; //$NON-NLS-1$
            
            // Reset this to check XQuery Document and determine if the prefix is being used or not:
            IQNamePath qNamePath = mapPath.getQNamePath();
            if (qNamePath != null) {
                if (qNamePath.componentCount() > 0) {
                    QName qname = qNamePath.componentAt(0);
                    if (qname != null) {
                        namespaceURI = qname.getNamespaceURI();
                        if (namespaceURI != null) {
                            currentPrefix = _mapNamespaces.getPrefix(namespaceURI);
                        }
                    }
                }
            }
            if (pathPrefix != null && !currentPrefix.equals(pathPrefix)
                    && _xqDocument.get().indexOf(String.valueOf(pathPrefix)) == -1) {
                _mapNamespaces.removePrefix(pathPrefix);
            }
            this._particleSubstitutions.put(mapPath, null);
        }
    }
    
    /**
     * Returns the schema component of the substituted type when the tree node's path has a
     * non-null substitution; otherwise the item is returned unchanged.
     */
    public Object makeSubstitution(Object item, ITypeSystemNode treeNode, boolean isAttribute) {
        Object model = item;

        if (!(item instanceof IXSDComponent) && (item instanceof IXSDParticle)) {
            IXSDParticle particle = (IXSDParticle) item;

            switch (particle.getType()) {
                case IXSDParticle.CHOICE:
                case IXSDParticle.ALL:
                    particle.getXSDModelGroup();
                    break;
                default:
                    break;
            }
        }
         
        // Try to fit model to a new particle
        IQNamePath qNamePath = ((MapperNodePeer)treeNode.getNodePeer()).getSchemaTreeNode().getQNamePath();
        MapPath mapPath = new MapPath(qNamePath, isAttribute);
        Iterator iterator = null;
        // Stops at the first key equal to the node's path and takes that entry's type.
        for (iterator = this._particleSubstitutions.keySet().iterator(); iterator.hasNext();) {
            MapPath subPath = (MapPath) iterator.next();
            if (mapPath.equals(subPath)) {
                TransformType transformType = this._particleSubstitutions.get(mapPath);
                if (transformType != null) {
                        TransformTypeFactory.createTransformType(
                                new QName(transformType.getQName().getNamespaceURI(), transformType.getQName().getLocalPart()),
                                transformType.getSourceFile(),
                                transformType.getTypeOrigin(),
                                transformType.getOccurrence());
                    model = transformType.component(_editor.getDataModel().getXQFile().getProject());
                    break;
                }
            }
        }
        
        return model;
    }

    /**
     * A non-null substitution counts only if its type resolves to a schema component. A null
     * entry, left by clearing a substitution, counts as substituted because the key is present. A
     * path with no entry does not.
     */
    public boolean isSubstituted(MapperNodePeer sourceNode, boolean isAttribute) {
        MapPath mapPath =
            new MapPath(sourceNode.getSchemaTreeNode().getQNamePath(), isAttribute);
        
        TransformType thisTransform = this._particleSubstitutions.get(mapPath);
        if (thisTransform != null) {
            if (TransformTypeFactory.getSchemaComponentForType(
                thisTransform, getXQFile().getProject()) != null)
                return true;
            return false;
        }
        return this._particleSubstitutions.containsKey(mapPath);
    }

    /**
     * Appends the smallest counter from 1 whose "$name<n> " does not occur in the text; for
     * example, with "$item1 " and "$item2 " present, "item3" is returned. The search needs a
     * trailing space after the variable name.
     */
    public String getUniqueVarName(String varName) {
        String text = _xqDocument.get();
        int ii = 1;
        while (text.indexOf("$" + varName + ii + " ") != -1) {
            ii++;
        }
        return varName + ii;
    }
    
    /**
     * When upgrading a .xq file, check whether the pragmas of the parameters
     * and of the return type carry location information; prompt for an
     * upgrade if one of them does not
     */
    private void determineMissingPragmas() {
        final Parameter[] params = _mainFunctionDecl.getParameters();
        for (final Parameter element : params) {
            final Parameter parameter = element;
            final String paramName = parameter.getParameterName();
            final TransformType tType = parameter.getParameterType();
            final int origin = tType.getTypeOrigin();
            if (origin == TransformType.GLOBAL_ELEMENT ||
                    origin == TransformType.GLOBAL_TYPE ||
                    origin == TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE ||
                    origin == TransformType.LOCAL_ELEMENT_OF_ELEMENT ||
                    origin == TransformType.MFL_ELEMENT) {
                // Verify that it has a pragma with location
                if (TransformTypeFactory.getLocationForParameter(
                        paramName, _pragmas, (IFile)_xqFile
                        ) == null) {
                    upgradePrompt = true;
                    promptUpgradeXQuery();
                    break;
                }
            }
        }
        if (!upgradePrompt) {
            final int origin = _mainFunctionDecl.getReturnType().getTypeOrigin();
            if (origin == TransformType.GLOBAL_ELEMENT ||
                    origin == TransformType.GLOBAL_TYPE ||
                    origin == TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE ||
                    origin == TransformType.LOCAL_ELEMENT_OF_ELEMENT ||
                    origin == TransformType.MFL_ELEMENT) {
                // Verify that it has a pragma with location
                if (TransformTypeFactory.getLocationForReturn(
                        _pragmas, (IFile)_xqFile
                        ) == null) {
                    upgradePrompt = true;
                    promptUpgradeXQuery();
                }
            }
        }
    }
    
    /**
     * Prompt user to upgrade pragma info from the dtf jar file
     */
    private void promptUpgradeXQuery() {
        boolean retval = MessageDialog.openQuestion(
                null, 
                res.getString("msgUpgradeQueryTitle"),
                res.getString("msgUpgradeQuery1") + "\n" +
                res.getString("msgUpgradeQuery2") + "\n" +
                res.getString("msgUpgradeQuery3") + "\n" +
                res.getString("msgUpgradeQuery4")
                );
        if (retval) {
            missingPragmaErrors = new ArrayList();
            updateParametersPragma();
            updateReturnTypePragma();
            if (missingPragmaErrors.size() > 0) {
                StringBuffer buf = new StringBuffer();
                int counter = 1;
                Iterator<String> iter = missingPragmaErrors.iterator();
                while (iter.hasNext()) {
                    final String element = iter.next();
                    buf.append(counter++ + ". " + element);
                    buf.append("\n");
                }
                MessageDialog.openError(null, res.getString("msgMissingPragmas1"),
                        res.getString("msgMissingPragmas2") + "\n" + buf.toString());
                missingPragmaErrors = null;
                return;
            }
            initModel();
            upgradeDone = true;
        } 
    }
    
    /**
     * Update all parameters pragmas with location info from known dtf jar files
     */
    private void updateParametersPragma() {
        Parameter[] params = _mainFunctionDecl.getParameters();
        List lst = new ArrayList();
        for (final Parameter element : params) {
            final Parameter parameter = element;
            final String paramName = parameter.getParameterName();
            final TransformType tType = parameter.getParameterType();
            Collection locations = PragmaHelper.getLocationsForType(tType,
                (IFile)_xqFile);
            if (locations == null || locations.size() == 0) {
                missingPragmaErrors.add(
                        res.getString("msgNoLocationFound") + paramName + "'");
            } else if (locations.size() > 1) {
                missingPragmaErrors.add(
                        res.getString("msgMoreLocationsFound") + paramName + "'. " +
                        res.getString("msgMoreLocationsFound1"));
            }
            String locationInString = PragmaHelper.getURIString(locations, (IFile)_xqFile);
            // if it is null, then add a empty space in the pragma
            locationInString = locationInString != null ? locationInString : "";
            
            // The fragment starts with a space; for example, a location of a/b.xsd gives `
            // location="a/b.xsd"`.
            String thisLocation = " location=\"" + locationInString + "\""; //$NON-NLS-2$ //$NON-NLS-1$
            // Find this parameters pragma as a string
            TokenArchive.Pragma pragma =
                PragmaHelper.parsePragmaForParameter(paramName, _pragmas);
            if (pragma != null) {
                // Does it already have location in pragma
                if (!PragmaHelper.checkForLocationInParameterPragma(paramName,
                    _pragmas, (IFile)_xqFile)) {
                    // first terminate the pragma at ::) and insert
                    // the location 
                    String pragmaTokenStr = pragma.getToken().getText();
                    int endIndex = -1;
                    if ((endIndex = pragmaTokenStr.indexOf("::)")) != -1) {
                        String leftPortion = pragmaTokenStr.substring(0,
                            endIndex);
                        String newPragmaTokenStr = leftPortion + " " +
                            thisLocation + " ::)";
                        // now reset the token text
                        pragma.getToken().setText(newPragmaTokenStr);
                    }
                }
            } else {
                // A pragma for the current parameter does not exist
                // create one with location appended to it.
                String pragmaStrOrigin = " type=\"";
                // A global element is written as element="…"; every other origin is written as
                // type="…".
                if (tType.getTypeOrigin() == TransformType.GLOBAL_ELEMENT) {
                    pragmaStrOrigin = " element=\"";
                }
                String pragmaStr = "(:: pragma " + tType.getTypePragmaQName(true) + " parameter=\"" +
                    paramName + "\"" + pragmaStrOrigin + tType.getTypeName()
                    + "\"" + thisLocation + " ::)";
                lst.add(TokenArchive.newPragma(pragmaStr));
            }
        }
        _pragmas.addAll(lst);
    }
    
    /**
     * Update return type pragma with location info from known dtf jar files.
     */
    private void updateReturnTypePragma() {
        // Does for the return type what updateParametersPragma does for each parameter, with fixed
        // English messages for a missing or ambiguous location.
        TransformType tType = _mainFunctionDecl.getReturnType();
        List lst = new ArrayList();
        Collection locations = PragmaHelper.getLocationsForType(tType, (IFile)_xqFile);
        if (locations == null || locations.size() == 0) {
            missingPragmaErrors.add("Could not find location for return type");
        } else if (locations.size() > 1) {
            missingPragmaErrors.add("Found more than one location for return type. Please switch to the source view and enter the location information for the return type");
        }
        String locationInString = PragmaHelper.getURIString(locations, (IFile)_xqFile);;
        // if it is null, then add a empty space in the pragma
        locationInString = locationInString != null ? locationInString : ""; 
        
        String thisLocation = " location=\"" + locationInString + "\""; //$NON-NLS-2$ //$NON-NLS-1$
        // Find return type pragma as a string
        TokenArchive.Pragma pragma = PragmaHelper.parsePragmaForReturnType(_pragmas);
        if (pragma != null) {
            if (!PragmaHelper.checkForLocationInReturnPragma(_pragmas, (IFile)_xqFile)) {
                // return type pragma exists but does not have location info
                // in it, add it
                String pragmaTokenStr = pragma.getToken().getText();
                int endIndex = -1;
                // Cuts the token at its first "::)" and re-terminates it after the inserted
                // location. A token without the terminator is left unchanged.
                if ((endIndex = pragmaTokenStr.indexOf("::)")) != -1) {
                     String leftPortion = pragmaTokenStr.substring(0,
                         endIndex);
                     String newPragmaTokenStr = leftPortion + " " +
                         thisLocation + " ::)";
                     // now reset the token text
                     pragma.getToken().setText(newPragmaTokenStr);
                }
            }
        } else {
            // return type pragma does not already exists
            // create one with location appended to it.
            String pragmaStrOrigin = " type=\"";
            if (tType.getTypeOrigin() == TransformType.GLOBAL_ELEMENT) {
                pragmaStrOrigin = " element=\"";
            }
            String pragmaStr = "(:: pragma " + tType.getTypePragmaQName(false) + pragmaStrOrigin +
                tType.getTypeName() + "\"" + thisLocation + " ::)";
            lst.add(TokenArchive.newPragma(pragmaStr));
        }
        _pragmas.addAll(lst);
    }
    
    /**
     * Concatenates the definitions of the DTF XQuery functions, one per line followed by a blank
     * line. The result is an empty string when there are none.
     */
    private String getExternalFunctionDecls(){        
        //Module level (external) function declarations
        StringBuffer xquery = new StringBuffer();
        
        Collection<JavaFunctionDecl> funDecls = getDTFXQueryFunctions();
        
        if ((funDecls != null) && !funDecls.isEmpty()) {
            for (JavaFunctionDecl roItem : funDecls) {
                xquery.append(roItem.getFunctionDefinition2004());
                xquery.append("\n"); //$NON-NLS-1$
            }
            xquery.append("\n"); //$NON-NLS-1$
        }
        
        return xquery.toString();
    }
        
    public ErrorType getError() {
        return _error;
    }
    
    /**
     * Outcomes recorded by initModel: ParseError when there is no AST, the two main-function
     * cases, and the two type-resolution failures.
     */
    public enum ErrorType {
        None,
        ParseError,
        MainFunctionMissing,
        MainFunctionNotValid,
        InvalidParameterType,
        InvalidReturnType
    };
}
