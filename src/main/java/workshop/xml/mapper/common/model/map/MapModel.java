package workshop.xml.mapper.common.model.map;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.TypeSystemContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.ConstraintFactory;
import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.FunctionFactory;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.constraint.GroupChildConstraint;
import workshop.xml.mapper.common.model.constraint.GroupConstraint;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;
import workshop.xml.mapper.common.model.expression.UserExpression;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.function.ConstantFunction;
import workshop.xml.mapper.common.model.function.ExprSingleFunction;
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.common.model.function.XmlFunction;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.common.model.util.TreePathUtil;
import workshop.xml.mapper.common.views.MapLink;
import workshop.xml.mapper.common.views.events.ExpressionChangeEvent;
import workshop.xml.mapper.common.views.events.IExpressionChangeListener;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.model.prolog.XqParameter;
import workshop.xml.mapper.document.xq.views.designview.MapView;

/**
 * Edits the mapping between the source and target schema trees. Every mutator updates the node's
 * constraint or function, refreshes the affected links and flags the query as changed through the
 * data model. Check methods report through a MapModelInfo. One created with true (a link still
 * being dragged) only records messages. One created with false may open a confirmation box and
 * then remove a blocking function.
 */
public class MapModel {

    private DataModel _model;
    private FunctionFactory _functionFactory;
    private MapLinkModel _linkModel;
	private List<IExpressionChangeListener> _exprListeners;

    //Link Flags
    public static final int LINK_FLAG_NONE         = 0;
    /**
     * Link flags are single bits meant to be combined with |. For example, a content XML function
     * that also needs a repeat constraint is 2 | 4 | 1 = 7.
     */
    public static final int LINK_FLAG_CONSTRAINT   = 1;
    public static final int LINK_FLAG_FUNCTION     = 2;
    public static final int LINK_FLAG_XML_CONTENT  = 4;  // Xml content
    public static final int LINK_FLAG_XML_COPY     = 8;  // Xml copy

    //constraint types
    private static final int CONSTRAINT_NONE     = 0;
    /**
     * These values are returned by hasConstraint only. CONSTRAINT_NONE and LINK_FLAG_NONE are both
     * 0, and flag sets are compared against CONSTRAINT_NONE to mean that no link is possible.
     */
    private static final int CONSTRAINT_ALLOWED  = 1;
    private static final int CONSTRAINT_REQUIRED = 2;
    
    //induction types
    private static final int INDUCTION_NONE  = 0;
    /**
     * Results of onInduceElement. NONE stops below the pair, ATTR induces only its attributes, and
     * FULL induces child elements and then attributes.
     */
    private static final int INDUCTION_ATTR  = 1;
    private static final int INDUCTION_FULL  = 2;

    /**
     * Shared instance used when a caller passes no info. It is created with false, so checks
     * through it may open confirmation boxes. It is one object for every caller, so messages set
     * on it are seen by later users.
     */
    public static final MapModelInfo INFO = new MapModelInfo(false);

    /**
     * Creates a new MapModel for a given data model.
     *
     * @param model the data model
     */
    public MapModel(DataModel model){
        _model = model;
        // The factory and link model are read once here, so the data model must already provide
        // both.
        _functionFactory = _model.getFunctionFactory();
        _linkModel = _model.getLinkModel();
        _exprListeners = new ArrayList<IExpressionChangeListener>();
    }

    /**
     * Checks whether a function can be added to the target.
     *
     * @param target the target tree node
     * @param info the message info (optional, INFO is used if null)
     * @return true if function can be added to the target, else false
     */
    public boolean canAddFunction(MapperNodePeer target, MapModelInfo info){
        // A null info falls back to the shared INFO.
        if (!checkParent(target, (info != null ? info : INFO )))
            return false;
        // Complex targets must also pass checkNode: no mapped child elements, and no sibling next
        // to an any node.
        if (target.isComplexType() && !checkNode(target, (info != null ? info : INFO )))
            return false;
        
        return true;
    }
    
    /**
     * Adds a function to the data model.
     *
     * @param target the target node
     * @param function the new function to add to target
     */
    public void onAddFunction(MapperNodePeer target, Function function){
        // The function is set before the node is marked mapped and refreshed, so the link refresh
        // sees the new function.
        target.setFunction(function);
        SchemaNodeUtils.setNodeMapped(target);
        function.refresh();
        _linkModel.refreshNodeLinks(target);
        _model.setXQueryChanged(true);
    }

    /**
     * Removes a function from the data model.
     *
     * @param target the target node
     */
    public void onRemoveFunction(MapperNodePeer target){
        target.setFunction(null);
        // The node stays mapped while it still has a constraint or any mapped child.
        if (target.getConstraint() == null && !SchemaNodeUtils.hasMappedChild(target))
            SchemaNodeUtils.setNodeUnMapped(target);
        _linkModel.refreshNodeLinks(target);
        _model.setXQueryChanged(true);
    }
    /**
     * Changes a function in the tree node.
     *
     * @param target the target tree node
     * @param function the new function
     */
    public void onChangeFunction(MapperNodePeer target, Function function){
        // Unlike onAddFunction, this leaves the node's mapped state as it is.
        target.setFunction(function);
        function.refresh();
        _linkModel.refreshNodeLinks(target);
        _model.setXQueryChanged(true);
    }

    /**
     * Adds an If-Then-Else function to the data model.
     *
     * @param target the node to be mapped
     * @param function the container for If-Then-Else function (Function)
     * @param thenExpression the function object of the branch (Function)
     * @param thenBranch true for the then branch, false for the else branch
     */
    public void onAddIfThenElseFunction(MapperNodePeer target, Function function, Function thenExpression, boolean thenBranch){
        // Branches are edited in place inside the container. Only the target's own top-level
        // function is then re-set and refreshed.
        assert (function instanceof IfThenElseFunction ||  function instanceof FlowerFunction || 
        		function instanceof TypeswitchFunction) : "This type does not support this operation";
        
        // Source paths of the inserted branch are marked virtual before it is attached.
        List paths = thenExpression.getSourcePaths();
        for (int i=0;i<paths.size();i++)
        	((SourcePath)paths.get(i)).setVirtual(true);

        // thenBranch matters only for If-Then-Else. A Flower always receives the return expression
        // and a Typeswitch its default function.
        if (function instanceof IfThenElseFunction){
        	if (thenBranch)
        		((IfThenElseFunction)function).setThenExpression(thenExpression);
        	else
        		((IfThenElseFunction)function).setElseExpression(thenExpression);
        }
        else if (function instanceof FlowerFunction){
        	((FlowerFunction)function).setReturnExpression(thenExpression);
        }
        else if (function instanceof TypeswitchFunction){
        	((TypeswitchFunction)function).setDefaultFunction(thenExpression);
        }
        // Passes the target's own function rather than the container, so a container nested inside
        // it is refreshed through the top-level function.
        onAddFunction(target, (target.getFunction()));
    }
    
    /**
     * Remove If Function
     *
     * @param target the node to be mapped
     * @param function the container for If-Then-Else function (Function)
     * @param caseIndex the index of the case within the expression (int) 
     */
    public void onRemoveIfThenElseFunction(MapperNodePeer target, Function function, int caseIndex){
        assert (function instanceof IfThenElseFunction ||  function instanceof FlowerFunction ||
		        function instanceof TypeswitchFunction) : "This type does not support this operation";

        if (function instanceof IfThenElseFunction){
        	// Case indices used throughout: 3 and 4 select the then and else branch, 10 the Flower
        	// return expression, 13 the Typeswitch's current case and 14 its default. Any other
        	// index changes nothing, but the target is still refreshed.
        	switch (caseIndex) {
        	case 3: ((IfThenElseFunction)function).setThenExpression(null); break;
        	case 4: ((IfThenElseFunction)function).setElseExpression(null); break;
        	default: break;
        	}
        }
        else if (function instanceof FlowerFunction){
        	switch (caseIndex) {
        	// Index 10 falls into default, which does nothing further.
        	case 10: ((FlowerFunction)function).setReturnExpression(null);
        	default: break;
        	}
        }
        else if (function instanceof TypeswitchFunction){
        	switch (caseIndex) {
        	// Removes only the function of the current case; the case clause itself stays.
        	case 13: ((TypeswitchFunction)function).removeCurrentCasesFunction(); break;
        	case 14: ((TypeswitchFunction)function).setDefaultFunction(null); break;
        	}
        }
        onChangeFunction(target, (target.getFunction()));
    }
    
    /**
     * Change If Function
     *
     * @param target the node to be mapped
     * @param function the container for If-Then-Else function (Function)
     * @param particular the new function of the case (Function)
     * @param caseIndex the index of the case within the expression (int) 
     */
    public void onChangeIfThenElseFunction(MapperNodePeer target, Function function, Function particular, int caseIndex){
        assert (function instanceof IfThenElseFunction ||  function instanceof FlowerFunction ||
		        function instanceof TypeswitchFunction) : "This type does not support this operation";
        
        List paths = particular.getSourcePaths();
        for (int i=0;i<paths.size();i++)
        	((SourcePath)paths.get(i)).setVirtual(true);

        if (function instanceof IfThenElseFunction){
        	switch (caseIndex) {
        	case 3: ((IfThenElseFunction)function).setThenExpression(particular); break;
        	case 4: ((IfThenElseFunction)function).setElseExpression(particular); break;
        	default: break;
        	}
        }
        else if (function instanceof FlowerFunction){
        	switch (caseIndex) {
        	case 10: ((FlowerFunction)function).setReturnExpression(particular);
        	default: break;
        	}
        }
        else if (function instanceof TypeswitchFunction){
        	switch (caseIndex) {
        	// The new function goes into slot 0 of the current case clause.
        	case 13: ((TypeswitchFunction)function).getCaseFunctions()[((TypeswitchFunction)function).getCurrentCase()].setNestedFunction(0, particular); break;
        	case 14: ((TypeswitchFunction)function).setDefaultFunction(particular); break;
        	}
        }
        onChangeFunction(target, (target.getFunction()));
    }
    
    /**
     * Adds a single function to the data model.
     *
     * @param target the node to be mapped
     * @param function the container function (Function)
     * @param expression the function object to add (Function)
     * @param caseIndex the index of the case within the expression (int) 
     */
    public void onAddSingleFunction(MapperNodePeer target, Function function, Function expression, int caseIndex){
        assert (function instanceof ExprSingleFunction || function instanceof ClauseFunction.ClauseSingle) : "This type does not support this operation";
        
        List paths = expression.getSourcePaths();
        for (int i=0;i<paths.size();i++)
        	((SourcePath)paths.get(i)).setVirtual(true);

        // The assertion admits any ExprSingleFunction. The checks below then dispatch on the
        // concrete container.
        if (function instanceof IfThenElseFunction){
        	switch (caseIndex) {
        	case 3: ((IfThenElseFunction)function).setThenExpression(expression); break;
        	case 4: ((IfThenElseFunction)function).setElseExpression(expression); break;
        	default: break;
        	}
        }
        else if (function instanceof FlowerFunction){
        	switch (caseIndex) {
        	// Indices 6, 7 and 9 cast the expression to ClauseFunction, so anything else throws
        	// ClassCastException here.
        	case 6: ((FlowerFunction)function).addForClause((ClauseFunction) expression); break;
        	case 7: ((FlowerFunction)function).addLetClause((ClauseFunction) expression); break;
        	// Index 8 ignores expression and installs the where condition "()" bound to the
        	// target.
        	case 8: ((FlowerFunction)function).setWhereExpression(new UserExpression(target, "()"));break;
        	case 9: ((FlowerFunction)function).setOrderByClause((ClauseFunction) expression);break;
        	case 10: ((FlowerFunction)function).setReturnExpression(expression); break;
        	default: break;
        	}
        }
        else if (function instanceof TypeswitchFunction){
        	switch (caseIndex) {
        	// 11 appends a case clause; 13 inserts one at the current case position.
        	case 11: ((TypeswitchFunction)function).addCaseClause((ClauseFunction) expression); break;
        	case 13: ((TypeswitchFunction)function).addCaseClause((ClauseFunction) expression, ((TypeswitchFunction)function).getCurrentCase()); break;
        	case 14: ((TypeswitchFunction)function).setDefaultFunction(expression); break;
        	default: break;
        	}
        }
        else if (function instanceof ClauseFunction.ClauseSingle){
        	// On a single clause, a ClauseFunction at 6 or 7 is added as a for or let clause to
        	// the target's own function, which must then be a FlowerFunction.
        	switch (caseIndex) {
        	case 6: 
        		if (expression instanceof ClauseFunction){
        			((FlowerFunction)target.getFunction()).addForClause((ClauseFunction) expression); break;
        		}
        	// Index 6 with a non-clause expression continues into this case. The instanceof check
        	// fails again, so the expression becomes the nested function.
        	case 7: 
        		if (expression instanceof ClauseFunction){
        			((FlowerFunction)target.getFunction()).addLetClause((ClauseFunction) expression); break;
        		}
        		((ClauseFunction.ClauseSingle)function).setNestedFunction(expression);break;
        	// Indices 9 and 13 always set the nested function.
        	case 9:
        	case 13: 
        	     ((ClauseFunction.ClauseSingle)function).setNestedFunction(expression); break;
        	default: break;
        	}
        }
        onAddFunction(target, (target.getFunction()));
    }
    
