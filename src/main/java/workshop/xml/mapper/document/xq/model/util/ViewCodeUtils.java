/*
 * Locates, inside the main function body of an XQuery data model, the AST expression that a mapper
 * function or constraint stands for. A target node's tree path is walked from the root, narrowing
 * a depth-first search over the AST one path component at a time until the element, attribute or
 * value expression for that node is reached. Nested if-then-else, FLWOR and typeswitch functions
 * are then found by descending the target's root function and its AST expression in parallel,
 * matching model branches and clauses to AST children by position. Every lookup returns null as
 * soon as the model and the AST shapes disagree.
 */
package workshop.xml.mapper.document.xq.model.util;

import com.bea.wli.ide.xquery.core.ast.XQAstExprEnclosed;
import com.bea.wli.ide.xquery.core.ast.XQAstExprFlwr;
import com.bea.wli.ide.xquery.core.ast.XQAstExprIf;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCVar;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.ast.XQAstXMLAttr;
import com.bea.wli.ide.xquery.core.ast.XQAstXMLElement;

import java.util.List;

import javax.swing.tree.TreePath;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.JavaPrimitiveTypeNodePeer;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.XmlObjectNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.common.model.util.TreePathUtil;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.model.prolog.MainFunctionDecl;

public class ViewCodeUtils {
	/**
	 * Resolves the AST expression mapped to the function's target node. For an element or
	 * attribute constructor, the content expression inside it is returned with its curly braces
	 * removed; for any other expression the node's expression itself is returned.
	 */
	public static XQAstExpression getFunctionXQueryExpression(
			Function function, XqDataModel model) {
		XQAstExpression result = null;

		XQAstExpression parentExpression = getParentExpressionForNode(function
				.getTarget(), model);
		if (parentExpression == null) {
			return null;
		}

		if (parentExpression instanceof XQAstXMLElement
				|| parentExpression instanceof XQAstXMLAttr) {
			List parentChildren = parentExpression
					.getChildrenByClass(XQAstExpression.class);
			if (parentChildren.size() == 0) {
				return null;
			}
			// first enclosed child, or the last child if none is enclosed
			XQAstExpression expr = null;
			// For children [text, enclosed, text] the loop stops at index 1; for [a, b] with none
			// enclosed it ends with b.
			for (int i = 0; i < parentChildren.size(); i++) {
				expr = (XQAstExpression) parentChildren.get(i);
				if (expr instanceof XQAstExprEnclosed) {
					break;
				}
			}
			result = Utils.removeCurlyBraces(expr);
			// When brace removal yields nothing, the first child is used instead of the one chosen
			// by the loop.
			if (result == null) {
				result = (XQAstExpression) parentChildren.get(0);
			}
		} else {
			result = parentExpression;
		}

		return result;
	}

	/**
	 * The target's root function is the outermost function on that node, so a nested if-then-else
	 * is reached by descending from it through getMatchingExpression.
	 */
	public static XQAstExpression getIfThenElseFunctionXQueryExpression(
			IfThenElseFunction function, XqDataModel model) {
		XQAstExpression result = getFunctionXQueryExpression(function, model);
		if (result == null) {
			return result;
		}
		// When this function is itself the root function, the expression found for the target is
		// already the whole if-expression.
		if (function.equals(function.getTarget().getFunction())) {
			return result;
		}

		Function targetFunction = function.getTarget().getFunction();
		result = getMatchingExpression(function, targetFunction, result);

		return result;
	}

	/**
	 * The condition, then and else sub-expressions are children 0, 1 and 2 of the if-expression in
	 * the AST.
	 */
	public static XQAstExpression getIfXQueryExpression(
			IfThenElseFunction function, XqDataModel model) {
		return getIfThenElseSubExpr(function, model, 0);
	}

	public static XQAstExpression getThenXQueryExpression(
			IfThenElseFunction function, XqDataModel model) {
		return getIfThenElseSubExpr(function, model, 1);
	}

	public static XQAstExpression getElseXQueryExpression(
			IfThenElseFunction function, XqDataModel model) {
		return getIfThenElseSubExpr(function, model, 2);
	}

