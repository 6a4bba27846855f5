/*
 * Parses boolean conditions with ExpressionParser and checks how they split into operator trees
 * and how generateString lays them out again.
 */
package workshop.xml.mapper.common.model.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ExpressionParserTest {

	@Test
	public void conditionSplitsAtItsOperatorsWithParenthesesKept() {
		// The top-level split is at "and", the only operator outside parentheses. Its left side is
		// the GT comparison of $a with 1, and its right side splits at "or" into a unary not and
		// an LE comparison.
		ExpressionParser p = ExpressionParser.parseExpression("($a > 1) and (not($b = \"x\") or $c <= 2)");
		assertTrue(p.isBoolean());
		assertEquals(ExpressionParser.AND, p.getOperator());
		assertEquals(ExpressionParser.GT, p.getLHS().getOperator());
		assertEquals("$a", p.getLHS().getLHS().getExpression());
		ExpressionParser or = p.getRHS();
		assertEquals(ExpressionParser.OR, or.getOperator());
		assertTrue(or.getLHS().isUnary());
		assertEquals(ExpressionParser.EQ, or.getLHS().getLHS().getOperator());
		assertEquals(ExpressionParser.LE, or.getRHS().getOperator());
		// Each boolean operator is followed by a line break and a six-space indent. The bare
		// comparison $c <= 2 comes back wrapped in parentheses.
		assertEquals("($a > 1) and \n      (not($b = \"x\") or \n      ($c <= 2))", p.generateString());
	}

	@Test
	public void negatedGroupFollowedByAnotherGroupSplitsAtTheOperator() {
		// The not(...) group must stay whole as the left operand, with the split at the "and" that
		// follows it.
		ExpressionParser p = ExpressionParser.parseExpression("not($a = 1) and ($b = 2)");
		assertTrue(p.isBoolean());
		assertTrue(p.getLHS().isUnary());
		assertEquals(ExpressionParser.EQ, p.getRHS().getOperator());
	}
}
