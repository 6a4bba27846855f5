/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui), which can't be had:
   the Functions palette content, the XQuery 1.0 built-in functions by group (a "#" entry opens a group)
   and the xs: constructor (type conversion) functions, plus parsing of function declarations. */
package com.bea.wli.ide.xquery.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

public class XQueryUI {
	private static final String[] BUILTINS = {
		"#Accessor Functions", "fn:data(item()* $arg) as xs:anyAtomicType*", "fn:string(item()? $arg) as xs:string",
		"fn:node-name(node()? $arg) as xs:QName?", "fn:nilled(node()? $arg) as xs:boolean?", "fn:base-uri(node()? $arg) as xs:anyURI?",
		"fn:document-uri(node()? $arg) as xs:anyURI?",
		"#Boolean Functions", "fn:true() as xs:boolean", "fn:false() as xs:boolean", "fn:not(item()* $arg) as xs:boolean",
		"fn:boolean(item()* $arg) as xs:boolean",
		"#Numeric Functions", "fn:abs(numeric? $arg) as numeric?", "fn:ceiling(numeric? $arg) as numeric?",
		"fn:floor(numeric? $arg) as numeric?", "fn:round(numeric? $arg) as numeric?",
		"fn:round-half-to-even(numeric? $arg, xs:integer $precision) as numeric?", "fn:number(xs:anyAtomicType? $arg) as xs:double",
		"#String Functions", "fn:concat(xs:anyAtomicType? $arg1, xs:anyAtomicType? $arg2) as xs:string",
		"fn:string-join(xs:string* $arg1, xs:string $separator) as xs:string",
		"fn:substring(xs:string? $source, xs:double $start, xs:double $length) as xs:string",
		"fn:substring-before(xs:string? $arg1, xs:string? $arg2) as xs:string",
		"fn:substring-after(xs:string? $arg1, xs:string? $arg2) as xs:string", "fn:string-length(xs:string? $arg) as xs:integer",
		"fn:normalize-space(xs:string? $arg) as xs:string", "fn:normalize-unicode(xs:string? $arg) as xs:string",
		"fn:upper-case(xs:string? $arg) as xs:string", "fn:lower-case(xs:string? $arg) as xs:string",
		"fn:translate(xs:string? $arg, xs:string $map, xs:string $trans) as xs:string",
		"fn:contains(xs:string? $arg1, xs:string? $arg2) as xs:boolean", "fn:starts-with(xs:string? $arg1, xs:string? $arg2) as xs:boolean",
		"fn:ends-with(xs:string? $arg1, xs:string? $arg2) as xs:boolean", "fn:matches(xs:string? $input, xs:string $pattern) as xs:boolean",
		"fn:replace(xs:string? $input, xs:string $pattern, xs:string $replacement) as xs:string",
		"fn:tokenize(xs:string? $input, xs:string $pattern) as xs:string*", "fn:compare(xs:string? $arg1, xs:string? $arg2) as xs:integer?",
		"fn:codepoints-to-string(xs:integer* $arg) as xs:string", "fn:string-to-codepoints(xs:string? $arg) as xs:integer*",
		"fn:encode-for-uri(xs:string? $arg) as xs:string", "fn:escape-html-uri(xs:string? $arg) as xs:string",
		"#Sequence Functions", "fn:empty(item()* $arg) as xs:boolean", "fn:exists(item()* $arg) as xs:boolean",
		"fn:distinct-values(xs:anyAtomicType* $arg) as xs:anyAtomicType*",
		"fn:index-of(xs:anyAtomicType* $seq, xs:anyAtomicType $search) as xs:integer*",
		"fn:insert-before(item()* $target, xs:integer $position, item()* $inserts) as item()*",
		"fn:remove(item()* $target, xs:integer $position) as item()*", "fn:reverse(item()* $arg) as item()*",
		"fn:subsequence(item()* $source, xs:double $start, xs:double $length) as item()*", "fn:unordered(item()* $arg) as item()*",
		"fn:zero-or-one(item()* $arg) as item()?", "fn:one-or-more(item()* $arg) as item()+", "fn:exactly-one(item()* $arg) as item()",
		"fn:deep-equal(item()* $arg1, item()* $arg2) as xs:boolean",
		"#Aggregate Functions", "fn:count(item()* $arg) as xs:integer", "fn:avg(xs:anyAtomicType* $arg) as xs:anyAtomicType?",
		"fn:max(xs:anyAtomicType* $arg) as xs:anyAtomicType?", "fn:min(xs:anyAtomicType* $arg) as xs:anyAtomicType?",
		"fn:sum(xs:anyAtomicType* $arg) as xs:anyAtomicType",
		"#Node Functions", "fn:name(node()? $arg) as xs:string", "fn:local-name(node()? $arg) as xs:string",
		"fn:namespace-uri(node()? $arg) as xs:anyURI", "fn:root(node()? $arg) as node()?",
		"fn:lang(xs:string? $lang, node() $node) as xs:boolean", "fn:doc(xs:string? $uri) as document-node()?",
		"fn:collection(xs:string? $arg) as node()*",
		"#QName Functions", "fn:QName(xs:string? $uri, xs:string $qname) as xs:QName",
		"fn:resolve-QName(xs:string? $qname, element() $element) as xs:QName?",
		"fn:local-name-from-QName(xs:QName? $arg) as xs:NCName?", "fn:namespace-uri-from-QName(xs:QName? $arg) as xs:anyURI?",
		"fn:prefix-from-QName(xs:QName? $arg) as xs:NCName?", "fn:in-scope-prefixes(element() $element) as xs:string*",
		"fn:namespace-uri-for-prefix(xs:string? $prefix, element() $element) as xs:anyURI?",
		"#Date and Time Functions", "fn:current-dateTime() as xs:dateTime", "fn:current-date() as xs:date",
		"fn:current-time() as xs:time", "fn:implicit-timezone() as xs:dayTimeDuration",
		"fn:dateTime(xs:date? $date, xs:time? $time) as xs:dateTime?",
		"fn:year-from-dateTime(xs:dateTime? $arg) as xs:integer?", "fn:month-from-dateTime(xs:dateTime? $arg) as xs:integer?",
		"fn:day-from-dateTime(xs:dateTime? $arg) as xs:integer?", "fn:hours-from-dateTime(xs:dateTime? $arg) as xs:integer?",
		"fn:minutes-from-dateTime(xs:dateTime? $arg) as xs:integer?", "fn:seconds-from-dateTime(xs:dateTime? $arg) as xs:decimal?",
		"fn:timezone-from-dateTime(xs:dateTime? $arg) as xs:dayTimeDuration?", "fn:year-from-date(xs:date? $arg) as xs:integer?",
		"fn:month-from-date(xs:date? $arg) as xs:integer?", "fn:day-from-date(xs:date? $arg) as xs:integer?",
		"fn:timezone-from-date(xs:date? $arg) as xs:dayTimeDuration?", "fn:hours-from-time(xs:time? $arg) as xs:integer?",
		"fn:minutes-from-time(xs:time? $arg) as xs:integer?", "fn:seconds-from-time(xs:time? $arg) as xs:decimal?",
		"fn:timezone-from-time(xs:time? $arg) as xs:dayTimeDuration?",
		"fn:adjust-dateTime-to-timezone(xs:dateTime? $arg) as xs:dateTime?", "fn:adjust-date-to-timezone(xs:date? $arg) as xs:date?",
		"fn:adjust-time-to-timezone(xs:time? $arg) as xs:time?",
		"#Duration Functions", "fn:years-from-duration(xs:duration? $arg) as xs:integer?",
		"fn:months-from-duration(xs:duration? $arg) as xs:integer?", "fn:days-from-duration(xs:duration? $arg) as xs:integer?",
		"fn:hours-from-duration(xs:duration? $arg) as xs:integer?", "fn:minutes-from-duration(xs:duration? $arg) as xs:integer?",
		"fn:seconds-from-duration(xs:duration? $arg) as xs:decimal?",
		"#Context Functions", "fn:position() as xs:integer", "fn:last() as xs:integer",
		"fn:trace(item()* $value, xs:string $label) as item()*", "fn:error(xs:QName? $error, xs:string $description) as none" };

