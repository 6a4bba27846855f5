package workshop.xml.mapper.common.model.api;

import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;
import com.bea.wli.ide.typesystem.core.xsd.Path;
import com.bea.wli.ide.typesystem.core.xsd.QNamePath;
import com.bea.wli.ide.xquery.core.engine.compiler.TokenArchive;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

import workshop.xml.mapper.document.xq.model.prolog.XQueryConstants;

public class TransformTypeFactory {

  /**
   * Legacy namespace prefix that massageForCompatibility strips from MFL element URIs.
   */
  private static String OLD_URI_PREFIX = "http://www.bea.com/mfl/";

  /**
   * Checks run in a fixed order, and the first match decides the kind, so reordering changes
   * results. For example, a plain-Java simple type is taken as a builtin simple type before the
   * general plain-Java branch is reached. Returns null when the type system has no component for
   * the name, or when no branch applies.
   */
  public static TransformType createTransformType(String javaTypeName, IProject project) {
    IXSDComponent component = TypeSystemCore.findByJavaTypeName(project, javaTypeName);
    if (null == component) {
      return null;
    }

    // A trailing array marker makes the type repeat, so "foo.Bar[]" gives occurs "*". Every other
    // name leaves occurs null.
    String occurs = (javaTypeName.endsWith("[]")) ? "*" : null;
    QName qname = component.getQName();
    if (component instanceof IXSDSimpleType && component.isPlainJavaType()) {
      return createTransformType(qname, component.getSourceFile(),
        TransformType.BUILTIN_SIMPLE_TYPE, occurs);
    }
    // The list-of-any Java type is always treated as a repeating any type, whether or not the name
    // carries an array marker.
    if ("com.bea.xml.XmlObjectList".equals(javaTypeName)) {
      return createTransformType(qname, null, TransformType.ANY_TYPE,
        "*");
    }
    if (component.isPlainJavaType()) {
      // Plain Java types that are not simple types use the Java-type-name constructor, so no
      // occurs value is recorded for them.
      return createTransformType(qname, null, javaTypeName);
    }

    if (component instanceof IXSDElement && component.isGlobal() && !component.isMFLType()) {
      return createTransformType(qname, component.getSourceFile(),
        TransformType.GLOBAL_ELEMENT, occurs);
    }
    // A global anyType is caught here, before the general global-type branch below can claim it.
    if (component.isGlobal()
      && qname.equals(new QName("http://www.w3.org/2001/XMLSchema", "anyType"))) {
      return createTransformType(qname, component.getSourceFile(),
        TransformType.ANY_TYPE, occurs);
    }
    if (component.isGlobal() && !component.isMFLType()) {
      return createTransformType(qname, component.getSourceFile(),
        TransformType.GLOBAL_TYPE, occurs);
    }
    if (component instanceof IXSDElement && component.isMFLType()) {
      return createTransformType(qname, component.getSourceFile(),
        TransformType.MFL_ELEMENT, occurs);
    }
    // A non-global element is classed by where its path starts. An element-rooted path means a
    // local element of an element; any other root means a local element of a complex type.
    if (component instanceof IXSDElement) {
      Path path = ((IXSDElement)component).path();
      return createTransformType(path.qnames(), component.getSourceFile(),
        (path.type() == Path.Type.element
          ? TransformType.LOCAL_ELEMENT_OF_ELEMENT
          : TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE), occurs);
    }

    return null;
  }

  public static TransformType createTransformType(String typeName, IFile file, int kind,
    NamespaceMap nsMap, String occurs) {
    if (kind == TransformType.LOCAL_ELEMENT_OF_ELEMENT
      || kind == TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE) {
      return new TransformType(new QNamePath(getQNameSteps(typeName, nsMap)), file, kind, occurs);
    }
    else if (kind == TransformType.GLOBAL_ELEMENT
      || kind == TransformType.GLOBAL_TYPE
      || kind == TransformType.BUILTIN_SIMPLE_TYPE
      || kind == TransformType.ANY_TYPE
      || kind == TransformType.JAVA_TYPE) {
      final QName qname = getQNameForTypeName(typeName, nsMap);
      if (qname != null) {
        return new TransformType(qname, file, kind, occurs);
      }
    }
    else if (kind != TransformType.MFL_ELEMENT) {
      return null;
    }
    // format is elementName@uri
    QName qname = null;
    // For example, "Order@urn:x" splits at the first '@' into local name "Order" and namespace
    // "urn:x". A name with no '@' gets the empty namespace.
    final int atIndex = typeName.indexOf('@');
    if (atIndex != -1) {
      String name = typeName.substring(0, atIndex);
      String uri = typeName.substring(atIndex + 1);
      uri = massageForCompatibility(uri);
      qname = new QName(uri, name);
    } else {
      qname = new QName("", typeName);
    }
    return new TransformType(qname, file, kind, occurs);
  }

