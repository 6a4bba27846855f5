/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   the type system of one project over Apache XMLBeans. All .xsd files of the project are compiled together
   with compileXmlBeans (a Filer that writes nothing, so that Java type names exist); if that fails (e.g. a
   name defined in two files) each file is compiled with the files it imports or includes. The "mfl" flavor
   (BEA Format Builder) is not rebuilt: it has no types. One wrapper per XMLBeans component. */
package com.bea.wli.ide.typesystem.core.xsd;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.Filer;
import org.apache.xmlbeans.SchemaField;
import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaLocalAttribute;
import org.apache.xmlbeans.SchemaLocalElement;
import org.apache.xmlbeans.SchemaParticle;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.ImportDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.IncludeDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.RedefineDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

import com.bea.wli.ide.typesystem.core.ITypeSystemEvent;
import com.bea.wli.ide.typesystem.core.ITypeSystemListener;

public class XBeansTypeSystem implements IXSDTypeSystem {
	static final String XS = "http://www.w3.org/2001/XMLSchema";
	static final QName ANY_TYPE = new QName(XS, "anyType");
	private static final Filer NO_FILES = new Filer() {
		public OutputStream createBinaryFile(String name) {
			return OutputStream.nullOutputStream();
		}

		public Writer createSourceFile(String name, String encoding) {
			return Writer.nullWriter();
		}
	};
	private static XBeansTypeSystem builtin;

	private final IProject project;
	private final String flavor;
	private final List<ITypeSystemListener> listeners = new CopyOnWriteArrayList<ITypeSystemListener>();

	// the compiled state, replaced as a whole by build()
	private Map<IFile, SchemaTypeSystem> stsOf;
	private Map<IFile, String> namespaceOf = new HashMap<IFile, String>();
	private Map<QName, List<IFile>> elementFiles = new HashMap<QName, List<IFile>>();
	private Map<QName, List<IFile>> typeFiles = new HashMap<QName, List<IFile>>();
	private List<IXSDSchema> schemas = new ArrayList<IXSDSchema>();
	private final Map<Object, XBeansComponent> wrappers = new IdentityHashMap<Object, XBeansComponent>();
	private final Map<SchemaParticle, XBeansParticle> particles = new IdentityHashMap<SchemaParticle, XBeansParticle>();
	private final Map<String, XBeansComponent> javaTypes = new HashMap<String, XBeansComponent>();

	public XBeansTypeSystem(IProject project, String flavor) {
		this.project = project;
		this.flavor = flavor;
	}

	/** The XSD built-in types, and the Java types shown as simple types. */
	public static synchronized XBeansTypeSystem builtin() {
		if (builtin == null)
			builtin = new XBeansTypeSystem(null, "xsd");
		return builtin;
	}

	public IProject getProject() {
		return project;
	}

	public String getFlavor() {
		return flavor;
	}

	// ---- building

	private synchronized Map<IFile, SchemaTypeSystem> state() {
		if (stsOf == null)
			build();
		return stsOf;
	}

