package workshop.xml.mapper.common.model.api;

import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;
import com.bea.wli.ide.typesystem.core.xsd.IXSDAttribute;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.typesystem.core.xsd.QNamePath;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Class describing a single type used in a transform. This class serves as a metadata wrapper for a single type entry, 
 * be that a Java or XML related type. It serves as the intermediate object in the type lookup mechanism.
 * 
 *
 */
public class TransformType {
	
	/**
	 * Global Element
	 */	
	public final static int GLOBAL_ELEMENT= 1;
	/**
	 * Global Type
	 */
	public final static int GLOBAL_TYPE= GLOBAL_ELEMENT + 1;
	/**
	 * Local Element
	 */
	public final static int LOCAL_ELEMENT_OF_ELEMENT= GLOBAL_ELEMENT + 2;
	/**
	 * Local Element of a complex type
	 */
	public final static int LOCAL_ELEMENT_OF_COMPLEX_TYPE= GLOBAL_ELEMENT + 3;
	/**
	 * MFL Element
	 */
	public final static int MFL_ELEMENT= GLOBAL_ELEMENT + 4;
	/**
	 * Java Type
	 */
	public final static int JAVA_TYPE= GLOBAL_ELEMENT + 5;
	
	/**
	 * Built in simple type. This is looked up like <code>GLOBAL_TYPE</code>
	 */
	public final static int BUILTIN_SIMPLE_TYPE= GLOBAL_ELEMENT + 6;
	
	/**
	 * The origin codes run from 1 to 8. ANY_TYPE is resolved like GLOBAL_TYPE in component(), but
	 * getTypePragmaQName has no case for it and returns "".
	 */
	public final static int ANY_TYPE = GLOBAL_ELEMENT + 7;
	
	
	/**
	 * getTypePragmaQName picks one parameter/return pair from these strings for each of six
	 * origins.
	 */
	public static final String SCHEMA_TYPE_PARAMETER_QNAME = "bea:schema-type-parameter";
	public static final String SCHEMA_TYPE_RETURN_QNAME = "bea:schema-type-return";
	public static final String COMPLEX_TYPE_PARAMETER_QNAME = "bea:complex-type-parameter";
	public static final String COMPLEX_TYPE_RETURN_QNAME = "bea:complex-type-return";
	public static final String JAVA_TYPE_PARAMETER_QNAME = "bea:java-type-parameter";
	public static final String JAVA_TYPE_RETURN_QNAME = "bea:java-type-return";
	public static final String LOCAL_ELEMENT_PARAMETER_QNAME = "bea:local-element-parameter";
	public static final String LOCAL_ELEMENT_RETURN_QNAME = "bea:local-element-return";
	public static final String LOCAL_ELEMENT_COMPLEX_PARAMETER_QNAME = "bea:local-element-complex-parameter";
	public static final String LOCAL_ELEMENT_COMPLEX_RETURN_QNAME = "bea:local-element-complex-return";
	public static final String MFL_PARAMETER_QNAME = "bea:mfl-element-parameter";
	public static final String MFL_RETURN_QNAME = "bea:mfl-element-return";
	public static final String DTF_FILE_TYPE = "bea:dtfFile-class";
	public static final String GLOBAL_ELEMENT_ANY_QNAME = "bea:global-element-any";
	public static final String LOCAL_ELEMENT_ANY_QNAME = "bea:local-element-any";
	public static final String LOCAL_ELEMENT_COMPLEX_ANY_QNAME = "bea:local-element-complex-any";
	public static final String GLOBAL_ELEMENT_PARAMETER_QNAME = "bea:global-element-parameter";
	public static final String GLOBAL_ELEMENT_RETURN_QNAME = "bea:global-element-return";
	

	public static final String PARAMETER_ATTRIBUTE = "parameter";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String NAMESPACE_ATTRIBUTE = "namespace";
	public static final String ANY_ATTRIBUTE = "any";
	public static final String ELEMENT_ATTRIBUTE = "element";
	public static final String SIDE_OF_ORIGIN = "side";
	public static final String LOCATION_ATTRIBUTE = "location";

	
	/**
	 * Holds one component for global, MFL and Java types and a multi-step path for local elements.
	 * assignNamespacePrefix replaces it with a new path rather than changing it in place.
	 */
	private IQNamePath typeQNamePath;

	private int typeOrigin;
	/**
	 * When non-null, this short-circuits getTypeName, getJavaTypeName and component(), so no
	 * schema lookup happens.
	 */
	String javaTypeName;

	/**
	 * May be null. Only "*" and "+" make isArray true, and getOccurrence reports null as "".
	 */
	private String occurrence;

	private IFile file;
	
