/*
 * Holds the state of one transformation: source and target types and schema nodes, one unbound
 * variable per source, the namespace prefix map, the link and map models, and flags about the
 * XQuery text. Subclasses supply the text and its parsing. initXQueryModel() clears links, parses,
 * and on a valid state annotates the target node and rebuilds links; buildXQuery() turns the
 * target node back into text. setSourceTypes() must run before setSourceNodes(), which reads
 * _sourceTypes by index, and releaseResources() ends the model's use by nulling its parts.
 */
package workshop.xml.mapper.common.model.api;

import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.xquery.ui.XQueryUI;
import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.DefaultExpressionFactory;
import workshop.xml.mapper.common.model.function.DefaultFunctionFactory;
import workshop.xml.mapper.common.model.map.MapLinkModel;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.common.model.prolog.JavaFunctionDecl;
import workshop.xml.mapper.common.model.source.XQueryBuilder;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.common.model.variable.UnboundVariable;

/**
 * Maintains the transformation data.
 */
public abstract class DataModel {

    /**
     * Callback passed to executeXQuery(); its argument is typed only as Object.
     */
    public interface IXQueryExecutionListener {
        void xqueryExecuted(Object o);
    }

    protected MapLinkModel      _linkModel;
    protected MapModel          _xsdMapModel;
    protected FunctionFactory   _functionFactory;
    protected ExpressionFactory _expressionFactory;

    /**
     * Being private, this flag is written only by the constructor, by initXQueryModel() for an
     * empty query and by releaseResources(). Being volatile, each write is seen by isStateValid()
     * on any thread.
     */
    private volatile boolean _isStateValid = true;

    protected boolean _bXQueryEditted       = false;
    protected boolean _bXQueryChanged       = false;
    protected boolean _modelParseErrors     = false;

    protected String    _strXQuery;
    protected NamespaceMap _mapNamespaces = new NamespaceMap();

    protected TransformType[]     _sourceTypes;
    protected MapperNodePeer[]      _sourceNodes;
    protected TransformType       _targetType;
    protected  MapperNodePeer       _targetNode;
    protected  UnboundVariable[]        _unboundVariables;
    protected  XQueryFunctionNode[]     _functionCategories;

    /**
     * Each factory and model gets this data model, so none of them is null until
     * releaseResources().
     */
    public DataModel() 
    {
        _functionFactory    = new DefaultFunctionFactory(this);
        _expressionFactory  = new DefaultExpressionFactory(this);
        _linkModel          = new MapLinkModel(this);
        _xsdMapModel        = new MapModel(this);
        _isStateValid       = true;
    }

    public boolean isStateValid()       { return _isStateValid; }
    public boolean hasModelParseErrors() { return _modelParseErrors; }

    public MapLinkModel         getLinkModel()          { return _linkModel; }
    public MapModel             getMapModel()           { return _xsdMapModel; }
    public FunctionFactory      getFunctionFactory()    { return _functionFactory; }
    public ExpressionFactory    getExpressionFactory()  { return _expressionFactory;}
    public abstract List        getFunctionDefs();

    /**
     * Get the coerce functions category node
     */
    public XQueryFunctionNode getConversionFunctionsNode() {
        return XQueryUI.getTypeConversionFunctions();
    }
    
    public abstract Collection<JavaFunctionDecl> getDTFXQueryFunctions();
    public abstract Map<String, Collection<JavaFunctionDecl>> getDTFControlFunctions();
    
    public TransformType[] getSourceTypes() { return _sourceTypes; }
    /**
     * nodes[i], sourceVars[i] and _sourceTypes[i] describe the same source, so both other arrays
     * need at least nodes.length entries. The nodes are copied and prefixed, and each gets a
     * variable named "$" plus its var, with a null var left null. Null or empty input gives empty
     * arrays.
     */
    public void setSourceNodes (MapperNodePeer [] nodes, String[] sourceVars) {
        if ((nodes != null) && (nodes.length > 0)) {
            _sourceNodes = new MapperNodePeer[nodes.length];
            System.arraycopy(nodes, 0, _sourceNodes, 0, nodes.length);
            generateNamespacePrefix(_sourceNodes);

            _unboundVariables = new UnboundVariable[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                String variableName = sourceVars[i];
                if (variableName != null) {
                    variableName = "$" + variableName;
                }
    
                _unboundVariables[i] = new UnboundVariable(
                    _sourceTypes[i], variableName, this.getXQFile().getProject());
                _sourceNodes[i].setUnboundVariable(_unboundVariables[i]);                
            }
            // Runs after every variable exists, so two sources named "$in" end up as "$in" and
            // "$in1".
            setUniqueUnboundVariableNames();
        }
        else {
            _sourceNodes = new MapperNodePeer[0];
            _unboundVariables = new UnboundVariable[0];
        }
    }
    public MapperNodePeer [] getSourceNodes () { return _sourceNodes; }

