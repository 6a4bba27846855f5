package workshop.xml.mapper.common.model.api;

import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.function.ConstantFunction;
import workshop.xml.mapper.common.model.function.DataFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.common.model.function.UserFunction;
import workshop.xml.mapper.common.model.function.XmlFunction;

/**
 * Factory methods for mapper functions.
 */
public abstract class FunctionFactory 
{
    public FunctionFactory() {}
    
    /**
     * Creates a constant function.
     * @param target node on which the function appears.
     * @param value the text value of the constant.
     * @return the new function.
     */
    public Function createConstantFunction(MapperNodePeer target, String value)
    {
        return new ConstantFunction(target, value);
    }

    /**
     * Create an inline XML function.
     * @param target node on which the function appears.
     * @param sourcePath source path to use
     * @param insideElement flag passed on to the XML function.
     * @return the new function.
     */
    public Function createXmlFunction(MapperNodePeer target, SourcePath sourcePath, boolean insideElement)
    {
        return new XmlFunction(target, sourcePath, insideElement);
    }

    /**
     * Create a function for contributing raw data.
     * @param target node on which function appears
     * @param sourcePath source path to use
     * @return the new function
     */
    public Function createDataFunction(MapperNodePeer target, SourcePath sourcePath)
    {
        // The cast runs from the XSD type of the source path's last node to the target's XSD type.
        return new DataFunction(target, Function.getCastFunction(sourcePath.getLastNode().getXSDType(), target.getXSDType(), getFunctionNode()), sourcePath);
    }

    /**
     * Create a function for contributing raw data by adding or removing a source path.
     * Removing the last source path returns null.
     * @param oldFunction is a DataFunction.
     * @param sourcePath the source path to add or drop.
     * @param adding true means add the source, false means remove the source.
     * @return The new DataFunction when creating or after removing a node. null if
     * dropping the last source.
     */
    public Function createDataFunction(Function oldFunction, SourcePath sourcePath, boolean adding)
    {
        // Precondition: oldFunction must be a data function. This is checked only when assertions
        // are enabled.
        assert oldFunction.getType() == Function.DATA : "adding/removing to a non data function:" + oldFunction.getType();
        MapperNodePeer primaryNode = oldFunction.getTarget();
        List oldSourcePaths = oldFunction.getSourcePaths();
        List newSourcePaths;
        if (adding) {
            // The duplicate check also runs only under assertions. Without them, the same path can
            // be appended twice.
            assert !oldSourcePaths.contains(sourcePath) : "adding a duplicate source to a data function";
            newSourcePaths = new ArrayList(oldSourcePaths.size() +1);
            newSourcePaths.addAll(oldSourcePaths);
            newSourcePaths.add(sourcePath);
        } else {
            // The path must already be present. indexOf relies on SourcePath equality, not
            // identity.
            int dropIndex = oldSourcePaths.indexOf(sourcePath);
            assert dropIndex != -1 : "removing a src path not in the data function";
            // With one path left, dropping it leaves no function, so callers must handle null.
            // With two paths, dropIndex is 0 or 1, so 1-dropIndex picks the other path (0→1, 1→0).
            if (oldSourcePaths.size() == 1) {
                return null;
            } else if (oldSourcePaths.size() == 2) {
                // turn back into a simple path
                return createDataFunction(primaryNode, (SourcePath) oldSourcePaths.get(1-dropIndex));
            } else {
                // still a data function
                newSourcePaths = new ArrayList(oldSourcePaths.size());
                newSourcePaths.addAll(oldSourcePaths);
                // dropIndex is an int, so this removes by position rather than by object.
                newSourcePaths.remove(dropIndex);
            }
        }
        // A combined data function is cast from the string type, not from any single source's XSD
        // type.
        return new DataFunction(primaryNode, Function.getCastFunction("string", primaryNode.getXSDType(), getFunctionNode()), newSourcePaths);
    }

