package workshop.xml.mapper.document.xq.model.expression;

import com.bea.wli.ide.xquery.core.ast.XQAstExprBoolean;
import com.bea.wli.ide.xquery.core.ast.XQAstExprComp;
import com.bea.wli.ide.xquery.core.ast.XQAstExprParenthesis;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.ast.XQAstPathExpr;
import com.bea.wli.ide.xquery.core.ast.XQAstPathFunction;
import com.bea.wli.ide.xquery.core.ast.XQAstPathLiteral;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.ExpressionFactory;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;
import workshop.xml.mapper.common.model.expression.ConditionExpression;
import workshop.xml.mapper.common.model.expression.DefaultExpressionFactory;
import workshop.xml.mapper.common.model.util.FunctionFactoryUtils;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.document.xq.model.source.XqXQueryParserException;
import workshop.xml.mapper.document.xq.model.util.Utils;

/*
 * An example of an XQuery join is (where $d1/itemno eq $d2/soitemno)
 */
public class XqXQueryExpressionFactory extends DefaultExpressionFactory {
	/** Create a XQueryExpressionFactory. */
	public XqXQueryExpressionFactory(DataModel model) {
		super(model);
	}

	/**
	 * Parses an abstract syntax tree to create an expression.
	 * 
	 * @param peer
	 *            the target of the expression.
	 * @param value
	 *            a string representation of the target expression.
	 * @param oAstParts
	 *            a list consisting of one element, the AST representing the
	 *            root node of the expression to be parsed.
	 * @return the parsed <code>Expression</code> or <code>null</code> if
	 *         parse failed.
	 */
	@Override
	public Expression parse(MapperNodePeer peer, String value, List oAstParts) {
		Expression exp = null;
		try {
			// Only a single root node can be parsed. Any other list size gives null, as does any
			// parser exception caught below.
			if (oAstParts.size() != 1) {
				return null;
			}

			XQAstNode ast = (XQAstNode) oAstParts.get(0);

			// A type-43 root may be wrapped in parentheses. If nothing is removed,
			// removeParenthesis returns null and the original node is kept.
			if (ast.getNodeType() == 43) {
				XQAstExpression exp1 = Utils
						.removeParenthesis((XQAstExpression) ast);
				if (exp1 == null)
					ast = (XQAstNode) oAstParts.get(0);
				else
					ast = exp1;
			}

			int astType = ast.getNodeType();
			// Type 42 is parsed as an and/or combination, and 43, 45, 51 and 53 go to
			// parseExpression. Any other node is kept as its formatted XQuery text in a user
			// expression.
			switch (astType) {
			case 42:
				exp = parseBooleanExpression(peer, (XQAstExprBoolean) ast);
				break;
			case 43:
			case 45:
			case 51:
			case 53:
				exp = parseExpression(peer, (XQAstExpression) ast);
				break;
			default:
				String xml = Utils.getFormattedXQuery(ast);
				exp = createUserExpression(peer, xml);
				break;
			}
			// Refresh runs only on a successfully built expression.
			if (exp != null)
				exp.refresh();
		} catch (XqXQueryParserException xqpe) {
			exp = null;
		}
		return exp;
	}

	/**
	 * Parse boolean expressions combining sub-expressions with an and/or
	 * operator.
	 */
	private Expression parseBooleanExpression(MapperNodePeer peer,
			XQAstExprBoolean pBoolean) {
		Expression exp = null;
		try {
			boolean isAnd = false;
			int type = pBoolean.getOperator();
			// Operator 1 means "and". Every other value builds an "or".
			if (type == 1)
				isAnd = true;
			List childExpressions = pBoolean
					.getChildrenByClass(XQAstExpression.class);

			List expressions = new ArrayList();
			for (int i = 0; i < childExpressions.size(); i++) {
				XQAstExpression exp1 = Utils
						.removeParenthesis((XQAstExpression) childExpressions
								.get(i));
				if (exp1 == null)
					exp1 = (XQAstExpression) childExpressions.get(i);

				// A nested boolean operand recurses, so "(a and b) or c" keeps its grouping as a
				// nested complex expression. Operands of any other kind become user expressions.
				int nodeType = exp1.getNodeType();
				if (nodeType == 43) {
					expressions.add(parseExpression(peer, exp1));
				} else if (nodeType == 42) {
					expressions.add(parseBooleanExpression(peer,
							(XQAstExprBoolean) exp1));
				} else {
					String xml = Utils.getFormattedXQuery(exp1);
					expressions.add(createUserExpression(peer, xml));
				}

			}

			exp = createComplexExpression(peer, isAnd, expressions);
		} catch (XqXQueryParserException xqpe) {
			exp = null;
		}
		return exp;
	}