    public TransformType getTargetType () { return _targetType; }
    /**
     * Prefixes are generated over the whole target tree; passing null clears only the node and
     * leaves the namespace map as it is.
     */
    public void setTargetNode (MapperNodePeer node) { 
        if (node != null) {
            _targetNode = node;      
            MapperNodePeer[] targets = new MapperNodePeer[1];
            targets[0] = _targetNode;
            generateNamespacePrefix(targets);
        } else {
            _targetNode = null;
        }
    }
    public MapperNodePeer getTargetNode () { return _targetNode; }

    public UnboundVariable[] getUnboundVariables() {
        return _unboundVariables;
    }

    /**
     * Initializes XQuery model.
     *
     * @return true if successful, false otherwise.
     */
    public boolean initXQueryModel() {
        // Requires setTargetNode() to have been called first.
        assert _targetNode!=null;

        // Links and target node info are cleared before parsing, so results of an earlier parse do
        // not survive.
        clearModel();
        // Parse source expressions, build model graph, link up nodes
        if ((_strXQuery != null) && (_strXQuery.length() != 0)) {
            // parse main xquery, checking for errors
            _modelParseErrors = !parseXQuery();    
            
            // Parse errors go to _modelParseErrors; this branch instead reads the separate state
            // flag, which this class sets false only in releaseResources().
            if(_isStateValid) {
                SchemaNodeUtils.setMappingNodeInfo(_targetNode);
                _linkModel.iniLinks();
            }
            else {
                SchemaNodeUtils.clearNodeInfo(_targetNode);
            }

            // The changed flag resets whether or not the state is valid, but the edited flag
            // resets only when it is valid.
            _bXQueryChanged = false;

            if (_isStateValid) {
                _bXQueryEditted = false;
            }
        }
        else {
            // new file w/o xquery defined
            _bXQueryChanged = false;
            _bXQueryEditted = false;
            // A null or empty query needs no parse and always reports success.
            _isStateValid = true;
        }

        return _isStateValid;
    }

    protected void clearModel() {
        _linkModel.clear();
        SchemaNodeUtils.clearNodeInfo(_targetNode);
    }

    protected abstract boolean parseXQuery();

    public abstract String getXQuery();
    public abstract void setXQuery(String strXQuery);
    public abstract void executeXQuery(IXQueryExecutionListener listener);
    public abstract IResource getXQFile();
    public abstract MapperEditor getEditor();
    public abstract String getStatusMessage();

    public abstract boolean initFailed();

    public abstract boolean proceedOnError();

    /**
     * Releases resources when model is no longer used.
     */
    public void releaseResources() {
        // After this call _linkModel and _xsdMapModel are null, so the instance cannot be
        // initialised or cleared again.
        _isStateValid = false;
        clearModel();

        if (_sourceNodes != null) {
            for (int i = 0; i < _sourceNodes.length; i++) {
                // Each source node is detached from its variable before its slot is nulled.
                _sourceNodes[i].setUnboundVariable(null);
                _sourceNodes[i] = null;
            }
        }
        _sourceNodes = null;
        _targetNode = null;
        if (_unboundVariables != null) {
            for (int i = 0; i < _unboundVariables.length; i++) {
                _unboundVariables[i] = null;
            }
        }
        _unboundVariables = null;
        if (_functionCategories != null) {
            for (int i = 0; i < _functionCategories.length; i++) {
                _functionCategories[i] = null;
            }
        }
        _mapNamespaces.clear();
        _functionCategories = null;
        _xsdMapModel = null;
        _linkModel = null;
    }

    /**
     * Build xquery expression from current transformation model.
     *
     * @return XQuery as string.
     */
    public String buildXQuery() {
        // Returns null when no target node is set, as after releaseResources().
        MapperNodePeer targetNode = getTargetNode();
        if(targetNode == null) {
            return null;
        }

        return new XQueryBuilder(targetNode, getNamespaceMap()).buildXQuery();
    }

    public void setXQueryEditted(boolean bXQueryEditted) {
        _bXQueryEditted = bXQueryEditted;
    }

    public boolean getXQueryEditted() {
        return _bXQueryEditted;
    }

    public boolean getXQueryChanged() {
        return _bXQueryChanged;
    }

    public void setXQueryChanged(boolean bXQueryChanged) {
        _bXQueryChanged = bXQueryChanged;
    }
    