	/**
	 * For JAVA_TYPE the qname's local part is kept as the Java type name, so later lookups go by
	 * Java name instead of by schema.
	 */
	TransformType(QName typeQName,IFile file,int typeOrigin, String occurrence) {
		this.typeQNamePath = new QNamePath(new QName[]{typeQName});
		this.typeOrigin = typeOrigin;
		this.occurrence= occurrence;
		this.file = file;
		if (typeOrigin == JAVA_TYPE) {
			javaTypeName = typeQName.getLocalPart();
		}
	}
	
	/**
	 * Always makes a JAVA_TYPE. A name ending in "[]", such as "int[]", sets occurrence to "*";
	 * any other name leaves it null. A null javaTypeName throws NullPointerException at endsWith.
	 */
	TransformType(QName typeQName, IFile file,String javaTypeName) {
		this.typeQNamePath = new QNamePath(new QName[]{typeQName});
		this.file = file;
		this.typeOrigin = JAVA_TYPE;
		this.javaTypeName = javaTypeName;
		if (javaTypeName.endsWith("[]")) {
			occurrence = "*";
		}
	}
	

	/**
	 * Takes a full path, as local elements need. javaTypeName is never set here, even when type is
	 * JAVA_TYPE.
	 */
	TransformType(IQNamePath typeQNamePath, IFile file,int type, String occurrence) {
		this.typeQNamePath = typeQNamePath;
		this.file = file;
		this.typeOrigin = type;
		this.occurrence= occurrence;
	}
	/**
	 * 
	 * Returns the origin of this type, one of the type origin constants of this class.
	 */
	public int getTypeOrigin() {
		return typeOrigin;
	}
	/**
	 * Returns the pragma for this type which will indicate if this transform type is a "return" type or "parameter" type.
	 * 
	 * @param parameter indicated whether or not this transform type is a parameter or return type
	 * @return String pragma depict the parameter or return status of this type in the transform 
	 */
	public String getTypePragmaQName(boolean parameter){
		switch(getTypeOrigin()){
		case TransformType.GLOBAL_ELEMENT:
			return parameter? TransformType.GLOBAL_ELEMENT_PARAMETER_QNAME : GLOBAL_ELEMENT_RETURN_QNAME;
		case TransformType.GLOBAL_TYPE:
			return parameter? TransformType.SCHEMA_TYPE_PARAMETER_QNAME : TransformType.SCHEMA_TYPE_RETURN_QNAME; 
		case TransformType.MFL_ELEMENT:
			return parameter? TransformType.MFL_PARAMETER_QNAME : TransformType.MFL_RETURN_QNAME; 
		case TransformType.JAVA_TYPE:
			return parameter? TransformType.JAVA_TYPE_PARAMETER_QNAME : TransformType.JAVA_TYPE_RETURN_QNAME;
		case TransformType.LOCAL_ELEMENT_OF_ELEMENT:
			return parameter? TransformType.LOCAL_ELEMENT_PARAMETER_QNAME : TransformType.LOCAL_ELEMENT_RETURN_QNAME;
		case TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE:
			return parameter? TransformType.LOCAL_ELEMENT_COMPLEX_PARAMETER_QNAME : TransformType.LOCAL_ELEMENT_COMPLEX_RETURN_QNAME;
		default:
			return "";
		}
	}
	/**
	 * 
	 * Returns the last component of this type's qname path, or null if there is no path.
	 *  
	 */
	public QName getQName() {
		// For a path a/b/c this gives c, which is the key for global lookups and for most cases of
		// equals.
		return typeQNamePath!= null ? typeQNamePath.lastComponent() : null;
	}
	
	public IQNamePath getQNamePath(){
		return typeQNamePath;
	}
	
	/**
	 * 
	 * Returns the occurrence of this type, or "" if none is set.
	 */
	public String getOccurrence() {
		return occurrence == null ? "" : occurrence;
	}
	
	public IFile getSourceFile(){
		return file;
	}
	
	public String getTypeName() {
		if (javaTypeName != null) {
			return javaTypeName;
		}
		if (typeQNamePath == null) {
			return "";
		}
		// The loop stops only when subPath(1) returns null, which marks the end of the path. For
		// the path {p:Order, item} the result is "p:Order/item".
		IQNamePath name_path = typeQNamePath;
		
		String retval = "";
		while (name_path != null){
			QName component = name_path.firstComponent();
			// MFL names are built from the first component alone, as local@namespace, and the rest
			// of the path is ignored.
			if (typeOrigin == TransformType.MFL_ELEMENT){
				return component.getLocalPart() + "@" + component.getNamespaceURI();
			}
			// A null or empty prefix leaves the bare local part, so names look unprefixed until
			// assignNamespacePrefix has run.
			int length = component.getPrefix() != null? component.getPrefix().length() : 0;
			retval += (length != 0? component.getPrefix()+":"+component.getLocalPart() : component.getLocalPart());
			name_path = name_path.subPath(1);
			if (name_path != null){
				retval += "/";
			}
		}
		
		return retval;
		
	}
	