    /**
     * Remove Single Function
     *
     * @param target the node to be mapped
     * @param function the container function (Function)
     * @param caseIndex the index of the case within the expression (int) 
     */
    public void onRemoveSingleFunction(MapperNodePeer target, Function function, int caseIndex){
        assert (function instanceof ExprSingleFunction ||  function instanceof ClauseFunction.ClauseSingle) : "This type does not support this operation";
        
        if (function instanceof IfThenElseFunction){
        	switch (caseIndex) {
        	case 3: ((IfThenElseFunction)function).setThenExpression(null); break;
        	case 4: ((IfThenElseFunction)function).setElseExpression(null); break;
        	default: break;
        	}
        }
        else if (function instanceof FlowerFunction){
        	switch (caseIndex) {
        	// Indices 6 and 7 both clear the current for/let clause.
        	case 6: 
        	case 7: ((FlowerFunction)function).setCurrentForLetClause(null); break;
        	case 8: ((FlowerFunction)function).setWhereExpression(null);break;
        	case 9: ((FlowerFunction)function).setOrderByClause(null); break;
        	case 10: ((FlowerFunction)function).setReturnExpression(null);
        	default: break;
        	}
        }
        else if (function instanceof TypeswitchFunction){
        	switch (caseIndex) {
        	// Indices 1, 5 and 11 drop the current case's function, while 13 removes the current
        	// case clause entirely.
        	case 1: 
        	case 5: 
        	case 11: 
        		( (TypeswitchFunction)function).removeCurrentCasesFunction(); break;
        	case 13: ((TypeswitchFunction)function).removeCurrentCase(); break;
        	case 14: ((TypeswitchFunction)function).setDefaultFunction(null); break;
        	}
        }
        else if (function instanceof ClauseFunction.ClauseSingle){
        	ClauseFunction.ClauseSingle tuple = ((ClauseFunction.ClauseSingle)function);
        	switch (caseIndex) {
        	// On a single clause, indices 1, 5 and 11 clear its nested function; other indices
        	// leave it.
        	case 1: 
        	case 5: 
        	case 11: tuple.setNestedFunction(null); break; 
        	default: break;
        	}
        }
        onChangeFunction(target, (target.getFunction()));
    }
    
    /**
     * Change Single Function
     *
     * @param target the node to be mapped
     * @param function the container function (Function)
     * @param particular the new function of the case (Function)
     * @param caseIndex the index of the case within the expression (int) 
     */
    public void onChangeSingleFunction(MapperNodePeer target, Function function, Function particular, int caseIndex){
        assert (function instanceof ExprSingleFunction) : "This type does not support this operation";
        
        List paths = particular.getSourcePaths();
        for (int i=0;i<paths.size();i++)
        	((SourcePath)paths.get(i)).setVirtual(true);

        if (function instanceof IfThenElseFunction){
        	switch (caseIndex) {
        	case 3: ((IfThenElseFunction)function).setThenExpression(particular); break;
        	case 4: ((IfThenElseFunction)function).setElseExpression(particular); break;
        	default: break;
        	}
        }
        else if (function instanceof FlowerFunction){
        	switch (caseIndex) {
        	case 10: ((FlowerFunction)function).setReturnExpression(particular);
        	default: break;
        	}
        }
        else if (function instanceof TypeswitchFunction){
        	switch (caseIndex) {
        	// Index 12 replaces the Typeswitch operand.
        	case 12: ((TypeswitchFunction)function).setOperandFunction(particular); break;
        	// Slot 0 of the current case clause receives the function.
        	case 13: int index = ((TypeswitchFunction)function).getCurrentCase(); ((TypeswitchFunction)function).getCaseFunctions()[index].setNestedFunction(0, particular); break;
        	case 14: ((TypeswitchFunction)function).setDefaultFunction(particular); break;
        	}
        }
        onChangeFunction(target, (target.getFunction()));
    }
    
    /**
     * Add Typeswitch Function
     *
     * @param target the node to be mapped
     * @param function the container function (Function)
     * @param particular the typeswitch function (Function)
     * @param caseIndex the index of the case within the expression (int) 
     */
    public void onAddTypeswitchFunction(MapperNodePeer target, Function function, Function particular, int caseIndex){
        // The assertion admits only Flower and If-Then-Else containers.
        assert (function instanceof FlowerFunction || function instanceof IfThenElseFunction) : "This type does not support this operation";
        
        List paths = particular.getSourcePaths();
        for (int i=0;i<paths.size();i++)
        	((SourcePath)paths.get(i)).setVirtual(true);

        if (function instanceof IfThenElseFunction){
        	switch (caseIndex) {
        	case 3: ((IfThenElseFunction)function).setThenExpression(particular); break;
        	case 4: ((IfThenElseFunction)function).setElseExpression(particular); break;
        	default: break;
        	}
        }
        else if (function instanceof FlowerFunction){
        	switch (caseIndex) {
        	case 10: ((FlowerFunction)function).setReturnExpression(particular);
        	default: break;
        	}
        }
        else if (function instanceof TypeswitchFunction){
        	switch (caseIndex) {
        	case 14: ((TypeswitchFunction)function).setDefaultFunction(particular); break;
        	}
        }
        onAddFunction(target, (target.getFunction()));
    }
    
    /**
     * Remove Typeswitch Function
     *
     * @param target the node to be mapped
     * @param function the container function (Function)
     * @param thenBranch true for the then branch, false for the else branch
     */
    public void onRemoveTypeswitchFunction(MapperNodePeer target, Function function, boolean thenBranch){
        assert ( function instanceof FlowerFunction) : "This type does not support this operation"; 

        if (function instanceof IfThenElseFunction){
        	// For a Flower the return expression is cleared whatever thenBranch says.
        	if (thenBranch)
        		((IfThenElseFunction)function).setThenExpression(null);
        	else
        		((IfThenElseFunction)function).setElseExpression(null);
        }
        else if (function instanceof FlowerFunction){
        	((FlowerFunction)function).setReturnExpression(null);
        }
        else if (function instanceof TypeswitchFunction){
        	((TypeswitchFunction)function).setDefaultFunction(null);
        }
        onChangeFunction(target, (target.getFunction()));
    }
    
    /**
     * Change Typeswitch Function
     *
     * @param target the node to be mapped
     * @param function the container function (Function)
     * @param particular the new function (Function)
     * @param thenBranch flag for setting the return expression of a flower function
     */
    public void onChangeTypeswitchFunction(MapperNodePeer target, Function function, Function particular, boolean thenBranch){
        // The assertion checks the new function, not the container.
        assert (particular instanceof FlowerFunction) : "This type does not support this operation"; 
        
        List paths = particular.getSourcePaths();
        for (int i=0;i<paths.size();i++)
        	((SourcePath)paths.get(i)).setVirtual(true);

        // For If-Then-Else only the else branch is replaced; thenBranch is not consulted.
        if (function instanceof IfThenElseFunction){
        	((IfThenElseFunction)function).setElseExpression(particular);
        }
        else if (function instanceof FlowerFunction){
        	// For a Flower the return expression is replaced only when thenBranch is true.
        	// Otherwise the paths are still marked virtual and the target refreshed.
        	if (thenBranch)
        		((FlowerFunction)function).setReturnExpression(particular); 
        }
        else if (function instanceof TypeswitchFunction){
        	((TypeswitchFunction)function).setDefaultFunction(particular); 
        }
        
        onChangeFunction(target, (target.getFunction()));
    }
    
    /**
     * Renames the grouping keys to key0, key1 and so on in list order, then refreshes the whole
     * target subtree. A null or empty list is passed to setKeys unchanged.
     */
    public void onChangeKeys(GroupConstraint constraint, List keys){
    	if (keys!=null && !keys.isEmpty()){
    		for (int i=0;i<keys.size();i++)
    			((SourcePath)keys.get(i)).setName("key"+i);
    	}
    	constraint.setKeys(keys);
        refreshNode(constraint.getTarget());
		_model.setXQueryChanged(true);
    }
    /**
     * Changes a constraint expression in the data model.
     *
     * @param constraint the constraint to change
     * @param expression the new Expression to be set to the target.
     */
    public void onChangeExpression(Constraint constraint, Expression expression){
        // The expression is set and re-evaluated before the links are refreshed, so the link view
        // reflects it.
        constraint.setExpression(expression);
        constraint.refreshExpression();
        _linkModel.refreshNodeLinks(constraint.getTarget());
        _model.setXQueryChanged(true);
    }

    /**
     * Changes an IF condition in the data model.
     * @param function the if/then/else function 
     * @param expression the if condition
     */
    public void onChangeIfCondition(Function function, Expression expression){
        assert (function instanceof IfThenElseFunction) : "This type does not support this operation";
        ((IfThenElseFunction)function).setIfExpression(expression);
        function.refresh();
        _linkModel.refreshNodeLinks(function.getTarget());
		_model.setXQueryChanged(true);
    }
    
    /**
     * Changes a Clause
     * @param function The flower or typeswitch function
     * @param clause the clause
     */
    public void onChangeClauseFunction(Function function, ClauseFunction clause){
        assert (function instanceof FlowerFunction || function instanceof TypeswitchFunction) : "This type does not support this operation";
        // For, let and order-by clauses assume a FlowerFunction, and a case clause assumes a
        // TypeswitchFunction; a mismatch throws ClassCastException. Other clause types change
        // nothing but still refresh.
        switch (clause.getClauseType()){
        case ClauseFunction.CLAUSE_TYPE_FOR:   ((FlowerFunction)function).setForClause(clause);break;
        case ClauseFunction.CLAUSE_TYPE_LET:   ((FlowerFunction)function).setLetClause(clause);break;
        case ClauseFunction.CLAUSE_TYPE_ORDER:   ((FlowerFunction)function).setOrderByClause(clause);break;
        case ClauseFunction.CLAUSE_TYPE_CASE:   ((TypeswitchFunction)function).setCurrentCase(clause);break;
        }
        function.refresh();
        _linkModel.refreshNodeLinks(function.getTarget());
		_model.setXQueryChanged(true);
    }
    
    /**
     * Changes a where condition in the data model.
     * @param function the Flower function 
     * @param expression the where condition
     */
    public void onChangeWhereCondition(Function function, Expression expression){
        assert (function instanceof FlowerFunction) : "This type does not support this operation";
        ((FlowerFunction)function).setWhereExpression(expression);
        function.refresh();
        _linkModel.refreshNodeLinks(function.getTarget());
		_model.setXQueryChanged(true);
    }
    
    /**
     * Switches the binary operator between 'and' and 'or' in the data model.
     *
     * @param constraint the constraint to change
     * @param andOp the flag to switch the operator.
     */
    public void onSwitchExpressionOp(Constraint constraint, boolean andOp){
        // Only the operator flag changes; links are not refreshed.
        constraint.setAndExpression(andOp);
        _model.setXQueryChanged(true);
    }

