/*
 * Parses a mapper condition string into a binary tree whose nodes are a leaf string, a "not" node
 * with one child, or a two-child node joined by and, or, or a comparison. parseExpression strips
 * enclosing parentheses, tries the "not(...)" form, then splits at the first top-level operator
 * and recurses on both sides; anything it cannot split becomes a leaf. generateString writes a
 * tree back out as text.
 */
package workshop.xml.mapper.common.model.expression;

import java.io.FileReader;
import java.io.Serializable;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to parse string expressions
 * 
 * 
 */
public class ExpressionParser implements Serializable {
	// Constants
	public static final int AND = 1001;

	public static final int OR = 1002;

	public static final int NOT = 1003;

	// --- comparison operations
	public static final int 
	    GE = 2001,
	    GT = 2002,
	    LE = 2003,
	    LT = 2004,
	    EQ = 2005,
	    NE = 2006;

	/**
	 * Maps operator codes to their text for generateString; opCodeMap below maps text back to
	 * codes, and both must list the same operators.
	 */
	private static HashMap operatorMap = new HashMap();

	/**
	 * maps operation names to operation codes
	 */
	private static HashMap opCodeMap = new HashMap();

	static {
		operatorMap.put(new Integer(AND), "and");
		operatorMap.put(new Integer(OR), "or");
		operatorMap.put(new Integer(NOT), "not");
		operatorMap.put(new Integer(GE), ">=");
		operatorMap.put(new Integer(GT), ">");
		operatorMap.put(new Integer(LE), "<=");
		operatorMap.put(new Integer(LT), "<");
		operatorMap.put(new Integer(EQ), "=");
		operatorMap.put(new Integer(NE), "!=");

		opCodeMap.put("and", new Integer(AND));
		opCodeMap.put("or", new Integer(OR));
		opCodeMap.put("not", new Integer(NOT));
		opCodeMap.put(">=", new Integer(GE));
		opCodeMap.put(">", new Integer(GT));
		opCodeMap.put("<=", new Integer(LE));
		opCodeMap.put("<", new Integer(LT));
		opCodeMap.put("=", new Integer(EQ));
		opCodeMap.put("!=", new Integer(NE));
	}

	/**
	 * Operators need whitespace on both sides, so "a=1" is not split and stays a leaf; group 2 is
	 * the whole remainder, though '.' stops at a line break.
	 */
	private static final Pattern OPERATOR_REGEXP = Pattern
			.compile("\\s+(and|or|>=|>|<=|<|=|\\!=)\\s+(.*)");

	/**
	 * Matches only when the entire string has the form "not(...)".
	 */
	private static final Pattern UNARY_OPERATOR_REGEXP = Pattern
			.compile("^\\s*(not)\\s*\\(\\s*(.*)\\s*\\)\\s*$");

	/**
	 * A leaf sets only _simpleExpression; a not node sets _lhs and _operator and leaves _rhs null;
	 * a binary node sets all three.
	 */
	private int _operator;

	private ExpressionParser _lhs;

	private ExpressionParser _rhs;

	private String _simpleExpression;

	public ExpressionParser(ExpressionParser lhs, int operator, ExpressionParser rhs) {
		_lhs = lhs;
		_operator = operator;
		_rhs = rhs;
	}

	public ExpressionParser(String simpleExpression) {
		_simpleExpression = simpleExpression;
	}

	public int getOperator() {
		return _operator;
	}

	public ExpressionParser getLHS() {
		return _lhs;
	}

	public ExpressionParser getRHS() {
		return _rhs;
	}