  /**
   * For example, "a:Root/a:Child" gives two QName steps, each resolved through nsMap. Returns null
   * if the split yields no parts or any step resolves to null.
   */
  private static QName[] getQNameSteps(String xPathString, NamespaceMap nsMap) {
    String[] nameArray = xPathString.split("/");
    if (nameArray.length == 0) {
      return null;
    }
    QName[] steps = new QName[nameArray.length];
    for (int i = 0; i < nameArray.length; i++) {
      steps[i] = getQNameForTypeName(nameArray[i], nsMap);
      if (steps[i] == null) {
        return null;
      }
    }

    return steps;
  }

  /**
   * A URI starting with the legacy prefix keeps only the part after the prefix, lowercased, with a
   * trailing ".mfl" removed; "Orders.mfl" after the prefix becomes "orders". Any other URI is
   * returned unchanged.
   */
  private static String massageForCompatibility(String uri) {
    if (uri.startsWith(OLD_URI_PREFIX)) {
      uri = uri.substring(OLD_URI_PREFIX.length()).toLowerCase();
      if (uri.endsWith(".mfl")) {
        uri = uri.substring(0, uri.length() - 4);
      }
    }
    return uri;
  }

  public static TransformType createTransformType(
    QName qname, IFile file, int kind, String occurs) {
    TransformType transformType = new TransformType(qname, file, kind, occurs);
    // Records the list-of-any Java type name whenever the QName is the any-type-list QName. This
    // matches the special case in the Java-type-name factory, so both routes describe that type
    // the same way.
    if (XQueryConstants.ANY_TYPE_LIST_QNAME.equals(qname)) {
      transformType.javaTypeName = "com.bea.xml.XmlObjectList";
    }
    return transformType;
  }

  public static TransformType createTransformType(
    QName qname, IFile file, String javaTypeName) {
    return new TransformType(qname, file, javaTypeName);
  }

  public static TransformType createTransformType(
    IQNamePath qnamePath, IFile file, int kind, String occurs) {
    return new TransformType(qnamePath, file, kind, occurs);
  }
  
  public enum ValueType {
    param, returnn, any
  }

  public static TransformType parsePragmaFor(
    ValueType valueType, String name, List pragmaList,
    NamespaceMap nsMap, String occurs, IFile baseLocation) {
    switch (valueType) {
    case returnn:
      return parsePragmaForReturnType(pragmaList, nsMap, occurs, baseLocation);
    default:
      return parsePragmaForParameter(name, pragmaList, nsMap, occurs, baseLocation);
    }
  }

