/*
 * Turns an already parsed XQuery expression for one target mapper node into a structured Function
 * model. parse chooses an ordered chain of matchers from the target's schema node type and returns
 * the first non-null result. If nothing matches, it wraps the raw text in a UserFunction. The
 * if-then-else, FLWOR and typeswitch matchers split the AST into parts. They send each part back
 * through parse, or through the model's expression factory for conditions, and mark every source
 * path found in those parts as virtual. The XML-copy matchers clear the target's function while
 * they query the map model, then restore it.
 */
package workshop.xml.mapper.document.xq.model.function;

import com.bea.wli.ide.xquery.core.ast.XQAstExprParenthesis;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCVar;
import com.bea.wli.ide.xquery.core.ast.XQAstFLOClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFLWClause;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.ast.XQAstPathExpr;
import com.bea.wli.ide.xquery.core.ast.XQAstPathFunction;
import com.bea.wli.ide.xquery.core.ast.XQAstPathLiteral;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.function.DataFunction;
import workshop.xml.mapper.common.model.function.DefaultFunctionFactory;
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.common.model.function.UserFunction;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.common.model.util.FunctionFactoryUtils;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.common.model.variable.UserVariable;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.model.source.XqXQueryParserException;
import workshop.xml.mapper.document.xq.model.util.Utils;

/**
 * Parser for XQuery-based expressions.
 */
public class XqXQueryFunctionFactory extends DefaultFunctionFactory
{
	// =========================================================================
	//	Creation and Initialization Methods
	// =========================================================================

	/**
	 * Constructor
	 * 
	 * @param model  the data model to which this factory is associated
	 */
	public XqXQueryFunctionFactory( DataModel model )
	{
		// The matchers below read the inherited _model field for the source nodes, the map model
		// and the expression factory.
		super( model );
	}
	
	// =========================================================================
	//	Superclass Override Methods
	// =========================================================================

	@Override
	public Function parse( MapperNodePeer target, String expression, List expressions )
	{
		Function func = null;
		
		// Both maps go to every SourcePath.parse call, so a path can resolve against a source root
		// or against a variable in scope at the target.
		Map varMap = Variable.getVariables( target );
		Map srcMap =  Variable.getSourceNodeMap( _model.getSourceNodes() );

		// Order matters because the first non-null match is returned. For example, a simple
		// element with "$in/name" gets null from the XML-copy matcher when the map model lacks the
		// copy flag. matchXmlFunction1 rejects a single non-parenthesised expression, and the
		// three construct matchers reject a path node. The constant matcher rejects a non-literal,
		// and matchDataFunction finally builds the DataFunction.
		switch ( SchemaNodeUtils.getNodeType(target) )
		{
			case SchemaNodeUtils.COMPLEX_NODE :
			case SchemaNodeUtils.SIMPLE_NODE :
			case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE :
			case SchemaNodeUtils.MODEL_GROUP :
				func = matchXmlFunction0( target, srcMap, varMap, expressions );
				if ( func != null )
					return func;
				func = matchXmlFunction1( target, srcMap, varMap, expressions );
				if ( func != null )
					return func;
				func = matchIfThenElseFunction( target, expressions );
				if ( func != null )
					return func;
				func = matchFlowerFunction( target, expressions );
				if ( func != null )
					return func;
                func = matchTypeswitchFunction( target, expressions );
                if ( func != null )
                    return func;
				// isComplexType, not the switch case, decides whether a target of these four kinds
				// goes on to the constant and data matchers.
				if ( target.isComplexType() )
					break;
				// simple content falls through to the value matchers
			case SchemaNodeUtils.SIMPLE_ATTRIBUTE :
			case SchemaNodeUtils.ROOT_SIMPLE_NODE :
				// Attributes and root simple nodes enter here with no XML-copy check: a literal
				// first, then the data, concat and cast forms, then the constructs.
				func = matchConstantFunction( target, expressions );
				if ( func != null )
					return func;
				func = matchDataFunction( target, srcMap, varMap, expressions );
				if ( func != null )
					return func;
				func = matchIfThenElseFunction( target, expressions );
				if ( func != null )
					return func;
				func = matchFlowerFunction( target, expressions );
				if ( func != null )
					return func;
                func = matchTypeswitchFunction( target, expressions );
                if ( func != null )
                    return func;
				break;
			case SchemaNodeUtils.COMPLEX_ANY_NODE :
			case SchemaNodeUtils.ROOT_ANY_NODE :
				// Targets with "any" content try only the single-path XML copy and the three
				// constructs; constant and data matching is never attempted for them.
				func = matchXmlFunction0( target, srcMap, varMap, expressions );
				if ( func != null )
					return func;
				func = matchIfThenElseFunction( target, expressions );
				if ( func != null )
					return func;
				func = matchFlowerFunction( target, expressions );
				if ( func != null )
					return func;
                func = matchTypeswitchFunction( target, expressions );
                if ( func != null )
                    return func;
				break;
			default :
				break;
		}

		// Reached when no matcher succeeded or the node type is unlisted. Since this path always
		// builds a UserFunction, parse never returns null, and recursive callers use its result
		// directly.
		List srcPaths = FunctionFactoryUtils.getSourcePaths( expression,
				srcMap, varMap );

		return new UserFunction( target, expression, srcPaths );
	}