	/**
	 * True for any node with neither a right side nor leaf text, which in trees built by
	 * parseExpression means a not node.
	 */
	public boolean isUnary() {
		if (_rhs == null && _simpleExpression == null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isSimple() {
		if (_simpleExpression != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isBoolean() {
		if (_rhs != null && _lhs != null
				&& (_operator == AND || _operator == OR)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Relies on GE through NE being the contiguous codes 2001 to 2006; DefaultExpressionFactory
	 * also subtracts GE to get a zero-based index, so EQ becomes 4.
	 */
	public boolean isComparison() {
		if (_rhs != null && _lhs != null
				&& (_operator >= GE && _operator <= NE)) {
			return true;
		} else {
			return false;
		}
	}

	public String getExpression() {
		return _simpleExpression;
	}

	/**
	 * A left child is parenthesized unless it is a leaf or a not node, and a right child unless it
	 * is a leaf; and/or are followed by a line break and indent, so a tree for x = 1 and y yields
	 * "(x = 1) and \n      y".
	 */
	public String generateString() {
		StringBuffer sb = new StringBuffer();
		if (isUnary()) {
			sb.append(operatorMap.get(new Integer(_operator))).append("(");
			sb.append(_lhs.generateString());
			sb.append(")");
		} else if (isSimple()) {
			sb.append(_simpleExpression);
		} else {
			boolean parens = (!_lhs.isSimple() && !_lhs.isUnary());
			if (parens)
				sb.append("(");
			sb.append(_lhs.generateString());
			if (parens)
				sb.append(")");
			sb.append(" ").append(operatorMap.get(new Integer(_operator))).append(" ");
			if (operatorMap.get(new Integer(_operator)).equals("and") 
				|| operatorMap.get(new Integer(_operator)).equals("or"))
				sb.append("\n      ");
			parens = !_rhs.isSimple();
			if (parens)
				sb.append("(");
			sb.append(_rhs.generateString());
			if (parens)
				sb.append(")");
		}
		return sb.toString();
	}

	public String toString() {
		if (isSimple()) {
			return "[simple = " + _simpleExpression + "]";
		} else {
			return "[_lhs = " + _lhs + ", _operator = " + _operator
					+ ", _rhs = " + _rhs + "]";
		}
	}

	/**
	 * Operators have no precedence: the first operator outside parentheses splits the string, so
	 * "a = 1 and b" gives a, EQ and the subtree for "1 and b".
	 */
	public static ExpressionParser parseExpression(String expression) {
		Matcher matchOp;

		ExpressionParser lhs = null;
		ExpressionParser rhs = null;

		String expr = expression.trim();

		Stack left = new Stack();

		int i, p;

		char c;

		int exprLen = expr.length();

		// Strips every pair of parentheses wrapping the whole expression, nested ones included:
		// "((a))" becomes "a", while "(a) and (b)" is kept because its first '(' closes before the
		// end.
		if (expr.startsWith("(") && expr.endsWith(")")) {

			LinkedList leftBegin = new LinkedList();
			LinkedList leftEnd = new LinkedList();
			
			// collect the positions of the leading '(' and trailing ')'
			for (i = 0; i < exprLen; i++) {
				c = expr.charAt(i);
				if (c == '(') {
					leftBegin.add(new Integer(i));
				} else if (Character.isWhitespace(c)) {
					// skip whitespace
				} else {
					break;
				}
			}
			for (i = exprLen - 1; i >= 0; i--) {
				c = expr.charAt(i);
				if (c == ')') {
					leftEnd.add(new Integer(i));
				} else if (Character.isWhitespace(c)) {
					// skip whitespace
				} else {
					break;
				}
			}
			
			// match the parens and strip the outer pair that encloses
			// the whole expression

			for (i = 0; i < exprLen; i++) {
				switch (expr.charAt(i)) {
				case '(':
					left.push(new Integer(i));
					break;
				case ')':
					try {
						Integer pi = (Integer) left.pop();
						// getLast gives the innermost candidate pair; a trailing ')' matched to
						// another '(' is dropped, as is a leading '(' closed before that ')', and
						// the surviving pair is stripped.
						if (!leftEnd.isEmpty() && !leftBegin.isEmpty()) {
							Integer lc = (Integer)leftEnd.getLast();
							Integer l = (Integer)leftBegin.getLast();
							if (i == lc.intValue()) {
								if (!pi.equals(l)) {
									leftEnd.removeLast();
								}
							} else if (pi.equals(l)) {
								leftBegin.removeLast();
							}
						}
					} catch (EmptyStackException e) {
						// An unmatched ')' makes the whole original string one leaf.
						return new ExpressionParser(expression);
					}
					break;
				}
			}
			if (!leftBegin.isEmpty() && !leftEnd.isEmpty()) {
				expr = expr.substring(((Integer)leftBegin.getLast()).intValue()+1, ((Integer)leftEnd.getLast()).intValue());
			}
		}
		exprLen = expr.length();

		matchOp = UNARY_OPERATOR_REGEXP.matcher(expr);
		// isBalanced keeps "not(a) and not(b)" from being read as not applied to "a) and not(b".
		if (matchOp.find(0) && isBalanced(matchOp.group(2))) {
			// the expression was parenthesized and the
			// operator was unary. Remove it and return
			// the matching unary operator and LHS.
			String unOp = matchOp.group(1);
			String theRest = matchOp.group(2);
			lhs = parseExpression(theRest);
			int op = ((Integer) opCodeMap.get(unOp)).intValue();
			return new ExpressionParser(lhs, op, rhs);
		} else {
			matchOp = OPERATOR_REGEXP.matcher(expr);
			// else not in parens or binary operator, search for operator.
			for (i = 0; i < exprLen - 1;) {
				// Moves i past the next parenthesis while tracking depth, so the operator search
				// only starts outside all parentheses.
				for (p = i; p < exprLen; p++) {
					char ch = expr.charAt(p);
					if (ch == '(') {
						left.push(new Integer(p));
						i = p + 1;
						break;
					} else if (ch == ')') {
						try {
							left.pop();
							i = p + 1;
						} catch (EmptyStackException e) {
							return new ExpressionParser(expression);
						}
						break;
					}
				}
				if (!left.isEmpty()) {
					if (p == exprLen) {
						break;
					}
					continue;
				}

				// When no operator follows i, the search is repeated from the start of the string.
				if (!matchOp.find(i)) {
					i = 0;
				}
				if (matchOp.find(i)) {
					String lhsString = expr.substring(0, matchOp.start());
					String operator = matchOp.group(1);
					String rhsString = matchOp.group(2);
					lhs = parseExpression(lhsString);
					int op = ((Integer) opCodeMap.get(operator)).intValue();
					rhs = parseExpression(rhsString);
					return new ExpressionParser(lhs, op, rhs);
				} else {
					break;
				}
			}
			// Leaves keep the original untrimmed text, not the stripped form.
			return new ExpressionParser(expression);
		}
	}

	/**
	 * True when no ')' precedes its '(' and every '(' is closed; an empty string counts as
	 * balanced.
	 */
	private static boolean isBalanced(String s) {
		int depth = 0;
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			if (ch == '(') {
				depth++;
			} else if (ch == ')' && --depth < 0) {
				return false;
			}
		}
		return depth == 0;
	}

	/**
	 * Parses the contents of the file named by the first argument and discards the result.
	 */
	public static void main(String args[]) throws Throwable {
		FileReader fr = new FileReader(args[0]);
		char buffer[] = new char[512];
		StringBuffer content = new StringBuffer();
		int count;
		do {
			count = fr.read(buffer);
			if (count > 0)
				content.append(buffer, 0, count);
		} while (count > 0);

		parseExpression(content.toString());
	}
}
