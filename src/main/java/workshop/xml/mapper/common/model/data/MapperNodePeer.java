/*
 * Wraps one schema component (an element, attribute, model group or type) and its tree node, so
 * the mapper tree can show it and hold its mapping state. Label, tooltip, occurrence counts and
 * type text come from the schema component; a TransformType occurrence or an unbound variable can
 * override them. Child navigation walks the tree node's children and sorts them by peer subclass.
 * Attributes always come first, then elements or particles, and model groups are flattened when
 * elements are counted. Setters for the function, constraint, variable and transform type notify
 * the tree node to repaint, and redefinition links are stored on the tree node.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDModelGroup;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDType;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;
import com.bea.wli.ide.typesystem.ui.NodeIcons;
import com.bea.wli.ide.typesystem.ui.xsd.swing.SchemaTreeNode;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.variable.UnboundVariable;

/**
 * Equality is decided by the wrapped tree node, so two peer instances over the same node compare
 * equal, and list lookups such as indexOf rely on this.
 */
public abstract class MapperNodePeer implements ITypeSystemNodePeer {
  /**
   * Type, facet and model-group queries inspect this component; the subclass decides which
   * component it is.
   */
  protected IXSDComponent schemaComponent;
  /**
   * The tree node whose children every navigation method walks, and which receives
   * notifyPresentationChanged calls.
   */
  protected ITypeSystemNode node;
  private Function xqFunction;
  private Constraint xqConstraint;
  /**
   * When set, its name replaces the local name, and a for-variable forces max occurs to 1.
   */
  private UnboundVariable unboundVariable;
  private boolean isMapped;
  private boolean isDebugged;
  private boolean nullable;
  private boolean isActiveNode = false;

  /**
   * Filled lazily by getNamespacePrefix from an ancestor with the same URI, or set explicitly.
   */
  private String namespacePrefix;
  /**
   * When set, its occurrence string overrides computed min and max occurs and adds a top-right
   * icon decoration.
   */
  private TransformType transformType;

  /**
   * Loaded once when the class initialises, so the icon name constants below are read from it a
   * single time.
   */
  private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle(
      "strings.workshop.xml.mapper.xsdicons");
  /**
   * Key whose value is a MessageFormat pattern; an icon name is substituted into it to build a
   * resource path.
   */
  private static final String ICON_ID = "IconPath";
  /**
   * getNodeIcon compares the chosen key with this value using equals to decide whether to add a
   * mapping decoration.
   */
  private static final String NO_MAPPING = rsrcPkg.getString("NoMappingIcon");
  private static final String CONSTRAINT = rsrcPkg.getString("ConstraintMappingIcon");
  private static final String FUNCTION = rsrcPkg.getString("FunctionMappingIcon");
  private static final String USER_FUNCTION = rsrcPkg.getString("UserFunctionMappingIcon");
  private static final String CONSTANT_FUNCTION = rsrcPkg.getString("ConstantFunctionMappingIcon");

  private static final String POPUP_MENU_ID = "mapper-targetTree-popup";

  public MapperNodePeer(ITypeSystemNode node, IXSDComponent xsdComponent) {
    super();
    this.schemaComponent = xsdComponent;
    this.node = node;
  }

  /**
   * Label is toString, so a leading '$' of a variable name is dropped.
   */
  public String getLabel() {
    return toString();
  }