    /**
     * Checks whether a switch from the actual constraint type to the new required type is possible.
     * 
     * @param source the constraint with old constraint type
     * @param targetType the type to switch to
     */
    public boolean canSwitchConstraintType(Constraint source, int targetType){ 
      // Switching to USER or GROUP_CHILD is outside this check.
      assert  (targetType != Constraint.USER) && (targetType != Constraint.GROUP_CHILD);
      
      // Staying on the same type is always allowed.
      if (source.getType() == targetType)
          return true;
      
      switch (source.getType()){
      case Constraint.REPEATABILITY:
    	  switch (targetType){
    	  case Constraint.GROUP:{

    		  // Grouping needs a groupable target and a mapped descendant whose constraint can
    		  // become the group child for the first variable.
    		  if (!canBeGroup(source.getTarget()))
    			  return false;
    		  
    		  //Check for GroupedBy paths
    		  Variable firstVar = (Variable)source.getVariables().get(0);
    		  // canBeGroup has ensured exactly one variable, so index 0 is that variable.
    		  if (findGroupChildConstraint(source.getTarget(), firstVar)!=null)
    			  return true;
    	  
    		  return false;
    	  }
    	  case Constraint.UNION:{
    		  List vars = source.getVariables();
    		  // A union needs at least two sources whose last nodes have identical schemas. Three
    		  // sources where the third differs are refused.
    		  if (vars.size() < 2)
    			  return false;
    		  
    		  //Compare launch node in all sources
    		  MapperNodePeer launch = ((Variable)vars.get(0)).getSourcePath().getLastNode();
    		  for (int i=1; i<vars.size(); i++){
    			  MapperNodePeer n1 = ((Variable)vars.get(i)).getSourcePath().getLastNode();
    		      int result = TreePathUtil.areSchemasIdentical(launch, n1, false);
    		      if (result!=TreePathUtil.SCHEMA_ELEMENT_EQUAL)
    		    	  return false;
    		  }
    	      
    		  return true;						
    	  }
    	  default: return false;
    	  }
      // Group and union can only fall back to plain repeatability. A union may do so only when
      // every group below has one matching source path on both sides.
      case Constraint.GROUP:
    	  if (targetType==Constraint.REPEATABILITY)
    		  return true;
    	  else
    		  return false;
      case Constraint.UNION:
    	  if (targetType==Constraint.REPEATABILITY)
    		  return canSwitchBackFromUnion(source.getTarget());
    	  else
    		  return false;
      default: return false;
      }
    }
    
    /**
     * Checks whether a constraint can be changed to grouping
     * @param target the target node to be checked
     * @return boolean
     */
    private boolean canBeGroup(MapperNodePeer target){
        //check repeatable node and complex content		
        Constraint constraint = target.getConstraint();
        // Only repeatable complex targets qualify.
        if (!(target.isRepeatable() && target.isComplexType()))
    	  return false;
    		
        // A repeat constraint that carries an expression, such as a join, cannot become a group.
        if (constraint.getType()==Constraint.REPEATABILITY && constraint.getExpression()==null){
    	  //Check for one source path
    	  List vars = constraint.getVariables();
    	  // Exactly one source variable is allowed, and its last node must itself be repeatable.
    	  if (vars.size()!=1)
    		  return false;
    		  		
    	  //Check for repeatable source path
    	  MapperNodePeer sourceNode = ((Variable)vars.get(0)).getSourcePath().getLastNode();
    	  if (!sourceNode.isRepeatable())
    	      return false;
    	  else
    		  return true;
        }
        else
          return false;
    }
    
    /**
     * Return groupByChild Constraint for source variable. Checks all parent-candidate nodes to be grouped by
     * @param conParent node to check for own groupByChild Contraint
     * @param sourceVar the original source variable
     * @return MapperNodePeer
     */
    private MapperNodePeer findGroupChildConstraint(MapperNodePeer conParent, Variable sourceVar){
    	// Searches mapped descendants depth first in child order and returns the first match, or
    	// null.
    	if (!SchemaNodeUtils.hasMappedElement(conParent))
    		return null;
    	
    	List children = conParent.getChildParticleNodes();
    	for (int i=0;i<children.size();i++){
    		MapperNodePeer peer = (MapperNodePeer)children.get(i);
    		// Unmapped children and their subtrees are skipped.
    		if (!peer.isMapped())
    			continue;
    		
    		MapperNodePeer res = findGroupChildConstraint1(peer, sourceVar);
    		if (res!=null)
    			return res;
    	}
		    	
    	return null;
    }
    
    private MapperNodePeer findGroupChildConstraint1(MapperNodePeer conParent, Variable sourceVar){
    	
    	// A node that can itself be grouped ends the descent on its branch. It matches when
    	// sourceVar.isParent returns 0 for one of its first variable's source paths; otherwise
    	// that branch yields null. Other nodes are searched further down.
    	if (conParent.getConstraint()!=null && canBeGroup(conParent)){
    		List vars = conParent.getConstraint().getVariables();
    		Variable var = (Variable)vars.get(0);
    		List paths = var.getSourcePaths();
    		for (int i=0;i<paths.size();i++){
    			SourcePath path = (SourcePath)paths.get(i);
    			if (sourceVar.isParent(path)==0)
    				return conParent;
    		}
    		return null;
    	}
    	else
    		return findGroupChildConstraint(conParent, sourceVar);
    }
    
    /**
     * Checks if group nodes have equal primary source path
     * @param target
     * @return
     */
    private boolean canSwitchBackFromUnion(MapperNodePeer target){
    	// Iterative depth-first walk over the target and its element particles; attributes are not
    	// visited.
    	List hit = new ArrayList<MapperNodePeer>();
    	hit.add(target);
    	while (!hit.isEmpty()){
    		MapperNodePeer current = (MapperNodePeer)hit.remove(hit.size()-1);
    		//attribute check skipped here
    		if (current.getChildElementNodeCount() > 0){
    			hit.addAll(current.getChildParticleNodes());
    		}
    		
    		Constraint con = current.getConstraint();
    		if (con==null)
    			continue;
    		
    		switch (con.getType()){
    		case Constraint.GROUP:
    			GroupConstraint group = (GroupConstraint) con;
    			GroupChildConstraint child = group.getChild();
    			// Every group constraint below must have exactly one source path on itself and on
    			// its child, and the two paths must be equal.
    			if (group.getSourcePaths().size()!=1 || child.getSourcePaths().size()!=1)
    				return false;
    			
    			SourcePath path1 = (SourcePath)group.getSourcePaths().get(0);
    			SourcePath path2 = (SourcePath)child.getSourcePaths().get(0);
    			if (!(path1.equals(path2)))
    				return false;
    			// Constraint types other than GROUP pass.
    			break; 
    		}
    	}
    	return true;
    }
    
    /**
     * Switches to a new constraint type.
     * 
     * @param con the constraint with old constraint type
     * @param targetType the type to switch to
     */
    public Constraint onSwitchConstraintType(Constraint con, int targetType){
        // The target's function survives the switch, except when a model group constraint is
        // switched to NONE.
        MapperNodePeer target = con.getTarget();
        Function targetFunction = (target != null) ?  target.getFunction() : null; 
        Constraint newConstraint;
        
        switch (targetType){
        case Constraint.REPEATABILITY:
        	newConstraint = ConstraintFactory.createRepeatConstraint(con);
        	//Groupby: scheme must be transposed
        	//set child repeat constraint
        	if (con.getType() == Constraint.GROUP){
        		GroupConstraint groupCon = (GroupConstraint) con;
        		Constraint child = groupCon.getChild();
                child.getTarget().setConstraint(ConstraintFactory.createRepeatConstraint(child));
        	}
        	break;
        case Constraint.GROUP:
        {
      	    // Target node transposing
        	Variable groupVar = (Variable)con.getVariables().get(0);
        	// Relies on canSwitchConstraintType having returned true. Without a matching
        	// descendant, switchTo is null.
        	MapperNodePeer switchTo = findGroupChildConstraint(con.getTarget(), groupVar);
        	
        	//GroupChildConstraint: get copy
        	Constraint childCon = ConstraintFactory.createGroupChildConstraint(switchTo.getConstraint());
        	// The child node receives a group-child copy of its constraint, which the new group
        	// constraint then references.
        	switchTo.setConstraint(childCon);
        	
      	    //GroupConstraint
    	    newConstraint = ConstraintFactory.createGroupConstraint(con);
    	    ((GroupConstraint)newConstraint).setChild((GroupChildConstraint)childCon);
    	    
    	    break;
        }
        case Constraint.UNION:
      	  newConstraint = ConstraintFactory.createUnionConstraint(con);
      	  break;
      	  
        case Constraint.NONE: 
        	newConstraint = null;
        	// Removing a model group also clears the functions on the target and on each direct
        	// child element.
        	if (con.getType()==Constraint.MODEL_GROUP){
        		targetFunction = null;
        		//delete function on child element nodes
        		for (int i=0;i<target.getChildElementNodeCount();i++)
        			target.getChildElementNodeAt(i).setFunction(null);
        	}
        	break;
        	
        // Unsupported target types return null and leave the node unchanged.
        default:
      	  return null;
        }
        
        //setup tree and mapping model
        target.setConstraint(newConstraint);
        // The function is set after the constraint, then the whole subtree is refreshed.
        target.setFunction(targetFunction);
        
        refreshNode(target);
		_model.setXQueryChanged(true);
        return newConstraint;
    }
    
    
    /**
     * refresh nodes from launch
     * @param target
     */
    private void refreshNode(MapperNodePeer target){
		// Refreshes the node and all its descendants, attributes included, through an explicit
		// stack, so later-added nodes come first. Each node's constraint and function are
		// refreshed before its links.
		List hit = new ArrayList<MapperNodePeer>();
		hit.add(target);
		while (!hit.isEmpty()){
			MapperNodePeer current = (MapperNodePeer)hit.remove(hit.size()-1);
			if (current.getAttributeNodeCount() > 0){
				hit.addAll(current.getAttributeNodes());
			}
			if (current.getChildElementNodeCount() > 0){
				hit.addAll(current.getChildParticleNodes());
			}
			
			if (current.getConstraint()!=null)
				current.getConstraint().refresh();
			
			if (current.getFunction()!=null)
				current.getFunction().refresh();
			_linkModel.refreshNodeLinks(current);
		}
    }
  
    /**
     * Refreshes the links of the link model.
     */
    public void refreshLinks(){
      _linkModel.refreshLinks();
    }
	
    /**
     * Checks whether a link can be added between source and target.
     *
     * @param link the link to be checked
     * @param treePath the preferred join treePath
     *
     * @return the message info about whether the link is possible and its possible consequences
     */
    public MapModelInfo canAddLink(MapLink link, TreePath treePath){

        // true marks the link as in progress. Checks then only collect messages and never ask for
        // confirmation or remove functions.
        MapModelInfo info = new MapModelInfo(true);
        // A source-to-source link is a join and needs a repeat-mapped target that covers both
        // ends.
        if (link.getSourceToSourceLink()){
        	if (getJoinTarget(link, treePath)==null)
        		info.setError("msgJoinLinkInvalid", null);
        }
        else{
        	MapperNodePeer source = (MapperNodePeer)link.getNodePeerSourcePath().getLastPathComponent();
        	MapperNodePeer target = (MapperNodePeer)link.getNodePeerTargetPath().getLastPathComponent();
        	// The returned flags are not used; only the messages in info matter here.
        	getDataLinkType(source, target, info);
        }

        return info;
    }

    /**
     * Check target node has parent node that contains a function of type 'xml object'.
     *
     * @param target node to be checked
     * @return boolean
     */
    public boolean hasParentXMLFunction(MapperNodePeer target){
        // For an attribute the owning element is checked first, then the owner's ancestors.
        MapperNodePeer parent = target;
        
    	//attributes: check the owning element
    	if (target.isAttributeNode()){
        	parent =  parent.getParentNode();
        	Function func = parent.getFunction();
        	if (func != null && func.getType() == Function.XML)
        		return true;
        }

    	while (parent.getParentNode() != null) {
    		parent = parent.getParentNode();
    		Function func = parent.getFunction();
    		if (func!=null && func.getType()==Function.XML)
    			return true;
    	}
    	
    	return false;
    }

