/*
 * Shows one or two mapper schema nodes, a source and a target, as read-only rows in an Eclipse
 * properties view through the IPropertySource contract. Localized labels are read once from a
 * resource bundle into static strings. Those strings name static descriptors that every instance
 * shares, each tagged with a source or a target category. getPropertyDescriptors chooses rows from
 * which peers are non-null and, for each peer, from whether it is an attribute and which facets it
 * defines; getPropertyValue then maps each row id back to a lookup on the matching peer. Edits and
 * resets are ignored, so values only flow from the peers to the view.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * MapperPropertySource
 *
 *         Property source for a mapper schema element node
 */
public class MapperPropertySource
    implements IPropertySource, IAdaptable
{

  /**
   * Source-side node. It may be null; in that case no source descriptors are offered, so no SRC_
   * id should reach getPropertyValue, whose source branches dereference this field without a
   * check.
   */
  private MapperNodePeer nodePeerSource;

  /**
   * Target-side counterpart of nodePeerSource. The same null rule applies to TGT_ ids.
   */
  private MapperNodePeer nodePeerTarget;

  /**
   * This is declared before every string constant that reads from it, and Java runs static
   * initializers in textual order, so it is already set when they run. Moving it below them would
   * leave it null while they initialize. ResourceBundle.getString throws MissingResourceException
   * for an absent key, so any missing key below makes class initialization fail.
   */
  private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.propertyeditor");

  // Property category string constants
  static String SOURCE_SCHEMA_PROPERTIES = MapperPropertySource.rsrcPkg.getString("source_schema_properties");

  /**
   * Category label for every TGT_ descriptor. The two static blocks assign it, and it is what
   * separates a target row from its identically labelled source twin.
   */
  static String TARGET_SCHEMA_PROPERTIES =
    MapperPropertySource.rsrcPkg.getString("target_schema_properties");

  // Property name string constants
  static String NODE_NAME = MapperPropertySource.rsrcPkg.getString("node_name");

  /**
   * Label shared by the source and target namespace URI rows. getPropertyValue returns "" instead
   * of a null URI.
   */
  static String NAMESPACE_URI = MapperPropertySource.rsrcPkg.getString("namespaceUri");

  /**
   * Label for the namespace prefix rows. As with the URI, a null prefix is shown as "".
   */
  static String NAMESPACE_PREFIX = MapperPropertySource.rsrcPkg.getString("namespacePrefix");

  /**
   * Row label for node type. The value of that row is ELEMENT or ATTRIBUTE, not a schema type
   * name.
   */
  static String NODE_TYPE = MapperPropertySource.rsrcPkg.getString("node_type");

  /**
   * Used as a value, not a row label: getPropertyValue returns it for node type when
   * isAttributeNode() is false.
   */
  static String ELEMENT = MapperPropertySource.rsrcPkg.getString("element");

  /**
   * Returned for node type when the peer's isAttributeNode() is true.
   */
  static String ATTRIBUTE = MapperPropertySource.rsrcPkg.getString("attribute");

  /**
   * Label for the min occurs row, which is listed only for non-attribute nodes.
   */
  static String MIN_OCCURS = MapperPropertySource.rsrcPkg.getString("min_occurs");

  /**
   * Label for the max occurs row. Its value is always returned as a String, either the count or
   * UNBOUNDED.
   */
  static String MAX_OCCURS = MapperPropertySource.rsrcPkg.getString("max_occurs");

  /**
   * Text returned for max occurs when the peer reports Integer.MAX_VALUE.
   */
  static String UNBOUNDED = MapperPropertySource.rsrcPkg.getString("unbounded");

  /**
   * Row label for attribute usage. This row is listed only for attribute nodes, in place of the
   * two occurs rows.
   */
  static String USAGE = MapperPropertySource.rsrcPkg.getString("usage");

  /**
   * Returned for usage when isAttributeRequired() is true; OPTIONAL is returned otherwise.
   */
  static String REQUIRED = MapperPropertySource.rsrcPkg.getString("required");

  static String OPTIONAL = MapperPropertySource.rsrcPkg.getString("optional");

  static String DEFAULT_VALUE = MapperPropertySource.rsrcPkg.getString("default_value");

  /**
   * Label for the base data type row. Its value is whatever getBaseType() returns, passed through
   * unchanged.
   */
  static String BASE_DATA_TYPE = MapperPropertySource.rsrcPkg.getString("base_data_type");

  static String EXTENDED_DATA_TYPE =
    MapperPropertySource.rsrcPkg.getString("extended_data_type");

  static String FACETS_DEFINED = MapperPropertySource.rsrcPkg.getString("facets_defined");

  /**
   * Joined with a single space after each facet name below; for example, LENGTH + " " + FACET
   * forms the length facet row label.
   */
  static String FACET = MapperPropertySource.rsrcPkg.getString("facet");

  static String LENGTH = MapperPropertySource.rsrcPkg.getString("length");

  static String MIN_LENGTH = MapperPropertySource.rsrcPkg.getString("min_length");

  static String MAX_LENGTH = MapperPropertySource.rsrcPkg.getString("max_length");

  static String PATTERNS = MapperPropertySource.rsrcPkg.getString("patterns");

  /**
   * Label prefix for the enumeration row. That row's value is the " | "-joined string built by
   * getEnumerationValue.
   */
  static String ENUMERATIONS = MapperPropertySource.rsrcPkg.getString("enumerations");

  static String MAX_INCLUSIVE = MapperPropertySource.rsrcPkg.getString("max_inclusive");

  static String MAX_EXCLUSIVE = MapperPropertySource.rsrcPkg.getString("max_exclusive");

  static String MIN_EXCLUSIVE = MapperPropertySource.rsrcPkg.getString("min_exclusive");

  static String MIN_INCLUSIVE = MapperPropertySource.rsrcPkg.getString("min_inclusive");

  static String TOTAL_DIGITS = MapperPropertySource.rsrcPkg.getString("total_digits");

  static String FRACTION_DIGITS = MapperPropertySource.rsrcPkg.getString("fraction_digits");

  // Extended property name string constants
  static String PROPERTY_NAME = MapperPropertySource.rsrcPkg.getString("property_name");

  static String PROPERTY_VALUE = MapperPropertySource.rsrcPkg.getString("property_value");


  // Source Property ID/Descriptor Constants
  private static final String SRC_NODE_NAME_ID = "source_schema.node_name";

  /**
   * Descriptors are static final, so every instance shares them. The id string is what
   * getPropertyValue compares against, so if an id is renamed, exactly one branch there must still
   * match it. The "source_schema." and "target_schema." prefixes keep a source row and its target
   * twin distinct when both sets are shown together.
   */
  private static final PropertyDescriptor SRC_NODE_NAME_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_NAME_ID, NODE_NAME);

  private static final String SRC_NODE_NAMESPACE_PREFIX_ID =
    "source_schema.namespace_prefix";

  private static final PropertyDescriptor SRC_NODE_NAMESPACE_PREFIX_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_NAMESPACE_PREFIX_ID, NAMESPACE_PREFIX);

  private static final String SRC_NODE_NAMESPACE_URI_ID =
    "source_schema.namespace_uri";

  private static final PropertyDescriptor SRC_NODE_NAMESPACE_URI_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_NAMESPACE_URI_ID, NAMESPACE_URI);

  /**
   * Node type id. Its value is one of two localized strings chosen by isAttributeNode().
   */
  private static final String SRC_NODE_TYPE_ID = "source_schema.node_type";

  private static final PropertyDescriptor SRC_NODE_TYPE_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_TYPE_ID, NODE_TYPE);

  /**
   * Min occurs id. getPropertyValue returns this value as an Integer, unlike max occurs, which is
   * returned as text.
   */
  private static final String SRC_NODE_MIN_OCCURS_ID =
    "source_schema.min_occurs";

  private static final PropertyDescriptor SRC_NODE_MIN_OCCURS_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_MIN_OCCURS_ID, MIN_OCCURS);

  /**
   * Max occurs id. getPropertyValue turns the count into text: a count of 3 gives "3", and
   * Integer.MAX_VALUE gives the UNBOUNDED label.
   */
  private static final String SRC_NODE_MAX_OCCURS_ID =
    "source_schema.max_occurs";

  private static final PropertyDescriptor SRC_NODE_MAX_OCCURS_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_MAX_OCCURS_ID, MAX_OCCURS);

  /**
   * Attribute usage id. The descriptor builders list it only for attribute nodes, replacing the
   * min and max occurs pair.
   */
  private static final String SRC_NODE_ATTR_USAGE_ID =
    "source_schema.attr_usage";

  private static final PropertyDescriptor SRC_NODE_ATTR_USAGE_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_ATTR_USAGE_ID, USAGE);

  /**
   * Base type id. Along with the extended type, it is listed for every node, whether element or
   * attribute.
   */
  private static final String SRC_NODE_BASE_TYPE_ID =
    "source_schema.base_type";

  private static final PropertyDescriptor SRC_NODE_BASE_TYPE_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_BASE_TYPE_ID, BASE_DATA_TYPE);

  private static final String SRC_NODE_EXTENDED_TYPE_ID =
    "source_schema.extended_type";

  private static final PropertyDescriptor SRC_NODE_EXTENDED_TYPE_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_EXTENDED_TYPE_ID, EXTENDED_DATA_TYPE);

  // Target Property ID/Descriptor Constants
  private static final String TGT_NODE_NAME_ID = "target_schema.node_name";

  /**
   * Same label as SRC_NODE_NAME_PROP_DESCRIPTOR but with a distinct id, so getPropertyValue reads
   * this row from nodePeerTarget. The category set in the static block is the other thing that
   * separates the two rows.
   */
  private static final PropertyDescriptor TGT_NODE_NAME_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_NAME_ID, NODE_NAME);

  private static final String TGT_NODE_NAMESPACE_PREFIX_ID =
    "target_schema.namespace_prefix";

  private static final PropertyDescriptor TGT_NODE_NAMESPACE_PREFIX_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_NAMESPACE_PREFIX_ID, NAMESPACE_PREFIX);

  private static final String TGT_NODE_NAMESPACE_URI_ID =
    "target_schema.namespace_uri";

  private static final PropertyDescriptor TGT_NODE_NAMESPACE_URI_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_NAMESPACE_URI_ID, NAMESPACE_URI);

  private static final String TGT_NODE_TYPE_ID = "target_schema.node_type";

  private static final PropertyDescriptor TGT_NODE_TYPE_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_TYPE_ID, NODE_TYPE);

  private static final String TGT_NODE_MIN_OCCURS_ID =
    "target_schema.min_occurs";

  private static final PropertyDescriptor TGT_NODE_MIN_OCCURS_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_MIN_OCCURS_ID, MIN_OCCURS);

  private static final String TGT_NODE_MAX_OCCURS_ID =
    "target_schema.max_occurs";

  private static final PropertyDescriptor TGT_NODE_MAX_OCCURS_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_MAX_OCCURS_ID, MAX_OCCURS);

  private static final String TGT_NODE_ATTR_USAGE_ID =
    "target_schema.attr_usage";

  private static final PropertyDescriptor TGT_NODE_ATTR_USAGE_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_ATTR_USAGE_ID, USAGE);

  private static final String TGT_NODE_BASE_TYPE_ID =
    "target_schema.base_type";

  private static final PropertyDescriptor TGT_NODE_BASE_TYPE_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_BASE_TYPE_ID, BASE_DATA_TYPE);

  private static final String TGT_NODE_EXTENDED_TYPE_ID =
    "target_schema.extended_type";

  private static final PropertyDescriptor TGT_NODE_EXTENDED_TYPE_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_EXTENDED_TYPE_ID, EXTENDED_DATA_TYPE);

  static {

    // Set Source Node categories
    SRC_NODE_NAME_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    // The static block runs after the descriptor fields above it are initialized, so it can call
    // setCategory on them. Every source descriptor gets SOURCE_SCHEMA_PROPERTIES here.
    SRC_NODE_NAMESPACE_PREFIX_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_NODE_NAMESPACE_URI_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_NODE_TYPE_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_NODE_MIN_OCCURS_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_NODE_MAX_OCCURS_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_NODE_ATTR_USAGE_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_NODE_BASE_TYPE_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_NODE_EXTENDED_TYPE_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    // Set Target Node categories
    TGT_NODE_NAME_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    // Target descriptors get TARGET_SCHEMA_PROPERTIES. A descriptor left out of this block would
    // have no category set on it.
    TGT_NODE_NAMESPACE_PREFIX_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_NODE_NAMESPACE_URI_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_NODE_TYPE_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_NODE_MIN_OCCURS_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_NODE_MAX_OCCURS_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_NODE_ATTR_USAGE_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_NODE_BASE_TYPE_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_NODE_EXTENDED_TYPE_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);
    
  }

  // Define the facet property id/descriptors
  private static final String SRC_NODE_LENGTH_FACET_ID =
    "source_schema.length_facet";

  /**
   * Facet descriptors are declared after the first static block and get their categories in a
   * second block further down. Because static code runs in textual order, each block only touches
   * fields that already exist.
   */
  private static final PropertyDescriptor SRC_LENGTH_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_LENGTH_FACET_ID, LENGTH + " " + FACET);

  /**
   * Target length facet. Its value is read with the same facet code, 1, as the source twin.
   */
  private static final String TGT_NODE_LENGTH_FACET_ID =
    "target_schema.length_facet";

  private static final PropertyDescriptor TGT_LENGTH_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_LENGTH_FACET_ID, LENGTH + " " + FACET);

  private static final String SRC_NODE_MIN_LENGTH_FACET_ID =
    "source_schema.min_length_facet";

  private static final PropertyDescriptor SRC_MIN_LENGTH_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_MIN_LENGTH_FACET_ID, MIN_LENGTH + " " + FACET);

  private static final String TGT_NODE_MIN_LENGTH_FACET_ID =
    "target_schema.min_length_facet";

  private static final PropertyDescriptor TGT_MIN_LENGTH_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_MIN_LENGTH_FACET_ID, MIN_LENGTH + " " + FACET);

  private static final String SRC_NODE_MAX_LENGTH_FACET_ID =
    "source_schema.max_length_facet";

  private static final PropertyDescriptor SRC_MAX_LENGTH_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_MAX_LENGTH_FACET_ID, MAX_LENGTH + " " + FACET);

  private static final String TGT_NODE_MAX_LENGTH_FACET_ID =
    "target_schema.max_length_facet";

  private static final PropertyDescriptor TGT_MAX_LENGTH_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_MAX_LENGTH_FACET_ID, MAX_LENGTH + " "
          + FACET);

  /**
   * Patterns facet id. Its value comes from getPatternValue joining getPatternFacets(), not from
   * getFacetValue, while the builders test whether it is defined with code 11.
   */
  private static final String SRC_NODE_PATTERN_FACET_ID =
    "source_schema.pattern_facet";

  private static final PropertyDescriptor SRC_PATTERN_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_PATTERN_FACET_ID, PATTERNS + " " + FACET);

  private static final String TGT_NODE_PATTERN_FACET_ID =
    "target_schema.pattern_facet";

  private static final PropertyDescriptor TGT_PATTERN_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_PATTERN_FACET_ID, PATTERNS + " " + FACET);


  /**
   * Enumeration facet id. Its value comes from getEnumerationValue, and the builders test whether
   * it is defined with code 12.
   */
  private static final String SRC_NODE_ENUMERATION_FACET_ID =
    "source_schema.enumeration_facet";

  private static final PropertyDescriptor SRC_ENUMERATION_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_ENUMERATION_FACET_ID, ENUMERATIONS + " "
          + FACET);

  private static final String TGT_NODE_ENUMERATION_FACET_ID =
    "target_schema.enumeration_facet";

  private static final PropertyDescriptor TGT_ENUMERATION_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_ENUMERATION_FACET_ID, ENUMERATIONS + " "
          + FACET);

  /**
   * Max exclusive row. Both the builder and getPropertyValue use facet code 5 for it, and the two
   * must stay equal.
   */
  private static final String SRC_NODE_MAX_EXCLUSIVE_FACET_ID =
    "source_schema.max_exclusive_facet";

  private static final PropertyDescriptor SRC_MAX_EXCLUSIVE_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_MAX_EXCLUSIVE_FACET_ID, MAX_EXCLUSIVE
          + " " + FACET);

  /**
   * Min exclusive uses code 4. The codes do not follow declaration order, so when editing, copy
   * them from the matching isFacetDefined check.
   */
  private static final String SRC_NODE_MIN_EXCLUSIVE_FACET_ID =
    "source_schema.min_exclusive_facet";

  private static final PropertyDescriptor SRC_MIN_EXCLUSIVE_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_MIN_EXCLUSIVE_FACET_ID, MIN_EXCLUSIVE
          + " " + FACET);

  /**
   * Max inclusive uses code 7 in both isFacetDefined and getFacetValue.
   */
  private static final String SRC_NODE_MAX_INCLUSIVE_FACET_ID =
    "source_schema.max_inclusive_facet";

  private static final PropertyDescriptor SRC_MAX_INCLUSIVE_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_MAX_INCLUSIVE_FACET_ID, MAX_INCLUSIVE
          + " " + FACET);

  /**
   * Min inclusive uses code 6.
   */
  private static final String SRC_NODE_MIN_INCLUSIVE_FACET_ID =
    "source_schema.min_inclusive_facet";

  private static final PropertyDescriptor SRC_MIN_INCLUSIVE_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_MIN_INCLUSIVE_FACET_ID, MIN_INCLUSIVE
          + " " + FACET);

  /**
   * Total digits uses code 8.
   */
  private static final String SRC_NODE_TOTAL_DIGITS_FACET_ID =
    "source_schema.total_digits_facet";

  private static final PropertyDescriptor SRC_TOTAL_DIGITS_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_TOTAL_DIGITS_FACET_ID, TOTAL_DIGITS
          + " " + FACET);

  /**
   * Fraction digits uses code 9, the last of the getFacetValue codes read in this class.
   */
  private static final String SRC_NODE_FRACTION_DIGITS_FACET_ID =
    "source_schema.fraction_digits_facet";

  private static final PropertyDescriptor SRC_FRACTION_DIGITS_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(SRC_NODE_FRACTION_DIGITS_FACET_ID,
          FRACTION_DIGITS + " " + FACET);

  private static final String TGT_NODE_MAX_EXCLUSIVE_FACET_ID =
    "target_schema.max_exclusive_facet";

  private static final PropertyDescriptor TGT_MAX_EXCLUSIVE_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_MAX_EXCLUSIVE_FACET_ID, MAX_EXCLUSIVE
          + " " + FACET);

  private static final String TGT_NODE_MIN_EXCLUSIVE_FACET_ID =
    "target_schema.min_exclusive_facet";

  private static final PropertyDescriptor TGT_MIN_EXCLUSIVE_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_MIN_EXCLUSIVE_FACET_ID, MIN_EXCLUSIVE
          + " " + FACET);

  private static final String TGT_NODE_MAX_INCLUSIVE_FACET_ID =
    "target_schema.max_inclusive_facet";

  private static final PropertyDescriptor TGT_MAX_INCLUSIVE_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_MAX_INCLUSIVE_FACET_ID, MAX_INCLUSIVE
          + " " + FACET);

  private static final String TGT_NODE_MIN_INCLUSIVE_FACET_ID =
    "target_schema.min_inclusive_facet";

  private static final PropertyDescriptor TGT_MIN_INCLUSIVE_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_MIN_INCLUSIVE_FACET_ID, MIN_INCLUSIVE
          + " " + FACET);

  private static final String TGT_NODE_TOTAL_DIGITS_FACET_ID =
    "target_schema.total_digits_facet";

  private static final PropertyDescriptor TGT_TOTAL_DIGITS_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_TOTAL_DIGITS_FACET_ID, TOTAL_DIGITS
          + " " + FACET);

  private static final String TGT_NODE_FRACTION_DIGITS_FACET_ID =
    "target_schema.fraction_digits_facet";

  private static final PropertyDescriptor TGT_FRACTION_DIGITS_FACET_PROP_DESCRIPTOR =
      new PropertyDescriptor(TGT_NODE_FRACTION_DIGITS_FACET_ID,
          FRACTION_DIGITS + " " + FACET);

  static {

    // Set facet categories
    SRC_LENGTH_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    // Assigns each facet descriptor its category. Source and target calls are interleaved here,
    // but only the category argument matters, not the order of the calls.
    TGT_LENGTH_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    SRC_MIN_LENGTH_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    TGT_MIN_LENGTH_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    SRC_MAX_LENGTH_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    TGT_MAX_LENGTH_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    SRC_PATTERN_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    TGT_PATTERN_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    SRC_ENUMERATION_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    TGT_ENUMERATION_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    SRC_MAX_EXCLUSIVE_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_MIN_EXCLUSIVE_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_MAX_INCLUSIVE_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_MIN_INCLUSIVE_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_TOTAL_DIGITS_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    SRC_FRACTION_DIGITS_FACET_PROP_DESCRIPTOR.setCategory(SOURCE_SCHEMA_PROPERTIES);

    TGT_MAX_EXCLUSIVE_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_MIN_EXCLUSIVE_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_MAX_INCLUSIVE_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_MIN_INCLUSIVE_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_TOTAL_DIGITS_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

    TGT_FRACTION_DIGITS_FACET_PROP_DESCRIPTOR.setCategory(TARGET_SCHEMA_PROPERTIES);

  }

  // Constructor
  /**
   * Constructor that receives the source and target mapper schema nodes,
   * either of which may be null
   */
  MapperPropertySource(MapperNodePeer nodePeerSource, MapperNodePeer nodePeerTarget)
  {
    // The peers are stored without checks. Either one may be null, and getPropertyDescriptors
    // branches on exactly that.
    this.nodePeerSource = nodePeerSource;
    this.nodePeerTarget = nodePeerTarget;
  }


  /**
   * @see IPropertySource#getEditableValue()
   */
  public Object getEditableValue()
  {
    // The source object itself is the editable value. Because setPropertyValue ignores input,
    // nothing is ever changed through it.
    return this;
  }


  /**
   * @see IPropertySource#getPropertyDescriptors()
   */
  public IPropertyDescriptor[] getPropertyDescriptors()
  {
    // Four cases on whether each peer is null: both present, source only, target only, or neither.
    if( (this.nodePeerSource != null) && (this.nodePeerTarget != null) ) {
      // Each helper dereferences its own peer, so both are called only inside the branch that has
      // proved both peers non-null.
      IPropertyDescriptor[] sourcePropDesc = getSourcePropertyDescriptors();
      IPropertyDescriptor[] targetPropDesc = getTargetPropertyDescriptors();

      // Create 1 D array to hold one set after the other
      IPropertyDescriptor[] propDesc = new IPropertyDescriptor[sourcePropDesc.length + targetPropDesc.length];

      // Copy source property descriptors into return value
      System.arraycopy(sourcePropDesc,0, propDesc, 0, sourcePropDesc.length);

      // Copy target property descriptors into return value
      System.arraycopy(targetPropDesc,0, propDesc, sourcePropDesc.length, targetPropDesc.length);
      // Source rows fill indices 0 to n-1, and target rows follow. For example, an element source
      // without facets (8 rows) and an attribute target without facets (7 rows) give a 15-entry
      // array whose first target row is at index 8.
      return propDesc;
    } else if ( (this.nodePeerSource != null) && (this.nodePeerTarget == null) ) {
      // Only the source is present, so the helper's array is returned directly with no copy.
      return getSourcePropertyDescriptors();
    } else if ( (this.nodePeerTarget != null) && (this.nodePeerSource == null) ) {
      // Only the target is present, so only TGT_ ids can later reach getPropertyValue.
      return getTargetPropertyDescriptors();
    } else {
      // Both peers are null, so an empty array is returned and no rows are shown.
      return new IPropertyDescriptor[0];
    }
  }


  /**
   * @see IPropertySource#getPropertyValue(Object)
   */
  public Object getPropertyValue(Object id)
  {
    // Source value string/object
    if ( SRC_NODE_NAME_ID.equals(id) )
    {
      // Return the node name
      return this.nodePeerSource.getNodeName();
    }
    // Target value string/object
    if ( TGT_NODE_NAME_ID.equals(id) )
    {
      // Return the node name
      return this.nodePeerTarget.getNodeName();
    }
    // Source value string/object
    if ( SRC_NODE_TYPE_ID.equals(id) )
    {
      // Determine if attribute or element type
      if(this.nodePeerSource.isAttributeNode()) {
        // The choice depends only on isAttributeNode(), so any node that is not an attribute is
        // reported as an element.
        return ATTRIBUTE;
      } else {
        return ELEMENT;
      }
    }
    // Target value string/object
    if ( TGT_NODE_TYPE_ID.equals(id) )
    {
      // Determine if attribute or element type
      if(this.nodePeerTarget.isAttributeNode()) {
        // Target twin of the node type branch above, evaluated on nodePeerTarget.
        return ATTRIBUTE;
      } else {
        return ELEMENT;
      }
    }
    // Source value string/object
    if ( SRC_NODE_NAMESPACE_PREFIX_ID.equals(id) )
    {
      // Return namespace prefix
      return (this.nodePeerSource.getNamespacePrefix() == null) ? "" :
        this.nodePeerSource.getNamespacePrefix();
    }
    // Target value string/object
    if ( TGT_NODE_NAMESPACE_PREFIX_ID.equals(id) )
    {
      // Return namespace prefix
      return (this.nodePeerTarget.getNamespacePrefix() == null) ? "" :
        this.nodePeerTarget.getNamespacePrefix();
    }
    // Source value string/object
    if (SRC_NODE_NAMESPACE_URI_ID.equals(id))
    {
      // Return namespace URI
      return (this.nodePeerSource.getNamespaceUri() == null) ? "" :
        this.nodePeerSource.getNamespaceUri();
    }
    // Target value string/object
    if (TGT_NODE_NAMESPACE_URI_ID.equals(id))
    {
      // Return namespace URI
      return (this.nodePeerTarget.getNamespaceUri() == null) ? "" :
        this.nodePeerTarget.getNamespaceUri();
    }
    // Source value string/object
    if ( SRC_NODE_MIN_OCCURS_ID.equals(id) )
    {
      // Return node min occurs
      return new Integer(this.nodePeerSource.getMinOccurs());
    }
    // Target value string/object
    if ( TGT_NODE_MIN_OCCURS_ID.equals(id) )
    {
      // Return node min occurs
      return new Integer(this.nodePeerTarget.getMinOccurs());
    }
    // Source value string/object
    if ( SRC_NODE_MAX_OCCURS_ID.equals(id) )
    {
      // Return unbounded string if maximum occurs is unlimited
      return (this.nodePeerSource.getMaxOccurs() == Integer.MAX_VALUE) ? UNBOUNDED :
          (new Integer(this.nodePeerSource.getMaxOccurs()).toString());
    }
    // Target value string/object
    if ( TGT_NODE_MAX_OCCURS_ID.equals(id) )
    {
      // Return unbounded string if maximum occurs is unlimited
      return (this.nodePeerTarget.getMaxOccurs() == Integer.MAX_VALUE) ? UNBOUNDED :
          (new Integer(this.nodePeerTarget.getMaxOccurs()).toString());
    }
    // Source value string/object
    if ( SRC_NODE_ATTR_USAGE_ID.equals(id) )
    {
      // Return required or optional string
      return this.nodePeerSource.isAttributeRequired() ? REQUIRED : OPTIONAL;
    }
    // Target value string/object
    if ( TGT_NODE_ATTR_USAGE_ID.equals(id) )
    {
      // Return required or optional string
      return this.nodePeerTarget.isAttributeRequired() ? REQUIRED : OPTIONAL;
    }
    // Source value string/object
    if (SRC_NODE_BASE_TYPE_ID.equals(id))
    {
      // Return base data type
      return this.nodePeerSource.getBaseType();
    }
    // Target value string/object
    if (TGT_NODE_BASE_TYPE_ID.equals(id))
    {
      // Return base data type
      return this.nodePeerTarget.getBaseType();
    }
    // Source value string/object
    if (SRC_NODE_EXTENDED_TYPE_ID.equals(id))
    {
      // Return extended model type
      return this.nodePeerSource.getExtendedType();
    }
    // Target value string/object
    if (TGT_NODE_EXTENDED_TYPE_ID.equals(id))
    {
      // Return extended model type
      return this.nodePeerTarget.getExtendedType();
    }
    // Facet values
    if (SRC_NODE_LENGTH_FACET_ID.equals(id))
    {
      // Length uses facet code 1, the same code getSourcePropertyDescriptors passes to
      // isFacetDefined. A row is listed only when its code is defined there, so every code here
      // must match its builder check.
      return this.nodePeerSource.getFacetValue(1);
    }
    // Each TGT branch mirrors its SRC twin on nodePeerTarget. The order of the checks does not
    // matter because every id string is unique.
    if (TGT_NODE_LENGTH_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(1);
    }
    // Facet values
    if (SRC_NODE_MIN_LENGTH_FACET_ID.equals(id))
    {
      // Min length uses code 2 in both this lookup and the builders.
      return this.nodePeerSource.getFacetValue(2);
    }
    if (TGT_NODE_MIN_LENGTH_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(2);
    }
    // Facet values
    if (SRC_NODE_MAX_LENGTH_FACET_ID.equals(id))
    {
      // Max length uses code 3.
      return this.nodePeerSource.getFacetValue(3);
    }
    if (TGT_NODE_MAX_LENGTH_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(3);
    }
    // Pattern facet
    if (SRC_NODE_PATTERN_FACET_ID.equals(id))
    {
      // Patterns come back as one display string rather than an array, so the view gets a single
      // text value.
      return getPatternValue(this.nodePeerSource);
    }
    if (TGT_NODE_PATTERN_FACET_ID.equals(id))
    {
      return getPatternValue(this.nodePeerTarget);
    }
    // Enumeration facet
    if (SRC_NODE_ENUMERATION_FACET_ID.equals(id))
    {
      // Enumerations are joined the same way as patterns, with " | " between entries.
      return getEnumerationValue(this.nodePeerSource);
    }
    if (TGT_NODE_ENUMERATION_FACET_ID.equals(id))
    {
      return getEnumerationValue(this.nodePeerTarget);
    }
    // Facet values
    if (SRC_NODE_MAX_EXCLUSIVE_FACET_ID.equals(id))
    {
      // Max exclusive reads code 5. The min exclusive branch below reads code 4.
      return this.nodePeerSource.getFacetValue(5);
    }
    if (TGT_NODE_MAX_EXCLUSIVE_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(5);
    }
    // Facet values
    if (SRC_NODE_MIN_EXCLUSIVE_FACET_ID.equals(id))
    {
      // Code 4 here matches the isFacetDefined(4) check that lists the min exclusive row.
      return this.nodePeerSource.getFacetValue(4);
    }
    if (TGT_NODE_MIN_EXCLUSIVE_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(4);
    }
    // Facet values
    if (SRC_NODE_MAX_INCLUSIVE_FACET_ID.equals(id))
    {
      // Max inclusive reads code 7. The min inclusive branch below reads code 6.
      return this.nodePeerSource.getFacetValue(7);
    }
    if (TGT_NODE_MAX_INCLUSIVE_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(7);
    }
    // Facet values
    if (SRC_NODE_MIN_INCLUSIVE_FACET_ID.equals(id))
    {
      return this.nodePeerSource.getFacetValue(6);
    }
    if (TGT_NODE_MIN_INCLUSIVE_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(6);
    }
    // Facet values
    if (SRC_NODE_TOTAL_DIGITS_FACET_ID.equals(id))
    {
      // Total digits reads code 8.
      return this.nodePeerSource.getFacetValue(8);
    }
    if (TGT_NODE_TOTAL_DIGITS_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(8);
    }
    // Facet values
    if (SRC_NODE_FRACTION_DIGITS_FACET_ID.equals(id))
    {
      // Fraction digits reads code 9.
      return this.nodePeerSource.getFacetValue(9);
    }
    if (TGT_NODE_FRACTION_DIGITS_FACET_ID.equals(id))
    {
      return this.nodePeerTarget.getFacetValue(9);
    }
    // Any id that matches none of the descriptor ids above falls through to null.
    return null;
  }


  /**
   * @see IPropertySource#isPropertySet(Object)
   */
  public boolean isPropertySet(Object id)
  {
    // Always set
    return true;
  }


  /**
   * @see IPropertySource#resetPropertyValue(Object)
   */
  public void resetPropertyValue(Object id)
  {
    // Do nothing
  }


  /**
   * @see IPropertySource#setPropertyValue(Object, Object)
   */
  public void setPropertyValue(Object id, Object value)
  {
    // Not editable; do nothing
  }


  /**
   * @see IAdaptable#getAdapter(Class)
   */
  public Object getAdapter(Class adapter)
  {
    // Check supported adapter types
    if (adapter.equals(IPropertySource.class))
    {
      // Only exactly IPropertySource.class adapts to this object. Any other class, including
      // IAdaptable, gets null.
      return this;
    }
    else {
      return null;
    }
  }

  /**
   * Helper method to assemble the property descriptors for the source node
   */
  private IPropertyDescriptor[] getSourcePropertyDescriptors()
  {
      // Rows are collected in display order: four base rows, then the occurs or usage rows, then
      // the two type rows, then any defined facets. For example, an element without facets yields
      // 8 rows, and an attribute with only a length facet also yields 8 (4 + 1 + 2 + 1).
      List propertyDescriptors = new ArrayList();

      // Add the base properties
      propertyDescriptors.add(SRC_NODE_NAME_PROP_DESCRIPTOR);
      propertyDescriptors.add(SRC_NODE_NAMESPACE_PREFIX_PROP_DESCRIPTOR);
      propertyDescriptors.add(SRC_NODE_NAMESPACE_URI_PROP_DESCRIPTOR);
      propertyDescriptors.add(SRC_NODE_TYPE_PROP_DESCRIPTOR);
      // An attribute gets the single usage row; any other node gets the min and max occurs rows.
      // No node gets both.
      if (this.nodePeerSource.isAttributeNode()) {
        propertyDescriptors.add(SRC_NODE_ATTR_USAGE_PROP_DESCRIPTOR);
      } else {
        propertyDescriptors.add(SRC_NODE_MIN_OCCURS_PROP_DESCRIPTOR);
        propertyDescriptors.add(SRC_NODE_MAX_OCCURS_PROP_DESCRIPTOR);
      }

      // Add the base data type property
      propertyDescriptors.add(SRC_NODE_BASE_TYPE_PROP_DESCRIPTOR);

      // Add the extended modeled type property
      propertyDescriptors.add(SRC_NODE_EXTENDED_TYPE_PROP_DESCRIPTOR);

      // Add any facets
      if (this.nodePeerSource.hasFacets()) {

        // Length facet
        if (this.nodePeerSource.isFacetDefined(1)) {
          // This is reached only when hasFacets() is true, and then each facet code is tested on
          // its own, so any subset of facets can appear.
          propertyDescriptors.add(SRC_LENGTH_FACET_PROP_DESCRIPTOR);
        }

        // Min length facet
        if (this.nodePeerSource.isFacetDefined(2)) {
          propertyDescriptors.add(SRC_MIN_LENGTH_FACET_PROP_DESCRIPTOR);
        }

        // Max length facet
        if (this.nodePeerSource.isFacetDefined(3)) {
          propertyDescriptors.add(SRC_MAX_LENGTH_FACET_PROP_DESCRIPTOR);
        }

        // Patterns facet
        if (this.nodePeerSource.isFacetDefined(11)) {
          // Patterns are tested with code 11, but their value is read with getPatternFacets, not
          // getFacetValue.
          propertyDescriptors.add(SRC_PATTERN_FACET_PROP_DESCRIPTOR);
        }

        // Enumerations facet
        if (this.nodePeerSource.isFacetDefined(12)) {
          // Enumerations are tested with code 12, and their value is read with
          // getEnumerationFacets.
          propertyDescriptors.add(SRC_ENUMERATION_FACET_PROP_DESCRIPTOR);
        }

        // Max exclusive facet
        if (this.nodePeerSource.isFacetDefined(5)) {
          // Max exclusive is tested with code 5, and getPropertyValue reads code 5 as well.
          propertyDescriptors.add(SRC_MAX_EXCLUSIVE_FACET_PROP_DESCRIPTOR);
        }

        // Min exclusive facet
        if (this.nodePeerSource.isFacetDefined(4)) {
          // Min exclusive is tested with code 4.
          propertyDescriptors.add(SRC_MIN_EXCLUSIVE_FACET_PROP_DESCRIPTOR);
        }

        // Max inclusive facet
        if (this.nodePeerSource.isFacetDefined(7)) {
          propertyDescriptors.add(SRC_MAX_INCLUSIVE_FACET_PROP_DESCRIPTOR);
        }

        // Min inclusive facet
        if (this.nodePeerSource.isFacetDefined(6)) {
          propertyDescriptors.add(SRC_MIN_INCLUSIVE_FACET_PROP_DESCRIPTOR);
        }

        // Total digits facet
        if (this.nodePeerSource.isFacetDefined(8)) {
          propertyDescriptors.add(SRC_TOTAL_DIGITS_FACET_PROP_DESCRIPTOR);
        }

        // Fraction digits facet
        if (this.nodePeerSource.isFacetDefined(9)) {
          propertyDescriptors.add(SRC_FRACTION_DIGITS_FACET_PROP_DESCRIPTOR);
        }
      }

      // Convert list to a array that is returned
      IPropertyDescriptor[] propertyDescriptorArray = (IPropertyDescriptor[])propertyDescriptors.
                                                                        toArray(new IPropertyDescriptor [0]);

      // Every returned descriptor gets the same help context id. The descriptors are static, so
      // this writes to objects shared by all instances on every call. The cast holds because the
      // list only ever receives this class's PropertyDescriptor constants.
      for (int i = 0; i < propertyDescriptorArray.length; i++) {
          ((PropertyDescriptor) propertyDescriptorArray[i])
              .setHelpContextIds("com.bea.alsb.common.mapper.propertyEditor_default");
      }

      // The array is built fresh on each call, so its length tracks the peer's current facets.
      return propertyDescriptorArray;
  }

  /**
   * Helper method to assemble the property descriptors for the target node
   */
  private IPropertyDescriptor[] getTargetPropertyDescriptors()
  {
      // Mirrors getSourcePropertyDescriptors on nodePeerTarget with TGT_ descriptors. A change to
      // either builder, such as a new facet, needs the same change in the other and a matching
      // pair of branches in getPropertyValue.
      List propertyDescriptors = new ArrayList();

      // Add the base properties
      propertyDescriptors.add(TGT_NODE_NAME_PROP_DESCRIPTOR);
      propertyDescriptors.add(TGT_NODE_NAMESPACE_PREFIX_PROP_DESCRIPTOR);
      propertyDescriptors.add(TGT_NODE_NAMESPACE_URI_PROP_DESCRIPTOR);
      propertyDescriptors.add(TGT_NODE_TYPE_PROP_DESCRIPTOR);
      // The same attribute-or-element choice as the source builder, made from the target peer.
      if (this.nodePeerTarget.isAttributeNode()) {
        propertyDescriptors.add(TGT_NODE_ATTR_USAGE_PROP_DESCRIPTOR);
      } else {
        propertyDescriptors.add(TGT_NODE_MIN_OCCURS_PROP_DESCRIPTOR);
        propertyDescriptors.add(TGT_NODE_MAX_OCCURS_PROP_DESCRIPTOR);
      }

      // Add the base data type property
      propertyDescriptors.add(TGT_NODE_BASE_TYPE_PROP_DESCRIPTOR);

      // Add the extended modeled type property
      propertyDescriptors.add(TGT_NODE_EXTENDED_TYPE_PROP_DESCRIPTOR);

      // Add any facets
      if (this.nodePeerTarget.hasFacets()) {

        // Length facet
        if (this.nodePeerTarget.isFacetDefined(1)) {
          // Code 1 here must match the getFacetValue(1) used for TGT_NODE_LENGTH_FACET_ID.
          propertyDescriptors.add(TGT_LENGTH_FACET_PROP_DESCRIPTOR);
        }

        // Min length facet
        if (this.nodePeerTarget.isFacetDefined(2)) {
          propertyDescriptors.add(TGT_MIN_LENGTH_FACET_PROP_DESCRIPTOR);
        }

        // Max length facet
        if (this.nodePeerTarget.isFacetDefined(3)) {
          propertyDescriptors.add(TGT_MAX_LENGTH_FACET_PROP_DESCRIPTOR);
        }

        // Patterns facet
        if (this.nodePeerTarget.isFacetDefined(11)) {
          // Target patterns are tested with code 11, the same as the source.
          propertyDescriptors.add(TGT_PATTERN_FACET_PROP_DESCRIPTOR);
        }

        // Enumerations facet
        if (this.nodePeerTarget.isFacetDefined(12)) {
          // Target enumerations are tested with code 12.
          propertyDescriptors.add(TGT_ENUMERATION_FACET_PROP_DESCRIPTOR);
        }

        // Max exclusive facet
        if (this.nodePeerTarget.isFacetDefined(5)) {
          // Code 5 matches the target max exclusive lookup; code 4 below matches min exclusive.
          propertyDescriptors.add(TGT_MAX_EXCLUSIVE_FACET_PROP_DESCRIPTOR);
        }

        // Min exclusive facet
        if (this.nodePeerTarget.isFacetDefined(4)) {
          propertyDescriptors.add(TGT_MIN_EXCLUSIVE_FACET_PROP_DESCRIPTOR);
        }

        // Max inclusive facet
        if (this.nodePeerTarget.isFacetDefined(7)) {
          propertyDescriptors.add(TGT_MAX_INCLUSIVE_FACET_PROP_DESCRIPTOR);
        }

        // Min inclusive facet
        if (this.nodePeerTarget.isFacetDefined(6)) {
          propertyDescriptors.add(TGT_MIN_INCLUSIVE_FACET_PROP_DESCRIPTOR);
        }

        // Total digits facet
        if (this.nodePeerTarget.isFacetDefined(8)) {
          propertyDescriptors.add(TGT_TOTAL_DIGITS_FACET_PROP_DESCRIPTOR);
        }

        // Fraction digits facet
        if (this.nodePeerTarget.isFacetDefined(9)) {
          propertyDescriptors.add(TGT_FRACTION_DIGITS_FACET_PROP_DESCRIPTOR);
        }
      }

      // Convert list to a array that is returned
      IPropertyDescriptor[] propertyDescriptorArray = (IPropertyDescriptor[])propertyDescriptors.
                                                                        toArray(new IPropertyDescriptor [0]);

      // The same shared help id is written onto the target descriptors.
      for (int i = 0; i < propertyDescriptorArray.length; i++) {
          ((PropertyDescriptor) propertyDescriptorArray[i])
              .setHelpContextIds("com.bea.alsb.common.mapper.propertyEditor_default");
      }

      // May be combined after the source rows by getPropertyDescriptors.
      return propertyDescriptorArray;
  }


  /**
   * Method that produces a string that can be displayed
   * by the properties view to depict the pattern values
   */
  private String getPatternValue(MapperNodePeer nodePeer) {
    // Concatenates the peer's patterns with " | " between entries. For example, {"A", "B", "C"}
    // gives "A | B | C", a single entry gives just that entry, and an empty array gives "".
    String value = "";
    String[] patternValues = nodePeer.getPatternFacets();
    for (int i = 0; i < patternValues.length; i++) {
      value = value + patternValues[i];
      // The separator is skipped after the last index, so the result never ends with " | ".
      if (i != (patternValues.length - 1)) {
        value = value + " | ";
      }
    }
    // Returned as the row's value in place of the raw array.
    return value;
  }

  /**
   * Method that produces a string that can be displayed
   * by the properties view to depict the enumeration values
   */
  private String getEnumerationValue(MapperNodePeer nodePeer) {
    // Same join as getPatternValue, applied to getEnumerationFacets(). For example, {"red",
    // "green"} gives "red | green".
    String value = "";
    String[] enumerationValues = nodePeer.getEnumerationFacets();
    for (int i = 0; i < enumerationValues.length; i++) {
      value = value + enumerationValues[i];
      if (i != (enumerationValues.length - 1)) {
        // No separator is added after the final entry.
        value = value + " | ";
      }
    }
    // An empty enumeration array leaves the result as "".
    return value;
  }
}