	/**
	 * Parses XQuery expressions and creates an XML Copy function
	 * @param  target  	     the target node
	 * @param  expression	 the XQuery expression
	 * @param  expressions	 the parsed expression nodes
	 * @return the resulting XML Copy function (possibly <code>null</code>)
	 */
	@Override
	public Function parseXmlCopy(MapperNodePeer target, String expression,
			List expressions) {
		Map varMap = Variable.getVariables(target);
		Map srcMap =  Variable.getSourceNodeMap( _model.getSourceNodes() );
		// Unlike parse, this tries only the single-path copy pattern and returns null when it does
		// not match.
		return matchXmlFunction0(target, srcMap, varMap, expressions);
	}
	// =========================================================================
	//	Match Methods
	// =========================================================================

	/**
	 * @return an XML Copy function (matched by pattern "XPATH")
	 */
	private Function matchXmlFunction0(MapperNodePeer target, Map srcMap,
			Map varMap, List expressions) {
		if (expressions.size() != 1)
			return null;
		XQAstExpression expr = (XQAstExpression) expressions.get(0);
		// Exactly one expression is allowed, and it must have node type 30; the code then treats
		// it as an XQAstPathExpr.
		if (expr.getNodeType() != 30)
			return null;
		SourcePath src = SourcePath.parse(((XQAstPathExpr) (Object) expr).getValue(),
				srcMap, varMap, true, false);
		if (src == null)
			return null;
		// check in the map model, ignoring the target's current function
		Function originalFunction = target.getFunction();
		target.setFunction(null);
		try {
			// The result of hasFunction is a bit set. A zero AND with the copy flag means the map
			// model does not offer XML copy from this source node to the target, so the match
			// fails.
			if ( (_model.getMapModel().hasFunction( src.getLastNode(), target, MapModel.INFO ) & MapModel.LINK_FLAG_XML_COPY) == 0 )
				return null;
		} finally {
			// The finally block puts the original function back even when hasFunction throws or
			// the check above returns null, so the target's state is never left cleared.
			target.setFunction(originalFunction);
		}
		// The false argument selects the whole-node copy, unlike the content copy built by
		// matchXmlFunction1.
		return createXmlFunction(target, src, false);
	}