    /**
     * Get join target of link and a selected node
     * 
     * @param link link for which join target must be found
     * @param treePath selected node on target tree 
     * 
     * @return MapperNodePeer - target of join link
     */
    private MapperNodePeer getJoinTarget(MapLink link, TreePath treePath){
    	MapperNodePeer selNode = null;
    	
        List links = _linkModel.getMapLinks();
        List linkHitSources = new ArrayList();
        List linkHitTargets = new ArrayList();

        //Search candidate links covering both link ends
        for (int i = 0; i < links.size(); i++) {
            MapLink search = (MapLink)links.get(i);
            // Only data links carrying a repeat constraint can host a join.
            if (search.getLinkType()!=MapLink.DATA_LINK || search.getConstraintType()!=Constraint.REPEATABILITY)
                continue;
            TreePath path1 = search.getNodePeerSourcePath();
            TreePath path2 = link.getNodePeerSourcePath();
            // A candidate covers an end when TreePathUtil.isDescendant holds for its source path
            // and that end. One candidate may cover both ends.
            if (TreePathUtil.isDescendant(path1, path2))
                linkHitSources.add(search);
            
            path2 = link.getNodePeerTargetPath();
            if (TreePathUtil.isDescendant(path1, path2))
                linkHitTargets.add(search);
        }
    	
        //Any candidates ?
        if (linkHitSources.isEmpty() || linkHitTargets.isEmpty())
        	return null;
        
        //sort in descending order of contained path size
        Comparator comp = new Comparator(){
       		// Sorts by source path length, longest first. Counts 5 and 3 give 3 - 5 = -2, so the
       		// deeper link comes first.
       		public int compare(Object obj1, Object obj2){
       			MapLink link1 = (MapLink)obj1;
       			MapLink link2 = (MapLink)obj2;
       			int count1 = link1.getNodePeerSourcePath().getPathCount();
       			int count2 = link2.getNodePeerSourcePath().getPathCount();
       			return (count2-count1);
       		}
       	};
        Collections.sort(linkHitSources, comp);
        Collections.sort(linkHitTargets, comp);
        
    	
        //Create list of join candidates
        List joinHit = new ArrayList();
        // A node targeted by a candidate for each end becomes a join hit. It is added once per
        // matching pair, so it may appear more than once, in the order of the sorted lists.
        for (int i = 0; i < linkHitSources.size(); i++) {
            MapLink search1 = (MapLink)linkHitSources.get(i);
            MapperNodePeer node1 = (MapperNodePeer)search1.getNodePeerTargetPath().getLastPathComponent();
            for (int j = 0; j < linkHitTargets.size(); j++) {
                MapLink search2 = (MapLink)linkHitTargets.get(j);
                MapperNodePeer node2 = (MapperNodePeer)search2.getNodePeerTargetPath().getLastPathComponent();
                if (node1==node2)
                	joinHit.add(node1);
            }
        }
        
        if (treePath!=null){
        	selNode = (MapperNodePeer)treePath.getLastPathComponent();
        	Constraint selCon = selNode.getConstraint() ;
        	// A selected target node is honoured only if it has a repeat constraint.
        	if ( !(selCon!=null && selCon.getType()==Constraint.REPEATABILITY))	
        		selNode = null;
        }
        
        if (joinHit.isEmpty())
        	return null;
        // The selection wins if it is a hit; otherwise the first hit, from the deepest covering
        // links, is used.
        if (selNode!=null && joinHit.contains(selNode))
        	return selNode;
        else
        	return (MapperNodePeer)joinHit.get(0);
       
    }

    /**
     * Get data link type by MapperNodePeer's
     *
     * @param source node of link
     * @param target node of link
     * @param info message Box info object
     * @return int 
     */
    private int getDataLinkType(MapperNodePeer source, MapperNodePeer target, MapModelInfo info){
        int linkFlags = LINK_FLAG_NONE;
        // hasFunction reports into a separate info. Its message is copied over only when it is not
        // OK, so a message set earlier by checkParent is otherwise kept.
        MapModelInfo info1 = new MapModelInfo(info._linkInProgress);
        
        // A link that already exists is an error.
        if (_linkModel.linkExists(source, target)){
        	Object[] bindings = new Object[2];
            bindings[0] = source.getNodeName();
            bindings[1] = target.getNodeName();
        	info.setError("msgMapExists", bindings);
            return linkFlags;
        }
        
        if (!checkParent(target, info))
        	return linkFlags;
        
        // The constraint is evaluated before hasFunction, which may remove the target's current
        // function.
        int constraint = hasConstraint(source, target);
        int function =  hasFunction(source, target, info1);
        
        //Map to info for represent info&message
        if (info1._resultType!=MapModelInfo.OK){
        	info._resultType = info1._resultType;
        	info._messageCode = info1._messageCode;
        	info._messageDescription = info1._messageDescription;
        	info._messageToolTip = info1._messageToolTip;
        	info._proceed = info1._proceed;
        }
        
        // A function result carries the constraint flag only when a constraint is required; a
        // merely allowed constraint is not added.
        if (function != CONSTRAINT_NONE){
        	//constraint required: add the constraint flag
        	if (constraint == CONSTRAINT_REQUIRED)
        		function = function | LINK_FLAG_CONSTRAINT;
        	return function;
        }
        
        if (constraint != CONSTRAINT_NONE){
        	// A complex target with mapped children may still take a constraint-only link, so that
        	// error is cleared here.
        	if (info._resultType!=MapModelInfo.OK && info._messageCode.equals("msgCplxWithChild"))
        		info._resultType = MapModelInfo.OK;
        	// Without _proceed set, the link is dropped.
        	if (info._proceed)
        		return LINK_FLAG_CONSTRAINT;
        	else
        		return CONSTRAINT_NONE;
        }

        return CONSTRAINT_NONE;
    }

    /**
     * Checks target have valid parents.
     *
     * @param target node to be checked
     * @return boolean
     */
    private boolean checkParent(MapperNodePeer target, MapModelInfo info){
        Object[] bindings = new Object[1];
        bindings[0] = target.getNodeName();
        
    	//attributes: check the owning element
    	if (target.isAttributeNode()){
        	MapperNodePeer attrParent =  target.getParentNode();
        	Function attrFunc = attrParent.getFunction();
        	// For an attribute only the owning element's function is checked. Data, constant and
        	// user functions allow the attribute without looking further up. An XML function must
        	// be removed after confirmation, and any other function forbids it. If the owner has
        	// no function, the ancestor walk starts from the owner.
        	if (attrFunc != null)
        		switch (attrFunc.getType()){
        		case Function.DATA:
        		case Function.CONSTANT:
        		case Function.USER: return true;
        		
        		case Function.XML:
        		{
        	    	info.setWarning("msgParentXmlObject", bindings);
        			if (!info._linkInProgress && info.confirmMessageBox(_model.getEditor())){
        				onRemoveFunction(attrParent);
           				info.reset();
            			return true;
        			}
        			else
        				return false;
        		}
        		default: return false; //all other functions are illegal
        		}
        	else
        		target =  attrParent;
        }
    	
		MapperNodePeer parent = target;
    	// The nearest ancestor with a function decides. Constant or user functions forbid the
    	// link. XML, If-Then-Else, Flower and Typeswitch functions must be removed after
    	// confirmation, which never happens while a link is in progress. Any other type allows the
    	// link.
    	while (parent.getParentNode() != null) {
    		parent = parent.getParentNode();
    		Function func = parent.getFunction();
    		if (func != null)
    		switch (func.getType()){
    		case Function.CONSTANT: 
    		case Function.USER: 
    		{
    			info.setError("msgParentUserFunction", bindings);
    			return false;
    		}
    		case Function.XML: 
    		case Function.IF_THEN_ELSE: 
    		case Function.FLOWER: 
    		case Function.TYPESWITCH:
    		{
    			info.setWarning("msgParentXmlObject", bindings);
    			if (!info._linkInProgress){
    				boolean upToRoot = info.confirmMessageBox(_model.getEditor());
    				if (upToRoot){
    					onRemoveFunction(parent);
           				info.reset();
    				}
    				return upToRoot;
    			}
    			else
    				return false;
    		}
    		default: return true;
    		}
    		//a parent with a constraint ends the check
    		if (parent.getConstraint() != null)
    			return true;
    	}
    	
    	return true;
    }
    
    /**
     * Check target have Occurrence or Constraint mapping.. If yes return type.
     *
     * @param source node of link
     * @param target node of link
     * @return int
     */
    private int hasConstraint(MapperNodePeer source, MapperNodePeer target){
    	//attributes not to be mapped via constraint
    	if (target.isAttributeNode())
    		return CONSTRAINT_NONE;
    	
    	Constraint constr = target.getConstraint();
    	if (constr != null){
    		switch (constr.getType()){
    		// An existing repeat constraint still goes through the occurrence and node type checks
    		// below.
    		case Constraint.REPEATABILITY: break;
    		// A union requires a constraint only for compatible sources; every other existing
    		// constraint type refuses one.
    		case Constraint.UNION: if (isNodeUnionCompatible(constr, source))
                 					return CONSTRAINT_REQUIRED;
    							   else
    								return CONSTRAINT_NONE;
    		default:			   return CONSTRAINT_NONE;
    		}
    	}
    	
    	//Target and source to be repeatable or optional
		if (hasOccurenceConstraint(source, target))
			return CONSTRAINT_REQUIRED;
		
    	// Without matching occurrences, complex sources only allow a constraint, while root simple
    	// and model group sources require one. Attributes and any nodes never get one.
    	switch (SchemaNodeUtils.getNodeType(source)){
    	case SchemaNodeUtils.COMPLEX_NODE:
    	case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
    	{
    		switch (SchemaNodeUtils.getNodeType(target)){
    		case SchemaNodeUtils.COMPLEX_NODE: 
    		case SchemaNodeUtils.SIMPLE_NODE: 
    		case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
    		case SchemaNodeUtils.MODEL_GROUP: return CONSTRAINT_ALLOWED;
    		}
    		break;
    	}
    	case SchemaNodeUtils.SIMPLE_NODE:
    	{
    		if (target.isComplexType() || target.isModelGroup())
    			return CONSTRAINT_ALLOWED;
    		break;
    	}
    	case SchemaNodeUtils.COMPLEX_ANY_NODE:
    	{
    		return CONSTRAINT_NONE;
    	}
    	case SchemaNodeUtils.SIMPLE_ATTRIBUTE:
    	case SchemaNodeUtils.ROOT_ANY_NODE:
    	{
    		return CONSTRAINT_NONE;
    	}
    	case SchemaNodeUtils.ROOT_SIMPLE_NODE:
    	{
    		if (target.isComplexType() || target.isModelGroup())
    			return CONSTRAINT_REQUIRED;
    		else
				return CONSTRAINT_NONE;

    	}
    	case SchemaNodeUtils.MODEL_GROUP:
    	{
    		return CONSTRAINT_REQUIRED;
    	}
    	}
    	return CONSTRAINT_NONE;
    }
    
    /**
     * Checks if node is compatible with source nodes of target constraint.
     * 
     * @param node source node
     * @return boolean
     */
    private boolean isNodeUnionCompatible(Constraint constraint, MapperNodePeer node){
    	// Only the constraint's first source path is compared.
    	MapperNodePeer n1 = ((SourcePath)constraint.getSourcePaths().get(0)).getLastNode();
		
		// Also compatible when only simple sources feed a repeatable target (see
		// isNormalizingCase).
		if (TreePathUtil.areSchemasIdentical(n1, node, false)==TreePathUtil.SCHEMA_ELEMENT_EQUAL || isNormalizingCase(new SourcePath(node, false), constraint.getTarget()))
			return true;
		
		return false;
    }
    
    /**
     * True when both nodes are repeatable, or both are optional with minOccurs 0. A repeatable
     * source onto a merely optional target does not count.
     */
    private boolean hasOccurenceConstraint(MapperNodePeer source, MapperNodePeer target){
		if ( (source.isRepeatable() && target.isRepeatable())|| (source.getMinOccurs() == 0 && target.getMinOccurs() == 0) )
			return true;

    	return false;
    }
    
