/* Stand-in for the maker's XQuery runtime (com.bea.wli.ide.xquery.core.engine.runtime), which can't be had:
   runs the Test view's query on Saxon-HE. The DTF functions declared `external` become Saxon extension
   functions calling the project's Java class, and the mapper's group-by (distinct-values over <group-key>
   elements) keeps the distinct elements, as the BEA engine did. */
package com.bea.wli.ide.xquery.core.engine.runtime;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class XQueryProcessor
{
	public interface IVariable
	{
		int getType();
		String getName();
		Object getValue();
	}

	private static final String FN = "http://www.w3.org/2005/xpath-functions";
	private static final String GROUP_NS = "urn:bea:mapper:group";
	private static final Pattern GROUP = Pattern.compile("(?:fn:)?distinct-values\\((?=\\s*for\\s)");
	private static final Pattern EXT = Pattern.compile(
		"declare\\s+function\\s+([\\w.-]+)\\s*\\(([^)]*)\\)");
	private static final Pattern DTF = Pattern.compile("bea:dtfFile-class\\s+type=\"([^\"]+)\"");
	private static final ItemType[] TYPES = { null, ItemType.BOOLEAN, ItemType.INT, ItemType.FLOAT,
		ItemType.DOUBLE, ItemType.LONG, ItemType.STRING, ItemType.DATE_TIME, null, ItemType.BYTE,
		ItemType.SHORT, ItemType.DATE };
	private static final SequenceType ANY =
		SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ZERO_OR_MORE);

	private int _errorType;
	private Object _result;
	private String _message;

	public Object execute(String extDecls, IResource xqFile, String query, IVariable[] variables)
	{
		_errorType = 0;
		_result = null;
		_message = null;
		try {
			Processor proc = new Processor(false);
			DocumentBuilder builder = proc.newDocumentBuilder();
			proc.registerExtensionFunction(groupDistinct());
			if (extDecls != null && extDecls.trim().length() > 0)
				registerJavaFunctions(proc, builder, extDecls, xqFile, query);
			XQueryCompiler compiler = proc.newXQueryCompiler();
			if (xqFile != null && xqFile.getLocationURI() != null)
				compiler.setBaseURI(xqFile.getLocationURI());
			String text = GROUP.matcher(query).replaceAll("Q{" + GROUP_NS + "}group-distinct(");
			XQueryEvaluator eval = compiler.compile(text).load();
			for (IVariable var : variables) {
				String value = (String)var.getValue();
				if (value == null || value.length() == 0)
					continue;
				XdmValue xdm;
				if (var.getType() > 0 && var.getType() < TYPES.length && TYPES[var.getType()] != null)
					xdm = new XdmAtomicValue(value, TYPES[var.getType()]);
				else
					xdm = documentElement(builder.build(new StreamSource(new StringReader(value))));
				eval.setExternalVariable(new QName(var.getName()), xdm);
			}
			Serializer out = proc.newSerializer();
			out.setOutputProperty(Serializer.Property.INDENT, "yes");
			out.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			out.setOutputWriter(sw);
			out.serializeXdmValue(eval.evaluate());
			_result = sw.toString();
		} catch (SaxonApiException e) {
			_message = e.getMessage();
			_errorType = e.getErrorCode() != null && "XPDY0002".equals(e.getErrorCode().getLocalName())
				&& _message != null && _message.contains("parameter") ? 1 : 3;
		} catch (Throwable t) {
			_message = t.getMessage();
			_errorType = 2;
		}
		return _result;
	}

	public int getErrorType()
	{
		return _errorType;
	}

	public Object getExecutionResult()
	{
		return _result;
	}

	public String getExceptionMessage()
	{
		return _message;
	}

	private static XdmValue documentElement(XdmNode doc)
	{
		for (XdmNode child : doc.children())
			if (child.getNodeKind() == XdmNodeKind.ELEMENT)
				return child;
		return doc;
	}

	// distinct-values() that keeps distinct <group-key> elements (compared by their XML) instead of atomizing them
	private static ExtensionFunction groupDistinct()
	{
		return new Fn(new QName(GROUP_NS, "group-distinct"), 1) {
			public XdmValue call(XdmValue[] args) throws SaxonApiException
			{
				Map<Object, XdmItem> seen = new LinkedHashMap<Object, XdmItem>();
				for (XdmItem item : args[0]) {
					if (item.isNode() && ((XdmNode)item).getNodeKind() == XdmNodeKind.ELEMENT
							&& "group-key".equals(((XdmNode)item).getNodeName().getLocalName()))
						seen.putIfAbsent("<" + item.toString(), item);
					else for (XdmItem a : item.isNode() ? ((XdmNode)item).getTypedValue() : item)
						seen.putIfAbsent(((XdmAtomicValue)a).getUnderlyingValue().asMapKey(), a);
				}
				return new XdmValue(seen.values());
			}
		};
	}

	// one extension function per `declare function name(...) ... external;` of the DTF class named by the pragma
	private static void registerJavaFunctions(Processor proc, final DocumentBuilder builder, String extDecls,
			IResource xqFile, String query) throws Exception
	{
		Matcher dtf = DTF.matcher(query);
		if (!dtf.find())
			return;
		ClassLoader loader = XQueryProcessor.class.getClassLoader();
		if (xqFile != null) {
			IJavaProject jp = JavaCore.create(xqFile.getProject());
			File dir = xqFile.getWorkspace().getRoot().findMember(jp.getOutputLocation()).getLocation().toFile();
			loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, loader);
		}
		Class<?> cls = Class.forName(dtf.group(1), true, loader);
		Matcher m = EXT.matcher(extDecls);
		while (m.find()) {
			String name = m.group(1);
			int arity = m.group(2).trim().length() == 0 ? 0 : m.group(2).split(",").length;
			Method method = null;
			for (Method cand : cls.getMethods())
				if (cand.getName().equals(name) && cand.getParameterTypes().length == arity)
					method = cand;
			if (method == null)
				throw new NoSuchMethodException(cls.getName() + "." + name);
			final Method target = method;
			final Object instance = Modifier.isStatic(method.getModifiers()) ? null
				: cls.getDeclaredConstructor().newInstance();
			proc.registerExtensionFunction(new Fn(new QName(FN, name), arity) {
				public XdmValue call(XdmValue[] args) throws SaxonApiException
				{
					try {
						Object[] params = new Object[args.length];
						for (int i = 0; i < args.length; i++)
							params[i] = toJava(args[i], target.getParameterTypes()[i]);
						return toXdm(target.invoke(instance, params), builder);
					} catch (SaxonApiException e) {
						throw e;
					} catch (Exception e) {
						Throwable c = e.getCause() != null ? e.getCause() : e;
						throw new SaxonApiException(target.getName() + ": " + c, c);
					}
				}
			});
		}
	}

	private static Object toJava(XdmValue value, Class<?> type) throws Exception
	{
		if (XmlObject.class.isAssignableFrom(type)) {
			if (value.size() == 0)
				return null;
			SchemaType st = (SchemaType)type.getField("type").get(null);
			return XmlBeans.typeLoaderForClassLoader(type.getClassLoader()).parse(
				NodeOverNodeInfo.wrap(((XdmNode)value.itemAt(0)).getUnderlyingNode()), st, null);
		}
		if (value.size() == 0)
			return null;
		String s = value.itemAt(0).getStringValue();
		if (type == String.class || type == Object.class)
			return s;
		if (type == boolean.class || type == Boolean.class)
			return s.equals("true") || s.equals("1");
		if (type == char.class || type == Character.class)
			return s.charAt(0);
		Class<?> box = type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
		return box.getMethod("valueOf", String.class).invoke(null, s.trim());
	}

	private static XdmValue toXdm(Object result, DocumentBuilder builder) throws SaxonApiException
	{
		if (result == null)
			return XdmEmptySequence.getInstance();
		if (result instanceof XmlObject) {
			XdmNode doc = builder.build(new DOMSource(((XmlObject)result).newDomNode()));
			List<XdmItem> items = new ArrayList<XdmItem>();
			for (XdmNode child : doc.children())
				items.add(child);
			return new XdmValue(items);
		}
		return XdmAtomicValue.makeAtomicValue(result);
	}

	private static abstract class Fn implements ExtensionFunction
	{
		private final QName _name;
		private final SequenceType[] _args;

		Fn(QName name, int arity)
		{
			_name = name;
			_args = new SequenceType[arity];
			java.util.Arrays.fill(_args, ANY);
		}

		public QName getName()
		{
			return _name;
		}

		public SequenceType getResultType()
		{
			return ANY;
		}

		public SequenceType[] getArgumentTypes()
		{
			return _args;
		}
	}
}