	/**
	 * @return an XML Copy function (matched by pattern "(XPATH/@*,
	 *         XPATH/node())")
	 */
	private Function matchXmlFunction1(MapperNodePeer target, Map srcMap,
			Map varMap, List expressions) {
		XQAstExpression expr1 = null;
		XQAstExpression expr2 = null;
		// Two forms are accepted: two top-level expressions, or one parenthesised expression with
		// exactly two XQAstExpression children. Either way, the attribute part must come first.
		if (expressions.size() == 2 && expressions.get(0) instanceof XQAstExpression 
			&& expressions.get(1) instanceof XQAstExpression) {
			expr1 = (XQAstExpression) expressions.get(0);
			expr2 = (XQAstExpression) expressions.get(1);
		} else if (expressions.size() == 1 && expressions.get(0) instanceof XQAstExprParenthesis) {
			List childExpressions1 = ((XQAstExpression) expressions.get(0)).getChildrenByClass(XQAstExpression.class);
			if( childExpressions1.size() != 2)
				return null;
			expr1 = (XQAstExpression) childExpressions1.get(0);
			expr2 = (XQAstExpression) childExpressions1.get(1);
		}else {
			return null;
		}
		// Both halves must be path nodes, so a literal or a function call in either position
		// rejects the pattern.
		if (expr1.getNodeType() != 30
				|| expr2.getNodeType() != 30) {
			return null;
		}
		String attr = ((XQAstPathExpr) (Object) expr1).getValue();
		String node = ((XQAstPathExpr) (Object) expr2).getValue();
		String p1;
		// Worked example: "$in/Order/@*" (12 chars) minus 3 gives "$in/Order", and
		// "$in/Order/node()" (16 chars) minus 7 gives the same text, so p1 is "$in/Order". With
		// "$in/A/@*" and "$in/B/node()" the prefixes differ and null is returned.
		if (attr.endsWith("/@*") && node.endsWith("/node()")) {
			p1 = attr.substring(0, attr.length() - "/@*".length());
			String p2 = node.substring(0, node.length() - "/node()".length());
			if (p1.equals(p2) == false)
				return null;
		} else {
			return null;
		}
		SourcePath src = SourcePath.parse(p1, srcMap, varMap, true, false);
		if (src == null)
			return null;
		// check in the map model, ignoring the target's current function
		Function originalFunction = target.getFunction();
		target.setFunction(null);
		try {
			// This checks the content flag instead of the copy flag, because the pattern copies
			// the attributes and children into the target rather than the element itself.
			if ( (_model.getMapModel().hasFunction( src.getLastNode(), target, MapModel.INFO ) & MapModel.LINK_FLAG_XML_CONTENT) == 0 )
				return null;
		} finally {
			target.setFunction(originalFunction);
		}
		return createXmlFunction(target, src, true);
	}

	/**
	 * @return a constant function (matched by pattern "string-constant")
	 */
	private Function matchConstantFunction( MapperNodePeer target, List expressions )
	{
		if ( expressions.size() != 1 )
			return null;

		XQAstExpression expr = (XQAstExpression) expressions.get( 0 );

		// Only a single node of type 30 passes. Its literal value becomes the constant, so "abc"
		// works but a concatenation of literals falls through.
		if ( expr.getNodeType() != 32 )
			return null;

		return createConstantFunction( target, ((XQAstPathLiteral) (Object) expr).getValue() );
	}
	