    /**
     * Return type of function that can be created between source and target
     * 
     * @param target node for map to
     * @return int function type
     */
    public int hasFunction(MapperNodePeer source, MapperNodePeer target, MapModelInfo info){
        // Returns link flags; 0 means no function can be created.
        Object[] bindings = new Object[2];
        bindings[0] = source.getNodeName();
        bindings[1] = target.getNodeName();
        Object[] bindings1 = new Object[1];
        bindings1[0] = source.getNodeName();
        Object[] bindings2 = new Object[1];
        bindings2[0] = target.getNodeName();
        
        //Check For Used Base Function Type
        Function function = target.getFunction(); 
        // A data function on the target takes simple sources as extra inputs. Any other function
        // must be removed first, and without confirmation nothing is linked. While a link is in
        // progress only the warning is set and checking continues.
        if (function != null){
        	//Data Conversion
        	if (function.getType()==Function.DATA && !(source.isComplexType()))
        		return LINK_FLAG_FUNCTION;
        	
        	info.setWarning("msgUserFunction", bindings2);
       	    if (!info._linkInProgress){
       	    	if (!info.confirmMessageBox(_model.getEditor()))
       	    		return CONSTRAINT_NONE;
       	    	onRemoveFunction(target);
       	    	info.reset();
       	    }
        }
        
    	//check node types
		int sourceNodeType = SchemaNodeUtils.getNodeType(source);
		int targetNodeType = SchemaNodeUtils.getNodeType(target);
	    	
    	// Complex and model group targets must pass checkNode and have no mapped attribute.
    	if (target.isComplexType() || target.isModelGroup()){
    		//check target model
    		if (!checkNode(target, info))
    			return CONSTRAINT_NONE;
    		
    		if (SchemaNodeUtils.hasMappedAttribute(target)){
    			info.setError("msgNodeWithAttr", bindings2);
    			return CONSTRAINT_NONE;
    		}
    	
    		switch (targetNodeType){
    			case SchemaNodeUtils.COMPLEX_NODE:
    			case SchemaNodeUtils.MODEL_GROUP:
    			{
    				switch (sourceNodeType){
    					case SchemaNodeUtils.COMPLEX_NODE:
    					case SchemaNodeUtils.MODEL_GROUP:
    					{
    						// Complex-to-complex mapping requires identical schemas.
    						if (TreePathUtil.areSchemasIdentical(source, target, false)==TreePathUtil.SCHEMA_ELEMENT_EQUAL)
    							return getXmlFunctionType(source, sourceNodeType, target, targetNodeType);
    						else
    							return CONSTRAINT_NONE;
    					}
    					case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
    					case SchemaNodeUtils.COMPLEX_ANY_NODE:
    					case SchemaNodeUtils.ROOT_ANY_NODE:
    						 return getXmlFunctionType(source, sourceNodeType, target, targetNodeType);
    				}
    				break;
    			}
    		
    			case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
  				{
  					switch (sourceNodeType){
  					case SchemaNodeUtils.COMPLEX_NODE:
  					case SchemaNodeUtils.SIMPLE_NODE:
  					case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
  					case SchemaNodeUtils.COMPLEX_ANY_NODE:
  					case SchemaNodeUtils.ROOT_ANY_NODE:
  					case SchemaNodeUtils.MODEL_GROUP:
  							return getXmlFunctionType(source, sourceNodeType, target, targetNodeType);
  					}
  					break;
  				}
    				
    			// Any targets take a full XML copy from every listed source.
    			case SchemaNodeUtils.COMPLEX_ANY_NODE:
    			case SchemaNodeUtils.ROOT_ANY_NODE:
    			{
    				switch (sourceNodeType){
    				case SchemaNodeUtils.COMPLEX_NODE:
					case SchemaNodeUtils.SIMPLE_NODE:
					case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
					case SchemaNodeUtils.COMPLEX_ANY_NODE:
					case SchemaNodeUtils.ROOT_ANY_NODE:
					case SchemaNodeUtils.ROOT_SIMPLE_NODE:
					case SchemaNodeUtils.MODEL_GROUP:
		                    return LINK_FLAG_FUNCTION | LINK_FLAG_XML_COPY;
    					}
    				break;
    			}
    		}
    	}	
    	else{//Target not complex
    		switch (targetNodeType){
    		
    			case SchemaNodeUtils.SIMPLE_NODE:
    			{
    				switch (sourceNodeType){
    				
    					case SchemaNodeUtils.SIMPLE_NODE:
    					case SchemaNodeUtils.SIMPLE_ATTRIBUTE:
    					case SchemaNodeUtils.ROOT_SIMPLE_NODE:
    					{
    						// Simple-to-simple mapping depends on the cast check.
    						if (checkCasting(source, target, info))
    							return LINK_FLAG_FUNCTION;
    						else
    							return CONSTRAINT_NONE;
    					}
    					case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
    						info.setError("msgMapFromAny", bindings1);  
    						return CONSTRAINT_NONE;
    						
    					case SchemaNodeUtils.COMPLEX_ANY_NODE:
    					case SchemaNodeUtils.ROOT_ANY_NODE:
    					{
    						if (SchemaNodeUtils.hasMappedAttribute(target)){
    			    			info.setError("msgNodeWithAttr", bindings2);
    			    			return CONSTRAINT_NONE;
    			    		}
    						return getXmlFunctionType(source, sourceNodeType, target, targetNodeType);
    					}
    				}
    				break;
    			}
    			case SchemaNodeUtils.SIMPLE_ATTRIBUTE:
    			case SchemaNodeUtils.ROOT_SIMPLE_NODE:
    			{	
    				//simple: check source
    				switch (sourceNodeType){
    				case SchemaNodeUtils.ROOT_ANY_NODE:
    				case SchemaNodeUtils.COMPLEX_ANY_NODE:
    				{
    					// Any sources cannot fill a simple root or an attribute; the message names
    					// which one.
    					info.setError(((targetNodeType==SchemaNodeUtils.ROOT_SIMPLE_NODE) ? "msgXmlObjectJavaPrimitive" : "msgXmlObjectAttribute"), bindings);  
    					return CONSTRAINT_NONE;
    				}
    				default:
    					if (checkCasting(source, target, info))
    						return LINK_FLAG_FUNCTION;
    					else
    						return CONSTRAINT_NONE;
    				}
    			}
    		}
    	}
    	return CONSTRAINT_NONE;
    }
    
    /**
     * Get XML link flags
     * 
     * @param source node
     * @param sourceType type of source node 
     * @param target node
     * @param targetType type of target node
     * @return int XML link flags
     */
    private int getXmlFunctionType(MapperNodePeer source, int sourceType, MapperNodePeer target, int targetType){
    	// Always at least a content function (2 | 4 = 6). The copy bit (8, total 14) is added for
    	// a root complex or root any source onto a root complex target, a root any source onto a
    	// root simple target, and a root any or model group source onto a model group.
    	int type = LINK_FLAG_FUNCTION | LINK_FLAG_XML_CONTENT;
        switch (targetType){
			case SchemaNodeUtils.COMPLEX_NODE:
			{
				if (SchemaNodeUtils.isRoot(target)){
					switch (sourceType){
						case SchemaNodeUtils.COMPLEX_NODE:
						case SchemaNodeUtils.ROOT_ANY_NODE:
						{
							if (SchemaNodeUtils.isRoot(source))
								type = type | LINK_FLAG_XML_COPY;
							break;
						}
					}
				}
				break;
			}
			case SchemaNodeUtils.SIMPLE_NODE:
			{
				if (SchemaNodeUtils.isRoot(target) && sourceType == SchemaNodeUtils.ROOT_ANY_NODE)
					type = type | LINK_FLAG_XML_COPY;
				break;
			}
			case SchemaNodeUtils.MODEL_GROUP:
			{
				switch (sourceType){
					case SchemaNodeUtils.ROOT_ANY_NODE:
					case SchemaNodeUtils.MODEL_GROUP:
						type = type | LINK_FLAG_XML_COPY;
						break;
				}
				break;
			}
    	
    	}
    	return type;
    }
    
    /**
     * Check the source for implicit simple type casts to the target type.
     * 
     * @param source node to be checked
     * @param target the target node for mapping
     * @param info the message info
     * @return boolean true if no cast is needed or a legal cast function exists, false for incompatible types
     */
    private boolean checkCasting(MapperNodePeer source, MapperNodePeer target, MapModelInfo info){
        Object[] bindings = new Object[2];
        bindings[0] = source.getNodeName();
        bindings[1] = target.getNodeName();

        String sourceType = source.getXSDType();
        String targetType = target.getXSDType();
        
        // No message is set when no cast is needed. An available conversion sets a warning but is
        // still allowed.
        if (!Function.needCastFunction(sourceType, targetType))
        	return true;
        
        if (Function.checkCastFunction(sourceType, targetType, _model.getConversionFunctionsNode())){
        	info.setWarning("msgTypeConversionApplied", bindings);
            return true;
        }
        else{
        	info.setError("msgIncompatibleDatatype", bindings);
            return false;
        }
    }

    /**
     * Checks the target model for mapping to one element node
     * 
     * @param target node to be checked
     * @param info container for check results
     * @return boolean
     */
    private boolean checkNode(MapperNodePeer target, MapModelInfo info){
        Object[] targetPath = new Object[1]; 
        targetPath[0] = target.getNodeName();
        
        switch (SchemaNodeUtils.getNodeType(target)){
		case SchemaNodeUtils.COMPLEX_NODE:
			// A complex node with mapped child elements cannot take a whole-node mapping.
			if (SchemaNodeUtils.hasMappedElement(target)){
				info.setError("msgCplxWithChild", targetPath);
				return false;
			}
			break;
		case SchemaNodeUtils.COMPLEX_ANY_NODE:
		{	//check siblings
			MapperNodePeer parent = target.getParentNode();
			// An any node must be the only child element of its parent.
			if (parent.getChildElementNodeCount() > 1){ 
				info.setError("msgAnyWithSibling", targetPath);
				return false;
			}
			break;
		}
        }
        return true;
    }
    
    /**
     * Checks if the constraint sources and the new source are all of node type 1 on a repeatable target
     * @param source
     * @param target
     * @return boolean
     */
    private boolean isNormalizingCase(SourcePath source, MapperNodePeer target){
    	// With no target constraint this is never a normalizing case. An empty source path list
    	// passes the loop.
    	Constraint con = target.getConstraint();
    	if (con!=null){
    		//check constraint source paths
    		List sourcePaths = con.getSourcePaths();
    		for (int i=0;i<sourcePaths.size();i++){
    			MapperNodePeer n1 = ((SourcePath)sourcePaths.get(i)).getLastNode();
    			if (SchemaNodeUtils.getNodeType(n1)!=SchemaNodeUtils.SIMPLE_NODE)
    				return false;
    		}
    		MapperNodePeer n1 = source.getLastNode();
    		// The new source must also be simple, and the target repeatable.
    		if (SchemaNodeUtils.getNodeType(n1)==SchemaNodeUtils.SIMPLE_NODE)
    			if (target.isRepeatable())
    				return true;
    	}
    	return false;
    }
    