	private static final String CONVERSIONS = "string boolean decimal float double duration dateTime time date gYearMonth gYear"
		+ " gMonthDay gDay gMonth hexBinary base64Binary anyURI QName normalizedString token language NMTOKEN Name NCName ID"
		+ " IDREF ENTITY integer nonPositiveInteger negativeInteger long int short byte nonNegativeInteger unsignedLong"
		+ " unsignedInt unsignedShort unsignedByte positiveInteger yearMonthDuration dayTimeDuration untypedAtomic";

	private static XQueryFunctionNode[] builtins;
	private static XQueryFunctionNode conversions;

	/** The xs: constructor functions; a child's return type is the bare XSD type name ("int"). */
	public static synchronized XQueryFunctionNode getTypeConversionFunctions() {
		if (conversions == null) {
			conversions = createXQueryFunctionRootNode("Type Conversion Functions");
			for (String type : CONVERSIONS.split(" ")) {
				conversions.addChild(new XQueryFunctionNode("xs:" + type + "(xs:anyAtomicType? $arg) as xs:" + type + "?",
					"xs:" + type + "($xs:anyAtomicType?-arg)", type, new String[] { "xs:anyAtomicType?" }));
			}
		}
		return conversions;
	}

	public static XQueryFunctionNode createXQueryFunctionRootNode(String label) {
		return new XQueryFunctionNode(label, null, null, null);
	}