	/**
	 * Only global elements and MFL elements report true. Every other origin, Java included,
	 * reports false.
	 */
	public boolean validateable(){
		if (typeOrigin == GLOBAL_ELEMENT || typeOrigin == MFL_ELEMENT){
			return true;
		}
		return false;
	}
	
	private boolean isArray(){
		if ("*".equals(occurrence) || "+".equals(occurrence))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	/**
	 * Without a stored Java name, the name comes from the resolved schema component. It is null
	 * when component() finds nothing.
	 */
	public String getJavaTypeName(IProject project) {
		if (javaTypeName != null) {
			return javaTypeName;
		}
		IXSDComponent component= component(project);
		if (component == null) {
			return null;
		} else {
			return component.getJavaTypeName(true);
		}
	}
	
	/**
	 * Resolves this type through the project's "xsd" type system by origin, or through the "mfl"
	 * one for MFL. If the xsd system is missing it returns null for every non-Java origin, MFL
	 * included.
	 */
	public IXSDComponent component(IProject project){
		if (javaTypeName != null) {
			return TypeSystemCore.findByJavaTypeName(project, javaTypeName);
		}
		IXSDTypeSystem xsd_ts = TypeSystemCore.getXSDTypeSystem(project,"xsd");
		if (xsd_ts == null){
			return null;
		}
		IXSDComponent base = null;
    	switch (this.typeOrigin) {
    	case GLOBAL_ELEMENT:
    		base= xsd_ts.findGlobalElement(getQName(),file);
    		break;
    	case GLOBAL_TYPE:
    	case ANY_TYPE :
    	case BUILTIN_SIMPLE_TYPE:
    		base= xsd_ts.findGlobalType(getQName(),file);
    		break;
    	case LOCAL_ELEMENT_OF_ELEMENT: 
    		base= xsd_ts.findLocalElement(getQNamePath(),file);
    		break;
    	case LOCAL_ELEMENT_OF_COMPLEX_TYPE: //"bea:local-element-complex"
    		base= xsd_ts.findComplexTypeLocalElement(getQNamePath(),file);
    		break;
    	case MFL_ELEMENT:
    		IXSDTypeSystem mfl_ts = TypeSystemCore.getXSDTypeSystem(project,"mfl");
    		base= mfl_ts.findGlobalElement(getQName(), file);
    		break;
    	case JAVA_TYPE:
    	default:
    		break;
    	}
    	// Wrapping happens only after a component is found. Java types return before this point,
    	// so their "*" occurrence is not applied here.
    	if (base != null && isArray()) {
    		base = TypeSystemCore.wrapArray(base);
    	}
		return base;
	}

	
	/**
	 * MFL types add nothing. Otherwise each non-empty component URI is added, then the schema
	 * component's element and type namespaces.
	 */
	public void collectNamespaces(Set namespaces, IProject project) {
		if (typeOrigin == MFL_ELEMENT) {
			return;
		}
		QName[] components = typeQNamePath.components();
		for (int i = 0; i < components.length; i++) {
			String namespaceUri = components[i].getNamespaceURI();
			// An empty namespace URI means no namespace in QName, so it is not collected.
			if (!"".equals(namespaceUri)) {
				namespaces.add(namespaceUri);
			}
		}
		IXSDComponent comp = TransformTypeFactory.getSchemaComponentForType(this,project);
		if (comp != null) {
			// Each call starts a fresh visited set, which the private overloads share to stop
			// recursing into a content model twice.
			Set visited = new HashSet();
			if (comp instanceof IXSDElement) {
				collectNamespaces((IXSDElement) comp, namespaces,visited);
			} else if (comp instanceof IXSDComplexType) {
				collectNamespaces((IXSDComplexType) comp, namespaces,visited);
			}
		}
	}
	
	/**
	 * Builds a copied component array so the old path is not altered, then installs a new path. A
	 * URI the map gives no prefix for keeps its original component.
	 */
	public void assignNamespacePrefix(NamespaceMap map) {
		String prefix;
		QName[] newComponents= new QName[typeQNamePath.components().length];
		System.arraycopy(typeQNamePath.components(), 0, newComponents, 0, typeQNamePath.components().length);
		for (int i = 0; i < newComponents.length; i++) {
			QName qname = newComponents[i];
			prefix = "";
			prefix = map.getPrefix(qname.getNamespaceURI());
			if (prefix != null) {
				newComponents[i] = new QName(qname
						.getNamespaceURI(), qname.getLocalPart(), prefix);
			}
		}
		typeQNamePath = new QNamePath(newComponents);
	}

	/**
	 * Origins compare first. Local elements then need equal full paths, the other listed origins
	 * need equal last qnames, and unknown origins skip this step. Occurrence decides last, with
	 * null matching "". QName equality ignores prefixes, so assignNamespacePrefix does not change
	 * the result.
	 */
	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof TransformType))
		{
			return false;
		}
		TransformType tt = (TransformType)o;
		if(getTypeOrigin() != tt.getTypeOrigin())
		{
			return false;
		}
		switch(getTypeOrigin())
		{
		case TransformType.GLOBAL_ELEMENT:
		case TransformType.GLOBAL_TYPE:
		case TransformType.MFL_ELEMENT:
		case TransformType.JAVA_TYPE:
		case TransformType.BUILTIN_SIMPLE_TYPE:
		case TransformType.ANY_TYPE:
			if(!getQName().equals(tt.getQName()))
			{
				return false;
			}
			break;
		case TransformType.LOCAL_ELEMENT_OF_ELEMENT:
		case TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE:
			if(!getQNamePath().equals(tt.getQNamePath()))
			{
				return false;
			}
			break;
		default:
			break;
		
		}
		return getOccurrence().equals(tt.getOccurrence());
	}
	
	/**
	 * Adds the element's namespace, then descends only when its type is complex. Simple-typed
	 * elements end the walk here.
	 */
	private void collectNamespaces(IXSDElement child, Set result, Set visited) {
		if (child.getNamespace() != null && child.getNamespace().length() > 0
				&& !result.contains(child.getNamespace())) {
			result.add(child.getNamespace());
		}
		if (child.getType() instanceof IXSDComplexType) {
			collectNamespaces((IXSDComplexType) child.getType(), result,visited);
		}
	}

	/**
	 * Recurses through nested sequence, choice and all groups, handling each element child. Any
	 * other particle kind is passed over.
	 */
	private void collectNamespaces(IXSDParticle particle, Set result, Set visited) {
		List children = particle.getChildren();
		for (Iterator i = children.iterator(); i.hasNext();) {
			IXSDParticle child = (IXSDParticle) i.next();
			if (child.getType() == IXSDParticle.ELEMENT) {
				collectNamespaces(child.getXSDElement(), result,visited);
			} else if ((child.getType() == IXSDParticle.SEQUENCE)
					|| (child.getType() == IXSDParticle.CHOICE)
					|| (child.getType() == IXSDParticle.ALL)) {
				collectNamespaces(child, result,visited);
			}
		}
	}

	/**
	 * The type's own namespace and its attribute namespaces are gathered before the content model.
	 * These come before the visited check, which is harmless because the result set ignores
	 * repeats.
	 */
	private void collectNamespaces(IXSDComplexType type, Set result,Set visited) {
		if (type.getNamespace() != null && type.getNamespace().length() > 0
				&& !result.contains(type.getNamespace())) {
			result.add(type.getNamespace());
		}
		List attributes = type.getAttributes();
		for (int i = 0; i < attributes.size(); i++) {
			IXSDAttribute attribute = (IXSDAttribute) attributes.get(i);
			if (attribute.getNamespace() != null
					&& attribute.getNamespace().length() > 0
					&& !result.contains(attribute.getNamespace())) {
				result.add(attribute.getNamespace());
			}
		}
		if (type.getContentModel() != null) {
			List children = type.getContentModel().getChildren();
			
			// Marking the content model visited stops endless recursion when a type's element
			// refers back to the same type.
			if (visited.contains(type.getContentModel())) {
				return;
			}
			visited.add(type.getContentModel());
			// A content model that is itself a single element with no children is handled as that
			// element. Otherwise its direct children are walked.
			if ((children.size() == 0)&&(type.getContentModel().getType() == IXSDParticle.ELEMENT)) {
				collectNamespaces(type.getContentModel().getXSDElement(), result,visited);
			} else {
				for (int i = 0; i < children.size(); i++) {
					IXSDParticle particle = (IXSDParticle) children.get(i);
					if (particle.getType() == IXSDParticle.ELEMENT) {
						collectNamespaces(particle.getXSDElement(), result,visited);
					} else if ((particle.getType() == IXSDParticle.SEQUENCE)
							|| (particle.getType() == IXSDParticle.CHOICE)
							|| (particle.getType() == IXSDParticle.ALL)) {
						collectNamespaces(particle, result,visited);
					}
				}
			}
		}
	}

}