    /**
     * Adds a link between a source path and a target path.
     *
     * @param link the added link
     * @param treePath the preferred join treePath
     */
    public MapModelInfo onAddLink(MapLink link, TreePath treePath){
    	MapLink sel = null;
        MapModelInfo info = new MapModelInfo(false);
    	MapperNodePeer source = (MapperNodePeer)link.getNodePeerSourcePath().getLastPathComponent();
    	MapperNodePeer target = (MapperNodePeer)link.getNodePeerTargetPath().getLastPathComponent();
    	
    	// The join expression is added to the covering repeat constraint only if not already
    	// contained. Adding the same join twice changes and selects nothing.
    	if (link.getSourceToSourceLink()){
        	MapperNodePeer joinTarget = getJoinTarget(link, treePath);
        	if (joinTarget==null){
        		info.setError("msgJoinLinkInvalid", null);
        		return info;
        	}
            
            Constraint con = joinTarget.getConstraint();
            SourcePath source1 = new SourcePath(source, false);
            SourcePath source2 = new SourcePath(target, false);
            Expression addExpr = _model.getExpressionFactory().createJoinExpression(con.getTarget(), source1, source2);
            addExpr.refresh();
            Expression expr = con.getExpression();
            
            //check expression contains join expression
            if (expr==null || !_model.getExpressionFactory().containsExpression(expr, addExpr)){
            	expr = _model.getExpressionFactory().addToExpression(expr, addExpr, true);
            	onChangeExpression(con, expr);
            	sel = _linkModel.getLink(con.getTarget(), addExpr);
            }
        }
    	else{//data link
        	Constraint constraint = null;
        	Function function = null;

    		// info is created with false here, so checks may prompt and remove functions.
    		int linkFlags = getDataLinkType(source, target, info);
    		if (info._resultType == MapModelInfo.ERROR)
    			return info;
            
            SourcePath sourceVar = new SourcePath(source, false);
            Constraint targetCon = target.getConstraint();
            Function targetFunc = target.getFunction();
            
            //Add constraint
            if ((linkFlags & LINK_FLAG_CONSTRAINT) != 0){
        	   // The source gets a variable name that is unique on the target.
        	   sourceVar.setName(Variable.getUniqueVariableName(target, source));
            	if (targetCon == null){
            		// All and choice model group sources get a model group constraint; other
            		// sources get a repeat constraint.
            		if (source.isAllModelGroup() || source.isChoiceModelGroup())
            			constraint = ConstraintFactory.createModelGroupConstraint(target, sourceVar);
            		else
            			constraint = ConstraintFactory.createRepeatConstraint(target, sourceVar);
            	}
            	else{
         		   // With an existing constraint, simple sources on a repeatable target are
         		   // normalized; otherwise a repeat or union constraint is extended with the
         		   // source. Other types leave constraint null and keep the existing one.
         		   if (isNormalizingCase(sourceVar, target)){
         	          constraint = ConstraintFactory.createNormalizedConstraint(targetCon, sourceVar);
         			   
         		   }
            	   else
                	   switch (targetCon.getType()){
          	       case Constraint.REPEATABILITY : constraint = ConstraintFactory.createRepeatConstraint( targetCon, sourceVar, true); break;
          	       case Constraint.UNION : constraint = ConstraintFactory.createUnionConstraint( targetCon, sourceVar, true); break;
          	       }
            	}
            }
            if ((linkFlags & LINK_FLAG_FUNCTION) != 0){
            	// An existing target function is extended with the source as an extra input.
            	if (targetFunc != null){
            		function = _functionFactory.createDataFunction(targetFunc, sourceVar, true);
            	}
            	else if ((linkFlags & LINK_FLAG_XML_COPY) != 0){
            		// Copy is tested before content because both bits can be set. Copy passes
            		// false to createXmlFunction, content passes true.
            		function = _functionFactory.createXmlFunction(target, sourceVar, false);
            	}
            	else if ((linkFlags & LINK_FLAG_XML_CONTENT) != 0){
            		function = _functionFactory.createXmlFunction(target, sourceVar, true);
            	}
            	else{ //DataConversion
            	    function = _functionFactory.createDataFunction(target, sourceVar);
            	}
            }
            
            // Nothing is changed when no flag was returned.
            if ( linkFlags != CONSTRAINT_NONE){
            	if (constraint != null)
            	 target.setConstraint(constraint);
            	if (function != null)
            		target.setFunction(function);
            
            	SchemaNodeUtils.setNodeMapped(target);
            	refreshNode(target);
        		_model.setXQueryChanged(true);
            	sel = _linkModel.getLink(source, target);
            }
        }	
    	// The new or found link is moved to the end of the link list and selected.
    	if (sel !=null){
    		_linkModel.getMapLinks().remove(sel);
    		_linkModel.addLink(sel, true);
    		_linkModel.setSelectedLink(sel);
    	}
    	return info;
    }
        
    /**
     * Adds list of links between source paths and a target path.
     *
     * @param link the links to add
     * 
     * @return MapModelInfo the models info
     */
    public MapModelInfo onAddMultipleLinks(MapLink[] link, TreePath treePath){
        MapLink[] orderedLinks = new MapLink[link.length]; // sorted links list 
        List links = new ArrayList(); // accepted links
        Map mapByParent = new HashMap(); // temp map to maintain correct sort order
        MapModelInfo info = new MapModelInfo(false);
    	MapperNodePeer target = (MapperNodePeer)link[0].getNodePeerTargetPath().getLastPathComponent();
    	
    	//checkComplexType
    	for (int i=0;i<link.length;i++)
    		if (((MapperNodePeer)link[i].getNodePeerSourcePath().getLastPathComponent()).isComplexType()!=target.isComplexType()){
        		// Every source must match the target in being complex or not. One mismatch rejects
        		// the whole batch before anything changes.
        		info.setError("msgMultipleLinksInvalid", null);
        		return info;
    		}
    	
    	//sort links first to preserve children order
    	MapLink[] slots = null;
    	int orderedIndex = 0;
    	for (int i=0;i<link.length;i++){
    		TreePath sourcePath = link[i].getNodePeerSourcePath();
    		// Sources directly under the root keep their input order at the front.
    		if (sourcePath.getParentPath() == null || !(sourcePath.getParentPath().getLastPathComponent() instanceof MapperNodePeer)){
    			orderedLinks[orderedIndex++] = link[i]; // source parent is root, link to front
    		} else{
    			MapperNodePeer sourceParent = (MapperNodePeer)sourcePath.getParentPath().getLastPathComponent();		
    			slots = (MapLink[]) mapByParent.get(sourceParent);
    			if (slots == null){
    				// Other links are slotted by child index under their source parent, so
    				// siblings come out in schema order. The order between different parents
    				// follows HashMap iteration and is not fixed.
    				slots = new MapLink[sourceParent.getChildNodeCount()];
    				mapByParent.put(sourceParent, slots);
    			}
    			slots[sourceParent.getChildNodeIndex((MapperNodePeer)sourcePath.getLastPathComponent())] = link[i];
    		}
    	}
    	// finish up sorting
    	for (Object key : mapByParent.keySet()){
    		slots = (MapLink[]) mapByParent.get(key);
    		for (int i=0;i<slots.length;i++){
    			if (slots[i] != null){
    				if (orderedIndex < orderedLinks.length)
    					orderedLinks[orderedIndex++] = slots[i];
    			}
    		}
    	}
    	
    	//add links to model
    	for (int i=0;i<orderedLinks.length;i++){
    		Constraint constraint = null;
        	Function function = null;

        	MapperNodePeer source = (MapperNodePeer)orderedLinks[i].getNodePeerSourcePath().getLastPathComponent();
    		// An error on any link stops the batch, leaving the links before it applied.
    		int linkFlags = getDataLinkType(source, target, info);
    		if (info._resultType == MapModelInfo.ERROR)
    			return info;
            
            SourcePath sourceVar = new SourcePath(source, false);
            Constraint targetCon = target.getConstraint();
            Function targetFunc = target.getFunction();
            
            //Add constraint
            if ((linkFlags & LINK_FLAG_CONSTRAINT) != 0){
        	   sourceVar.setName(Variable.getUniqueVariableName(target, source));

        	   // Unlike onAddLink, no model group constraint is created here.
        	   if (targetCon == null)
        	    	constraint = ConstraintFactory.createRepeatConstraint(target, sourceVar);
        	    else{
         		   if (isNormalizingCase(sourceVar, target)){
         	          constraint = ConstraintFactory.createNormalizedConstraint(targetCon, sourceVar);
         			   
         		   }
         	       else
                	   switch (targetCon.getType()){
         	       case Constraint.REPEATABILITY : constraint = ConstraintFactory.createRepeatConstraint( targetCon, sourceVar, true); break;
         	       case Constraint.UNION : constraint = ConstraintFactory.createUnionConstraint( targetCon, sourceVar, true); break;
         	       }
         	    }
            }
            if ((linkFlags & LINK_FLAG_FUNCTION) != 0){
            	if (targetFunc != null){
            		function = _functionFactory.createDataFunction(targetFunc, sourceVar, true);
            	}
            	else if ((linkFlags & LINK_FLAG_XML_COPY) != 0){
            		function = _functionFactory.createXmlFunction(target, sourceVar, false);
            	}
            	else if ((linkFlags & LINK_FLAG_XML_CONTENT) != 0){
            		function = _functionFactory.createXmlFunction(target, sourceVar, true);
            	}
            	else{ //DataConversion
            	    function = _functionFactory.createDataFunction(target, sourceVar);
            	}
            }
            if ( linkFlags != CONSTRAINT_NONE){
            	if (constraint != null)
            	 target.setConstraint(constraint);
            	if (function != null)
            		target.setFunction(function);
                refreshNode(target);
            	links.add(orderedLinks[i]);
            }
    	}
    	
    	//reselect new created links
    	if (links.size()>0){
        	// The mapped state and change flag are updated once for the whole batch.
        	SchemaNodeUtils.setNodeMapped(target);
	        _model.setXQueryChanged(true);
            _linkModel.setSelectedLink(null);
	        List existing = _linkModel.getMapLinks();
	        
	       	for (int i=0;i<existing.size();i++){
	       		MapLink existLink = (MapLink) existing.get(i);
	       		// Every existing link with the same source and target paths as an accepted link is
	       		// selected.
	       		for (MapLink recreatedLink : (List<MapLink>)links){
	       			if (recreatedLink.getNodePeerSourcePath().equals(existLink.getNodePeerSourcePath()) && 
	       					recreatedLink.getNodePeerTargetPath().equals(existLink.getNodePeerTargetPath()))
	       			_linkModel.addToSelectedLinks(existLink);
	       		}
	       		// The last existing link is removed without refresh and re-added with refresh set,
	       		// so one refresh follows the selection changes.
	       		if (i==existing.size()-1){ //re-add the last link
	       			_linkModel.removeLink(existLink, false);
	       			_linkModel.addLink(existLink, true);
	       		}
            }
    	}
        return info;
    }

    /**
     * Checks whether a constant function can be created on the node.
     * 
     * @param target the target node for constant
     * @return boolean the boolean value is true when a constant can be mapped to it
     */
    public boolean canCreateConstant(MapperNodePeer target){
    	//complex types
    	if (target.isComplexType())
    		return false;
    	
    	// Only simple targets with no blocking parent function can take a constant.
    	return canAddFunction(target, null);
    }
    
    /**
     * Maps a constant to a target node
     * 
     * @param target the target node
     * @param value the constant value
     */
    public void onCreateConstant(MapperNodePeer target, String value){
    	String literal = value;
    	
    	// Values that are neither numbers nor string literals become string literals with embedded
    	// quotes doubled, so a"b becomes "a""b".
    	if (!(ConstantFunction.matchNumber(value)||ConstantFunction.matchStringLiteral(value))){
    		String element = value.replaceAll("\"", "\"\"");
    		literal = "\"" + element + "\""; //quoted string literal
    	}
    	Function constFunction = _functionFactory.createConstantFunction(target, literal);
    	// The constant replaces any constraint on the node.
    	if (target.getConstraint()!=null)
        	target.setConstraint(null);
    	target.setFunction(constFunction);
    	SchemaNodeUtils.setNodeMapped(target);
        refreshNode(target);
		_model.setXQueryChanged(true);
    }
    
    /**
     * Checks whether maps can be induced from the source to the end of the selected target.
     *
     * @return boolean
     */
    public boolean canInduceMap(MapLink link){
    	// Induction works only from repeat or union links onto a complex target that has no
    	// function.
    	switch (link.getConstraintType()){
    	case Constraint.REPEATABILITY:
    	case Constraint.UNION:{
    		MapperNodePeer target = (MapperNodePeer)link.getNodePeerTargetPath().getLastPathComponent();
    		if (target.isComplexType() && target.getFunction()==null)
    			return true;
    		else
    			return false;
    	}
    	default: return false;
    	}
    }
    
    /**
     * Induces maps from the source to the end of the selected target.
     *
     */
    public void onInduceMap(MapLink link){
    	//get links source/target nodes
    	MapperNodePeer source = (MapperNodePeer)link.getNodePeerSourcePath().getLastPathComponent();
    	MapperNodePeer target = (MapperNodePeer)link.getNodePeerTargetPath().getLastPathComponent();
    	
        //check induction cases
    	onInduceAttributes(source, target);
    	// Attributes of the linked pair are induced first, then child elements recursively.
    	onInduceElements(source, target);

		_model.setXQueryChanged(true);
    }
    