	/** (Re)compiles the project's schema files; returns the namespaces of each file before. */
	public synchronized Map<IFile, String> build() {
		Map<IFile, String> before = namespaceOf;
		final Map<IFile, SchemaDocument> docs = new LinkedHashMap<IFile, SchemaDocument>();
		if (project != null && project.isAccessible() && "xsd".equals(flavor)) {
			final List<IFile> files = new ArrayList<IFile>();
			try {
				project.accept(proxy -> {
					if (proxy.getType() == IResource.FILE && proxy.getName().toLowerCase().endsWith(".xsd") && !proxy.isDerived())
						files.add((IFile) proxy.requestResource());
					return !proxy.isDerived();
				}, IResource.NONE);
			} catch (CoreException e) {
			}
			files.sort((a, b) -> a.getFullPath().toString().compareTo(b.getFullPath().toString()));
			for (IFile f : files) {
				try (InputStream in = f.getContents(true)) {
					docs.put(f, SchemaDocument.Factory.parse(in, new XmlOptions().setLoadLineNumbers()
							.setDocumentSourceName(f.getFullPath().toString())));
				} catch (Exception e) {
				}
			}
		}
		Map<IFile, SchemaTypeSystem> compiled = new LinkedHashMap<IFile, SchemaTypeSystem>();
		SchemaTypeSystem all = compile(docs.values());
		for (IFile f : docs.keySet()) {
			SchemaTypeSystem sts = all != null ? all : compile(closure(f, docs));
			if (sts != null)
				compiled.put(f, sts);
		}
		stsOf = compiled;
		namespaceOf = new HashMap<IFile, String>();
		elementFiles = new HashMap<QName, List<IFile>>();
		typeFiles = new HashMap<QName, List<IFile>>();
		schemas = new ArrayList<IXSDSchema>();
		wrappers.clear();
		particles.clear();
		for (Map.Entry<IFile, SchemaDocument> e : docs.entrySet()) {
			String tns = e.getValue().getSchema().getTargetNamespace();
			namespaceOf.put(e.getKey(), tns == null ? "" : tns);
			if (compiled.containsKey(e.getKey()))
				schemas.add(new Schema(e.getKey()));
		}
		for (SchemaTypeSystem sts : new LinkedHashSet<SchemaTypeSystem>(compiled.values())) {
			for (SchemaGlobalElement ge : sts.globalElements())
				index(elementFiles, ge.getName(), file(ge.getSourceName()), sts);
			for (SchemaType t : sts.globalTypes())
				index(typeFiles, t.getName(), file(t.getSourceName()), sts);
		}
		return before;
	}

	private void index(Map<QName, List<IFile>> map, QName name, IFile file, SchemaTypeSystem sts) {
		if (file == null || stsOf.get(file) != sts)
			return;
		List<IFile> files = map.computeIfAbsent(name, k -> new ArrayList<IFile>());
		if (!files.contains(file))
			files.add(file);
	}

	private static SchemaTypeSystem compile(Collection<? extends XmlObject> docs) {
		if (docs.isEmpty())
			return null;
		XmlOptions options = new XmlOptions().setErrorListener(new ArrayList<XmlError>()).setCompileNoUpaRule()
				.setCompileNoPvrRule();
		try {
			return XmlBeans.compileXmlBeans(null, null, docs.toArray(new XmlObject[docs.size()]), null,
					XmlBeans.getBuiltinTypeSystem(), NO_FILES, options);
		} catch (Exception e) {
			return null;
		}
	}

	/** f and the files it imports, includes or redefines, transitively. */
	private static List<SchemaDocument> closure(IFile f, Map<IFile, SchemaDocument> docs) {
		Set<IFile> seen = new LinkedHashSet<IFile>();
		Deque<IFile> todo = new ArrayDeque<IFile>();
		todo.add(f);
		while (!todo.isEmpty()) {
			IFile g = todo.poll();
			if (!seen.add(g))
				continue;
			SchemaDocument.Schema s = docs.get(g).getSchema();
			for (ImportDocument.Import i : s.getImportArray())
				todo.addAll(resolve(g, i.getSchemaLocation(), i.getNamespace() == null ? "" : i.getNamespace(), docs));
			for (IncludeDocument.Include i : s.getIncludeArray())
				todo.addAll(resolve(g, i.getSchemaLocation(), null, docs));
			for (RedefineDocument.Redefine r : s.getRedefineArray())
				todo.addAll(resolve(g, r.getSchemaLocation(), null, docs));
		}
		List<SchemaDocument> result = new ArrayList<SchemaDocument>();
		for (IFile g : seen)
			result.add(docs.get(g));
		return result;
	}

	private static List<IFile> resolve(IFile from, String location, String namespace, Map<IFile, SchemaDocument> docs) {
		List<IFile> result = new ArrayList<IFile>();
		if (location != null && location.indexOf(':') < 0) {
			IFile target = from.getWorkspace().getRoot().getFile(from.getParent().getFullPath().append(location));
			if (docs.containsKey(target))
				result.add(target);
		}
		if (result.isEmpty() && namespace != null)
			for (Map.Entry<IFile, SchemaDocument> e : docs.entrySet()) {
				String tns = e.getValue().getSchema().getTargetNamespace();
				if (namespace.equals(tns == null ? "" : tns))
					result.add(e.getKey());
			}
		return result;
	}