	/**
	 * A constraint resolves only when its target maps to an element constructor that sits directly
	 * under a FLWOR expression; that FLWOR is returned, and any other shape gives null.
	 */
	public static XQAstExpression getConstraintXQueryExpression(
			Constraint constraint, XqDataModel model) {
		XQAstExpression expression = getParentExpressionForNode(constraint
				.getTarget(), model);
		if (expression == null) {
			return null;
		}
		if (!(expression instanceof XQAstXMLElement)) {
			return null;
		}
		XQAstNode parent = expression.getParent();
		if (!(parent instanceof XQAstExprFlwr)) {
			return null;
		}
		return (XQAstExpression) parent;
	}

	/**
	 * Walks the node's tree path from the root, searching below the expression found for each
	 * earlier component. A single path component without a match makes the whole lookup fail.
	 */
	private static XQAstExpression getParentExpressionForNode(
			MapperNodePeer node, XqDataModel model) {
		if (model == null) {
			return null;
		}
		MainFunctionDecl mainFunc = model.getMainFunction();
		if (mainFunc == null) {
			return null;
		}
		XQAstExpression expression;
		List functionChildren = mainFunc.getFunctionBody().getChildrenByClass(
				XQAstExpression.class);
		if (functionChildren.size() == 0) {
			return null;
		}
		// The search starts at the first expression of the main function body, so everything after
		// it in the body is never searched.
		expression = (XQAstExpression) functionChildren.get(0);

		int i;
		TreePath path = TreePathUtil.getTreePathFromNode(node);
		for (i = 0; i < path.getPathCount(); i++) {
			XQAstExpression temp = null;
			// Path components that are not mapper node peers leave the current expression as it
			// is.
			if (path.getPathComponent(i) instanceof MapperNodePeer) {
				temp = findExpressionForNode(expression,
						(MapperNodePeer) path.getPathComponent(i), model);
				if (temp == null) {
					return null;
				}
				expression = temp;
			}
		}
		return expression;
	}