	public static XQueryFunctionNode createXQueryFunctionGroupNode(String label) {
		return new XQueryFunctionNode(label, null, null, null);
	}

	/**
	 * Palette node of a declaration, "define external function p:f(xs:string $s , element $e) returns element()
	 * implemented by \"\"", "declare function p:f($s as xs:string) as xs:string" or a signature "p:f(xs:string $s) as T".
	 */
	public static XQueryFunctionNode createXQueryFunctionNode(String definition) {
		String text = definition.trim();
		int open = text.indexOf('(');
		int close = open;
		for (int depth = 0; close < text.length(); close++) {
			char c = text.charAt(close);
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				break;
			}
		}
		String name = text.substring(text.lastIndexOf(' ', open) + 1, open).trim();
		List<String> types = new ArrayList<String>();
		StringBuilder label = new StringBuilder(name).append('(');
		StringBuilder call = new StringBuilder(name).append('(');
		String params = text.substring(open + 1, Math.min(close, text.length())).trim();
		int start = 0;
		for (int i = 0, depth = 0; params.length() > 0 && i <= params.length(); i++) {
			char c = i < params.length() ? params.charAt(i) : ',';
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c != ',' || depth != 0) {
				continue;
			}
			String param = params.substring(start, i).trim();
			start = i + 1;
			String type, var;
			if (param.startsWith("$")) {
				int as = param.indexOf(" as ");
				var = (as < 0 ? param : param.substring(0, as)).substring(1).trim();
				type = as < 0 ? "item()*" : param.substring(as + 4).trim();
			} else {
				int dollar = param.indexOf('$');
				type = (dollar < 0 ? param : param.substring(0, dollar)).trim();
				var = dollar < 0 ? "arg" + types.size() : param.substring(dollar + 1).trim();
			}
			String sep = types.isEmpty() ? "" : ", ";
			types.add(type);
			label.append(sep).append(type).append(" $").append(var);
			call.append(sep).append('$').append(type).append('-').append(var);
		}
		String returnType = close + 1 < text.length() ? text.substring(close + 1).trim() : "";
		returnType = returnType.replaceFirst("^(returns|as)\\s+", "").replaceFirst("\\s*(implemented\\b.*|external\\b.*)$", "");
		label.append(')');
		if (returnType.length() > 0) {
			label.append(" as ").append(returnType);
		}
		return new XQueryFunctionNode(label.toString(), call.append(')').toString(), returnType, types.toArray(new String[0]));
	}

	/** The palette input: the built-in categories followed by the given ones. */
	public static XQueryFunctionNode[] addFunctionCategory(XQueryFunctionNode[] userCategories) {
		List<XQueryFunctionNode> all = new ArrayList<XQueryFunctionNode>(Arrays.asList(getBuiltinCategories()));
		all.add(getTypeConversionFunctions());
		all.addAll(Arrays.asList(userCategories));
		return all.toArray(new XQueryFunctionNode[0]);
	}

	private static synchronized XQueryFunctionNode[] getBuiltinCategories() {
		if (builtins == null) {
			List<XQueryFunctionNode> groups = new ArrayList<XQueryFunctionNode>();
			for (String entry : BUILTINS) {
				if (entry.startsWith("#")) {
					groups.add(createXQueryFunctionRootNode(entry.substring(1)));
				} else {
					groups.get(groups.size() - 1).addChild(createXQueryFunctionNode(entry));
				}
			}
			builtins = groups.toArray(new XQueryFunctionNode[0]);
		}
		return builtins;
	}
}