  public static void parsePragmaForAnyType(
    Map<MapPath, TransformType> pathsMap, List pragmaList, NamespaceMap nsMap,
    String occurs, IFile baseLocation) {

    String anyPathText = null;
    String dtfTypeText = null;
    TokenArchive.Pragma anyTypePragma = null;
    IFile anyTypeFile = null;

    for (int i = 0; i < pragmaList.size(); i++) {
      TokenArchive.Pragma pragma = (TokenArchive.Pragma)pragmaList.get(i);
      if (!pragma.getQName().endsWith("-any")) {
        continue;
      }
      String contents = pragma.getContents();
      final String anyPathPrefix = "any=\"";
      final String dtfTypePrefix = "element=\"";
      final String modePrefix = "side=\"";
      final String locPrefix = "location=\"";
      // Each value runs from just after its prefix to the next double quote. A value with no
      // closing quote makes substring throw StringIndexOutOfBoundsException.
      int index1 = contents.indexOf(anyPathPrefix);
      if (index1 != -1) {
        index1 += anyPathPrefix.length();
        int index2 = contents.indexOf("\"", index1);
        anyPathText = contents.substring(index1, index2);
        index1 = contents.indexOf(dtfTypePrefix);
        if (index1 != -1) {
          index1 += dtfTypePrefix.length();
          index2 = contents.indexOf("\"", index1);
          dtfTypeText = contents.substring(index1, index2);
          anyTypePragma = pragma;
        }
        // The side defaults to target. When the side attribute is present, only the exact value
        // "target" keeps it, and any other value marks the path as source.
        boolean isTarget = true;
        index1 = contents.indexOf(modePrefix);
        if (index1 != -1) {
          index1 += modePrefix.length();
          index2 = contents.indexOf("\"", index1);
          isTarget = "target".equals(contents.substring(index1, index2));
        }
        index1 = contents.indexOf(locPrefix);
        if (index1 != -1) {
          index1 += locPrefix.length();
          index2 = contents.indexOf("\"", index1);
          anyTypeFile = getReferencedFile(contents.substring(index1, index2), baseLocation);
        }
        if (dtfTypeText != null) {
          int typeKind = TransformType.GLOBAL_ELEMENT;
          String pragmaQName = anyTypePragma.getQName();
          if (pragmaQName.equals("bea:global-element-any")) {
            typeKind = TransformType.GLOBAL_ELEMENT;
          }
          else if (pragmaQName.equals("bea:local-element-any")) {
            typeKind = TransformType.LOCAL_ELEMENT_OF_ELEMENT;
          }
          else if (pragmaQName.equals("bea:local-element-complex-any")) {
            typeKind = TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE;
          }
          MapPath path = new MapPath(new QNamePath(getQNameSteps(anyPathText, nsMap)), isTarget);
          TransformType transformType = createTransformType(dtfTypeText, anyTypeFile, typeKind, nsMap, occurs);
          pathsMap.put(path, transformType);
        }
      }
    }
  }

  public static TransformType parsePragmaForParameter(String paramName, List pragmaList,
    NamespaceMap nsMap, String occurs, IFile baseLocation) {
    String parameterTypeText = null;
    TokenArchive.Pragma parameterTypePragma = null;
    IFile parameterFile = null;

    for (int i = 0; i < pragmaList.size(); i++) {
      TokenArchive.Pragma pragma = (TokenArchive.Pragma)pragmaList.get(i);
      final String pragmaQName = pragma.getQName();
      if (!pragmaQName.endsWith("-parameter")) {
        continue;
      }
      final String contents = pragma.getContents();
      final String paramNamePrefix = "parameter=\"";
      final String parameterTypePrefix = "type=\"";
      final String elementPrefix = "element=\"";
      final String parameterLocPrefix = "location=\"";
      // For contents parameter="in" type="xs:int", the name slice is "in". The type slice "xs:int"
      // is then found by searching the whole contents again.
      int index1 = contents.indexOf(paramNamePrefix);
      if (index1 != -1) {
        index1 += paramNamePrefix.length();
        int index2 = contents.indexOf("\"", index1);
        String pNameText = contents.substring(index1, index2);
        if (pNameText.equals(paramName)) {// pragma found for params
          index1 = contents.indexOf(parameterTypePrefix);
          if (index1 != -1) {
            index1 += parameterTypePrefix.length();
            index2 = contents.indexOf("\"", index1);
            parameterTypeText = contents.substring(index1, index2);
            parameterTypePragma = pragma;
          }
          else {
            index1 = contents.indexOf(elementPrefix);
            if (index1 != -1) {
              index1 += elementPrefix.length();
              index2 = contents.indexOf("\"", index1);
              parameterTypeText = contents.substring(index1, index2);
              parameterTypePragma = pragma;
            }
          }
          if (parameterTypeText != null) {
            index1 = contents.indexOf(parameterLocPrefix);
            if (index1 != -1) {
              index1 += parameterLocPrefix.length();
              index2 = contents.indexOf("\"", index1);
              parameterFile =
                getReferencedFile(contents.substring(index1, index2), baseLocation);
            }
            break;
          }
        }
      }
    }
    if (parameterTypeText != null) {
      int typeKind = TransformType.GLOBAL_TYPE;
      final String pragmaQName = parameterTypePragma.getQName();
      if (pragmaQName.equals("bea:schema-type-parameter")
        || pragmaQName.equals("bea:complex-type-parameter")) {
        typeKind = TransformType.GLOBAL_TYPE;
      }
      else if (pragmaQName.equals("bea:local-element-parameter")) {
        typeKind = TransformType.LOCAL_ELEMENT_OF_ELEMENT;
      }
      else if (pragmaQName.equals("bea:local-element-complex-parameter")) {
        typeKind = TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE;
      }
      else if (pragmaQName.endsWith("bea:mfl-element-parameter")) {
        typeKind = TransformType.MFL_ELEMENT;
      }
      else if (pragmaQName.endsWith("bea:java-type-parameter")) {
        typeKind = TransformType.JAVA_TYPE;
      }
      else if (pragmaQName.equals("bea:global-element-parameter")) {
        typeKind = TransformType.GLOBAL_ELEMENT;
      }
      return createTransformType(
        parameterTypeText, parameterFile, typeKind, nsMap, occurs);
    }
    return null;
  }

