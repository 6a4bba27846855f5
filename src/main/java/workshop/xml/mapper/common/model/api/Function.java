package workshop.xml.mapper.common.model.api;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider;
import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.variable.BoundVariable;
import workshop.xml.mapper.common.model.variable.UnboundVariable;
import workshop.xml.mapper.common.model.variable.UserVariable;

/**
 * This is the abstract class for a function.
 *
 * A function serves as the bridge between source XML hierarchy and target XML hierarchy.
 *
 * There are currently 5 types of classes for functions:
 *  
 *  1. Data/XPath functions:   values copied from node's value
 *  2. XML function:           values copied from subtree
 *  3. User function:          for XQuery
 *  4. Looping structures:     for converting result from complex loop clauses into schema
 *  5. Conditional functions:  if, switch, etc for conditions
 */
public abstract class Function implements VisitableFunction
{
    /**
     * Type codes for functions. They differ from ExpressionPart's codes (CONSTANT is 2 here but 1
     * there).
     */
    public static final int DATA    = 0;
    public static final int XML     = 1;
    public static final int CONSTANT= 2;
    public static final int USER    = 3;
    public static final int IF_THEN_ELSE = 4;
    public static final int FLOWER  = 5;
    public static final int TYPESWITCH = 6;
    public static final int FLOC_CLAUSE = 7;
    public static final int CLAUSE_SINGLE = 8;
    public static final int ORDER_CLAUSE = 9;

    protected MapperNodePeer _target;   // target node

    protected Function(MapperNodePeer target)
    {
        _target = target;
    }

    public MapperNodePeer getTarget()
    {
        return _target;
    }

    public void setTarget(MapperNodePeer target)
    {
        _target = target;
    }

    public abstract int getType();

    /**
     * Get a string representation of the function
     *
     * @return function string representation
     */
    @Override
    public abstract String toString();

    /**
     * Get source paths of this function
     *
     * @return list of SourcePath objects referenced by this function
     */
    public abstract List getSourcePaths();

    /**
     * Get ALL the global source paths in this function, including global array source path
     *
     * @return list of SourcePath objects referenced by this function
     */
    public abstract List getAllSourcePaths();

    /**
     * Refresh source paths of the function
     */
    public abstract void refresh();

    /**
     * A cast is needed whenever the type names differ, except when the target is anySimpleType.
     * Names are compared as plain strings, and targetType must not be null. For example,
     * ("string", "int") gives true and ("int", "anySimpleType") gives false.
     */
    public static boolean needCastFunction(String sourceType, String targetType)
    {
        if (!targetType.equals("anySimpleType") && !targetType.equals(sourceType))
            return true;
        else
            return false;
    }

    /**
     * Returns the first child of rootNode whose return type equals targetType, cut before its '('.
     * For example, function text "f(x)" yields "f". sourceType only decides whether a cast is
     * needed at all. The result is null when no cast is needed, rootNode is null, or no child
     * matches. Each function text scanned must contain '('.
     */
    public static String getCastFunction(String sourceType, String targetType, XQueryFunctionNode rootNode)
    {
        if (rootNode == null || !needCastFunction(sourceType, targetType))
            return null;
        else
        {
            for (int i = 0; i < rootNode.getNumberOfChildren(); i++)
            {
                XQueryFunctionNode n = (XQueryFunctionNode)rootNode.getChild(i);
                if (n.getReturnType().equals(targetType))
                {
                    String name = n.getFunction();
                    return name.substring(0, name.indexOf('('));
                }
            }

            return null;
        }
    }

