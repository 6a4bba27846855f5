package workshop.xml.mapper.common.model.expression;

import com.bea.wli.ide.mapper.util.XQuerySourceWriter;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * Combines its children with a single operator, either all "and" or all "or". Mixing the two needs
 * a nested ComplexExpression as a child.
 */
public class ComplexExpression extends Expression {
	private boolean _isAnd = true;

	private List/* Expression */_lstChildExpressions = new ArrayList();

	public ComplexExpression(MapperNodePeer target, boolean isAnd) {
		super(target);
		_isAnd = isAnd;
	}

	public int getType() {
		return Expression.COMPLEX;
	}

	/**
	 * Returns the child expressions joined by "and"/"or", enclosed in parentheses.
	 */
	public String toString() {
		// With no children this yields "()". With one child it yields "(x)", with no operator.
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (int i = 0; i < _lstChildExpressions.size(); i++) {
			Expression expr = (Expression) _lstChildExpressions.get(i);
			sb.append(expr.toString());

			// We need to add an and/or in between the child expressions if not
			// the last one
			if (i != _lstChildExpressions.size() - 1)
				sb.append(_isAnd ? " and " : " or ");
		}
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Writes the child expressions joined by "and"/"or" to the XQuery writer.
	 * When isValue is set, each child and each partial combination is parenthesized.
	 */
	public void toString(XQuerySourceWriter writer, boolean isValue) {
		// In value mode, count-1 parentheses are opened up front so each pairing nests from the
		// left. For children a, b, c this gives "(((a) and (b)) and (c))". No children print
		// nothing, and one child prints "(a)".
		if (isValue) {
			for (int i = 0; i < getChildExpressionCount() - 1; i++) {
				writer.print("(");
			}
		} else {
			writer.print("(");
		}

		for (int i = 0; i < _lstChildExpressions.size(); i++) {
			Expression expr = (Expression) _lstChildExpressions.get(i);

			// Nested complex children write themselves recursively with the same isValue, so they
			// bring their own parentheses.
			if (expr.getType() != Expression.COMPLEX) {
				if (isValue)
					writer.print("(");

				writer.print(expr.toString());

				if (isValue)
					writer.print(")");
			} else {
				((ComplexExpression) expr).toString(writer, isValue);
			}

			// From the second child on, this closes one of the parentheses opened up front, so the
			// count-1 opens are matched.
			if (i > 0 && i < getChildExpressionCount() && isValue) {
				writer.print(")");
			}
			// We need to add an and/or in between the child expressions if not
			// the last one
			if (i != getChildExpressionCount() - 1)
				writer.print(isAnd() ? " and " : " or ");
		}

		if (!isValue) {
			writer.print(")");
		}
	}

	public void setIsAnd(boolean value) {
		_isAnd = value;
	}

	public boolean isAnd() {
		return _isAnd;
	}

	public void refresh() {
		for (int i = 0; i < _lstChildExpressions.size(); i++) {
			Expression expr = (Expression) _lstChildExpressions.get(i);
			expr.refresh();
		}
	}

	/**
	 * Adds a new child expression to the end of the list
	 * 
	 * @param newExpression
	 *            the new child expression
	 */
	public void addChildExpression(Expression newExpression) {
		// The list keeps insertion order, which is the order the operands are written.
		_lstChildExpressions.add(newExpression);
		newExpression.setParent(this);
	}

	/**
	 * Inserts a new child expression at a specified index
	 * 
	 * @param newExpression
	 *            the new child expression
	 * @param index
	 *            the index at which the new expression should be inserted
	 */
	public void insertChildExpression(Expression newExpression, int index) {
		// An out-of-range index is silently ignored. An index equal to the size appends.
		if (index >= 0 && index <= _lstChildExpressions.size()) {
			_lstChildExpressions.add(index, newExpression);
			newExpression.setParent(this);
		}
	}

	/**
	 * remove the child expression from the ComplexExpression
	 * 
	 * @param expression
	 *            the specified expression
	 * @return if remove is successful return true, otherwise return false;
	 */
	public boolean removeChildExpression(Expression expression) {
		// indexOf compares with equals, so the first equal child is the one removed, and its
		// parent link is cleared.
		int index = _lstChildExpressions.indexOf(expression);
		if (index < 0)
			return false;
		Expression temp = (Expression) _lstChildExpressions.remove(index);
		if (temp != null)
			temp.setParent(null);

		if (temp != null)
			return true;

		return false;
	}

	/**
	 * get the internal list of the child expressions
	 * 
	 * @return the list of child expressions
	 */
	public List getChildExpressions() {
		// This is the live list. Adding or removing through it skips setParent.
		return _lstChildExpressions;
	}

	/**
	 * get the count of its child expressions
	 * 
	 * @return the count of the child expressions
	 */
	public int getChildExpressionCount() {
		return _lstChildExpressions.size();
	}

	/**
	 * get the child expression with the specified index
	 * 
	 * @param index
	 *            the specified index
	 * @return if the index is valid, return the child expression with the specified index; otherwise return
	 *         null.
	 */
	public Expression getChildExpression(int index) {
		if (index >= 0 && index < _lstChildExpressions.size())
			return (Expression) _lstChildExpressions.get(index);

		return null;
	}

	public SourcePath[] getSourcePaths() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < _lstChildExpressions.size(); i++) {
			Expression expr = (Expression) _lstChildExpressions.get(i);
			SourcePath[] paths = expr.getSourcePaths();
			for (int j = 0; j < paths.length; j++)
				list.add(paths[j]);
		}
		// Paths are collected in child order, and duplicates are kept.
		return (SourcePath[]) list.toArray(new SourcePath[0]);
	}
}