  /**
   * Builds eight arguments for the tipSchemaNode pattern: name, prefix, URI, min, max, kind, type
   * detail and a mapping line. Null prefix and URI become empty strings, and a max of
   * Integer.MAX_VALUE is shown with the unbounded text.
   */
  public String getTooltip() {
    ResourceBundle rsrc = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.propertyeditor");
    String pattern = rsrc.getString("tipSchemaNode");
    Object[] args = new Object[8];
    args[0] = this.getNodeName();
    args[1] = (this.getNamespacePrefix() != null) ? this.getNamespacePrefix() : "";
    args[2] = (this.getNamespaceUri() != null) ? this.getNamespaceUri() : "";
    args[3] = (new Integer(this.getMinOccurs())).toString();
    args[4] = (this.getMaxOccurs() == Integer.MAX_VALUE) ? rsrc.getString("unbounded")
                                                         : (new Integer(this.getMaxOccurs())).toString();

    // Types report complex or simple; choice and all groups report their kind; other components
    // leave args[5] unset.
    if (isSchemaType()) {
      args[5] = (isComplexType())
                ? rsrc.getString("complexType")
                : rsrc.getString("simpleType");
    } else if (isChoiceModelGroup()) {
      args[5] = rsrc.getString("choiceGroup");
    } else if (this.isAllModelGroup()) {
      args[5] = rsrc.getString("allGroup");
    }

    if (isSchemaType()) {
      if (isComplexType()) {
        // Complex types show their derived name, except for the placeholder names Anonymous and
        // anyType, which give an empty string.
        args[6] = (!this.getExtendedType().equals("Anonymous") && !this.getExtendedType().equals("anyType"))
                  ? this.getExtendedType()
                  : "";
      } else {
        // Built-in simple types report "none" as extended type and show only the base name; a
        // named type "zip" restricting string shows "zip - string".
        args[6] = (this.getExtendedType().equals("none"))
                  ? this.getBaseType()
                  : this.getExtendedType() + " - " + this.getBaseType();
      }
    } else {
      args[6] = "";
    }

    // With neither a function nor a constraint the last argument is empty; otherwise it holds one
    // or two bold HTML sections.
    if (this.getFunction() == null && this.getConstraint() == null) {
      args[7] = "";
    } else {
      String line = "";

      if (this.getFunction() != null) {
        line = line.concat(rsrc.getString("functionType") + " <b>");
        // An unknown function type still adds the label and an empty bold section.
        switch (this.getFunction().getType()) {
          case Function.DATA:
            line = line.concat(rsrc.getString("functionTypeData"));
            break;
          case Function.XML:
            line = line.concat(rsrc.getString("functionTypeXml"));
            break;
          case Function.CONSTANT:
            line = line.concat(rsrc.getString("functionTypeConstant"));
            break;
          case Function.USER:
            line = line.concat(rsrc.getString("functionTypeUser"));
            break;
          case Function.IF_THEN_ELSE:
            line = line.concat(rsrc.getString("functionTypeIfThenElse"));
            break;
          case Function.FLOWER:
            line = line.concat(rsrc.getString("functionTypeFlower"));
            break;
          case Function.TYPESWITCH:
            line = line.concat(rsrc.getString("functionTypeTypeswitch"));
            break;
          default:
            break;
        }
        line = line.concat("</b>");
      }

      if (this.getConstraint() != null) {
        line = line.concat(rsrc.getString("constraintType") + " <b>");
        switch (this.getConstraint().getType()) {
          case Constraint.REPEATABILITY:
            line = line.concat(rsrc.getString("constraintTypeRepeatablity"));
            break;
          case Constraint.UNION:
            line = line.concat(rsrc.getString("constraintTypeUnion"));
            break;
          // Both group constraint kinds share one label.
          case Constraint.GROUP:
          case Constraint.GROUP_CHILD:
            line = line.concat(rsrc.getString("constraintTypeGroup"));
            break;
          case Constraint.USER:
            line = line.concat(rsrc.getString("constraintTypeUser"));
            break;
          default:
            break;
        }
        line = line.concat("</b>");
      }

      args[7] = line;
    }

    // Each argument fills the placeholder with the same index in the localized pattern.
    return MessageFormat.format(pattern, args);
  }

  public String getPopupMenuId() {
    return POPUP_MENU_ID;
  }

  public boolean isRenameable() {
    return false;
  }

  public boolean rename(String neuName) {
    return false;
  }

  /**
   * A bound unbound variable's name takes precedence over the schema local name.
   */
  public String getNodeName() {
    if (this.unboundVariable != null)
      return this.unboundVariable.getName();
    return getLocalName();
  }

  /**
   * Strips one leading '$', so "$a" becomes "a"; a null name is returned unchanged.
   */
  public String toString() {
    String name = getNodeName();
    if (name != null) {
      if (name.charAt(0) == '$')
        name = name.substring(1);
    }
    return name;
  }

  /**
   * Compute the number of xml attributes this element contains, if its children are created.
   */
  public int getAttributeNodeCount() {
    // Returns 0 when the tree node reports its children not yet created, instead of asking for
    // them.
    int count = 0;

    if (node.childrenCreated()) {
      List children = node.getChildren();
      for (int i = 0; i < children.size(); i++) {
        if (isChildAttributeNode((ITypeSystemNode) children.get(i)))
          count++;
      }
    }
    return count;
  }

  /**
   * Compute the number of child xml elements, if the children are created.
   */
  public int getChildElementNodeCount() {
    int count = 0;

    if (node.childrenCreated()) {
      List children = node.getChildren();
      for (int i = 0; i < children.size(); i++) {
        if (isChildElementNode((ITypeSystemNode) children.get(i)))
          count++;
      }
    }
    return count;
  }