	/** The workspace file of an XMLBeans source name. */
	IFile file(String sourceName) {
		if (project == null || sourceName == null || sourceName.length() == 0)
			return null;
		Path path = new Path(sourceName);
		return path.segmentCount() < 2 ? null : project.getWorkspace().getRoot().getFile(path);
	}

	// ---- change notification

	/** Called by TypeSystemCore when schema files of the project were added, changed or removed. */
	public void schemaFilesChanged(Map<IFile, Integer> changes) {
		Map<IFile, String> before;
		Map<IFile, String> after;
		synchronized (this) {
			if (stsOf == null)
				return;
			before = build();
			after = namespaceOf;
		}
		Set<String> removed = new HashSet<String>(before.values());
		removed.removeAll(after.values());
		boolean single = changes.size() == 1;
		for (Map.Entry<IFile, Integer> change : changes.entrySet()) {
			IFile f = change.getKey();
			Set<String> changed = new HashSet<String>();
			if (before.get(f) != null)
				changed.add(before.get(f));
			if (after.get(f) != null)
				changed.add(after.get(f));
			Event event = new Event(single ? f : null, changed, removed);
			for (ITypeSystemListener l : listeners) {
				if (!single)
					l.typeSystemChanged(event);
				else if (change.getValue() == 1)
					l.fileAdded(event);
				else if (change.getValue() == 2)
					l.fileRemoved(event);
				else
					l.fileChanged(event);
			}
			if (!single)
				break;
		}
	}

	private static class Event implements ITypeSystemEvent {
		private final IFile file;
		private final Collection<String> changed, removed;

		Event(IFile file, Collection<String> changed, Collection<String> removed) {
			this.file = file;
			this.changed = changed;
			this.removed = removed;
		}

		public IFile getFile() {
			return file;
		}

		public Collection<String> getChangedNamespaces() {
			return changed;
		}

		public Collection<String> getRemovedNamespaces() {
			return removed;
		}
	}

