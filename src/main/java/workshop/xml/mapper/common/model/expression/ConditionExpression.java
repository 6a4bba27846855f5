package workshop.xml.mapper.common.model.expression;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * Base for comparisons. Subclasses supply the two operand strings and the operator as both a
 * symbol and a code.
 */
public abstract class ConditionExpression extends Expression {
	public ConditionExpression(MapperNodePeer target) {
		super(target);
	}

	public abstract String getLHSExpressionValue();

	public abstract String getRHSExpressionValue();

	/**
	 * return the operator value
	 * 
	 * @return the value like: >,=,<,>=,<=
	 */
	public abstract String getOperatorValue();

	/**
	 * return the operator
	 * 
	 * @return the operator code
	 */
	public abstract int getOperator();
}
