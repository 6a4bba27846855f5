package workshop.xml.mapper.common.model.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.ExpressionFactory;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ConstantFunction;
import workshop.xml.mapper.common.model.util.FunctionFactoryUtils;

/**
 * Constructs an Expression from a string.
 *  
 */
public class DefaultExpressionFactory extends ExpressionFactory {
	protected DataModel _model;


	public DefaultExpressionFactory(DataModel model) {
		_model = model;
	}

	/**
	 * Builds an expression from a non-boolean parse node. Only a comparison of two simple operands
	 * becomes a join or mixed expression; anything else falls back to a user expression.
	 */
	private Expression parseSimpleExpr(MapperNodePeer scope, String expr, ExpressionParser ps) {
		if (ps.isUnary() || ps.isSimple() || ps.isBoolean())
			if (!ps.isComparison()) {
				// expr is null when called for a sub-part of a boolean expression, so the text is
				// rebuilt from the parse tree.
				if (expr == null) {
					expr = ps.generateString();
				}
				return createUserExpression(scope, expr);
			}

		ExpressionParser lhs = ps.getLHS();
		ExpressionParser rhs = ps.getRHS();

		if (lhs.isSimple() && rhs.isSimple()) {
			// Rebases the comparison code so GE becomes 0: GE 0, GT 1, LE 2, LT 3, EQ 4, NE 5.
			int operator = ps.getOperator() - ExpressionParser.GE;
			ExpressionPart lhspart = parse(scope, lhs.getExpression());
			ExpressionPart rhspart = parse(scope, rhs.getExpression());

			Expression expr1 = null;

			if (lhspart.getType() == ExpressionPart.CONSTANT && rhspart.getType() == ExpressionPart.CONSTANT) {
				// we have two user expressions, so they should be put into a
				// UserExpression all as one string
				expr1 = createUserExpression(scope, ps.generateString());
			} else if (lhspart.getType() == ExpressionPart.DATA && rhspart.getType() == ExpressionPart.DATA) {
				expr1 = createJoinExpression(scope, lhspart.getSourcePath(), lhspart.getCastFunction(),
						rhspart.getSourcePath(), rhspart.getCastFunction(), operator);
			} else if (lhspart.getType() == ExpressionPart.DATA) {
				expr1 = createMixedExpression(scope, lhspart.getSourcePath(), lhspart.getCastFunction(),
						rhspart.getValue(), operator);
			} else if (lhspart.getSourcePath() != null && rhspart.getSourcePath() != null) {
				expr1 = createJoinExpression(scope, lhspart, rhspart, operator);
			} else if (lhspart.getSourcePath() != null) {
				expr1 = createMixedExpression(scope, lhspart, rhspart, operator);
			} else if (rhspart.getSourcePath() != null) {
				// Only the right side has a source path, so the operands are swapped and the
				// operator passed through Expression.reverseOperator to match the swap.
				expr1 = createMixedExpression(scope, rhspart, lhspart, Expression.reverseOperator(operator));
			} else {
				expr1 = createUserExpression(scope, ps.generateString());
			}

			return expr1;
		} else {
			if (expr == null) {
				expr = ps.generateString();
			}
			// Return user expr since we were not able to parse correctly into
			// join/mixed
			return createUserExpression(scope, expr);
		}
	}

	/**
	 * Returns null for a node that is not and/or. A chain with one operator is flattened, so "a
	 * and b and c" yields one ComplexExpression with three children.
	 */
	private Expression parseBooleanExpr(MapperNodePeer scope, String expr, ExpressionParser ps) {
		Expression expr1 = null;
		if (ps.isBoolean()) {
			ExpressionParser lhs = ps.getLHS();
			ExpressionParser rhs = ps.getRHS();
			ArrayList childexprs = new ArrayList();

			if (!lhs.isBoolean() && !rhs.isBoolean()) {
				Expression lhsexpr = parseSimpleExpr(scope, null, lhs);
				Expression rhsexpr = parseSimpleExpr(scope, null, rhs);
				childexprs.add(lhsexpr);
				childexprs.add(rhsexpr);
				expr1 = createComplexExpression(scope, ps.getOperator() == ExpressionParser.AND,
						childexprs);
			} else {
				// flatten nested boolean expressions that use the same operator
				if (lhs.isBoolean()) {
					Expression tempExpr = parseBooleanExpr(scope, expr, lhs);
					// The inner children are merged only when the inner operator equals this one.
					// An "or" inside an "and" stays a single nested child.
					if (tempExpr.getType() == Expression.COMPLEX
							&& ((ComplexExpression) tempExpr).isAnd() == (ps.getOperator() == ExpressionParser.AND))
						childexprs.addAll(((ComplexExpression) tempExpr).getChildExpressions());
					else
						childexprs.add(tempExpr);
				} else {
					childexprs.add(parseSimpleExpr(scope, null, lhs));
				}
				if (rhs.isBoolean()) {
					Expression tempExpr = parseBooleanExpr(scope, expr, rhs);
					if (tempExpr.getType() == Expression.COMPLEX
							&& ((ComplexExpression) tempExpr).isAnd() == (ps.getOperator() == ExpressionParser.AND))
						childexprs.addAll(((ComplexExpression) tempExpr).getChildExpressions());
					else
						childexprs.add(tempExpr);
				} else {
					childexprs.add(parseSimpleExpr(scope, null, rhs));
				}
				expr1 = createComplexExpression(scope, ps.getOperator() == ExpressionParser.AND,
						childexprs);
			}
		} else {
			return null;
		}

		return expr1;
	}