	public void addListener(ITypeSystemListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(ITypeSystemListener listener) {
		listeners.remove(listener);
	}

	// ---- lookups

	private synchronized SchemaTypeSystem stsFor(Map<QName, List<IFile>> index, QName name, IFile file) {
		List<IFile> files = name == null ? null : index.get(name);
		if (files == null)
			return null;
		return state().get(file != null && files.contains(file) ? file : files.get(0));
	}

	public IXSDElement findGlobalElement(QName name, IFile file) {
		state();
		SchemaTypeSystem sts = stsFor(elementFiles, name, file);
		return sts == null ? null : element(sts.findElement(name));
	}

	public IXSDType findGlobalType(QName name, IFile file) {
		state();
		SchemaTypeSystem sts = stsFor(typeFiles, name, file);
		return type(sts == null ? XmlBeans.getBuiltinTypeSystem().findType(name) : sts.findType(name));
	}

	public IXSDType getBuiltinType(QName name) {
		return type(XmlBeans.getBuiltinTypeSystem().findType(name));
	}

	public IXSDElement findLocalElement(IQNamePath path, IFile file) {
		if (path == null || path.componentCount() == 0)
			return null;
		IXSDElement root = findGlobalElement(path.firstComponent(), file);
		return root == null ? null : descend(((XBeansElement) root).decl.getType(), path, root);
	}

	public IXSDElement findComplexTypeLocalElement(IQNamePath path, IFile file) {
		if (path == null || path.componentCount() < 2)
			return null;
		state();
		SchemaTypeSystem sts = stsFor(typeFiles, path.firstComponent(), file);
		return sts == null ? null : descend(sts.findType(path.firstComponent()), path, null);
	}

	/** Follows path (from its second step on) through the element content of type. */
	private IXSDElement descend(SchemaType type, IQNamePath path, IXSDElement start) {
		IXSDElement current = start;
		for (int i = 1; i < path.componentCount(); i++) {
			SchemaParticle p = type == null ? null : findElementParticle(type.getContentModel(), path.componentAt(i));
			if (p == null)
				return null;
			current = localElement((SchemaLocalElement) p, type);
			type = p.getType();
		}
		return current;
	}

	private static SchemaParticle findElementParticle(SchemaParticle p, QName name) {
		if (p == null)
			return null;
		if (p.getParticleType() == SchemaParticle.ELEMENT)
			return p.getName().equals(name) ? p : null;
		SchemaParticle[] children = p.getParticleChildren();
		for (int i = 0; children != null && i < children.length; i++) {
			SchemaParticle found = findElementParticle(children[i], name);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Collection<IFile> orNull(Collection<IFile> files) {
		return files == null || files.isEmpty() ? null : new ArrayList<IFile>(files);
	}

	public synchronized Collection<IFile> findLocationsOfGlobalElement(QName name) {
		state();
		return orNull(elementFiles.get(name));
	}

	public synchronized Collection<IFile> findLocationsOfGlobalType(QName name) {
		state();
		return orNull(typeFiles.get(name));
	}

	public Collection<IFile> findLocationsOfLocalElement(IQNamePath path) {
		List<IFile> result = new ArrayList<IFile>();
		Collection<IFile> roots = path == null ? null : findLocationsOfGlobalElement(path.firstComponent());
		for (IFile f : roots == null ? Collections.<IFile>emptyList() : roots)
			if (findLocalElement(path, f) != null)
				result.add(f);
		return orNull(result);
	}

	public Collection<IFile> findLocationsOfComplexTypeElement(IQNamePath path) {
		List<IFile> result = new ArrayList<IFile>();
		Collection<IFile> roots = path == null ? null : findLocationsOfGlobalType(path.firstComponent());
		for (IFile f : roots == null ? Collections.<IFile>emptyList() : roots)
			if (findComplexTypeLocalElement(path, f) != null)
				result.add(f);
		return orNull(result);
	}

	public synchronized boolean needsLocationInfo() {
		state();
		for (List<IFile> files : elementFiles.values())
			if (files.size() > 1)
				return true;
		for (List<IFile> files : typeFiles.values())
			if (files.size() > 1)
				return true;
		return false;
	}

	public synchronized Collection<IXSDSchema> getSchemas() {
		state();
		return Collections.unmodifiableList(schemas);
	}

	/** The global elements, then the global types, that file defines. */
	synchronized List<IXSDComponent> globalComponents(IFile file) {
		List<IXSDComponent> result = new ArrayList<IXSDComponent>();
		SchemaTypeSystem sts = state().get(file);
		if (sts == null)
			return result;
		for (SchemaGlobalElement ge : sts.globalElements())
			if (file.equals(file(ge.getSourceName())))
				result.add(element(ge));
		for (SchemaType t : sts.globalTypes())
			if (file.equals(file(t.getSourceName())))
				result.add(type(t));
		return result;
	}

	private class Schema implements IXSDSchema {
		private final IFile file;

		Schema(IFile file) {
			this.file = file;
		}

		public IFile getFile() {
			return file;
		}

		public List<IXSDComponent> getGlobalComponents() {
			return globalComponents(file);
		}

		public String toString() {
			return file.getName();
		}
	}

	// ---- Java class names

	/** The component whose Java type name is name: Java types, XMLBeans classes, arrays of them. */
	public IXSDComponent findByJavaTypeName(String name) {
		if (name == null)
			return null;
		XBeansComponent java = builtin().javaType(name);
		if (java != null)
			return java;
		if (name.endsWith("[]")) {
			IXSDComponent c = findByJavaTypeName(name.substring(0, name.length() - 2));
			return c == null ? null : wrapArray(c);
		}
		if ("com.bea.xml.XmlObjectList".equals(name))
			return builtin().xmlObjectList();
		SchemaType t = null;
		for (SchemaTypeSystem sts : new LinkedHashSet<SchemaTypeSystem>(state().values()))
			if ((t = sts.typeForClassname(name)) != null)
				break;
		if (t == null)
			return type(XmlBeans.getBuiltinTypeSystem().typeForClassname(name));
		SchemaTypeSystem home = state().get(file(t.getSourceName()));
		if (home != null && home != t.getTypeSystem() && home.typeForClassname(name) != null)
			t = home.typeForClassname(name);
		if (t.isDocumentType())
			return element(t.getTypeSystem().findElement(t.getDocumentElementName()));
		SchemaField field = t.getContainerField();
		if (t.isAnonymousType() && field instanceof SchemaGlobalElement)
			return element((SchemaGlobalElement) field);
		if (t.isAnonymousType() && field instanceof SchemaLocalElement && t.getOuterType() != null)
			return localElement((SchemaLocalElement) field, t.getOuterType());
		return type(t);
	}

	public static IXSDComponent wrapArray(IXSDComponent component) {
		return component instanceof XBeansComponent ? ((XBeansComponent) component).asArray() : component;
	}

	// ---- wrappers, one per XMLBeans component

	synchronized XBeansType type(SchemaType t) {
		if (t == null)
			return null;
		XBeansComponent w = wrappers.get(t);
		if (w == null)
			wrappers.put(t, w = t.isSimpleType() ? new XBeansSimpleType(this, t) : new XBeansComplexType(this, t));
		return (XBeansType) w;
	}

	synchronized XBeansElement element(SchemaGlobalElement e) {
		if (e == null)
			return null;
		XBeansComponent w = wrappers.get(e);
		if (w == null)
			wrappers.put(e, w = new XBeansElement(this, e, null));
		return (XBeansElement) w;
	}

	/** A local element of the content model of owner. */
	synchronized XBeansElement localElement(SchemaLocalElement e, SchemaType owner) {
		XBeansComponent w = wrappers.get(e);
		if (w == null)
			wrappers.put(e, w = new XBeansElement(this, e, owner));
		return (XBeansElement) w;
	}

	synchronized XBeansAttribute attribute(SchemaLocalAttribute a, SchemaType owner) {
		XBeansComponent w = wrappers.get(a);
		if (w == null)
			wrappers.put(a, w = new XBeansAttribute(this, a, owner));
		return (XBeansAttribute) w;
	}

	synchronized XBeansParticle particle(SchemaParticle p, SchemaType owner) {
		if (p == null)
			return null;
		XBeansParticle w = particles.get(p);
		if (w == null)
			particles.put(p, w = new XBeansParticle(this, p, owner));
		return w;
	}

	// ---- Java types (only in the built-in type system)

	private static final String[][] JAVA_TYPES = {
		{ "int", "int" }, { "java.lang.Integer", "int" }, { "long", "long" }, { "java.lang.Long", "long" },
		{ "short", "short" }, { "java.lang.Short", "short" }, { "byte", "byte" }, { "java.lang.Byte", "byte" },
		{ "boolean", "boolean" }, { "java.lang.Boolean", "boolean" }, { "float", "float" },
		{ "java.lang.Float", "float" }, { "double", "double" }, { "java.lang.Double", "double" },
		{ "char", "string" }, { "java.lang.Character", "string" }, { "java.lang.String", "string" },
		{ "java.math.BigDecimal", "decimal" }, { "java.math.BigInteger", "integer" },
		{ "java.util.Calendar", "dateTime" }, { "java.util.Date", "dateTime" }, { "byte[]", "base64Binary" },
		{ "javax.xml.namespace.QName", "QName" } };

	/** The Java type names shown as simple types, in display order. */
	public static List<String> javaTypeNames() {
		List<String> names = new ArrayList<String>();
		for (String[] entry : JAVA_TYPES)
			names.add(entry[0]);
		return names;
	}

	synchronized XBeansComponent javaType(String name) {
		if (this != builtin())
			return builtin().javaType(name);
		XBeansComponent c = javaTypes.get(name);
		for (int i = 0; c == null && i < JAVA_TYPES.length; i++)
			if (JAVA_TYPES[i][0].equals(name))
				javaTypes.put(name, c = new JavaType(name, type(XmlBeans.getBuiltinTypeSystem().findType(new QName(XS, JAVA_TYPES[i][1])))));
		return c;
	}

	synchronized XBeansComponent xmlObjectList() {
		XBeansComponent c = javaTypes.get("com.bea.xml.XmlObjectList");
		if (c == null)
			javaTypes.put("com.bea.xml.XmlObjectList", c = new XBeansElement(this, null, null));
		return c;
	}

	public String toString() {
		return "XBeansTypeSystem(" + (project == null ? "built-in" : project.getName()) + ", " + flavor + ")";
	}

	/** The XMLBeans document type this type system compiled for a global element, else null. */
	public static SchemaType documentType(IXSDElement element) {
		return element instanceof XBeansElement && element.isGlobal() ? ((XBeansElement) element).documentType() : null;
	}
}