    /**
     * true when no cast is needed, even if rootNode is null. Otherwise true only if some child
     * returns targetType.
     */
    public static boolean checkCastFunction(String sourceType, String targetType, XQueryFunctionNode rootNode)
    {
        if (!needCastFunction(sourceType, targetType))
            return true;
        else if (rootNode == null)
            return false;
        else
        {
            for (int i = 0; i < rootNode.getNumberOfChildren(); i++)
            {
                XQueryFunctionNode n = (XQueryFunctionNode)rootNode.getChild(i);
                if (n.getReturnType().equals(targetType))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Compares functionName with each child's name up to its '(', exactly. Every child's function
     * text must contain '('.
     */
    public static boolean isCastFunction(String functionName, XQueryFunctionNode rootNode)
    {
        if (rootNode == null)
        {
            return false;
        }

        for (int i = 0; i < rootNode.getNumberOfChildren(); i++)
        {
            XQueryFunctionNode n = (XQueryFunctionNode)rootNode.getChild(i);
            String name = n.getFunction();
            name = name.substring(0, name.indexOf('('));

            if (functionName.equals(name))
            {
                return true;
            }
        }

        return false;
    }

	/**
	 * The base implementation adds no variables and returns true.
	 */
	public boolean visitUpto(List<IXQuerySnippetContextProvider.Variable> variables, Function destinationClause,
                             IXQuerySnippetContextProvider contextProvider)
    {
        return true;
    }

    /**
     * The base implementation adds no variables and returns true.
     */
    public boolean visitUpto(Map<String, UnboundVariable> variables, Function destinationClause)
    {
        return true;
    }

	/**
	 * The variable's type is computed here, at visit time. The leading variable gets a schema type
	 * only when the nested function has exactly one source path; otherwise it is null. A named
	 * position variable is typed as xs:int.
	 */
	protected void addVariable(List<IXQuerySnippetContextProvider.Variable> variables, ClauseFunction.ClauseSingle clause,
                               IXQuerySnippetContextProvider contextProvider)
    {
    	// Note : we need to calculate the type of the variable when needed instead of when we start the mapping session.
    	String elementName = clause.getLeadingVar().getName();
		List sourcePaths = clause.getNestedFunction().getSourcePaths();
    	IXSDComponent schemaType = null;
    	if(sourcePaths.size() == 1)
    	{
    		schemaType = ((SourcePath)sourcePaths.get(0)).getLastNode().getSchemaObject();
    	}
    	contextProvider.addVariable(variables, elementName, schemaType);
		UserVariable positionVar = clause.getPositionVar();
		if (positionVar != null && positionVar.getName() != null)
        {
            contextProvider.addVariable(variables, positionVar.getName(), getIntegerType());
        }
	}

    /**
     * The built-in xs:int from the target node's type system, or null when the target has no
     * schema object. _target must not be null.
     */
    private IXSDComponent getIntegerType()
    {
        IXSDComponent schemaObject = this._target.getSchemaObject();
        return (schemaObject != null) ? schemaObject.getTypeSystem().getBuiltinType(new QName("http://www.w3.org/2001/XMLSchema", "int")) : null;
    }
    
    protected void addVariable(Map<String, UnboundVariable> resultMap, ClauseFunction.ClauseSingle clause)
    {
        UserVariable variable = clause.getLeadingVar();
        Function     function = clause.getNestedFunction();

        String name = variable.getName();

        // An unnamed leading variable adds nothing, not even the position variable.
        if (name == null)
        {
        return;
        }

        List outsideRefs = new ArrayList();
        outsideRefs.addAll(clause.getNestedFunction().getAllSourcePaths());

        IXSDComponent schemaType = null;
        SourcePath theSrc = null;
        // Only the first source path of the nested function types the bound variable. With no
        // paths, the variable gets neither a transform type nor a schema type.
        if(function != null && function.getSourcePaths().size() > 0)
        	theSrc =  (SourcePath) function.getSourcePaths().get(0);
		TransformType varTransformType = null;
		if(theSrc != null && theSrc.getLastNode() != null)
        {
    		MapperNodePeer lastNode = theSrc.getLastNode();
    		if(lastNode != null)
            {
                ITypeSystemNode varSchemaNode = lastNode.getSchemaTreeNode();
    			schemaType = lastNode.getSchemaObject();

        		varTransformType = new TransformType(varSchemaNode.getQNamePath(), schemaType.getSourceFile(), lastNode.getTypeOrigin(), null);
            }
        }

		BoundVariable var = new BoundVariable(varTransformType, name, theSrc);
    	var.setSchemaComponent(schemaType);
        // put replaces any earlier variable with the same name, so the later clause wins.
        resultMap.put(name, var);

        variable = clause.getPositionVar();

        if (variable != null)
        {
            name = variable.getName();

            if (name == null)
            {
            return;
            }

            // The position variable has no source path and is typed as xs:int.
            BoundVariable positionVar = new BoundVariable(name);
            positionVar.setSchemaComponent(this.getIntegerType());
            resultMap.put(name, positionVar);
        }
    }


    /**
     * Get the function preceding the current one
     *
     * @param current the function
     * @return the preceding function
     */
    public Function getPreviousClause(Object current)
    {
    	// The base implementation has no preceding clause and always returns null.
    	return null;
    }
    
    public boolean isEmpty()
    {
    	// Empty means toString() is null, blank, or just "*" after trimming. For example, " * "
    	// counts as empty.
    	String funcStr = this.toString();
    	return (funcStr == null || "".equals(funcStr.trim()) || "*".equals(funcStr.trim()));
    }
}