  /**
   * Compute the number of child xml elements, including those nested in model groups.
   */
  public int getChildElementCount() {
    // Unlike the node-count methods, this does not check childrenCreated before reading the
    // children.
    return getChildStructuredCount(node);
  }

  /**
   * Each element child counts 1, each model group adds its nested elements recursively, and
   * attributes are skipped. Example: children [attribute, element, sequence{element,
   * choice{element}}] give 3.
   */
  private int getChildStructuredCount(ITypeSystemNode lnode) {
    int count = 0;
    List children = lnode.getChildren();
    for (int i = 0; i < children.size(); i++) {
      ITypeSystemNode child = (ITypeSystemNode) children.get(i);
      if (isChildElementNode(child))
        count++;
      else if (isChildModelGroupNode(child)) {
        count += getChildStructuredCount(child);
      }
    }
    return count;
  }

  /**
   * Compute the number of child elements and model groups, if the children are created.
   */
  public int getChildParticleNodeCount() {
    // Elements and model groups each count once here; a group's contents are not added.
    int count = 0;

    if (node.childrenCreated()) {
      List children = node.getChildren();
      for (int i = 0; i < children.size(); i++) {
        ITypeSystemNode child = (ITypeSystemNode) children.get(i);
        if (isChildElementNode(child) || isChildModelGroupNode(child)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Builds a new Vector of attribute peers in tree order on each call.
   */
  public Vector getAttributeNodes() {
    Vector list = new Vector();

    List children = node.getChildren();
    for (int i = 0; i < children.size(); i++) {
      ITypeSystemNode child = (ITypeSystemNode) children.get(i);
      if (isChildAttributeNode(child)) {
        list.add(child.getNodePeer());
      }
    }
    return list;
  }

  /**
   * Elements and model groups each add their own peer; attribute children are skipped.
   */
  public Vector getChildParticleNodes() {
    Vector list = new Vector();

    List children = node.getChildren();
    for (int i = 0; i < children.size(); i++) {
      ITypeSystemNode child = (ITypeSystemNode) children.get(i);
      if (isChildElementNode(child)) {
        list.add(child.getNodePeer());
      } else if (isChildModelGroupNode(child)) {
        list.add((child).getNodePeer());
      } else if (isChildAttributeNode(child)) {
      }
    }
    return list;
  }

  /**
   * Model groups are replaced by their elements, recursively through the group peer, which is cast
   * to MapperNodePeer.
   */
  public Vector getChildElementNodes() {
    Vector list = new Vector();

    List children = node.getChildren();
    for (int i = 0; i < children.size(); i++) {
      ITypeSystemNode child = (ITypeSystemNode) children.get(i);
      if (isChildElementNode(child)) {
        list.add(child.getNodePeer());
      } else if (isChildModelGroupNode(child)) {
        list.addAll(((MapperNodePeer) child.getNodePeer()).getChildElementNodes());
      } else if (isChildAttributeNode(child)) {
      }
    }
    return list;
  }

  /**
   * Keeps tree order, mixing attributes and elements, with model groups flattened into this level.
   */
  public Vector getChildren() {
    Vector list = new Vector();

    List children = node.getChildren();
    for (int i = 0; i < children.size(); i++) {
      ITypeSystemNode child = (ITypeSystemNode) children.get(i);
      if (isChildElementNode(child)) {
        list.add(child.getNodePeer());
      } else if (isChildModelGroupNode(child)) {
        //Put them at this level
        list.addAll(((MapperNodePeer) child.getNodePeer()).getChildElementNodes());
      } else if (isChildAttributeNode(child)) {
        list.add(child.getNodePeer());
      }
    }
    return list;
  }

  /**
   * Rebuilds the attribute list on each call and returns null for any index outside it.
   */
  public MapperNodePeer getAttributeNodeAt(int index) {
    List attributeNodes = this.getAttributeNodes();
    if (index >= 0 && index < attributeNodes.size())
      return (MapperNodePeer) attributeNodes.get(index);
    return null;
  }

  public MapperNodePeer getChildParticleNodeAt(int index) {
    List children = this.getChildParticleNodes();
    if (index >= 0 && index < children.size())
      return (MapperNodePeer) children.get(index);
    return null;
  }

  public MapperNodePeer getChildElementNodeAt(int index) {
    List children = this.getChildElementNodes();
    if (index >= 0 && index < children.size())
      return (MapperNodePeer) children.get(index);
    return null;
  }

  /**
   * Counts direct element children only, without flattening groups.
   */
  public int getChildNodeCount() {
    return getAttributeNodeCount() + getChildElementNodeCount();
  }

  public int getChildrenCount() {
    return getAttributeNodeCount() + getChildParticleNodeCount();
  }

  /**
   * Index space is attributes first, then flattened elements. With 2 attributes and 3 elements,
   * index 3 gives element 1. Indexes past the end fall through to getAttributeNodeAt and yield
   * null, and attribute nodes use the attribute lookup directly.
   */
  public MapperNodePeer getChildNodeAt(int index) {
    if (!this.isAttributeNode()) {
      int attCount = getAttributeNodeCount();
      if (index < attCount)
        return getAttributeNodeAt(index);
      else if (attCount <= index && index < attCount + getChildElementCount()) // Model group contains the elements...
        return getChildElementNodeAt(index - attCount);
    }
    return getAttributeNodeAt(index);
  }

  /**
   * Same index scheme as getChildNodeAt, but a model group occupies one slot instead of its
   * elements.
   */
  public MapperNodePeer getChildAt(int index) {
    if (!this.isAttributeNode()) {
      int attCount = getAttributeNodeCount();
      if (index < attCount)
        return getAttributeNodeAt(index);
      else if (attCount <= index && index < attCount + getChildParticleNodeCount())
        return getChildParticleNodeAt(index - attCount);
    }
    return getAttributeNodeAt(index);
  }

  /**
   * Inverse of getChildAt: a particle's index is offset by the attribute count, an attribute's is
   * its own, and -1 means not found.
   */
  public int getChildNodeIndex(MapperNodePeer peer) {
    if (!peer.isAttributeNode()) {
      int index = getChildParticleNodes().indexOf(peer);
      return index != -1 ? index + getAttributeNodeCount() : -1;
    } else {
      return getAttributeNodes().indexOf(peer);
    }
  }

  /**
   * Climbs past ancestors whose peers are not MapperNodePeer; returns null above the root.
   */
  public MapperNodePeer getParentNode() {
    ITypeSystemNode parent = (ITypeSystemNode) node.getParent();
    while (parent != null && !(parent.getNodePeer() instanceof MapperNodePeer))
      parent = (ITypeSystemNode) parent.getParent();

    return (parent != null) ? (MapperNodePeer) parent.getNodePeer() : null;
  }

  /**
   * Depth-first search: asks the current node for a direct child with the cookie, then recurses
   * into each child in order and returns the first hit, or null.
   */
  private SchemaTreeNode recursiveChildWithMatchingCookie(SchemaTreeNode current, Object cookie) {
    SchemaTreeNode node = current.childWithMatchingCookie(cookie);
    if (node == null) {
      Enumeration children = current.children();
      while (children.hasMoreElements()) {
        node = recursiveChildWithMatchingCookie((SchemaTreeNode) children.nextElement(), cookie);
        if (node != null)
          return node;
      }
    }
    return node;
  }

  /**
   * Returns -1 when the component is not a type.
   */
  public int getTypeOrigin() {
    return (this.schemaComponent instanceof IXSDType)
           ? ((IXSDType) (this.schemaComponent)).getTypeOrigin()
           : (-1);
  }

  public ITypeSystemNode getSchemaTreeNode() {
    return node;
  }

  public abstract IXSDComponent getSchemaObject();

  public abstract String getLocalName();

  public abstract String getNamespaceUri();

  /** return fully-qualified type name */
  public abstract String getJavaQualifiedName();

  public abstract boolean isAttributeNode();

  public abstract String getAttributeDefaultValue();

  public abstract boolean isAttributeRequired();

  /**
   * With a transform type, occurrence "*" or "?" gives 0 and anything else, including "+", gives
   * 1; otherwise the subclass computes it. The method is final, so subclasses override
   * computeMinOccurs.
   */
  public final int getMinOccurs() {
    if (this.transformType != null) {
      String str = this.transformType.getOccurrence();
      return ("*".equals(str) || "?".equals(str)) ? 0 : 1;
    } else {
      return computeMinOccurs();
    }
  }

  /**
   * A for-variable forces 1 before the transform type is checked; "*" or "+" gives
   * Integer.MAX_VALUE, which the tooltip shows as unbounded.
   */
  public final int getMaxOccurs() {
    if (this.unboundVariable != null && this.unboundVariable.isForVariable()) {
      //for $a in ...
      return 1;
    } else if (this.transformType != null) {
      String str = this.transformType.getOccurrence();
      return ("*".equals(str) || "+".equals(str)) ? Integer.MAX_VALUE : 1;
    } else {
      return computeMaxOccurs();
    }
  }

  protected abstract int computeMinOccurs();

  protected abstract int computeMaxOccurs();

  /**
   * Only exactly 1..1 counts as required; a 1..unbounded node is neither required nor optional but
   * is repeatable.
   */
  public boolean isRequired() {
    if ((this.getMinOccurs() == 1) && (this.getMaxOccurs() == 1)) {
      return true;
    }
    return false;
  }

  public boolean isOptional() {
    if ((this.getMinOccurs() == 0) && (this.getMaxOccurs() > 0)) {
      return true;
    }
    return false;
  }

  public boolean isRepeatable() {
    if (this.getMaxOccurs() > 1) {
      return true;
    }
    return false;
  }

  /**
   * Order matters: complex types and choice and all groups are tested before the built-in and
   * schema-type branches. Simple-content complex types fall to the schema-type branch and report
   * their base type name. Sequence groups and non-type components give null.
   */
  public String getBaseType() {
    if (this.isComplexType()) {
      return new String("complexType");
    } else if (this.isChoiceModelGroup()) {
      return new String("choice");
    } else if (this.isAllModelGroup()) {
      return new String("all");
    } else if (this.isBuiltInType()) {
      return this.schemaComponent.getQName().getLocalPart();
    } else if (this.isSchemaType()) {
      IXSDType baseTypeObject = ((IXSDType) schemaComponent).getBaseType();
      if (baseTypeObject != null) {
        return baseTypeObject.getQName().getLocalPart();
      }
    }
    return null;
  }

  /**
   * Built-in types and choice or all groups report "none". Other types report their own name, else
   * a named base type's name, else "Anonymous". Sequence groups and non-types give null.
   */
  public String getExtendedType() {
    if (this.isBuiltInType()) {
      return new String("none");
    } else if (this.isChoiceModelGroup()) {
      return new String("none");
    } else if (this.isAllModelGroup()) {
      return new String("none");
    } else if (this.isSchemaType()) {
      IXSDType baseTypeObject = ((IXSDType) schemaComponent).getBaseType();
      if (this.schemaComponent.getQName() != null) {
        return this.schemaComponent.getQName().getLocalPart();
      } else if (baseTypeObject != null && baseTypeObject.getName() != null) {
        return baseTypeObject.getQName().getLocalPart();
      } else {
        return new String("Anonymous");
      }
    }
    return null;
  }

  /**
   * Complex types with simple content are treated as not complex here and in every method that
   * calls this.
   */
  public boolean isComplexType() {
    if (this.schemaComponent instanceof IXSDComplexType) {
      if (!((IXSDComplexType) this.schemaComponent).isSimpleContent()) {
        return true;
      }
    }
    return false;
  }

  private boolean isSchemaType() {
    return (this.schemaComponent instanceof IXSDType);
  }

  /**
   * The group kind is read from its content model particle; a null content model gives false.
   */
  public boolean isChoiceModelGroup() {
    if (this.schemaComponent instanceof IXSDModelGroup) {
      IXSDParticle ip = ((IXSDModelGroup) (this.schemaComponent)).getContentModel();
      if ((ip != null) && (ip.getType() == IXSDParticle.CHOICE)) {
        return true;
      }
    }
    return false;
  }

  public boolean isAllModelGroup() {
    if (this.schemaComponent instanceof IXSDModelGroup) {
      IXSDParticle ip = ((IXSDModelGroup) (this.schemaComponent)).getContentModel();
      if ((ip != null) && (ip.getType() == IXSDParticle.ALL)) {
        return true;
      }
    }
    return false;
  }

  public boolean isSequenceModelGroup() {
    if (this.schemaComponent instanceof IXSDModelGroup) {
      IXSDParticle ip = ((IXSDModelGroup) (this.schemaComponent)).getContentModel();
      if ((ip != null) && (ip.getType() == IXSDParticle.SEQUENCE)) {
        return true;
      }
    }
    return false;
  }

  public boolean isModelGroup() {
    return (this.isChoiceModelGroup() || this.isAllModelGroup() || this.isSequenceModelGroup()) ? true : false;
  }

  /**
   * True only for built-in simple types.
   */
  private boolean isBuiltInType() {
    return (schemaComponent instanceof IXSDSimpleType) && ((IXSDSimpleType) schemaComponent).isBuiltinType();
  }

  /**
   * Checks a fixed list of facet ids and stops at the first defined; non-type components give
   * false through isFacetDefined.
   */
  public boolean hasFacets() {
    return (isFacetDefined(1) ||
            isFacetDefined(2) ||
            isFacetDefined(3) ||
            isFacetDefined(4) ||
            isFacetDefined(6) ||
            isFacetDefined(5) ||
            isFacetDefined(7) ||
            isFacetDefined(9) ||
            isFacetDefined(8) ||
            isFacetDefined(11) ||
            isFacetDefined(12));
  }

  public boolean isFacetDefined(int facet) {
    if (isSchemaType()) {
      return ((IXSDType) schemaComponent).getFacetInfo().isFacetDefined(facet);
    }
    return false;
  }

  /**
   * Returns null for components that are not types.
   */
  public String getFacetValue(int facet) {
    if (isSchemaType()) {
      return ((IXSDType) schemaComponent).getFacetInfo().getFacetValue(facet);
    }
    return null;
  }

  /**
   * Copies the facet list into a String array; returns null for non-type components.
   */
  public String[] getPatternFacets() {
    if (isSchemaType()) {
      List list = ((IXSDType) schemaComponent).getFacetInfo().getPatternFacets();
      return (String[]) (list.toArray(new String[] {
      }));
    }
    return null;
  }

  public String[] getEnumerationFacets() {
    if (isSchemaType()) {
      List list = ((IXSDType) schemaComponent).getFacetInfo().getEnumerationFacets();
      return (String[]) (list.toArray(new String[] {
      }));
    }
    return null;
  }

  /**
   * Only complex types without simple content and with a content model can report recursion.
   */
  public boolean isRecursive() {
    if (isComplexType()) {
      IXSDParticle contentModel = ((IXSDComplexType) schemaComponent).getContentModel();
      if (contentModel != null) {
        return contentModel.isRecursive();
      }
    }
    return false;
  }

  /**
   * Needs a non-null schema object that is a plain Java type and a simple type; getSchemaObject is
   * called up to three times.
   */
  public boolean isJavaPrimitiveElement() {
    return ((this.getSchemaObject() != null) &&
            (this.getSchemaObject().isPlainJavaType())) &&
           (this.getSchemaObject() instanceof IXSDSimpleType);
  }

  public void setNamespacePrefix(String nsPrefix) {
    this.namespacePrefix = nsPrefix;
  }

  /**
   * With no prefix set and a non-empty URI, walks up to the first ancestor with the same URI and a
   * prefix, which may itself be resolved the same way, and caches it. If none is found the field
   * stays null and the search runs again on the next call.
   */
  public String getNamespacePrefix() {
    if (this.namespacePrefix == null && this.getNamespaceUri() != null && this.getNamespaceUri().length() > 0) {
      MapperNodePeer parent = this.getParentNode();
      while (parent != null) {
        if (parent.getNamespaceUri() != null && parent.getNamespacePrefix() != null && parent.getNamespaceUri()
            .equals(this.getNamespaceUri())) {
          this.setNamespacePrefix(parent.getNamespacePrefix());
          break;
        }
        parent = parent.getParentNode();
      }
    }
    return this.namespacePrefix;
  }

  /**
   * Gives "prefix:local" when a prefix resolves, otherwise the node name, which may be a variable
   * name.
   */
  public String getNodeQName() {
    if (this.getNamespacePrefix() != null)
      return this.getNamespacePrefix() + ":" + this.getLocalName();
    return this.getNodeName();
  }

  /*===========================
     xquery artifacts
   ============================*/
  /**
   * Set the xquery function and refresh the node presentation.
   */
  public final void setFunction(Function function) {
    setFunctionInternal(function, true);
  }

  /**
   * Clearing both function and constraint also clears the debug flag. This setter refreshes even
   * when the same function is set again.
   */
  private final void setFunctionInternal(Function function, boolean doRefresh) {
    this.xqFunction = function;
    if (xqFunction == null && xqConstraint == null) {
      isDebugged = false;
    }
    if (doRefresh)
      getSchemaTreeNode().notifyPresentationChanged();
  }

  /**
   * Set the xquery constraint and refresh the node presentation if it changed.
   */
  public final void setConstraint(Constraint constraint) {
    setConstraintInternal(constraint, true);
  }

  /**
   * Acts only when the reference differs, compared by identity rather than equals.
   */
  private void setConstraintInternal(Constraint constraint, boolean doRefresh) {
    if (this.xqConstraint != constraint) {
      this.xqConstraint = constraint;
      if (xqFunction == null && xqConstraint == null) {
        isDebugged = false;
      }
      if (doRefresh)
        getSchemaTreeNode().notifyPresentationChanged();
    }
  }

  /**
   * Set the function and constraint as well to null, and reset the state of the node fully
   */
  public final void initalize() {
    // Resets flags first, then function and constraint, with no repaint notification.
    setMapped(false);
    setDebugged(false);
    setFunctionInternal(null, false);
    setConstraintInternal(null, false);
  }


  /**
   * Get the xquery function.
   */
  public Function getFunction() {
    return xqFunction;
  }

  /**
   * Get the xquery constraint.
   */
  public Constraint getConstraint() {
    return this.xqConstraint;
  }

  public boolean isMapped() {
    return isMapped;
  }

  public void setMapped(boolean isMapped) {
    this.isMapped = isMapped;
  }

  public boolean isDebugged() {
    return isDebugged;
  }

  public void setDebugged(boolean isDebugged) {
    this.isDebugged = isDebugged;
  }

  /**
   * Inserting targets the current redefiner if there is one, else this peer, and points it at the
   * new redefiner. Removing targets getRedefinedIn only when the node is redefined and clears its
   * link. Returns the changed peer, or null when nothing changed.
   */
  public MapperNodePeer setWildcardRedefined(MapperNodePeer wildcardRedefiner) {
    MapperNodePeer targetNode = null;

    if (wildcardRedefiner != null) {
      // inserting
      if (this.isRedefined()) {
        // replacing existing
        targetNode = this.getRedefinedBy();
      } else {
        targetNode = this;
      }
    } else {
      // removing
      if (this.isRedefined()) {
        // actually redefined
        targetNode = this.getRedefinedIn();
      } else {
        // leave targetNode null, this will noop below
      }

    }

    if (targetNode != null) {
      if (wildcardRedefiner != null) {
        // put in new wildcard redefinition
        targetNode.setRedefinedBy(wildcardRedefiner);
      } else {
        // remove a wildcard redefinition
        targetNode.setRedefinedBy(null);
      }
    }
    return targetNode;
  }

  public boolean isNullable() {
    return this.nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  /**
   * Calls getChildren only for recursive nodes, so their children are built; the returned list is
   * discarded.
   */
  public void expandRecursiveNode() {
    if (!isRecursive())
      return;
    node.getChildren();
  }

  /** Clear the mappings, including those of the children */
  public void clear() {
    // Counts attributes plus flattened elements, the latter only once children exist, and clears
    // each through getChildNodeAt before clearing its own function and constraint. Mapped and
    // debug flags are left as they are, and no repaint is sent.
    int count = getAttributeNodeCount() + (node.childrenCreated() ? getChildElementCount() : 0);
    for (int c = 0; c < count; c++) {
      this.getChildNodeAt(c).clear();
    }
    xqFunction = null;
    xqConstraint = null;
  }

  public void setActiveNode(boolean isActive) {
    this.isActiveNode = isActive;
  }

  public boolean isActiveNode() {
    return isActiveNode;
  }

  public final void setUnboundVariable(UnboundVariable var) {
    unboundVariable = var;
    // The variable changes the displayed name and max occurs, so the node is repainted.
    this.node.notifyPresentationChanged();
  }

  public UnboundVariable getUnboundVariable() {
    return unboundVariable;
  }

  public String getXSDType() {
    // A type whose own name is int, long, short, byte or integer with base decimal reports its own
    // name; a type "price" with base decimal reports "decimal".
    return (this.getBaseType().equals("decimal") &&
            (this.getExtendedType().equals("int") || this.getExtendedType().equals("long") ||
             this.getExtendedType().equals("short") || this.getExtendedType().equals("byte") ||
             this.getExtendedType().equals("integer"))) ? this.getExtendedType() : this.getBaseType();
  }

  /**
   * Any-element peers are counted as elements along with element peers.
   */
  protected boolean isChildElementNode(ITypeSystemNode node) {
    return node.getNodePeer() instanceof ElementNodePeer || node.getNodePeer() instanceof AnyNodePeer;
  }

  protected boolean isChildModelGroupNode(ITypeSystemNode node) {
    return node.getNodePeer() instanceof ModelGroupNodePeer;
  }

  protected boolean isChildAttributeNode(ITypeSystemNode node) {
    return node.getNodePeer() instanceof AttributeNodePeer;
  }

  /**
   * A constraint wins over a function, and user and if-then-else functions share one icon. A given
   * base icon key replaces the base image, a mapping icon goes bottom-right unless nothing is
   * mapped, and the transform occurrence adds a top-right badge.
   */
  protected void getNodeIcon(IDecorator base, String baseIconKey, boolean isNotRequired, boolean isNillable) {
    String iconKey;
    if (this.getConstraint() != null) {
      iconKey = CONSTRAINT;
    } else if (this.getFunction() != null) {
      switch (this.getFunction().getType()) {
        case Function.USER:
        case Function.IF_THEN_ELSE:
          iconKey = USER_FUNCTION;
          break;
        case Function.CONSTANT:
          iconKey = CONSTANT_FUNCTION;
          break;
        default:
          iconKey = FUNCTION;
          break;
      }
    } else {
      iconKey = NO_MAPPING;
    }

    // The ICON_ID pattern turns the icon name into a path, loaded relative to this class with
    // getResource.
    String baseIcon = (baseIconKey == null) ? null : MessageFormat.format(rsrcPkg.getString(ICON_ID),
                                                                          rsrcPkg.getString(baseIconKey));
    if (baseIcon != null)
      base.replaceBase(
          ImageDescriptor.createFromURL(MapperNodePeer.class.getResource(baseIcon))
      );

    // The comparison must run before iconKey is overwritten with the formatted path.
    if (!iconKey.equals(NO_MAPPING)) {
      iconKey = MessageFormat.format(rsrcPkg.getString(ICON_ID), iconKey);

      base.addDecoration(
          ImageDescriptor.createFromURL(MapperNodePeer.class.getResource(iconKey)),
          IDecorator.Location.bottomRight
      );
    }

    if (this.transformType != null) {
      String occurrence = this.transformType.getOccurrence();

      ImageDescriptor desc = null;
      // Occurrence "*" gives repeatable optional, "+" repeatable, "?" optional; any other value
      // adds no badge.
      if ("*".equals(occurrence)) {
        desc = NodeIcons.REPEATABLE_OPTIONAL;
      } else if ("+".equals(occurrence)) {
        desc = NodeIcons.REPEATABLE;
      } else if ("?".equals(occurrence)) {
        desc = NodeIcons.OPTIONAL;
      }

      if (desc != null) {
        base.addDecoration(desc, IDecorator.Location.topRight);
      }
    }
  }

  public final void setTransformType(TransformType type) {
    // Repaints only when the reference changes.
    if (type != this.transformType) {
      this.transformType = type;
      this.getSchemaTreeNode().notifyPresentationChanged();
    }
  }

  public boolean equals(Object object) {
    if (!(object instanceof MapperNodePeer)) {
      return false;
    }
    if (this == object) {
      return true;
    }
    // Different peer instances over the same tree node are equal.
    if (node == ((MapperNodePeer) object).node) {
      return true;
    }
    return false;
  }

  /**
   * Redefinition links live on the tree node, and the linked tree node is mapped back to its peer.
   */
  public MapperNodePeer getRedefinedIn() {
    ITypeSystemNode redefinedIn = node.getRedefinedIn();
    return (redefinedIn != null) ? (MapperNodePeer) redefinedIn.getNodePeer() : null;
  }

  public void setRedefinedIn(MapperNodePeer redefinedIn) {
    // A self-link is stored as null.
    if (redefinedIn == this) {
      redefinedIn = null;
    }
    node.setRedefinedIn(redefinedIn != null ? redefinedIn.getSchemaTreeNode() : null);
  }

  public MapperNodePeer getRedefinedBy() {
    ITypeSystemNode redefinedBy = node.getRedefinedBy();
    return (redefinedBy != null) ? (MapperNodePeer) redefinedBy.getNodePeer() : null;
  }

  public void setRedefinedBy(MapperNodePeer redefinedBy) {
    // A self-link is stored as null, as in setRedefinedIn.
    if (redefinedBy == this) {
      redefinedBy = null;
    }
    node.setRedefinedBy(redefinedBy != null ? redefinedBy.getSchemaTreeNode() : null);
  }

  public boolean isRedefined() {
    return node.isRedefined();
  }

  /**
   * Returns the child's redefiner when it has one, otherwise the child's own peer.
   */
  protected MapperNodePeer getEffectiveNodePeer(ITypeSystemNode child) {
    MapperNodePeer childNodePeer = (MapperNodePeer) child.getNodePeer();
    return childNodePeer.getRedefinedBy() != null
           ? childNodePeer.getRedefinedBy()
           : childNodePeer;
  }

  /**
   * A node with a redefinedIn link is itself the redefiner of another node.
   */
  public boolean isRedefiner() {
    if (node.getRedefinedIn() != null) {
      return true;
    }
    return false;
  }

  /**
   * Depth-first search over particle children. It returns true if any descendant's parent peer is
   * the given instance, compared with ==. Nodes whose children are not yet created add nothing,
   * since the count is then 0.
   */
  public boolean hasAnyChild(MapperNodePeer parent) {
    for (int i = 0; i < this.getChildParticleNodeCount(); i++) {
      MapperNodePeer child = this.getChildParticleNodeAt(i);
      if (child.getParentNode() == parent) {
        return true;
      }
      if (child.hasAnyChild(parent)) {
        return true;
      }
    }
    return false;
  }
}
