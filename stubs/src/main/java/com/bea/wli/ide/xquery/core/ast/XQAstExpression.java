/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): base of the expression nodes. */
package com.bea.wli.ide.xquery.core.ast;

public abstract class XQAstExpression extends XQAstNode
{
}