	/**
	 * Parse expressions having a root of the form <left-hand-expression>
	 * Operator <right-hand-expression>
	 */
	private Expression parseExpression(MapperNodePeer peer,
			XQAstExpression pExpression) {
		Expression exp = null;
		try {
			// Only type 43 is split into two sides. Types 45, 51 and 53 from parse arrive here and
			// are kept as text.
			if (pExpression.getNodeType() != 43) {
				String xml = Utils.getFormattedXQuery(pExpression);
				exp = createUserExpression(peer, xml);
			} else {

				ExpressionFactory.ExpressionPart lhs = null;
				ExpressionFactory.ExpressionPart rhs = null;
				ExpressionFactory.ExpressionPart expressionList[] = new ExpressionFactory.ExpressionPart[2];
				// Children 0 and 1 are the left and right operands. Each is reformatted and parsed
				// again into an ExpressionPart.
				for (int i = 0; i < 2; i++) {
					XQAstExpression temp = Utils
							.removeParenthesis((XQAstExpression) pExpression
									.getChild(i));
					if (temp == null)
						temp = (XQAstExpression) pExpression.getChild(i);

					String xml = Utils.getFormattedXQuery(temp);
					expressionList[i] = parse(peer, xml);
				}

				lhs = expressionList[0];
				rhs = expressionList[1];
				// If either side cannot be resolved, the whole comparison is dropped and null is
				// returned.
				if (lhs == null || rhs == null)
					return null;
				
				
				int op = Utils.getOperatorCode(((XQAstExprComp) pExpression)
						.getOperator());
				if (op == -1 && lhs.getSourcePath() == null) {
					// for operators other than comparison and pathexpression
					// if the left node is a constant, return it as an user
					// expression
					String xml = Utils.getFormattedXQuery(pExpression);
					exp = createUserExpression(peer, xml);
				} else {
					// Source paths on both sides form a join, e.g. $d1/itemno eq $d2/soitemno. A
					// constant on the right gives a mixed expression.
					if (rhs.getSourcePath() != null) {
						exp = createJoinExpression(peer, lhs, rhs, op);
					} else {
						exp = createMixedExpression(peer, lhs, rhs, op);
					}
				}
			}
		} catch (XqXQueryParserException xqpe) {
			exp = null;
		}
		return exp;
	}

	/**
	 * Builds the XQuery AST for an ExpressionPart.
	 * 
	 * @param target
	 *            the target of the expression.
	 * @param exprval
	 *            the <code>ExpressionPart</code>
	 * @return an <code>XQAstExpression</code> or <code>null</code>
	 *         if <code>exprval</code> is <code>null</code>.
	 */
	public XQAstExpression buildExpressionPart(MapperNodePeer target,
			ExpressionFactory.ExpressionPart exprval) {

		if (exprval == null)
			return null;

		XQAstExpression xqSnippetObj = null;
		SourcePath srcPath = exprval.getSourcePath();
		// Parts without a source path become literals.
		if (srcPath != null) {
			
			
			XQAstPathExpr nodePath = new XQAstPathExpr();
			Variable srcVariable = VariableFactory.createSourceVariable(target,
					srcPath , false);

			if (exprval.getType() == ExpressionFactory.ExpressionPart.XPATH_TEXT
					|| exprval.getType() == ExpressionFactory.ExpressionPart.XPATH
					|| exprval.getType() == ExpressionFactory.ExpressionPart.USER) {
				// these part types are used with their value as is
				nodePath.setValue(exprval.getValue());
				xqSnippetObj = nodePath;
			} else if (SchemaNodeUtils.isNode(srcPath.getLastNode())) {
				xqSnippetObj = new XQAstPathFunction();
				if (exprval.getType() == ExpressionFactory.ExpressionPart.DATA) {
					((XQAstPathFunction) xqSnippetObj).setName("data");
					nodePath.setValue(srcVariable.toString(true));
					xqSnippetObj.addChild(nodePath);
				} else {
					int pos = exprval.getValue().indexOf('(');
					if (pos != -1) {
						String str = exprval.getValue().substring(0, pos);
						((XQAstPathFunction) xqSnippetObj).setName(str);
						String[] params = FunctionFactoryUtils
								.getFunctionParameters(exprval.getValue());
						for (int i = 0; i < params.length; i++) {
							XQAstNode nodeParam;
							if (params[i].startsWith("$")) {
								nodeParam = new XQAstPathExpr();
								((XQAstPathExpr) nodeParam)
										.setValue(params[i]);
							} else {
								nodeParam = new XQAstPathLiteral();
								((XQAstPathLiteral) nodeParam)
										.setValue(params[i]);
							}
							xqSnippetObj.addChild(nodeParam);
						}
					}
				}
			} else {
				nodePath.setValue(srcVariable.toString(true));
				xqSnippetObj = nodePath;
			}

			// The cast wraps whatever was built above, so it is always outermost, e.g. a cast name
			// f gives f(data(...)).
			String castFunction = exprval.getCastFunction();
			if (castFunction != null) {
				XQAstPathFunction castExpr = new XQAstPathFunction();
				castExpr.setName(castFunction);
				castExpr.addChild(xqSnippetObj);
				xqSnippetObj = castExpr;
			}
		} else {
			xqSnippetObj = new XQAstPathLiteral();
			((XQAstPathLiteral) xqSnippetObj).setValue(exprval.getValue());
		}
		return xqSnippetObj;
	}

