/* Stand-in for the maker's XQuery parser (com.bea.wli.ide.xquery.core.parse), which can't be had:
   a recursive-descent parser for XQuery 1.0 that keeps the source spans of its nodes (no served
   engine gives a source-faithful tree) and collects the (:: pragma ::) comments. */
package com.bea.wli.ide.xquery.core.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import com.bea.wli.ide.compiler.core.CompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.xquery.core.ast.*;
import com.bea.wli.ide.xquery.core.compiler.XQueryCompilerResult;
import com.bea.wli.ide.xquery.core.compiler.XQueryToken;
import com.bea.wli.ide.xquery.core.engine.compiler.TokenArchive;

public class XQueryParser
{
	public static class Prologue
	{
		private final Set<String> prefixes = new HashSet<String>();

		public Set namespacePrefixSet()
		{
			return prefixes;
		}
	}

	private static class SyntaxError extends Exception
	{
		final int offset;

		SyntaxError(String message, int offset)
		{
			super(message);
			this.offset = offset;
		}
	}

	private static final Set<String> NOT_FUNCTIONS = new HashSet<String>(Arrays.asList("attribute", "comment",
		"document-node", "element", "empty-sequence", "if", "item", "node", "processing-instruction",
		"schema-attribute", "schema-element", "text", "typeswitch"));
	private static final String[] COMP_SYMBOLS = { "!=", "<=", ">=", "<<", ">>", "=", "<", ">" };
	private static final int[] COMP_SYMBOL_CODES = { 7, 9, 11, 13, 14, 6, 8, 10 };
	private static final List<String> COMP_WORDS = Arrays.asList("eq", "ne", "lt", "le", "gt", "ge", "", "", "", "",
		"", "", "is");

	private final String s;
	private final int n;
	private int pos, lastEnd;
	private final TreeMap<Integer, TokenArchive.Pragma> pragmas = new TreeMap<Integer, TokenArchive.Pragma>();

	private XQueryParser(String text)
	{
		s = text;
		n = text.length();
	}