  public static TransformType parsePragmaForReturnType(List pragmaList,
    NamespaceMap nsMap, String occurs, IFile baseLocation) {
    String returnTypeText = null;
    TokenArchive.Pragma returnTypePragma = null;
    IFile returnFile = null;

    for (int i = 0; i < pragmaList.size(); i++) {
      TokenArchive.Pragma pragma = (TokenArchive.Pragma)pragmaList.get(i);
      final String pragmaQName = pragma.getQName();
      if (!pragmaQName.endsWith("-return")) {
        continue;
      }
      final String contents = pragma.getContents();
      final String returnTypePrefix = "type=\"";
      final String elementPrefix = "element=\"";
      final String returnLocPrefix = "location=\"";
      int index1 = contents.indexOf(returnTypePrefix);
      if (index1 != -1) {
        index1 += returnTypePrefix.length();
        int index2 = contents.indexOf("\"", index1);
        returnTypeText = contents.substring(index1, index2);
        returnTypePragma = pragma;
      }
      else {
        index1 = contents.indexOf(elementPrefix);
        if (index1 != -1) {
          index1 += elementPrefix.length();
          int index2 = contents.indexOf("\"", index1);
          returnTypeText = contents.substring(index1, index2);
          returnTypePragma = pragma;
        }
      }
      if (returnTypeText != null) {
        index1 = contents.indexOf(returnLocPrefix);
        if (index1 != -1) {
          index1 += returnLocPrefix.length();
          int index2 = contents.indexOf("\"", index1);
          returnFile = getReferencedFile(contents.substring(index1, index2), baseLocation);
        }
        break;
      }
    }

    if (returnTypeText != null) {
      int typeKind = TransformType.GLOBAL_TYPE;
      final String pragmaQName = returnTypePragma.getQName();
      if (pragmaQName.equals("bea:schema-type-return")
        || pragmaQName.equals("bea:complex-type-return")) {
        typeKind = TransformType.GLOBAL_TYPE;
      }
      else if (pragmaQName.equals("bea:local-element-return")) {
        typeKind = TransformType.LOCAL_ELEMENT_OF_ELEMENT;
      }
      else if (pragmaQName.equals("bea:local-element-complex-return")) {
        typeKind = TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE;
      }
      else if (pragmaQName.equals("bea:mfl-element-return")) {
        typeKind = TransformType.MFL_ELEMENT;
      }
      else if (pragmaQName.endsWith("bea:java-type-return")) {
        typeKind = TransformType.JAVA_TYPE;
      }
      else if (pragmaQName.equals("bea:global-element-return")) {
        typeKind = TransformType.GLOBAL_ELEMENT;
      }

      return createTransformType(
        returnTypeText, returnFile, typeKind, nsMap, occurs);
    }
    return null;
  }

  /**
   * Resolves the schema component by delegating to the TransformType itself against the given
   * project.
   */
  public static IXSDComponent getSchemaComponentForType(
    TransformType transformType, IProject project) {
    return transformType.component(project);
  }