    /**
     * Create a function to contain a user-defined body.
     * @param target node on which the function appears.
     * @param content the body of the function.
     * @return the new function.
     */
    public Function createUserFunction(MapperNodePeer target, String content)
    {
        // The result may be empty. The returned paths are changed in place by the loop below.
        List sourcePaths = getSourcePaths(target, content);
        // source paths found in a user body are marked virtual
        for (int i = 0; i < sourcePaths.size(); i++) {
            ((SourcePath) sourcePaths.get(i)).setVirtual(true);
        }
        return new UserFunction(target, content, sourcePaths);
    }

    /**
     * Get the function node for this function factory.
     * @return the function node.
     */
    public abstract XQueryFunctionNode getFunctionNode();

    /**
     * Given an xpath, clean it up and return it.
     *
     * @param inXPath expression to be altered -- can be null
     * @return null if nothing left, or quoted string/var reference, etc
     */
    public abstract Function parse(MapperNodePeer parent, String inXPath, List notifyNodeList);

    /**
     * Given an xpath, clean it up and return it.  Only create necessary element
     *
     * @param inXPath expression to be altered -- can be null
     * @return null if nothing left, or quoted string/var reference, etc
     */
    public abstract Function parseXmlCopy(MapperNodePeer parent, String inXPath, List notifyNodeList);

    /**
     * @param document
     * @param inPath
     * @return maybe empty
     */
    public abstract List getSourcePaths(MapperNodePeer document, String inPath);

	/**
	 * Add the given clause single to the given clause function.
	 * 
	 * @param scopingClause
	 * @param singleToAdd
	 * @return the given clause function
	 */
	public ClauseFunction addToClauseFunction(ClauseFunction scopingClause, 
								  ClauseFunction.ClauseSingle singleToAdd) 
	{
		scopingClause.addClauseSingle( singleToAdd);
		return scopingClause;
	}

	public ClauseFunction removeFromClauseFunction(ClauseFunction scopingClause, 
			  						 ClauseFunction.ClauseSingle singleToRemove) 
	{
		// Removal uses object equality. A single that is not in the list leaves the clause
		// unchanged.
		scopingClause.getClauseSingles().remove(singleToRemove);
		return scopingClause;
	}
	
	public ClauseFunction insertToClauseFunction(ClauseFunction scopingClause,
			  									 ClauseFunction.ClauseSingle singleToInsert,
			  									 ClauseFunction.ClauseSingle hotNode,
			  									 boolean insertBefore) 
	{
		// hotNode must be in the list. The new single goes at hotNode's index when inserting
		// before, or at the next index when inserting after.
		int i = scopingClause.getClauseSingles().indexOf(hotNode);
		scopingClause.getClauseSingles().add(insertBefore ? i : i+1, singleToInsert);
		return scopingClause;
	}
	
	public ClauseFunction updateClauseFunction(ClauseFunction scopingClause,
			                                   ClauseFunction.ClauseSingle newSingle,
			                                   ClauseFunction.ClauseSingle hotNode) 
	{
		// hotNode must be in the list. The new single replaces it at the same position.
		int i = scopingClause.getClauseSingles().indexOf(hotNode);
		scopingClause.getClauseSingles().set(i, newSingle);
		return scopingClause;
	}

	/**create the typeswitch function for the given node
	 * @param originatingPeer
	 * @return null if there is no constraint.
	 */
	public Function createTypeswitchFunction(MapperNodePeer originatingPeer)
    {
        TypeswitchFunction typeswitchFunction = new TypeswitchFunction(originatingPeer);
        //now check to see whether there is a constraint
    	MapperNodePeer whereToCheck = originatingPeer;
        Constraint constraint = originatingPeer.getConstraint();
        // The search walks up the ancestors, so the nearest node with a constraint wins.
        while (constraint==null && whereToCheck.getParentNode()!=null)
        {
        	whereToCheck = whereToCheck.getParentNode();
        	constraint = whereToCheck.getConstraint();
        }
        // When no node on the chain has a constraint, the typeswitch built above is dropped.
        if (constraint==null) return null;
        
        // assumes there is only one variable in the constraint function.
        
        // the constraint's variable becomes the operand
        Variable contextVariable = constraint.getVariable();
        // The operand's body is just the variable's name, carrying the variable's source paths.
        UserFunction flworFunction = new UserFunction(originatingPeer, contextVariable.getName(), contextVariable.getSourcePaths());
        typeswitchFunction.setOperandFunction(flworFunction);
        
        UserFunction defaultFunction = new UserFunction(originatingPeer, "()", new ArrayList());//default case yields the empty sequence
        typeswitchFunction.setDefaultFunction(defaultFunction);

        // Refresh runs only after both the operand and the default are set.
        typeswitchFunction.refresh();
        
        return typeswitchFunction;
    }