	/** Parses a whole module (or an expression snippet); a syntax error gives a null tree and one diagnostic. */
	public static XQueryCompilerResult compile(String text)
	{
		XQueryParser p = new XQueryParser(text);
		XQAstUnit unit = null;
		SyntaxError error = null;
		try {
			unit = p.module();
		} catch (SyntaxError e) {
			error = e;
		}
		XQueryCompilerResult result = new XQueryCompilerResult(unit, new ArrayList(p.pragmas.values()));
		if (error != null) {
			int off = Math.min(error.offset, text.length());
			int lineStart = text.lastIndexOf('\n', off - 1) + 1, line = 0;
			for (int i = 0; i < lineStart; i++)
				if (text.charAt(i) == '\n')
					line++;
			int end = off;
			while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && end - off < 40)
				end++;
			result.addDiagnostic(new CompilerDiagnostic(ICompilerDiagnostic.ERROR, error.getMessage(), off,
				Math.max(end - off, 1), line, off - lineStart));
		}
		return result;
	}

	public static Prologue parsePrologue(String prologText)
	{
		XQAstUnit unit = new XQAstUnit();
		try {
			new XQueryParser(prologText).prolog(unit);
		} catch (SyntaxError e) {
			// keep the declarations read before the error
		}
		return parsePrologue(unit);
	}

	public static Prologue parsePrologue(XQAstNode prologNode)
	{
		Prologue p = new Prologue();
		for (Object o : prologNode.getChildrenByClass(XQAstNSDecl.class))
			p.prefixes.add(((XQAstNSDecl) o).getPrefix());
		return p;
	}

	// ---- module and prolog

	private XQAstUnit module() throws SyntaxError
	{
		XQAstUnit unit = new XQAstUnit();
		prolog(unit);
		if (more())
			do
				unit.addChild(exprSingle());
			while (eat(","));
		if (more())
			throw err("unexpected '" + s.charAt(pos) + "'");
		unit.setSource(s, 0, n);
		return unit;
	}

	private void prolog(XQAstUnit unit) throws SyntaxError
	{
		if (kwThen("xquery", 'v')) {
			eatKw("xquery");
			eatKw("version");
			string();
			if (kw("encoding")) {
				eatKw("encoding");
				string();
			}
			expect(";");
		}
		if (kwThen("module", 'n'))
			skipDecl();
		for (;;) {
			if (kwThen("import", 's') || kwThen("import", 'm')) {
				skipDecl();
				continue;
			}
			if (!kw("declare"))
				return;
			int st = pos, save = pos;
			eatKw("declare");
			ws();
			String w = qnameAt(pos);
			if ("namespace".equals(w)) {
				eatKw(w);
				String prefix = name();
				expect("=");
				unit.addChild(fin(new XQAstNSDecl(prefix, string()), st));
				expect(";");
			} else if ("function".equals(w)) {
				eatKw(w);
				unit.addChild(function(st));
			} else if ("variable".equals(w)) {
				eatKw(w);
				variable();
				if (kw("as")) {
					eatKw("as");
					sequenceType();
				}
				if (kw("external"))
					eatKw("external");
				else {
					expect(":=");
					exprSingle();
				}
				expect(";");
			} else if (Arrays.asList("default", "boundary-space", "base-uri", "construction", "ordering",
				"copy-namespaces", "option").contains(w))
				skipDecl();
			else {
				pos = save;
				return;
			}
		}
	}

	private XQAstFunctionDecl function(int st) throws SyntaxError
	{
		String name = name();
		expect("(");
		List<XQAstParam> params = new ArrayList<XQAstParam>();
		if (!at(")"))
			do {
				ws();
				int ps = pos;
				String var = variable();
				String[] type = { "item()", "*" };
				if (kw("as")) {
					eatKw("as");
					type = sequenceType();
				}
				params.add(fin(new XQAstParam(var, type[0], type[1]), ps));
			} while (eat(","));
		expect(")");
		String[] type = { "item()", "*" };
		if (kw("as")) {
			eatKw("as");
			type = sequenceType();
		}
		XQAstFunctionDecl decl = new XQAstFunctionDecl(name, type[0], type[1]);
		for (XQAstParam p : params)
			decl.addChild(p);
		if (kw("external"))
			eatKw("external");
		else
			decl.addChild(enclosed());
		expect(";");
		return fin(decl, st);
	}

	/** Skips a declaration the mapper does not use, up to its ';'. */
	private void skipDecl() throws SyntaxError
	{
		while (!eat(";")) {
			if (!more())
				throw err("';' expected");
			if (at("\"") || at("'"))
				string();
			else
				pos++;
		}
	}

	/** A SequenceType: {type, occurrence}; type is the element QName for element(n), "*" for element()/element(*). */
	private String[] sequenceType() throws SyntaxError
	{
		ws();
		int st = pos;
		String w = name(), type = w;
		if (at("(")) {
			int a = pos + 1;
			balanced();
			String args = s.substring(a, lastEnd - 1).trim(), first = args.split(",")[0].trim();
			if (w.equals("element") || w.equals("attribute") || w.startsWith("schema-"))
				type = first.length() == 0 ? "*" : first;
			else
				type = s.substring(st, lastEnd);
			if (w.equals("empty-sequence"))
				return new String[] { type, "" };
		} else if (w.equals("element"))
			type = "*";
		String occ = "";
		if (at("?") || at("*") || at("+")) {
			occ = s.substring(pos, pos + 1);
			lastEnd = ++pos;
		}
		return new String[] { type, occ };
	}

	// ---- expressions

	private XQAstExpression exprSingle() throws SyntaxError
	{
		ws();
		int st = pos;
		if (kwThen("for", '$') || kwThen("let", '$'))
			return flwor(st);
		if (kwThen("some", '$') || kwThen("every", '$')) {
			XQAstExprUser q = new XQAstExprUser(40);
			eatKw(qnameAt(pos));
			do {
				variable();
				if (kw("as")) {
					eatKw("as");
					sequenceType();
				}
				eatKw("in");
				q.addChild(exprSingle());
			} while (eat(","));
			eatKw("satisfies");
			q.addChild(exprSingle());
			return fin(q, st);
		}
		if (kwThen("typeswitch", '('))
			return typeswitch(st);
		if (kwThen("if", '(')) {
			eatKw("if");
			XQAstExprIf e = new XQAstExprIf();
			e.addChild(parenthesized());
			eatKw("then");
			e.addChild(exprSingle());
			eatKw("else");
			e.addChild(exprSingle());
			return fin(e, st);
		}
		return or();
	}

	private XQAstExprFlwr flwor(int st) throws SyntaxError
	{
		XQAstExprFlwr f = new XQAstExprFlwr();
		while (kwThen("for", '$') || kwThen("let", '$')) {
			int cs = pos;
			boolean isFor = kw("for");
			eatKw(isFor ? "for" : "let");
			XQAstFLCClause clause = new XQAstFLCClause(isFor ? 0 : 1);
			do {
				ws();
				int vs = pos;
				String var = variable(), testKind = null;
				if (kw("as")) {
					eatKw("as");
					ws();
					int ts = pos;
					sequenceType();
					testKind = s.substring(ts, lastEnd);
				}
				XQAstFLCVar v = new XQAstFLCVar(var, testKind), at = null;
				if (isFor && kw("at")) {
					eatKw("at");
					ws();
					int as = pos;
					at = fin(new XQAstFLCVar(variable(), null), as);
				}
				if (isFor)
					eatKw("in");
				else
					expect(":=");
				v.addChild(exprSingle());
				if (at != null)
					v.addChild(at);
				clause.addChild(fin(v, vs));
			} while (eat(","));
			f.addChild(fin(clause, cs));
		}
		if (kw("where")) {
			int wst = pos;
			eatKw("where");
			XQAstFLWClause where = new XQAstFLWClause();
			where.addChild(exprSingle());
			f.addChild(fin(where, wst));
		}
		if (kw("order") || kwThen("stable", 'o')) {
			int os = pos;
			if (kw("stable"))
				eatKw("stable");
			eatKw("order");
			eatKw("by");
			XQAstFLOClause order = new XQAstFLOClause();
			do {
				XQAstExpression key = exprSingle();
				int flags = 0;
				if (kw("ascending") || kw("descending")) {
					flags = kw("ascending") ? XQAstFLOClause.ASCENDING : XQAstFLOClause.DESCENDING;
					eatKw(qnameAt(pos));
				}
				if (kw("empty")) {
					eatKw("empty");
					flags |= kw("greatest") ? XQAstFLOClause.EMPTY_GREATEST : XQAstFLOClause.EMPTY_LEAST;
					eatKw(kw("greatest") ? "greatest" : "least");
				}
				if (kw("collation")) {
					eatKw("collation");
					string();
				}
				order.addKey(key, flags);
			} while (eat(","));
			f.addChild(fin(order, os));
		}
		eatKw("return");
		f.addChild(exprSingle());
		return fin(f, st);
	}

	private XQAstExprTypeswitch typeswitch(int st) throws SyntaxError
	{
		eatKw("typeswitch");
		XQAstExprTypeswitch t = new XQAstExprTypeswitch();
		t.addChild(parenthesized());
		do {
			ws();
			int cs = pos;
			eatKw("case");
			ws();
			int vs = pos;
			String var = "$";
			if (at("$")) {
				var = variable();
				eatKw("as");
			}
			ws();
			int ts = pos;
			sequenceType();
			XQAstFLCVar v = new XQAstFLCVar(var, s.substring(ts, lastEnd));
			eatKw("return");
			v.addChild(exprSingle());
			XQAstFLCClause clause = new XQAstFLCClause(54);
			clause.addChild(fin(v, vs));
			t.addChild(fin(clause, cs));
		} while (kw("case"));
		eatKw("default");
		if (at("$"))
			variable();
		eatKw("return");
		t.addChild(exprSingle());
		return fin(t, st);
	}

	private XQAstExpression or() throws SyntaxError
	{
		ws();
		int st = pos;
		XQAstExpression e = and();
		if (!kw("or"))
			return e;
		XQAstExprBoolean b = new XQAstExprBoolean();
		b.setOperator(0);
		b.addChild(e);
		while (kw("or")) {
			eatKw("or");
			b.addChild(and());
		}
		return fin(b, st);
	}

	private XQAstExpression and() throws SyntaxError
	{
		ws();
		int st = pos;
		XQAstExpression e = comparison();
		if (!kw("and"))
			return e;
		XQAstExprBoolean b = new XQAstExprBoolean();
		b.setOperator(1);
		b.addChild(e);
		while (kw("and")) {
			eatKw("and");
			b.addChild(comparison());
		}
		return fin(b, st);
	}

	private XQAstExpression comparison() throws SyntaxError
	{
		ws();
		int st = pos;
		XQAstExpression e = binary(0);
		int op = -1;
		ws();
		for (int i = 0; i < COMP_SYMBOLS.length && op < 0; i++)
			if (s.startsWith(COMP_SYMBOLS[i], pos)) {
				op = COMP_SYMBOL_CODES[i];
				pos += COMP_SYMBOLS[i].length();
			}
		String w = qnameAt(pos);
		if (op < 0 && w != null && w.length() > 0 && COMP_WORDS.indexOf(w) >= 0) {
			op = COMP_WORDS.indexOf(w);
			pos += w.length();
		}
		if (op < 0)
			return e;
		lastEnd = pos;
		XQAstExprComp c = new XQAstExprComp();
		c.setOperator(op);
		c.addChild(e);
		c.addChild(binary(0));
		return fin(c, st);
	}

	private static final String[][] BINARY_OPS = { { "to" }, { "+", "-" }, { "*", "div", "idiv", "mod" },
		{ "union", "|" }, { "intersect", "except" } };

	/** Range, additive, multiplicative, union (node type 44) and intersect/except levels, by precedence. */
	private XQAstExpression binary(int level) throws SyntaxError
	{
		if (level == BINARY_OPS.length)
			return typeOps();
		ws();
		int st = pos;
		XQAstExpression e = binary(level + 1);
		XQAstExprUser u = null;
		for (String op; (op = binaryOp(level)) != null;) {
			if (u == null) {
				u = new XQAstExprUser(level == 3 ? 44 : 40);
				u.addChild(e);
			}
			pos += op.length();
			lastEnd = pos;
			u.addChild(binary(level + 1));
		}
		return u == null ? e : fin(u, st);
	}

	private String binaryOp(int level) throws SyntaxError
	{
		ws();
		for (String op : BINARY_OPS[level])
			if (Character.isLetter(op.charAt(0)) ? op.equals(qnameAt(pos)) : s.startsWith(op, pos))
				return op;
		return null;
	}

	/** instance of, treat as, castable as, cast as. */
	private XQAstExpression typeOps() throws SyntaxError
	{
		ws();
		int st = pos;
		XQAstExpression e = unary();
		for (;;) {
			if (kwThen("instance", 'o')) {
				eatKw("instance");
				eatKw("of");
			} else if (kwThen("treat", 'a') || kwThen("castable", 'a') || kwThen("cast", 'a')) {
				eatKw(qnameAt(pos));
				eatKw("as");
			} else
				return e;
			sequenceType();
			XQAstExprUser u = new XQAstExprUser(40);
			u.addChild(e);
			e = fin(u, st);
		}
	}

	private XQAstExpression unary() throws SyntaxError
	{
		ws();
		int st = pos;
		if (!at("-") && !at("+"))
			return path();
		while (at("-") || at("+"))
			lastEnd = ++pos;
		XQAstExprUser u = new XQAstExprUser(40);
		u.addChild(path());
		return fin(u, st);
	}

	/** A path; a single step that is a literal, call, parenthesis or constructor stands for itself. */
	private XQAstExpression path() throws SyntaxError
	{
		ws();
		int st = pos;
		XQAstExpression single = null;
		if (at("/")) {
			lastEnd = pos += at("//") ? 2 : 1;
			ws();
			if (more() && (startsStep() || at("*")))
				step();
		} else
			single = step();
		boolean steps = false;
		while (at("/")) {
			lastEnd = pos += at("//") ? 2 : 1;
			step();
			steps = true;
		}
		if (single != null && !steps)
			return single;
		XQAstPathExpr p = fin(new XQAstPathExpr(), st);
		p.setValue(squeeze(p.getText()));
		return p;
	}

	private boolean startsStep()
	{
		char c = s.charAt(pos);
		return Character.isLetterOrDigit(c) || "_$.'\"(@*".indexOf(c) >= 0;
	}

	/** A step; returns the primary expression when it is one without predicates (and not a variable or '.'). */
	private XQAstExpression step() throws SyntaxError
	{
		ws();
		if (!more())
			throw err("expression expected");
		XQAstExpression e = primary();
		while (at("[")) {
			expect("[");
			do
				exprSingle();
			while (eat(","));
			expect("]");
			e = null;
		}
		return e;
	}

	private XQAstExpression primary() throws SyntaxError
	{
		int st = pos;
		char c = s.charAt(pos), c1 = pos + 1 < n ? s.charAt(pos + 1) : 0;
		if (c == '$') {
			variable();
			return null;
		}
		if (c == '"' || c == '\'') {
			string();
			XQAstPathLiteral l = fin(new XQAstPathLiteral(), st);
			l.setValue(l.getText());
			return l;
		}
		if (Character.isDigit(c) || c == '.' && Character.isDigit(c1)) {
			number();
			XQAstPathLiteral l = fin(new XQAstPathLiteral(), st);
			l.setValue(l.getText());
			return l;
		}
		if (c == '.' && c1 == '.' || c == '@' || c == '*') {
			axisStep();
			return null;
		}
		if (c == '.') {
			lastEnd = ++pos;
			return null;
		}
		if (c == '(')
			return parenthesized();
		if (c == '<')
			return direct();
		String w = qnameAt(pos);
		if (w == null)
			throw err("unexpected '" + c + "'");
		int save = pos;
		pos += w.length();
		ws();
		boolean brace = at("{");
		String w2 = brace ? null : qnameAt(pos);
		if (w2 != null) {
			pos += w2.length();
			ws();
			brace = at("{") && Arrays.asList("element", "attribute", "processing-instruction", "validate").contains(w);
		}
		pos = save;
		if (brace && Arrays.asList("element", "attribute", "text", "comment", "document", "processing-instruction",
			"ordered", "unordered", "validate").contains(w)) {
			eatKw(w);
			if (!at("{"))
				name();
			XQAstExprUser u = new XQAstExprUser(40);
			u.addChild(enclosed());
			if (at("{"))
				u.addChild(enclosed());
			return fin(u, st);
		}
		if (kwThen(w, '(') && !NOT_FUNCTIONS.contains(w)) {
			eatKw(w);
			expect("(");
			XQAstPathFunction f = new XQAstPathFunction();
			f.setName(w);
			if (!at(")"))
				do
					f.addChild(exprSingle());
				while (eat(","));
			expect(")");
			return fin(f, st);
		}
		axisStep();
		return null;
	}

	private void axisStep() throws SyntaxError
	{
		if (at("..")) {
			lastEnd = pos += 2;
			return;
		}
		if (at("@"))
			pos++;
		else {
			String w = qnameAt(pos);
			if (w != null && s.startsWith("::", pos + w.length()))
				pos += w.length() + 2;
		}
		ws();
		if (at("*")) {
			lastEnd = ++pos;
			if (s.startsWith(":", pos) && pos + 1 < n && nameStart(s.charAt(pos + 1))) {
				pos++;
				name();
			}
			return;
		}
		String w = name();
		if (s.startsWith(":*", pos))
			lastEnd = pos += 2;
		else if (NOT_FUNCTIONS.contains(w) && at("("))
			balanced();
	}

	/** ( Expr? ): the single item itself, else a parenthesis node (as the mapper's readers expect). */
	private XQAstExpression parenthesized() throws SyntaxError
	{
		ws();
		int st = pos;
		expect("(");
		XQAstExprParenthesis p = new XQAstExprParenthesis();
		if (!at(")"))
			do
				p.addChild(exprSingle());
			while (eat(","));
		expect(")");
		if (p.getChildCount() == 1)
			return (XQAstExpression) p.getChild(0);
		return fin(p, st);
	}

	private XQAstExprEnclosed enclosed() throws SyntaxError
	{
		ws();
		int st = pos;
		expect("{");
		XQAstExprEnclosed e = new XQAstExprEnclosed();
		if (!at("}"))
			do
				e.addChild(exprSingle());
			while (eat(","));
		expect("}");
		return fin(e, st);
	}

	// ---- direct constructors

	private XQAstExpression direct() throws SyntaxError
	{
		int st = pos;
		if (s.startsWith("<!--", pos) || s.startsWith("<?", pos)) {
			skipTo(s.startsWith("<!--", pos) ? "-->" : "?>");
			return fin(new XQAstExprUser(40), st);
		}
		pos++;
		String name = qnameAt(pos);
		if (name == null)
			throw err("element name expected");
		pos += name.length();
		XQAstXMLElement e = new XQAstXMLElement(name);
		for (;;) {
			skipSpace();
			if (s.startsWith("/>", pos)) {
				lastEnd = pos += 2;
				return fin(e, st);
			}
			if (s.startsWith(">", pos)) {
				pos++;
				break;
			}
			int as = pos;
			String an = qnameAt(pos);
			if (an == null)
				throw err("attribute or '>' expected");
			pos += an.length();
			skipSpace();
			if (!s.startsWith("=", pos))
				throw err("'=' expected");
			pos++;
			skipSpace();
			char q = pos < n ? s.charAt(pos) : 0;
			if (q != '"' && q != '\'')
				throw err("attribute value expected");
			pos++;
			XQAstXMLAttr a = new XQAstXMLAttr(an, q == '\'');
			content(a, q);
			lastEnd = ++pos;
			e.addChild(fin(a, as));
		}
		content(e, (char) 0);
		pos += 2;
		if (!name.equals(qnameAt(pos)))
			throw err("'</" + name + ">' expected");
		pos += name.length();
		skipSpace();
		if (!s.startsWith(">", pos))
			throw err("'>' expected");
		lastEnd = ++pos;
		return fin(e, st);
	}

	/** Element content (quote 0, up to '</') or attribute content (up to the quote). */
	private void content(XQAstNode parent, char quote) throws SyntaxError
	{
		StringBuilder text = new StringBuilder();
		int ts = pos;
		for (;;) {
			if (pos >= n)
				throw err(quote == 0 ? "end tag expected" : "unterminated attribute value");
			char c = s.charAt(pos);
			boolean end = quote != 0 ? c == quote && !s.startsWith("" + quote + quote, pos) : s.startsWith("</", pos);
			if (end || c == '{' && !s.startsWith("{{", pos) || quote == 0 && c == '<') {
				if (text.length() > 0 && (quote != 0 || text.toString().trim().length() > 0)) {
					XQAstXMLText t = new XQAstXMLText(text.toString());
					t.setSource(s, ts, pos);
					parent.addChild(t);
				}
				text.setLength(0);
				if (end)
					return;
				int st = pos;
				if (c == '{')
					parent.addChild(enclosed());
				else if (s.startsWith("<![CDATA[", pos)) {
					skipTo("]]>");
					parent.addChild(fin(new XQAstExprUser(20), st));
				} else
					parent.addChild(direct());
				ts = pos;
			} else if (c == '{' || c == '}') {
				if (!s.startsWith(c == '{' ? "{{" : "}}", pos))
					throw err("'}' must be written '}}'");
				text.append(c);
				pos += 2;
			} else if (c == '&') {
				int semi = s.indexOf(';', pos);
				if (semi < 0)
					throw err("bad reference");
				String ref = s.substring(pos + 1, semi);
				int i = Arrays.asList("lt", "gt", "amp", "quot", "apos").indexOf(ref);
				if (i >= 0)
					text.append("<>&\"'".charAt(i));
				else if (ref.startsWith("#x"))
					text.appendCodePoint(Integer.parseInt(ref.substring(2), 16));
				else if (ref.startsWith("#"))
					text.appendCodePoint(Integer.parseInt(ref.substring(1)));
				else
					throw err("unknown entity '" + ref + "'");
				pos = semi + 1;
			} else {
				text.append(c);
				pos += quote != 0 && c == quote ? 2 : 1;
			}
		}
	}

	// ---- lexical helpers

	private <T extends XQAstNode> T fin(T node, int start)
	{
		node.setSource(s, start, lastEnd);
		return node;
	}

	private SyntaxError err(String message)
	{
		return new SyntaxError(message, pos);
	}

	/** Skips white space and comments, collecting (:: pragma ::) comments. */
	private void ws() throws SyntaxError
	{
		for (;;) {
			if (pos < n && Character.isWhitespace(s.charAt(pos)))
				pos++;
			else if (s.startsWith("(:", pos)) {
				int st = pos, depth = 0;
				do {
					if (pos >= n)
						throw new SyntaxError("unterminated comment", st);
					if (s.startsWith("(:", pos)) {
						depth++;
						pos += 2;
					} else if (s.startsWith(":)", pos)) {
						depth--;
						pos += 2;
					} else
						pos++;
				} while (depth > 0);
				String t = s.substring(st, pos);
				if (t.startsWith("(::") && t.endsWith("::)") && t.substring(3).trim().startsWith("pragma")
					&& !pragmas.containsKey(st))
					pragmas.put(st, new TokenArchive.Pragma(new XQueryToken(t)));
			} else
				return;
		}
	}

	private void skipSpace()
	{
		while (pos < n && Character.isWhitespace(s.charAt(pos)))
			pos++;
	}

	private void skipTo(String end) throws SyntaxError
	{
		int i = s.indexOf(end, pos + 1);
		if (i < 0)
			throw err("'" + end + "' expected");
		lastEnd = pos = i + end.length();
	}

	private boolean more() throws SyntaxError
	{
		ws();
		return pos < n;
	}

	private boolean at(String sym) throws SyntaxError
	{
		ws();
		return s.startsWith(sym, pos);
	}

	private boolean eat(String sym) throws SyntaxError
	{
		if (!at(sym))
			return false;
		lastEnd = pos += sym.length();
		return true;
	}

	private void expect(String sym) throws SyntaxError
	{
		if (!eat(sym))
			throw err("'" + sym + "' expected");
	}

	private boolean kw(String word) throws SyntaxError
	{
		ws();
		return word.equals(qnameAt(pos));
	}

	/** The keyword, then (after blanks) the given character. */
	private boolean kwThen(String word, char next) throws SyntaxError
	{
		if (!kw(word))
			return false;
		int save = pos;
		pos += word.length();
		ws();
		boolean ok = pos < n && s.charAt(pos) == next;
		pos = save;
		return ok;
	}

	private void eatKw(String word) throws SyntaxError
	{
		if (!kw(word))
			throw err("'" + word + "' expected");
		lastEnd = pos += word.length();
	}

	private String name() throws SyntaxError
	{
		ws();
		String w = qnameAt(pos);
		if (w == null)
			throw err("name expected");
		lastEnd = pos += w.length();
		return w;
	}

	private String variable() throws SyntaxError
	{
		expect("$");
		return "$" + name();
	}

	private String string() throws SyntaxError
	{
		ws();
		int st = pos;
		char q = pos < n ? s.charAt(pos) : 0;
		if (q != '"' && q != '\'')
			throw err("string literal expected");
		for (pos++;; pos++) {
			if (pos >= n)
				throw new SyntaxError("unterminated string literal", st);
			if (s.charAt(pos) == q) {
				if (pos + 1 < n && s.charAt(pos + 1) == q)
					pos++;
				else
					break;
			}
		}
		lastEnd = ++pos;
		return s.substring(st, pos);
	}

	private void number()
	{
		while (pos < n && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
			pos++;
		if (pos < n && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
			pos++;
			if (pos < n && (s.charAt(pos) == '+' || s.charAt(pos) == '-'))
				pos++;
			while (pos < n && Character.isDigit(s.charAt(pos)))
				pos++;
		}
		lastEnd = pos;
	}

	/** Skips a balanced ( … ), as in kind tests. */
	private void balanced() throws SyntaxError
	{
		expect("(");
		for (int depth = 1; depth > 0; pos++) {
			if (pos >= n)
				throw err("')' expected");
			depth += s.charAt(pos) == '(' ? 1 : s.charAt(pos) == ')' ? -1 : 0;
		}
		lastEnd = pos;
	}

	private static boolean nameStart(char c)
	{
		return Character.isLetter(c) || c == '_';
	}

	private static boolean nameChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00b7';
	}

	/** The (prefixed) name at p, or null. */
	private String qnameAt(int p)
	{
		if (p >= n || !nameStart(s.charAt(p)))
			return null;
		int e = p + 1;
		while (e < n && nameChar(s.charAt(e)))
			e++;
		if (e + 1 < n && s.charAt(e) == ':' && nameStart(s.charAt(e + 1)))
			for (e += 2; e < n && nameChar(s.charAt(e));)
				e++;
		return s.substring(p, e);
	}

	/** Path text without blanks (one kept between two name characters), string literals untouched. */
	private static String squeeze(String text)
	{
		StringBuilder b = new StringBuilder();
		char quote = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'')
				quote = c;
			else if (Character.isWhitespace(c)) {
				int j = i;
				while (j + 1 < text.length() && Character.isWhitespace(text.charAt(j + 1)))
					j++;
				if (b.length() > 0 && j + 1 < text.length() && nameChar(b.charAt(b.length() - 1))
					&& nameChar(text.charAt(j + 1)))
					b.append(' ');
				i = j;
				continue;
			}
			b.append(c);
		}
		return b.toString();
	}
}