	public Expression parse(MapperNodePeer scope, String expr, List vars) {
		// Lines are trimmed, blank lines dropped and the rest joined with single spaces, so
		// multi-line text parses as one line. The unjoined expr is still passed on for user
		// expressions.
		String[] exprsplit = expr.split("\n");
		StringBuffer exprbuf = new StringBuffer();
		for (int i = 0; i < exprsplit.length; i++) {
			exprsplit[i] = exprsplit[i].trim();
			if (exprsplit[i].length() > 0)
				exprbuf.append(exprsplit[i]).append(" ");
		}

		ExpressionParser ps = ExpressionParser.parseExpression(exprbuf.toString());
		Expression expr1 = null;

		if (ps.isBoolean()) {
			expr1 = parseBooleanExpr(scope, expr, ps);
			expr1.refresh();
			return expr1;
		} else {
			expr1 = parseSimpleExpr(scope, expr, ps);
			expr1.refresh();
			return expr1;
		}
	}

	/**
	 * Creates an expressionPart from an expression string.
	 * 
	 * @param scope
	 *            DataModel Node corresponding to current position in the
	 *            expression
	 * @param value
	 *            expression string
	 * @return ExpressionPart object.
	 */
	public ExpressionPart parse(MapperNodePeer scope, String value) {
		return parse(scope, value, new HashMap());
	}

	/**
	 * Creates an expressionPart from an expression string.
	 * 
	 * @param scope
	 *            DataModel Node corresponding to current position in the
	 *            expression
	 * @param value
	 *            expression string
	 * @param variables
	 * 			  a map containing the key (String) variables
	 * 			  this is necessary when building mixed expression
	 * @return ExpressionPart object.
	 */
	public ExpressionPart parse(MapperNodePeer scope, String value, Map<String, ? extends Variable> variables) {

		// Null or blank input yields null.
		if (value == null) {
			return null;
		}
		
		value = value.trim();

		if (value.length() == 0) {
			return null;
		}

		ExpressionPart ret = null;

		// The order matters: a literal first, then a path or a data()/cast form, and only then a
		// user expression with its source paths resolved.
		if ((ret = matchConstant(value)) != null) {
			return ret;
		}
		if ((ret = matchXPath(scope, value, variables)) != null) {
			return ret;
		}
		// User expression: resolve its source paths against the variables in
		// scope and the given out-of-scope variables

		Map vars = Variable.getVariables(scope);

		Map inScopeVars = Variable.getSourceNodeMap(_model.getSourceNodes());

		if (variables != null && variables.size() > 0) {
			// add the out-scope variables to the list
			Iterator iter = variables.keySet().iterator();
			while (iter.hasNext()) {
				// Supplied keys carry no "$"; it is added here. A name already in scope wins, and
				// variables without a source path are skipped.
				String key = (String)iter.next();
				String varName = "$" + key;
				if (!vars.containsKey(varName)) {
					Variable variable = variables.get(key);
					SourcePath path = variable.getSourcePath();
					if (path != null) {
						vars.put(varName, variable);
						inScopeVars.put(varName, path.getLastNode());
					}
				}
			}
		}
		
		return new ExpressionPart(value, FunctionFactoryUtils.getSourcePaths(value, inScopeVars, vars));
	}

	private ExpressionPart matchConstant(String value) {

		if (ConstantFunction.matchStringLiteral(value) || ConstantFunction.matchNumber(value)) {

			return new ExpressionPart(value, false);
		}
		return null;
	}

	private ExpressionPart matchXPath(MapperNodePeer scope, String value) {
		return matchXPath(scope, value, new HashMap());
	}

	/**
	 * Contruct a Expression part from an xpath or expression There are 2 cases
	 * to consider: 1. < constant >, < xpath >, or cast(< constant >) 2. < xpath
	 * > or cast(< xpath >) where < xpath > is data(/path/to/node)
	 * @param variables
	 *            additional variables, used where the constraint has none of that name
	 */
	private ExpressionPart matchXPath(MapperNodePeer scope, String value, Map variables) {
		// The constraint's variables come first. Supplied variables are added only under names not
		// already taken.
		boolean isData = false;
		String castFunction = null;
		Map vars = new HashMap();
		Constraint constraint = scope.getConstraint();
		if (constraint != null) {
			List vlist = constraint.getVariables();
			for (int i = 0; i < vlist.size(); i++) {
				Variable var = (Variable) vlist.get(i);
				vars.put(var.getName(), var);
			}
		}
		if (variables != null && variables.size() > 0) {
			Iterator iter = variables.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				if (vars.containsKey(key)) continue;
				vars.put(key, (Variable)variables.get(key));
			}
		}
		// Accepts data(x), cast(x) and cast(data(x)). Any other function, or a cast wrapping a
		// non-data function, returns null, so the caller falls back to a user expression.
		String[] dataMatch = FunctionFactoryUtils.matchFunction(value);
		if (dataMatch != null) {

			if ("data".equals(dataMatch[0])) {
				isData = true;
			} else if (Function.isCastFunction(dataMatch[0], _model.getConversionFunctionsNode())) {
				castFunction = dataMatch[0];
				value = dataMatch[1];
				dataMatch = FunctionFactoryUtils.matchFunction(value);
				if (dataMatch != null) {
					if ("data".equals(dataMatch[0])) {
						isData = true;
					} else {
						return null;
					}
				}
			} else {
				return null;
			}
		}
		SourcePath sp = SourcePath.parse(value, Variable.getSourceNodeMap(_model.getSourceNodes()), vars, true,
				false);
		// A value that does not resolve to a source path is not treated as XPath.
		if (sp == null) return null;

		sp.getLastNode();
		
		return new ExpressionPart(value, sp, isData, castFunction);
	}
}