    /**
     * Induce attribute maps for source and target node tree
     * @param source
     * @param target
     */
    private void onInduceAttributes(MapperNodePeer source, MapperNodePeer target){
    	//check attributes mapping
    	if (!(source.getAttributeNodeCount()!=0 && target.getAttributeNodeCount()!=0))
    		return ;
    	
    	List listSources = source.getAttributeNodes();
    	List listTargets = target.getAttributeNodes();
    	// Attributes are paired by position and mapped only when names match. Pairs already linked
    	// are left alone, and extra attributes on the longer side are ignored.
    	for (int i=0;i<listTargets.size() && i<listSources.size();i++){ 
    		MapperNodePeer sourceChild = (MapperNodePeer)listSources.get(i);
    		MapperNodePeer targetChild = (MapperNodePeer)listTargets.get(i);
    		
    		if (!sourceChild.getNodeName().equals(targetChild.getNodeName()))
    			continue;
    		
    		Function function = targetChild.getFunction();
    		if (_linkModel.linkExists(sourceChild, targetChild))
    			continue;
    		
    		// Only attributes with no function or a data function are mapped; an existing data
    		// function is extended.
    		if (function==null || (function.getType()==Function.DATA)){
    			SourcePath sourcePath = new SourcePath(sourceChild, false);
    			Function dataFuntion;
    			if (function!=null){
    				dataFuntion = _functionFactory.createDataFunction(function, sourcePath, true);
    			}
    			else
    				dataFuntion = _functionFactory.createDataFunction(targetChild, sourcePath);
        		targetChild.setFunction(dataFuntion);
        		dataFuntion.refresh();
        		SchemaNodeUtils.setNodeMapped(targetChild);
        		_linkModel.refreshNodeLinks(targetChild);
    		}
    	}
    }
    
    /**
     * Induce element maps for source and target node tree
     * @param source
     * @param target
     */
    private void onInduceElements(MapperNodePeer source, MapperNodePeer target){
    	//check elements mapping
    	if (source.getChildElementCount()==0 || target.getChildElementCount()==0)
    		return ;
    	
    	List listSources = source.getChildParticleNodes();
    	List listTargets = target.getChildParticleNodes();
    	// Children are paired by position, and pairs already linked are skipped.
    	for (int i=0;i<listTargets.size() && i<listSources.size();i++){
    		MapperNodePeer sourceChild = (MapperNodePeer)listSources.get(i);
    		MapperNodePeer targetChild = (MapperNodePeer)listTargets.get(i);
    		
    		if (_linkModel.linkExists(sourceChild, targetChild))
    			continue;
    		
    		int result = onInduceElement(sourceChild, targetChild);
    		// Links are refreshed before recursing, so the child's new mapping is visible.
    		_linkModel.refreshNodeLinks(targetChild);
    		switch (result){
    		case INDUCTION_ATTR: onInduceAttributes(sourceChild, targetChild); break;
    		case INDUCTION_FULL: onInduceElements(sourceChild, targetChild); onInduceAttributes(sourceChild, targetChild); break;
    		}
    	}
    }
    
    /**
     * Induce element mapping
     * @param source
     * @param target
     * @return int allows reaction to induction
     * @see INDUCTION_NONE
     * @see INDUCTION_FULL
     * @see INDUCTION_ATTR
     */
    private int onInduceElement(MapperNodePeer source, MapperNodePeer target){
    	String sourceName = null;
    	String targetName = null;
    	Function targetFunction = null;
    	Constraint targetConstraint = null;
    	
      	sourceName = source.getNodeName();
    	targetName = target.getNodeName();
    	if (!sourceName.equals(targetName))
    		return INDUCTION_NONE;


  		// Two model groups are never induced.
  		if (source.isModelGroup() && target.isModelGroup())
  				return INDUCTION_NONE;

  		//checkTargetContstaint
  		SourcePath srcPath = new SourcePath(source, false);
    	targetConstraint = target.getConstraint();
    	
    	if (targetConstraint!=null)
    	switch (targetConstraint.getType()){
    	case Constraint.REPEATABILITY:
    	{
      	   srcPath.setName(Variable.getUniqueVariableName(target, source));
    		// The repeat constraint is extended only for complex targets or matching occurrences.
    		if (target.isComplexType() || hasOccurenceConstraint(source, target)){
    			Constraint newCon = ConstraintFactory.createRepeatConstraint(targetConstraint, srcPath, true);
    			setupInducedConstraint(target, newCon);
    		}
    			break;
    	}
    	case Constraint.UNION:
    	{
    		//create "union constraint"
      	   srcPath.setName(Variable.getUniqueVariableName(target, source));
    		if (isNodeUnionCompatible(targetConstraint, source)){
    			Constraint newCon = ConstraintFactory.createUnionConstraint(targetConstraint, srcPath, true);
    			setupInducedConstraint(target, newCon);
    		}
    		break;
    	}
    	// Any other constraint type stops induction for this pair.
    	default: return INDUCTION_NONE;
    	}
    	else{//create "requires constraint"
      	   if(hasOccurenceConstraint(source, target)){
      		   srcPath.setName(Variable.getUniqueVariableName(target, source));
      		   Constraint newCon = ConstraintFactory.createRepeatConstraint(target, srcPath);
      		   setupInducedConstraint(target, newCon);
      	   }
    	}
    	//checkTargetFunction
    	targetFunction = target.getFunction();
    	if (targetFunction==null){ //no function set yet
    		// The shared INFO collects messages. A result without the function flag still returns
    		// FULL, so children are tried.
    		int mapResult = hasFunction(source, target, INFO);
    		if ( (mapResult & LINK_FLAG_FUNCTION) != 0 ){
    			//create xml or data function
    	    	if ( (mapResult & LINK_FLAG_XML_COPY) != 0){
    	    		setupInducedFunction(target, _functionFactory.createXmlFunction(target, srcPath, false));
    	    		// An XML function covers the whole subtree, so nothing below it is induced.
    	    		return INDUCTION_NONE;
    	    	}
    	    	if ( (mapResult & LINK_FLAG_XML_CONTENT) != 0){
    	    		setupInducedFunction(target, _functionFactory.createXmlFunction(target, srcPath, true));
    	    		return INDUCTION_NONE;
    	    	}
    	    	setupInducedFunction(target, _functionFactory.createDataFunction(target, srcPath));
    	    	return INDUCTION_FULL;
    		}
    		else
    			return INDUCTION_FULL;
    	}
    	else
    	switch (targetFunction.getType()){
    	case Function.DATA:	
    	{
    	   //create data function on top 
    	   Function dataFunction = _functionFactory.createDataFunction(targetFunction, srcPath, true);
    	   setupInducedFunction(target, dataFunction);
    	   return INDUCTION_FULL;
    	}
    	// Constant and user functions keep the element's value, but its attributes are still
    	// induced.
    	case Function.CONSTANT:
    	case Function.USER: return INDUCTION_ATTR; 
    	default: return INDUCTION_NONE;
    	}
    }
    
    /**
     * Setup induced case constraint
     * @param target
     * @param caseTarget 
     */
    private void setupInducedConstraint(MapperNodePeer target, MapperNodePeer caseTarget){
		MapperNodePeer parent = target.getParentNode();
		MapperNodePeer caseParent = caseTarget.getParentNode();
      	
      	//from: choice -> target element  to: choice case
      	Function function = parent.getFunction();

      	if (parent.getConstraint() == null){
      		SourcePath path = new SourcePath(caseParent, false);
      	    path.setName(Variable.getUniqueVariableName(parent, caseParent));
      	    Constraint newCon = ConstraintFactory.createModelGroupConstraint(parent, path);
      	    setupInducedConstraint(parent, newCon);
     		SchemaNodeUtils.setNodeMapped(parent);
      	}
        
    	//function of the parent must be of type typeswitch
    	if (function == null || (function instanceof XmlFunction)){
    	    function = _functionFactory.createTypeswitchFunction(parent);
      	    setupInducedFunction(parent, function);
    	}
    	
    	_functionFactory.addCaseClause((TypeswitchFunction)function, caseTarget);
       }

    /**
     * Setup induced (case-)constraint
     * @param target
     * @param constraint 
     */
    private void setupInducedConstraint(MapperNodePeer target, Constraint constraint){
 		target.setConstraint(constraint);
    	constraint.refresh();
 		SchemaNodeUtils.setNodeMapped(target);
       }
    
    /**
     * Setup induced case function
     * @param target
     * @param function 
     */
    private void setupInducedCaseFunction(MapperNodePeer target, Function function){
		MapperNodePeer parent = target.getParentNode();
      	
      	//from: typeswitch -> case node  to: node case function
      	if (parent instanceof ModelGroupNodePeer){
          	Function fun = parent.getFunction();
          	if ((fun instanceof TypeswitchFunction)){
          		int caseIndex = parent.getChildNodeIndex(target);
          		// The target's index among the model group's children selects the case clause.
          		// Indices beyond the case count are ignored.
          		if (caseIndex >= 0 && caseIndex < ((TypeswitchFunction)fun).getCaseCount()){
	          	    TypeswitchFunction cases = (TypeswitchFunction)fun;
    	            ClauseFunction clause = cases.getCaseFunctions()[caseIndex];
    	            clause.setNestedFunction(0, function);
          		}
          	}
      	}
    }
    
    /**
     * Setup induced function
     * @param target
     * @param func 
     */
    private void setupInducedFunction(MapperNodePeer target, Function func){
 		target.setFunction(func);
    	func.refresh();
 		SchemaNodeUtils.setNodeMapped(target);
 		// Set, refresh and mark mapped first. If the parent is a model group with a Typeswitch,
 		// the function is also placed in the matching case.
 		setupInducedCaseFunction(target, func); //special case for choice case
    }
    
    /**
     * Removes a link.
     *
     * @param link the base for link to be deleted
     */
    private void onRemoveLink(MapLink link, boolean refresh){
        Constraint constraint = null;
        Function function = null;
        SourcePath sourcePath = null;
        MapperNodePeer sourceNode = null;
        MapperNodePeer targetNode = null;

        // Join links only edit the join expression of the target's constraint. Without a
        // constraint nothing happens, and the link is not removed either.
        if (link.getSourceToSourceLink()){
            Expression expr = link.getExpression();
            //Get join constraint from target
            constraint = expr.getTarget().getConstraint();
            if (constraint == null)
            	return;
            Expression conExpr = constraint.getExpression();
            conExpr = _model.getExpressionFactory().removeFromExpression(conExpr, expr);
            onChangeExpression(constraint, conExpr);
            _linkModel.removeLink(link, refresh);
            return;
        }
        
        //get Links peers
        targetNode = (MapperNodePeer)link.getNodePeerTargetPath().getLastPathComponent();
        sourceNode = (MapperNodePeer)link.getNodePeerSourcePath().getLastPathComponent();
        
        sourcePath =  new SourcePath(sourceNode, false);
        //remove function part
        if (targetNode.getFunction() != null){
        	function = targetNode.getFunction();
        	// The link records the function type before the function is changed.
        	link.setFunctionType(function.getType());
        	switch (link.getFunctionType()){
        	case Function.DATA:
			{
        		Function dataFunction = targetNode.getFunction();
        		// A data function drops the source only if it is one of its inputs; SourcePath
        		// equality decides.
        		if (dataFunction.getSourcePaths().indexOf(sourcePath)!=-1){
       		       Function newDataFunction = _functionFactory.createDataFunction(dataFunction, sourcePath, false);
       		       targetNode.setFunction(newDataFunction);
        		}
    			break;
			}
			case Function.XML:
			case Function.USER:
			case Function.IF_THEN_ELSE:	
			case Function.FLOWER:
			case Function.TYPESWITCH:
			// These function types are removed entirely.
			targetNode.setFunction(null);
				break;
			}
		}
        
        //remove constraint
        if (targetNode.getConstraint() != null){
            constraint = targetNode.getConstraint();
            link.setConstraintType(constraint.getType());
            // Repeat and union constraints drop the source path, while user and model group
            // constraints are removed. Group constraints are left here; removeLinks switches them
            // beforehand.
            switch (link.getConstraintType()){
            	case Constraint.REPEATABILITY: 
            	{
            		Constraint repeatConstraint = targetNode.getConstraint();
            		if (repeatConstraint.getSourcePaths().indexOf(sourcePath)!=-1){
           		       constraint = ConstraintFactory.createRepeatConstraint(repeatConstraint, sourcePath, false);
           		       targetNode.setConstraint(constraint);
            		}
            		break;
            	}
            	case Constraint.UNION: 
            	{
            		Constraint unionConstraint = targetNode.getConstraint();
            		if (unionConstraint.getSourcePaths().indexOf(sourcePath)!=-1){
              	       constraint = ConstraintFactory.createUnionConstraint(unionConstraint, sourcePath, false);
           		       targetNode.setConstraint(constraint);
            		}
            		break;
            	}
            	case Constraint.USER: 
            		constraint = targetNode.getConstraint();
            		targetNode.setConstraint(null);
            		break;
            	case Constraint.MODEL_GROUP:
            		constraint = targetNode.getConstraint();
            		targetNode.setConstraint(null);
            		break;
            }
            
        }
        
        //maintain MapStatus and refresh views
        if (targetNode.getFunction()==null && targetNode.getConstraint()==null && !SchemaNodeUtils.hasMappedChild(targetNode))
        	SchemaNodeUtils.setNodeUnMapped(targetNode);
        // The subtree is refreshed before the link itself is removed.
        refreshNode(targetNode);
        
    	_linkModel.removeLink(link, refresh);
    }