  /**
   * For example, "xs:string" splits at the first colon into prefix "xs" and local name "string",
   * and the namespace comes from nsMap. A name with no colon gets the empty namespace and no
   * prefix.
   */
  private static QName getQNameForTypeName(String typeName, NamespaceMap nsMap) {

    String nSpace = null;
    String localName = null;
    final int colonIndex = typeName.indexOf(':');
    if (colonIndex != -1) { // Qname
      String prefix = typeName.substring(0, colonIndex);
      localName = typeName.substring(colonIndex + 1);
      nSpace = nsMap.getNamespace(prefix);
      return new QName(nSpace, localName, prefix);
    }
    else {
      return new QName("", typeName); //$NON-NLS-1$
    }
  }

  public static String getDTFClassName(List pragmaList) {
    String className = null;
    for (int i = 0; i < pragmaList.size(); i++) {
      TokenArchive.Pragma pragma = (TokenArchive.Pragma)pragmaList.get(i);
      if (pragma.getQName().trim().endsWith("-class")) {
        String contents = pragma.getContents();
        final String typePrefix = "type=\"";
        int index1 = contents.indexOf(typePrefix);
        if (index1 != -1) {
          index1 += typePrefix.length();
          int index2 = contents.indexOf("\"", index1);
          className = contents.substring(index1, index2);
          break;
        }
      }
    }
    return className;
  }

  public static IFile getLocationForParameter(String paramName, List pragmaList, IFile baseLocation) {
    IFile parameterFile = null;
    for (int i = 0; i < pragmaList.size(); i++) {
      TokenArchive.Pragma pragma = (TokenArchive.Pragma)pragmaList.get(i);
      final String pragmaQName = pragma.getQName();
      if (!pragmaQName.endsWith("-parameter")) {
        continue;
      }
      final String contents = pragma.getContents();
      final String parameterLocPrefix = "location=\"";
      final String paramNamePrefix = "parameter=\"";
      int index1 = contents.indexOf(paramNamePrefix);
      if (index1 != -1) {
        index1 += paramNamePrefix.length();
        int index2 = contents.indexOf("\"", index1);
        String pNameText = contents.substring(index1, index2);
        if (pNameText.equals(paramName)) {// pragma found for params
          index1 = contents.indexOf(parameterLocPrefix);
          if (index1 != -1) {
            index1 += parameterLocPrefix.length();
            index2 = contents.indexOf("\"", index1);
            parameterFile = getReferencedFile(contents.substring(index1, index2), baseLocation);
            break;
          }
        }
      }
    }
    return parameterFile;
  }

  public static IFile getLocationForReturn(List pragmaList, IFile baseLocation) {
    IFile returnFile = null;
    for (int i = 0; i < pragmaList.size(); i++) {
      TokenArchive.Pragma pragma = (TokenArchive.Pragma)pragmaList.get(i);
      final String pragmaQName = pragma.getQName();
      if (!pragmaQName.endsWith("-return")) {
        continue;
      }
      final String contents = pragma.getContents();
      final String returnLocPrefix = "location=\"";
      int index1 = contents.indexOf(returnLocPrefix);
      if (index1 != -1) {
        index1 += returnLocPrefix.length();
        int index2 = contents.indexOf("\"", index1);
        returnFile = getReferencedFile(contents.substring(index1, index2), baseLocation);
      }
      break;
    }
    return returnFile;
  }

  /**
   * Resolves the location relative to the folder holding baseLocation. With base "/proj/x/a.xq"
   * and location "schemas/b.xsd", the last segment is dropped and the result is
   * "/proj/x/schemas/b.xsd". A value that URI.create rejects yields null instead of an exception.
   */
  private static IFile getReferencedFile(String locationValue, IFile baseLocation) {
    String referencedPath = null;
    try {
      referencedPath = URI.create(locationValue).getPath();
    } catch (Exception e) {
      return null;
    }
    IPath referencedLocation = new org.eclipse.core.runtime.Path(referencedPath);

    IPath temp = baseLocation.getFullPath().removeLastSegments(1);
    temp = temp.append(referencedLocation);
    // getFile builds a workspace handle for the path and does not require the file to exist.
    return ResourcesPlugin.getWorkspace().getRoot().getFile(temp);
  }
}