	/**create a new case clause given a MapperNodePeer
	 * @return the new case clause
	 */
	public Function addCaseClause(TypeswitchFunction typeswitchFunction, MapperNodePeer originatingNode)
	{
	    ClauseFunction caseClause = new ClauseFunction(originatingNode);
	    ClauseFunction.ClauseSingle caseClause2 = new ClauseFunction.ClauseSingle(originatingNode, ClauseFunction.CLAUSE_TYPE_CASE);
	    Function operandFunction = typeswitchFunction.getOperandFunction();
	    List operandPaths = operandFunction.getSourcePaths();
	    // Only a single-path operand gets a sequence type and a nested function. Otherwise an
	    // empty case single is still added below.
	    if (operandPaths.size()==1){
	        //single operand source: build the case for the node's element
	        caseClause2.setLeadingVar(operandFunction.toString().substring(1));
	        IXSDTypeSystem typeSystem = originatingNode.getSchemaObject().getTypeSystem();
	        String nodeQName = originatingNode.getNodeQName();

	        QName qNameRef = typeSystem.findLocalElement(originatingNode.getSchemaTreeNode().getQNamePath(), null).getType().getQName();
	        if (qNameRef!=null && qNameRef.getLocalPart()!=null)
	        {
	            if (qNameRef.getPrefix()!=null && !qNameRef.getPrefix().trim().equals(""))
	            {
	                String schemaPrefix = qNameRef.getPrefix();
	                String typeQname = schemaPrefix+":"+qNameRef.getLocalPart();
	            } else
	            {
	                String typeQname = qNameRef.getLocalPart();
	            }
	        } 

	        SourcePath sourcePath = (SourcePath) operandPaths.get(0);
	        MapperNodePeer originatingPeerParent = sourcePath.getLastNode();

	        // The prefix comes from the parent of the operand path's last node, not from the
	        // originating node.
	        String nodeNamespacePrefix = originatingPeerParent.getParentNode().getNamespacePrefix();
	        // This strips any prefix: "a:item" gives "item". With no colon, indexOf returns -1, so
	        // the whole name is kept.
	        String shortNodeName = nodeQName.substring(nodeQName.indexOf(":")+1);
	        String fullyQualifiedNodeName = nodeNamespacePrefix!=null? 
	                nodeNamespacePrefix+":"+shortNodeName: shortNodeName;
	        String derivedTypeNamespacePrefix = null; 
	        String derivedType = null; // Revisit: provide a handler for the derived type
	        if (derivedType!=null)
	        {
	            caseClause2.setSequenceType("element("+fullyQualifiedNodeName+", "+derivedType+")");
            }
            else
            {
                caseClause2.setSequenceType("element("+fullyQualifiedNodeName+")");
            }
            StringBuffer functionText = new StringBuffer();
            // For nodeQName "a:item" this builds "<a:item>{ data(...) }</a:item>", with the
            // operand's text inside data().
            functionText.append("<").append(nodeQName).append(">");
            functionText.append("{ data("+operandFunction.toString()+") }");
            functionText.append("</").append(nodeQName).append(">");
            UserFunction newFunction = new UserFunction(originatingPeerParent, functionText.toString(), operandPaths);
            caseClause2.setNestedFunction(newFunction);
            // The originating node shares the same function object as the case body.
            originatingNode.setFunction(newFunction);
        }
        caseClause.addClauseSingle(caseClause2);
        typeswitchFunction.addCaseClause(caseClause);
        // Refresh again so the new case is reflected.
        typeswitchFunction.refresh();
        return caseClause;
	}
}