    /**
     * Works through the variables in array order, so earlier ones keep their names and later
     * clashes get a numeric suffix. setName is called only when a name changes.
     */
    protected void setUniqueUnboundVariableNames() {
        if(_unboundVariables == null || _unboundVariables.length == 0) {
            return;
        }
        
        Set usedNames = new HashSet();
        
        for(int j = 0; j < _unboundVariables.length; ++j) {
            final String name = getUniqueVariableName(usedNames, _unboundVariables[j]);
            usedNames.add(name);
            
            if(!name.equals(_unboundVariables[j].getName())) {
                _unboundVariables[j].setName(name);
            }
        }        
    }
    
    /**
     * Tries name1, name2 and so on until one is unused; with "$a" and "$a1" taken, "$a" becomes
     * "$a2".
     */
    private String getUniqueVariableName(Set used, UnboundVariable var) {
        final String name = var.getName();
        
        if(!used.contains(name)) {
            return name;
        }
        
        int i = 0;
        String newName = null;

        do {
            newName = name + ++i;
        } while(used.contains(newName));
        
        return newName;
    }

    /**
     * @return Returns mapNamespaces.
     */
    public NamespaceMap getNamespaceMap() {
        return _mapNamespaces;
    }

    public void setNamespacePrefix(MapperNodePeer node) {
        assignNamespacePrefix(node, null);
    }
    
    /**
     * Two passes. First a prefix is registered for each distinct namespace URI across all trees,
     * sharing one seen-set so a repeated local-name@uri key is visited once. Then prefixes are
     * assigned to the nodes.
     */
    protected void generateNamespacePrefix(MapperNodePeer[] nodes) {        
        Set nodeFlagSet = new HashSet();

        for (int i = 0; i < nodes.length; i++) {
            initNamespaceMap(nodes[i], nodeFlagSet);
        }
        
        for (int i = 0; i < nodes.length; i++) {
            assignNamespacePrefix(nodes[i], null);
        }
    }

    /**
     * Null or empty types also reset source nodes and variables to empty arrays, while non-empty
     * types leave them untouched.
     */
    public void setSourceTypes(TransformType[] types) {
        if ((types != null) && (types.length > 0)) {
            _sourceTypes = new TransformType[types.length];
            System.arraycopy(types, 0, _sourceTypes, 0, types.length);
        }
        else {
            _sourceTypes = new TransformType[0];
            _sourceNodes = new MapperNodePeer[0];
            _unboundVariables = new UnboundVariable[0];
        }
    }

    /**
     * A null type also clears the target node.
     */
    public void setTargetType(TransformType type) { 
        if (type != null) {
            _targetType = type;
        } else {
            _targetType = null;
            _targetNode = null;
        }
    }
    
    /**
     * A node whose local-name@namespace key was already seen is skipped together with its whole
     * subtree.
     */
    private void initNamespaceMap(MapperNodePeer node, Set nodeFlagSet) {
        String flag = node.getLocalName() + "@" + node.getNamespaceUri();
        if (!nodeFlagSet.add(flag)) {
            return;
        }
        
        if (node.getNamespaceUri() != null && node.getNamespaceUri().length() > 0) {
            _mapNamespaces.getOrCreatePrefix(node.getNamespaceUri());
        }

        if (node.getChildNodeCount() > 0) {
            for (int i = 0; i < node.getChildNodeCount(); i++) {
                    initNamespaceMap(node.getChildNodeAt(i), nodeFlagSet);
            }
        }
    }

    /**
     * The key set holds only the current path from the root, because each key is removed once its
     * children are done. Recursion therefore stops at a node repeating an ancestor's name and
     * namespace, while siblings with the same key are each still assigned.
     */
    private void assignNamespacePrefix(MapperNodePeer node, Set nodeFlagSet) {   
        if (nodeFlagSet == null) {
            nodeFlagSet = new HashSet();
        }        

        String flag = node.getLocalName() + "@" + node.getNamespaceUri();        
        if (!nodeFlagSet.add(flag)) {
            return;
        }

        if (_mapNamespaces == null) return;
        
        // A node with no namespace, or whose URI has no prefix in the map, keeps its current
        // prefix.
        if (node.getNamespaceUri() != null && node.getNamespaceUri().length() > 0) {
            String prefix = _mapNamespaces.getPrefix(node.getNamespaceUri());
            if (prefix != null) {
                node.setNamespacePrefix(prefix);
            }
        }

        // The bound counts attributes plus child elements, and getChildNodeAt is used to reach
        // both.
        for (int i = 0; i < node.getAttributeNodeCount() + node.getChildElementCount(); i++) {
            assignNamespacePrefix(node.getChildNodeAt(i), nodeFlagSet);
        }

        nodeFlagSet.remove(flag);
    }
}