    /**
     * Checks whether links can be removed.
     *
     * @param links the links to be deleted
     */
    public MapModelInfo canRemoveLinks(List links){
    	MapModelInfo info = new MapModelInfo(false);
    	List hitTargets = new ArrayList();
         
        for (int i=0;i<links.size();i++){
            MapLink link = (MapLink)links.get(i);
            
            MapperNodePeer targetNode = (MapperNodePeer)link.getNodePeerTargetPath().getLastPathComponent();
            Object[] binds = new Object[1];
            binds[0] = targetNode.getNodeName();
            // Each target node is warned about at most once, for the first link that hits it.
            if (hitTargets.contains(targetNode))
            	continue;
            
            // A virtual link into a user, If-Then-Else, Flower or Typeswitch function warns, and
            // this takes precedence over constraint warnings.
            if (link.isVirtual() && targetNode.getFunction()!=null && 
            		(targetNode.getFunction().getType()==Function.USER || targetNode.getFunction().getType()==Function.IF_THEN_ELSE || 
            				targetNode.getFunction().getType()==Function.FLOWER || targetNode.getFunction().getType()==Function.TYPESWITCH) ){
            	info.addWarning("msgRemoveUserFunction", binds);
            }
            else
            if (targetNode.getConstraint()!=null){
            	Constraint con = targetNode.getConstraint();
            	switch (con.getType()){
            	case Constraint.USER   : { info.addWarning("msgRemoveUserConstraint", binds); break;}
            	case Constraint.GROUP  : 
            	case Constraint.GROUP_CHILD  : 
            		info.addWarning("msgChangeGroupConstraint", binds);
            		break;
            	case Constraint.UNION  : 
            	{
           		    // Counts this link plus the other batch links on the same target. A union of 3
           		    // sources losing 2 keeps 1, which is below 2, so it warns about the fallback.
           		    int sourceLinksCount = 1;
                	
           		    for (int j=0;j<links.size();j++){
                        if (!links.get(j).equals(link) && ((MapLink)links.get(j)).getNodePeerTargetPath().getLastPathComponent().equals(targetNode))
                        	sourceLinksCount++;
                    }
           		 if (con.getSourcePaths().size()-sourceLinksCount<2)
                	 info.addWarning("msgChangeUnionConstraint", binds);
            	}
            	break;
            	}
            }
            hitTargets.add(targetNode);
        }
        return info;
    }
    
    /**
     * Removes a list of links.
     *
     * @param links the links to remove
     */
    public void removeLinks(List links){
    	// Iterates a copy of the given list.
    	List removeList = new ArrayList(links);
         
        for (int i=0;i<removeList.size();i++){
            MapLink link = (MapLink)removeList.get(i);
            
            MapperNodePeer targetNode = (MapperNodePeer)link.getNodePeerTargetPath().getLastPathComponent();
            if (link.isVirtual()){ //link can be removed softly
            	// Only the last removal passes true for refresh.
            	onRemoveLink(link, i==removeList.size()-1);
            }
            else
            if (targetNode.getConstraint()!=null){
            	Constraint con = targetNode.getConstraint();
            	switch (con.getType()){
            	// Non-virtual links first switch grouping constraints back: model group to none,
            	// group or group child to repeatability.
            	case Constraint.MODEL_GROUP   : { onSwitchConstraintType(con, Constraint.NONE); break;}
            	case Constraint.GROUP  : { onSwitchConstraintType(con, Constraint.REPEATABILITY); break;}
            	case Constraint.GROUP_CHILD  : {
            		Constraint parent = ((GroupChildConstraint) con).getParent();
            		if (parent!=null && parent.getType()==Constraint.GROUP)
                		onSwitchConstraintType(parent, Constraint.REPEATABILITY);
            		break;
            	}
            	case Constraint.UNION  : 
            	{
           		    int sourceLinksCount = 1;
                	
           		    for (int j=0;j<links.size();j++){
                        if (!links.get(j).equals(link) && ((MapLink)links.get(j)).getNodePeerTargetPath().getLastPathComponent().equals(targetNode))
                        	sourceLinksCount++;
                    }
           		 // Same count as in canRemoveLinks. Below two remaining sources the union becomes
           		 // repeatability, and every batch link on this target is retyped to match.
           		 if (con.getSourcePaths().size()-sourceLinksCount<2){
                	 onSwitchConstraintType(con, Constraint.REPEATABILITY);
                	 link.setConstraintType(Constraint.REPEATABILITY);
                	 for (int j=0;j<links.size();j++){
                		 if (!links.get(j).equals(link) && ((MapLink)links.get(j)).getNodePeerTargetPath().getLastPathComponent().equals(targetNode))
                			 ((MapLink)links.get(j)).setConstraintType(Constraint.REPEATABILITY);
                	 }
           		 	}
            	break;
            	}
            	}
            	onRemoveLink(link, i==removeList.size()-1);
            }
            else
            	onRemoveLink(link, i==removeList.size()-1);
            
            if (removeList.size()>0)
                _model.setXQueryChanged(true);
        }
    }
    
    /**
     * Switch node's debugging.
     * 
     * @param target the node
     * @param debug the flag for setting/unsetting debug mode
     */
    public void onSetNodeDebugging(MapperNodePeer target, boolean debug){
    	target.setDebugged(debug);
        _linkModel.refreshNodeLinks(target);
        _model.setXQueryChanged(true);
    }
    
    /**
     * Switch nodes nullability.
     * 
     * @param target the node
     * @param nullable the flag for setting/unsetting nullable
     */
    public void onSetNodeNullable(MapperNodePeer target, boolean nullable){
    	target.setNullable(nullable);
    	//refresh mapped functions dependend of nullable state
        _linkModel.refreshNodeLinks(target);
        _model.setXQueryChanged(true);
    }
    
    /**
     * Set wildcard redefined to allow user defined choice
     * @param target
     * @param particular
     */
    public void onSetWildcardRedefined(MapperNodePeer target, XqParameter particular, boolean targetView){
        // Requires the design editor's map view and an XqDataModel.
        MapView mapView = _model.getEditor().getDesignEditor().getMapView();
    	TreeViewer currentView = targetView ? mapView.getTargetTree() : mapView.getSourceTree();
    	MapperNodePeer redefinPeer = null;
        ITypeSystemNode parentNode = (ITypeSystemNode)target.getSchemaTreeNode().getParent();

    	// A parameter builds a new tree node for its type under the target's parent and records
    	// the substitution under the target's QName path. A null parameter drops the substitution
    	// recorded on the node it was redefined in.
    	if (particular!=null){
       	    IProject project = _model.getXQFile().getProject();        
            IContentProvider contentProvider = currentView.getContentProvider();
    		IXSDComponent component = TransformTypeFactory.getSchemaComponentForType(particular.getParameterType(), project);

            ITypeSystemNode newNode = (ITypeSystemNode)((TypeSystemContentProvider)contentProvider).createNode(component, parentNode);
            redefinPeer = (MapperNodePeer)newNode.getNodePeer();
            XqDataModel dataModel = ((XqDataModel)_model);
            dataModel.setParticleSubstitution(target.getSchemaTreeNode().getQNamePath(), redefinPeer.getSchemaObject(), targetView);
            dataModel.setNamespacePrefix(redefinPeer);
    	}
    	else{
    		//remove custom redefinition
    		MapperNodePeer redefinedIn = target.getRedefinedIn();
    		//update refrence list
    		if (redefinedIn!=null)
                ((XqDataModel)_model).setParticleSubstitution(redefinedIn.getSchemaTreeNode().getQNamePath(), null, targetView);
    	}
    	
    	//set and remove redefined nodes
    	target.setWildcardRedefined(redefinPeer);
    	//refresh view
    	parentNode.getChildren();
    	// The parent is refreshed and expanded fully, then all links are rebuilt because the tree
    	// nodes changed.
    	currentView.refresh(parentNode);
    	currentView.expandToLevel(parentNode, AbstractTreeViewer.ALL_LEVELS);
        //refresh links
    	_linkModel.iniLinks();
    	
    	_model.setXQueryChanged(true);
    }
    
    /**
     * Adds a Typeswitch-Case function to the data model.
     *
     * @param target the node to be mapped
     * @param function the container for Typeswitch-Case function (Function)
     * @param thenExpression the case or default function (Function)
     * @param isCase true to add a case clause, false to set the default function
     */
    public void onAddCaseClauseFunction(MapperNodePeer target, Function function, Function thenExpression, boolean isCase){
        assert (function instanceof TypeswitchFunction) : "This type does not support this operation";
        
        List paths = thenExpression.getSourcePaths();
        for (int i=0;i<paths.size();i++)
        	((SourcePath)paths.get(i)).setVirtual(true);

        if (function instanceof TypeswitchFunction){
        	// true appends a case clause, which must be a ClauseFunction; false sets the default.
        	if (isCase)
        		((TypeswitchFunction)function).addCaseClause((ClauseFunction)thenExpression);
        	else
        		((TypeswitchFunction)function).setDefaultFunction(thenExpression);
        }
        onAddFunction(target, (target.getFunction()));
    }
    
	/**
	 * Listeners are kept in a list: registering twice notifies twice, and remove drops one
	 * occurrence.
	 */
	public void addExprModificationListener(IExpressionChangeListener listener){
		_exprListeners.add(listener);
	}

	public void removeExprModificationListener(IExpressionChangeListener listener){
		_exprListeners.remove(listener);
	}	
    
	public void exprModified(ExpressionChangeEvent event){
		// Listeners are notified in registration order.
		for (IExpressionChangeListener listener : _exprListeners) 
			listener.selectionChanged(event);
	}
    
    public void iniTrees(){
    	;
    }

    private void refresh(TreeViewer tree){
        StructuredSelection tSelection = (StructuredSelection)tree.getSelection();
        Object selectTreeNode = tSelection.getFirstElement();   
        if (selectTreeNode !=null){
       		tree.refresh(selectTreeNode);
        	tree.expandToLevel(selectTreeNode, AbstractTreeViewer.ALL_LEVELS);
        }
        else{
        	tree.refresh();
        	tree.expandToLevel(4);
        }
    }
    
    /**
     * Changes a Condition of  IF/WHERE clause
     *
     * @param function the container (Function)
     * @param expression the new condition
     */
    public void onChangeCondition(Function function, Expression expression){
    	// Only If-Then-Else and Flower functions carry a condition; other types are ignored.
    	switch (function.getType()){
    	case Function.IF_THEN_ELSE: onChangeIfCondition(function, expression); break;
    	case Function.FLOWER: onChangeWhereCondition(function, expression); break;
    	}
    }
}