	/**
	 * Depth-first, pre-order search that returns the first matching expression in child order.
	 * Elements are matched through Utils.checkElement using the model's prefix-to-namespace map,
	 * and attributes by exact name equality.
	 */
	private static XQAstExpression findExpressionForNode(
			XQAstExpression subTree, MapperNodePeer node, XqDataModel model) {
		if (subTree instanceof XQAstXMLElement && !node.isAttributeNode()) {
			if (Utils.checkElement(node, (XQAstXMLElement) subTree,
					model.getNamespaceMap().prefixToNamespaceMap())) {
				return subTree;
			}
		} else if (subTree instanceof XQAstXMLAttr && node.isAttributeNode()) {
			if (((XQAstXMLAttr) subTree).getName().equals(node.getNodeName())) {
				return subTree;
			}
		} else if (node instanceof JavaPrimitiveTypeNodePeer
				|| node instanceof XmlObjectNodePeer) {
			// Primitive and XML-object nodes have no constructor of their own, so they match the
			// current subtree unless it is an element being checked for a non-attribute node. In
			// that case the search carries on into the children.
			return subTree;
		}

		XQAstExpression result = null;
		int i;
		List children = subTree.getChildrenByClass(XQAstExpression.class);
		// Stops at the first child subtree that yields a match, so later siblings are never
		// examined.
		for (i = 0; i < children.size(); i++) {
			XQAstExpression child = (XQAstExpression) children.get(i);
			result = findExpressionForNode(child, node, model);

			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Finds the expression for the function by descending from rootFunction, whose AST is
	 * rootExpression. A null root means the root expression itself is the answer, and a root of
	 * any type not listed below gives null.
	 */
	private static XQAstExpression getMatchingExpression(Function function,
			Function rootFunction, XQAstExpression rootExpression) {
		XQAstExpression result = null;
		if (rootFunction == null) {
			result = rootExpression;
			return result;
		}

		switch (rootFunction.getType()) {
		case Function.IF_THEN_ELSE: // if-then-else
			result = getMatchingInIfThenElseExpression(function, rootFunction,
					rootExpression);
			break;
		case Function.FLOWER: // flower
			result = getMatchingInFlowerExpression(function, rootFunction,
					rootExpression);
			break;
		case Function.TYPESWITCH: // typeswitch
			result = getMatchingInTypeswitchExpression(function, rootFunction,
					rootExpression);
			break;
		}
		return result;
	}

	/**
	 * The if-expression must have exactly three expression children: condition, then and else.
	 * Only the then and else branches are searched, then first, so a function nested in the
	 * condition is never found here.
	 */
	private static XQAstExpression getMatchingInIfThenElseExpression(
			Function function, Function rootFunction,
			XQAstExpression rootExpression) {
		XQAstExpression result = null;

		IfThenElseFunction ifFunction = (IfThenElseFunction) rootFunction;
		Class functionClass = function.getClass();

		List rootChildren = rootExpression
				.getChildrenByClass(XQAstExpression.class);
		if (rootChildren.size() != 3) {
			return null;
		}
		XQAstExpression thenExpr = (XQAstExpression) rootChildren.get(1);
		XQAstExpression elseExpr = (XQAstExpression) rootChildren.get(2);

		// Each branch is compared by equals first and, failing that, searched recursively for a
		// deeper nesting.
		if (ifFunction.getThenExpression() != null) {
			if (function.equals(ifFunction.getThenExpression())) {
				result = thenExpr;
				return result;
			}
			result = getMatchingExpression(function, ifFunction
					.getThenExpression(), thenExpr);
			if (result != null) {
				return result;
			}
		}

		if (ifFunction.getElseExpression() != null) {
			if (function.equals(ifFunction.getElseExpression())) {
				result = elseExpr;
				return result;
			}
			result = getMatchingExpression(function, ifFunction
					.getElseExpression(), elseExpr);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * The index must be 0, 1 or 2; the result is null unless the expression found is an
	 * if-expression with exactly three expression children.
	 */
	private static XQAstExpression getIfThenElseSubExpr(
			IfThenElseFunction function, XqDataModel model, int i) {
		XQAstExpression result = getIfThenElseFunctionXQueryExpression(
				function, model);
		if (result == null) {
			return null;
		}
		if (!(result instanceof XQAstExprIf)) {
			return null;
		}

		List rootChildren = result.getChildrenByClass(XQAstExpression.class);
		if (rootChildren.size() != 3) {
			return null;
		}
		result = (XQAstExpression) rootChildren.get(i);

		return result;
	}

	/**
	 * Same descent as for if-then-else functions, applied to a FLWOR function.
	 */
	public static XQAstExpression getFlowerFunctionXQueryExpression(
			FlowerFunction function, XqDataModel model) {
		XQAstExpression result = getFunctionXQueryExpression(function, model);
		if (result == null) {
			return result;
		}
		if (function.equals(function.getTarget().getFunction())) {
			return result;
		}

		Function targetFunction = function.getTarget().getFunction();
		result = getMatchingExpression(function, targetFunction, result);
		return result;
	}

	/**
	 * Matches the model's for and let clause functions to the FLWOR's clause nodes by position.
	 * The return expression is searched only after every clause has failed to match.
	 */
	private static XQAstExpression getMatchingInFlowerExpression(
			Function function, Function rootFunction,
			XQAstExpression rootExpression) {
		XQAstExpression result = null;

		FlowerFunction flowerFunction = (FlowerFunction) rootFunction;

		List flcClauses = rootExpression.getChildrenByClass(XQAstFLCClause.class);
		if (flcClauses.size() < 1) {
			return null;
		}

		int k = 0;

		ClauseFunction[] forLetFunctions = flowerFunction
				.getForOrLetClauses();
		// Clause function j is paired with clause node j, so the model must not list more for and
		// let clauses than the AST holds.
		for (int j = 0; j < forLetFunctions.length; j++) {
			ClauseFunction forLetFunction = forLetFunctions[j];
			result = getMatchingInVarClauseExpression(function,
					forLetFunction, (XQAstFLCClause) flcClauses.get(k++));
			if (result != null) {
				return result;
			}
		}

		List rootChildren = rootExpression
				.getChildrenByClass(XQAstExpression.class);
		if (rootChildren.size() < 1) {
			return null;
		}
		// the return expression is the last child
		k = rootChildren.size() - 1;

		// A return expression equal to the function maps to the last child; otherwise that last
		// child is searched recursively.
		if (flowerFunction.getReturnExpression() != null) {
			if (function.equals(flowerFunction.getReturnExpression())) {
				result = (XQAstExpression) rootChildren.get(k);
				return result;
			}
			result = getMatchingExpression(function, flowerFunction
					.getReturnExpression(), (XQAstExpression) rootChildren
					.get(k));
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Same descent as for if-then-else functions, applied to a typeswitch function.
	 */
	public static XQAstExpression getTypeswitchFunctionXQueryExpression(
			TypeswitchFunction function, XqDataModel model) {
		XQAstExpression result = getFunctionXQueryExpression(function, model);
		if (result == null) {
			return result;
		}
		if (function.equals(function.getTarget().getFunction())) {
			return result;
		}

		Function targetFunction = function.getTarget().getFunction();
		result = getMatchingExpression(function, targetFunction, result);
		return result;
	}

	/**
	 * Case j of the model is paired with clause node j of the AST. The default branch is the
	 * second of exactly two expression children of the typeswitch.
	 */
	private static XQAstExpression getMatchingInTypeswitchExpression(
			Function function, Function rootFunction,
			XQAstExpression rootExpression) {
		XQAstExpression result = null;

		TypeswitchFunction typeswitchFunction = (TypeswitchFunction) rootFunction;
		Class functionClass = function.getClass();

		List flcClauses = rootExpression.getChildrenByClass(XQAstFLCClause.class);

		// Each case is represented by the nested function of its first clause entry; cases with no
		// nested function are skipped.
		for (int j = 0; j < typeswitchFunction.getCaseFunctions().length; j++) {
			Function nestedFunction = typeswitchFunction.getCaseFunctions()[j]
					.getClauseSingleAt(0).getNestedFunction();
			if (nestedFunction == null) {
				continue;
			}
			// Cases are skipped unless the nested function's class is the same as, or a subclass
			// of, the sought function's class. For example, a FLWOR case is never searched when
			// looking for an if-then-else function.
			if (!functionClass.isAssignableFrom(nestedFunction.getClass())) {
				continue;
			}
			// The case's expression is the first expression under the first variable of the
			// matching clause node.
			XQAstFLCClause caseXQClause = (XQAstFLCClause) flcClauses.get(j);
			XQAstExpression caseXQExpression = (XQAstExpression) ((XQAstFLCVar) caseXQClause
					.getChildrenByClass(XQAstFLCVar.class).get(0)).
					getChildrenByClass(XQAstExpression.class).get(0);

			if (function.equals(nestedFunction)) {
				result = caseXQExpression;
				return result;
			}
			result = getMatchingExpression(function, nestedFunction,
					caseXQExpression);
			if (result != null) {
				return result;
			}
		}

		List rootChildren = rootExpression.getChildrenByClass(XQAstExpression.class);
		// If the typeswitch does not have exactly two expression children, the default branch is
		// not searched and null is returned.
		if (rootChildren.size() != 2) {
			return null;
		}

		if (typeswitchFunction.getDefaultFunction() != null
				&& functionClass.isAssignableFrom(typeswitchFunction
						.getDefaultFunction().getClass())) {
			if (function.equals(typeswitchFunction.getDefaultFunction())) {
				result = (XQAstExpression) rootChildren.get(1);
				return result;
			}
			result = getMatchingExpression(function, typeswitchFunction
					.getDefaultFunction(), (XQAstExpression) rootChildren
					.get(1));
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Within one for or let clause, entry j is paired with variable j, and the variable's first
	 * expression child is its bound expression.
	 */
	private static XQAstExpression getMatchingInVarClauseExpression(
			Function function, Function rootFunction, XQAstFLCClause rootClause) {
		XQAstExpression result = null;

		ClauseFunction clauseFunction = (ClauseFunction) rootFunction;
		Class functionClass = function.getClass();

		List flcVars = rootClause.getChildrenByClass(XQAstFLCVar.class);
		XQAstFLCVar flcVar;
		if (flcVars.size() < 1) {
			return null;
		}

		// Entries without a nested function are skipped, but the index still advances, so
		// positions stay aligned with the AST variables.
		ClauseFunction.ClauseSingle clauses[] = clauseFunction.getClauseSingles().toArray(new ClauseFunction.ClauseSingle[0]);
		for (int j = 0; j < clauses.length; j++) {
			ClauseFunction.ClauseSingle clause = clauses[j];
			Function nestedFunction = clause.getNestedFunction();
			if (nestedFunction == null) {
				continue;
			}

			// A nested function equal to the sought one maps straight to that bound expression;
			// otherwise the bound expression is searched recursively.
			flcVar = (XQAstFLCVar) flcVars.get(j);
			List varAssignExpressions = flcVar
					.getChildrenByClass(XQAstExpression.class);
			int k = 0;
			if (function.equals(nestedFunction)) {
				result = (XQAstExpression) varAssignExpressions.get(k);
				return result;
			}
			result = getMatchingExpression(function, nestedFunction,
					(XQAstExpression) varAssignExpressions.get(k));
			if (result != null) {
				return result;
			}
		}

		return null;
	}

}