	/**
	 * Builds an <code>Expression</code> consisting of a single comparison
	 * operator, this operator being the root of the <code>XQueryExpression</code>
	 * tree returned.
	 * 
	 * @param rootExp
	 *            the expression whose AST we are building.
	 * @return an <code>XQueryExpression</code> representing the expression
	 *         tree.
	 */
	public XQAstExpression buildComparisonExpression(MapperNodePeer target,
			ConditionExpression rootExp) {
		XQAstExprComp exprComp = new XQAstExprComp();
		XQAstExpression left = null;
		XQAstExpression right = null;

		// Both sides are parsed again from their stored text. If either fails, no comparison node
		// is built.
		ExpressionFactory.ExpressionPart lPart = parse(target, rootExp.getLHSExpressionValue());
		ExpressionFactory.ExpressionPart rPart = parse(target, rootExp.getRHSExpressionValue());
		if (lPart != null && rPart != null) {
			left = buildExpressionPart(target, lPart);
			right = buildExpressionPart(target, rPart);
		} else {
			return null;
		}
		exprComp.setOperator(convertOperator(rootExp.getOperator()));
		exprComp.addChild(left);
		exprComp.addChild(right);
		return exprComp;
	}

	/**
	 * Builds an <code>Expression</code> consisting of a boolean operator,
	 * this operator being the root of the <code>XQueryExpression</code> tree
	 * returned. The subexpressions of the boolean operator are built using
	 * buildComparisonExpression and buildBooleanExpression.
	 * 
	 * @param rootExp
	 *            the expression whose AST we are building.
	 * @return an <code>XQueryExpression</code> representing the expression
	 *         tree.
	 */
	public XQAstExpression buildBooleanExpression(MapperNodePeer peer,
			ComplexExpression rootExp) {
		XQAstExprBoolean root = new XQAstExprBoolean();
		// Children that are neither conditions nor complex expressions are skipped. Nested complex
		// expressions are wrapped in parentheses so that mixed and/or grouping survives.
		for (int idx = 0; idx < rootExp.getChildExpressionCount(); idx++) {
			Expression child = rootExp.getChildExpression(idx);
			XQAstExpression subBoolean = null;
			if (child.isConditionExpression()) {
				ConditionExpression compare = (ConditionExpression)child;
				subBoolean = buildComparisonExpression(peer, compare);
			} else if (child instanceof ComplexExpression) {
				subBoolean = new XQAstExprParenthesis();
				subBoolean.addChild(buildBooleanExpression(peer,(ComplexExpression)child));
			}
			if (subBoolean != null) root.addChild(subBoolean);
		}
		// 1 = and, 0 = or
		root.setOperator(rootExp.isAnd() ? 1 : 0);
		return root;
	}

	/**
	 * @param peer
	 * @param expression
	 * @return the parenthesis that is at the root of the build expression
	 *         tree of this expression. The parenthesis can have just
	 *         one-level of sub-expressions
	 */
	public XQAstExpression buildExpressionTree(MapperNodePeer peer, Expression expression) {
		// Always returns a parenthesis node. It is left empty when the expression is of neither
		// kind or the builder returned null.
		XQAstExprParenthesis expTree = new XQAstExprParenthesis();
		XQAstExpression child = null;
		if (expression.isConditionExpression()) {
			ConditionExpression compare = (ConditionExpression)expression;
			child = buildComparisonExpression(peer, compare);
		} else if (expression instanceof ComplexExpression) {
			child = buildBooleanExpression(peer, (ComplexExpression)expression);
		}
		if (child != null)
			expTree.addChild(child);
	
		return expTree;
	}

	// maps a ConditionExpression operator code to the XQuery AST operator code
	private int convertOperator(int operator) {
		switch (operator) {
		case Expression.GE: return 11;
		case Expression.GT: return 10;
		case Expression.LE: return 9;
		case Expression.LT: return 8;
		case Expression.EQ: return 6;
		case Expression.NE: return 7;
		// Unknown operators fall back to the same code as EQ.
		default: return 6;
		}
	}

}