	/**
	 * @return a data function (matched by pattern "$src", "data($src)",
	 *         "concat(...)" or a cast of the latter two)
	 */
	private Function matchDataFunction(MapperNodePeer target, Map srcMap,
			Map varMap, List expressions) {
		if (expressions.size() != 1)
			return null;
		XQAstExpression expr = (XQAstExpression) expressions.get(0);
		// For a bare path, the source must be simple, and SchemaNodeUtils.isNode must report
		// false. No cast may be required: checkSource with a null cast passes only when
		// getCastFunction returns null for the source and target XSD types.
		if (expr.getNodeType() == 30) {
			SourcePath src = SourcePath.parse(((XQAstPathExpr) (Object) expr).getValue(),
					srcMap, varMap, true, false);
			if (src == null)
				return null;
			MapperNodePeer srcNode = src.getLastNode();
			if (checkSource(srcNode, false, null, Function.getCastFunction(
					srcNode.getXSDType(), target.getXSDType(),
					getFunctionNode())) == false) {
				return null;
			}

			return new DataFunction(target, null, src);
		} else if (expr.getNodeType() == 31) {
			// A node of type 31 is read as a function call. data(...) and concat(...) delegate
			// with no cast. A name that Function.isCastFunction recognises must wrap exactly one
			// call to data or concat, for example castName(data($p)). Anything else returns null.
			String functionName = ((XQAstPathFunction) expr).getName();
			if ("data".equals(functionName)) {
				List childExpressions = expr.getChildren();
				return matchDataFunction(target, srcMap, varMap,
						childExpressions, null);
			} else if ("concat".equals(functionName)) {
				List childExpressions = expr.getChildren();
				return matchConcatFunction(target, srcMap, varMap,
						childExpressions, null);				
			} else if (Function.isCastFunction(functionName, getFunctionNode())) {
				String castFunction = functionName;
				List expressions2 = expr.getChildren();
				String innerFunctionName = null;
				List expressions3 = null;
				if (expressions2.size() == 1) {
					XQAstExpression expr2 = (XQAstExpression) expressions2
							.get(0);
					if (expr2.getNodeType() == 31) {
						innerFunctionName = ((XQAstPathFunction) expr2).getName();
						expressions3 = expr2.getChildren();
						if ("data".equals(innerFunctionName)) {
							// The arguments of the inner call are passed on together with the
							// outer cast name. The overload then requires that name to equal the
							// cast the XSD types need.
							return matchDataFunction(target, srcMap, varMap,
									expressions3, castFunction);
						} else if ("concat".equals(innerFunctionName)) {
							return matchConcatFunction(target, srcMap, varMap,
									expressions3, castFunction);
						} else {
							return null;
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Handles the arguments of data(). There must be exactly one path, and its source must be
	 * simple with isNode true. castFunction must equal what getCastFunction returns for the two
	 * XSD types, or both must be null. The DataFunction records that cast.
	 */
	private Function matchDataFunction( MapperNodePeer target, Map srcMap, Map varMap, List expressions, String castFunction )
	{
		if ( expressions.size() != 1 )
			return null;

		XQAstExpression expr = (XQAstExpression) expressions.get( 0 );

		if ( expr.getNodeType() != 30 )
			return null;
		
		SourcePath src = SourcePath.parse( ((XQAstPathExpr) (Object) expr).getValue(), srcMap, varMap, true, false );

		if ( src == null )
			return null;

		MapperNodePeer srcNode = src.getLastNode();

		if ( checkSource( srcNode, true, castFunction, Function.getCastFunction( srcNode.getXSDType(), target.getXSDType(), getFunctionNode() ) ) == false )
			return null;
		
		return new DataFunction( target, castFunction, src );
	}
	
	/**
	 * @return a concat function (matched by pattern "concat($src1, ...)")
	 */
	private Function matchConcatFunction(MapperNodePeer target, Map srcMap,
			Map varMap, List expressions, String castFunction) {
		// concat needs at least two arguments, so concat($a) does not match. The cast is judged
		// from "string" to the target type, because concat yields a string. If the target needs a
		// conversion from string, the call must be wrapped in exactly that cast; if not, it must
		// be unwrapped.
		if (expressions.size() < 2)
			return null;

		String genericCastFunction = Function.getCastFunction("string",
				target.getXSDType(), getFunctionNode());
		if (checkCasting(castFunction, genericCastFunction) == false)
			return null;

		List srcPaths = new ArrayList(expressions.size());

		for (int i = 0; i < expressions.size(); ++i) {
			XQAstExpression expr = (XQAstExpression) expressions.get(i);

			// Every argument must be a plain path, so a literal separator such as concat($a, " ",
			// $b) rejects the whole match.
			if (expr.getNodeType() != 30)
				return null;

			SourcePath src = SourcePath.parse(((XQAstPathExpr) (Object) expr).getValue(),
					srcMap, varMap, true, false);

			if (src == null)
				return null;

			// contains relies on SourcePath equality, so naming the same source twice fails the
			// match instead of producing a repeated input.
			if (srcPaths.contains(src)) // do not allow duplicate source nodes
				return null;

			if (src.getLastNode().isComplexType()) // do not allow complex types
				return null;

			srcPaths.add(src);
		}

		// genericCastFunction is stored because checkCasting has just made it equal to
		// castFunction, or both null.
		return new DataFunction(target, genericCastFunction, srcPaths);
	}

	private Function matchIfThenElseFunction( MapperNodePeer target, List expressions )
	{
		try
		{
			if ( expressions.size() != 1 )
				return null;

			XQAstExpression expr = (XQAstExpression) expressions.get( 0 );

			// Requires a single node of type 51 with exactly three XQAstExpression children, taken
			// in order as condition, then branch and else branch.
			if ( expr.getNodeType() != 51 )
				return null;
			
			List children = expr.getChildrenByClass( XQAstExpression.class );
			
			if (children.size() != 3)
				return null;

			// create the IfThenElse function
			IfThenElseFunction function = new IfThenElseFunction( target );

			// if Expression
			List exprList = new ArrayList();
			exprList.add( children.get( 0 ) );
			
			// Each sub-expression is turned back into text, and the text goes to the parser
			// together with its one-element AST list.
			String ifExpressionString = Utils.getExpressionString( exprList );
			
			// The condition goes to the expression factory rather than parse, because it is an
			// Expression, not a target Function. Its source paths come back as an array, unlike
			// the lists that Functions return.
			Expression ifExpr = _model.getExpressionFactory().parse( target, ifExpressionString, exprList );
			
			function.setIfExpression( ifExpr );
			
			SourcePath[] ifSrcPaths = ifExpr.getSourcePaths();
			
			for ( int i = 0; i < ifSrcPaths.length; i++ )
			{
				ifSrcPaths[i].setVirtual( true );
			}
			
			// then Expression
			exprList = new ArrayList();
			exprList.add( children.get( 1 ) );
			
			// The branch re-enters the full matcher chain for the same target, so a branch may
			// itself be a data function, a copy, a nested if or a UserFunction. parse never
			// returns null, so getSourcePaths is safe.
			Function thenFunction = parse( target, Utils.getExpressionString( exprList ), exprList );
			
			function.setThenExpression( thenFunction );
			
			List thenSrcPaths = thenFunction.getSourcePaths();
			
			for ( int i = 0; i < thenSrcPaths.size(); i++ )
			{
				((SourcePath) thenSrcPaths.get(i)).setVirtual( true );
			}
			
			// else Expression
			exprList = new ArrayList();
			exprList.add( children.get( 2 ) );
			
			Function elseFunction = parse( target, Utils.getExpressionString( exprList ), exprList );
			
			function.setElseExpression( elseFunction );
			
			List elseSrcPaths = elseFunction.getSourcePaths();
			
			for ( int i = 0; i < elseSrcPaths.size(); i++ )
			{
				((SourcePath) elseSrcPaths.get(i)).setVirtual( true );
			}
			
			return function;
		}
		catch ( XqXQueryParserException e )
		{
			// A parser exception in any part discards the whole construct, and parse moves on to
			// the next matcher.
			return null;
		}
	}

	private Function matchFlowerFunction( MapperNodePeer target, List expressions )
	{
		try
		{
			if ( expressions.size() != 1 )
				return null;

			XQAstExpression expr = (XQAstExpression) expressions.get( 0 );
			
			// Requires a single node of type 45 with at least one XQAstFLCClause child; otherwise
			// there is nothing to model.
			if ( expr.getNodeType() != 45 )
				return null;
			
		    List flcClauses = expr.getChildrenByClass(XQAstFLCClause.class);
		    
			if (flcClauses.size() <= 0)
				return null;
			
			// create Flower function
			FlowerFunction flowerFunction = new FlowerFunction( (XqDataModel)_model, target, false );
			
			// now go through the expr and collect child expressions
			List exprList = null;
			ClauseFunction forLetClause = null;
			// Starts at -1 so that the first increment below yields 0.
			int currentFLCIndex = -1;
			
			_model.getExpressionFactory();
			
			for ( Iterator i = flcClauses.iterator(); i.hasNext(); )
			{
				XQAstFLCClause flClause = (XQAstFLCClause) i.next();
				
				switch ( flClause.getFLCType() )
				{
					// Clauses of FLC type 0 are added as for clauses and type 1 as let clauses.
					// Each is built by createClauseFunction, whose bound expressions have already
					// been parsed.
					case 0 :
						exprList = new ArrayList();
						exprList.add( flClause );
						
						forLetClause = createClauseFunction( target, Utils.getExpressionString( exprList ), exprList);
						
						flowerFunction.addForClause( forLetClause );
						
						List srcPaths = forLetClause.getSourcePaths();
						
						for ( int j = 0; j < srcPaths.size(); j++ )
						{
							((SourcePath)srcPaths.get( j )).setVirtual( true );
						}
						
						break;
						
					case 1 :
						exprList = new ArrayList();
						exprList.add( flClause );
						
						forLetClause = createClauseFunction( target, Utils.getExpressionString( exprList ), exprList);
						
						flowerFunction.addLetClause( forLetClause );

						srcPaths = forLetClause.getSourcePaths();
						
						for ( int j = 0; j < srcPaths.size(); j++ )
						{
							((SourcePath)srcPaths.get( j )).setVirtual( true );
						}
						
						break;
				}
				
				// The index advances for every clause, including any type the switch skips. After
				// three clauses the flower function has been told 0, 1 and 2 in turn.
				currentFLCIndex++;
				flowerFunction.setCurrentForLetClause( currentFLCIndex );				
			}
			
			// Where?
			List flwClauses = expr.getChildrenByClass( XQAstFLWClause.class );
			
			if ( flwClauses.size() > 0 )
			{
				// Only the first where clause is used, and only its first expression child is
				// parsed, through the expression factory as with an if condition.
				List childExpressions = ((XQAstFLWClause) flwClauses.get( 0 )).getChildrenByClass( XQAstExpression.class );
				
				// now we can parse the where clause
				exprList = new ArrayList();
				exprList.add( childExpressions.get( 0 ) );
				
				String expressionString = Utils.getExpressionString( exprList );
				
				Expression whereExpr = _model.getExpressionFactory().parse( target, expressionString, exprList );
				
				flowerFunction.setWhereExpression( whereExpr );
				
				SourcePath[] srcPaths = whereExpr.getSourcePaths();
				
				for ( int i = 0; i < srcPaths.length; i++ )
				{
					srcPaths[i].setVirtual( true );
				}				
			}
			
			// OrderBy?
			List orderBys = expr.getChildrenByClass( XQAstFLOClause.class );
			
			// Only the first order-by clause is kept. createClauseFunction recognises its node
			// type and builds one ClauseSingle per sort key.
			if ( orderBys.size() > 0 )
			{
				exprList = new ArrayList();
				// now we can parse the order by clause
				exprList.add( (XQAstFLOClause) orderBys.get( 0 ) );
				
				ClauseFunction orderByFunc = createClauseFunction( target, Utils.getExpressionString( exprList ), exprList );
				
				flowerFunction.setOrderByClause( orderByFunc );

				List srcPaths = orderByFunc.getSourcePaths();
				
				for ( int j = 0; j < srcPaths.size(); j++ )
				{
					((SourcePath)srcPaths.get( j )).setVirtual( true );
				}
			}
			
			// now for the return statement
			List returnExpressions = expr.getChildrenByClass( XQAstExpression.class );
			
			// The first child of class XQAstExpression is taken as the return expression and
			// parsed through parse. If there is none, the flower function has no return expression
			// set.
			if ( returnExpressions.size() > 0 )
			{
				exprList = new ArrayList();
				// now we can parse the return clause
				exprList.add( returnExpressions.get( 0 ) );
				
				Function returnFunc = parse( target, Utils.getExpressionString( exprList ), exprList );
				
				flowerFunction.setReturnExpression( returnFunc );

				List srcPaths = returnFunc.getSourcePaths();
				
				for ( int j = 0; j < srcPaths.size(); j++ )
				{
					((SourcePath)srcPaths.get( j )).setVirtual( true );
				}
			}
			
			return flowerFunction;
		}
		catch ( XqXQueryParserException e )
		{
			return null;
		}
	}

    private Function matchTypeswitchFunction( MapperNodePeer target, List expressions )
    {
        try
        {
            if ( expressions.size() != 1 )
                return null;
            
            XQAstExpression expr = (XQAstExpression) expressions.get( 0 );
            
            // Requires a single node of type 53 with at least two XQAstExpression children. The
            // first is the operand and the last is the default. With exactly two children, there
            // are only an operand and a default.
            if ( expr.getNodeType() != 53 )
                return null;
            
            List children = expr.getChildrenByClass( XQAstExpression.class );
            
            if ( children.size() < 2 )
                return null;
            
            // create typeswitch function
            TypeswitchFunction function = new TypeswitchFunction( target );
			
			// switch Expression
			List exprList = new ArrayList();
			exprList.add( children.get( 0 ) );
			
			String switchExpressionString = Utils.getExpressionString( exprList );
			
			_model.getExpressionFactory();
			// The operand goes through parse, not the expression factory, so it is modelled as a
			// Function like the branches.
			Function switchFunction = parse( target, switchExpressionString, exprList );
			
			function.setOperandFunction( switchFunction );
			
			List switchSrcPaths = switchFunction.getSourcePaths();
			
			for ( int i = 0; i < switchSrcPaths.size(); i++ )
			{
				((SourcePath) switchSrcPaths.get(i)).setVirtual( true );
			}

            // default Expression (is last child)
            exprList = new ArrayList();
            exprList.add( children.get( children.size() - 1 ) );
            
            Function defaultFunction = parse( target, Utils.getExpressionString( exprList ), exprList );
            
            function.setDefaultFunction( defaultFunction );
            
            List defaultSrcPaths = defaultFunction.getSourcePaths();
            
            for ( int i = 0; i < defaultSrcPaths.size(); i++ )
            {
                ((SourcePath) defaultSrcPaths.get(i)).setVirtual( true );
            }
            
            // Case clauses are the XQAstFLCClause children, in AST order. createClauseFunction
            // maps their FLC type to the case clause type.
            List caseClauses = expr.getChildrenByClass( XQAstFLCClause.class );
            
            for ( int i = 0; i < caseClauses.size(); i++ )
            {
                List caseExpressionList = new ArrayList();
                caseExpressionList.add( caseClauses.get( i ) );
                
                ClauseFunction caseFunc = createClauseFunction( target, Utils.getExpressionString( caseExpressionList ), caseExpressionList);
                
                function.addCaseClause( caseFunc );
                
                List caseSrcPaths = caseFunc.getSourcePaths();
                
                for ( int j = 0; j < caseSrcPaths.size(); j++ )
                {
                    ((SourcePath)caseSrcPaths.get( j )).setVirtual( true );
                }
            }
            
            return function;
        }
        catch ( XqXQueryParserException e )
        {
            return null;
        }
    }

	/**
	 * Accepts exactly one node. Node type 49 is modelled as an order-by clause and type 46 as for,
	 * let or case bindings. Any other node yields a ClauseFunction with no singles, and no clause
	 * type is set here. A parser exception returns null.
	 */
	private ClauseFunction createClauseFunction( MapperNodePeer target, String expressionString, List expressions )
	{
		try
		{
			if ( expressions.size() != 1 )
				return null;

			ClauseFunction clauseFunction = new ClauseFunction( target );
			
			XQAstNode expr = (XQAstNode) expressions.get( 0 );

			if ( expr.getNodeType() == 49 )
			{
				XQAstFLOClause flOClause = (XQAstFLOClause) (Object) expr;
				List orderByExpressions = flOClause.getChildren();
				
				clauseFunction.setClauseType( ClauseFunction.CLAUSE_TYPE_ORDER );
				
				List exprList;
				String clauseExpressionString;
				
				// Each sort key is parsed through parse and wrapped in its own ClauseSingle. The
				// flags are set only when the FLO clause reports them for that key, so unreported
				// flags keep the ClauseSingle's defaults.
				for ( Iterator j = orderByExpressions.iterator(); j.hasNext(); )
				{
					XQAstExpression expr2 = (XQAstExpression)j.next();
					exprList = new ArrayList();
					exprList.add( expr2 );
					
					clauseExpressionString = Utils.getExpressionString( exprList );

					Function func = parse( target, clauseExpressionString, exprList );

					List srcPaths = func.getSourcePaths();
					
					for ( int k = 0; k < srcPaths.size(); k++ )
					{
						((SourcePath)srcPaths.get( k )).setVirtual( true );
					}
					
					// The single is created after setClauseType, so it takes the order type set
					// above.
					ClauseFunction.ClauseSingle clauseSingle = new ClauseFunction.ClauseSingle( target, clauseFunction.getClauseType() );
					
					clauseSingle.setNestedFunction( func );

					if ( flOClause.isAscending( expr2 ) )
						clauseSingle.setAscending( true );
					
					if ( flOClause.isDescending( expr2 ) )
						clauseSingle.setDescending( true );

					if ( flOClause.isEmptyGreatest( expr2 ) )
						clauseSingle.setEmptyGreatest( true );

					if ( flOClause.isEmptyLeast( expr2 ) )
						clauseSingle.setEmptyLeast( true );

					clauseFunction.addClauseSingle( clauseSingle );
				}
			}
			else if ( expr.getNodeType() == 46 )
			{
				XQAstFLCClause flcClause = (XQAstFLCClause) expr;
				List flcVars = flcClause.getChildren();
				
				// determine type of the clause
				switch ( flcClause.getFLCType() )
				{
					case 0 :
						clauseFunction.setClauseType( ClauseFunction.CLAUSE_TYPE_FOR );
						break;
					case 1 :
						clauseFunction.setClauseType( ClauseFunction.CLAUSE_TYPE_LET );
						break;
					case 54 :
						clauseFunction.setClauseType( ClauseFunction.CLAUSE_TYPE_CASE );
						break;
				}

				List exprList;
				String clauseExpressionString;
				
				for ( Iterator j = flcVars.iterator(); j.hasNext(); )
				{
					XQAstFLCVar flcVar = (XQAstFLCVar) j.next();
					
					if ( flcVar.getNodeType() != 47 )
						return null;
					
					String testKind = null;
					String varName = flcVar.getText();
					
					// The variable text keeps its leading character. For example, "$item" gives
					// the name "item" and the display text "$item".
					UserVariable loopVariable = new UserVariable( varName.substring( 1 ), varName );
					
					UserFunction sequenceTypeFunc = null;
					
					testKind = flcVar.getTestKind();
					List exprList2 = new ArrayList();
					
					// ignore the wildcard sequence type
					if ( testKind != null && "*".equals( testKind ) == false )
					{
						exprList2.add( testKind );
						sequenceTypeFunc = new UserFunction( target, testKind, exprList2 );
					}
					
					UserVariable positionVariable = null;
					
					exprList2 = flcVar.getChildrenByClass( XQAstFLCVar.class );
					
					// Only the first nested XQAstFLCVar is read, as the positional variable, with
					// the same first-character stripping as the loop variable.
					if ( exprList2.size() > 0 )
					{
						XQAstFLCVar positionVar = (XQAstFLCVar) exprList2.get( 0 );
						String positionVarName = positionVar.getText();
						positionVariable = new UserVariable( positionVarName.substring( 1 ), positionVarName );
					}
					
					exprList2 = flcVar.getChildrenByClass( XQAstExpression.class );

					// the last child expression is the bound expression
					exprList = new ArrayList();
					exprList.add( exprList2.get( exprList2.size() - 1 ) );

					// The bound expression is parsed recursively, and its source paths are marked
					// virtual like every other part of a construct.
					Function func = parse( target, Utils.getExpressionString( exprList ), exprList );

					List srcPaths = func.getSourcePaths();
					
					for ( int k = 0; k < srcPaths.size(); k++ )
					{
						((SourcePath)srcPaths.get( k )).setVirtual( true );
					}
					
					ClauseFunction.ClauseSingle clauseSingle = new ClauseFunction.ClauseSingle( target, clauseFunction.getClauseType() );
					
					clauseSingle.setLeadingVar( loopVariable );
					clauseSingle.setSequenceType( sequenceTypeFunc );
					clauseSingle.setPositionVar( positionVariable );
					clauseSingle.setNestedFunction( func );
					
					clauseFunction.addClauseSingle( clauseSingle );
				}
			}
			
			return clauseFunction;
		}
		catch ( XqXQueryParserException e )
		{
			return null;
		}
	}
	
	private boolean checkSource( MapperNodePeer srcNode, boolean isNode, String castFunction, String genericCastFunction )
	{
		// Complex sources are always rejected. isNode must then match what the caller expects:
		// true for data($p) and false for a bare path.
		if ( srcNode.isComplexType() )
			return false;

		if ( SchemaNodeUtils.isNode( srcNode ) != isNode )
			return false;

		return checkCasting( castFunction, genericCastFunction );
	}

	private boolean checkCasting( String castFunction, String genericCastFunction )
	{
		// Passes only when both are null or the strings are equal. (null, null) is true; (null,
		// "c") is false, because a needed cast is absent; ("c", null) is false; ("c", "c") is
		// true.
		if ( castFunction == null )
		{
			if ( genericCastFunction != null )
				return false;
		}
		else
		{
			if ( castFunction.equals( genericCastFunction ) == false )
				return false;
		}

		return true;
	}
}
