package workshop.xml.mapper.common.model.api;

import com.bea.ide.common.util.URIUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A mutable list of valid namespace URI's. Each one has a prefix (possibly null).
 * The prefix returned by getPrefix may be different from what is expected for source
 * XSD's because prefixes are unique.
 * This class has built-ins, but it does not deal with default namespaces.
 *
 * NOTE: all URI's are treated as URIUtil.decode(uri).
 * However, it is not the responsibility of this class to encode uri's or
 * create proper URI's from partial URI's.
 */
public class NamespaceMap
{
  /**
   * Built-in tables are shared by all instances and filled once at class load.
   */
  private static final Map<String,String> builtInPreToNs = new HashMap();
  private static final Map<String,String> builtInNsToPre = new HashMap();
  static
  {
    addBuiltIns("xml", "http://www.w3.org/XML/1998/namespace",
               "xs", "http://www.w3.org/2001/XMLSchema",
               "xsi", "http://www.w3.org/2001/XMLSchema-instance",
               "fn", "http://www.w3.org/2004/07/xpath-functions",
               "xdt", "http://www.w3.org/2004/07/xpath-datatypes",
               "local", "http://www.w3.org/2004/07/xquery-local-functions");
  }

  // for built-ins
  private static void addBuiltIns(String... prefixNamespacePairs)
  {
    // Arguments are read as prefix, namespace pairs. An odd-length array throws on its final i+1.
    for (int i = 0; i < prefixNamespacePairs.length; i += 2)
      builtInPreToNs.put(prefixNamespacePairs[i], prefixNamespacePairs[i+1]);
    for (int i = 0; i < prefixNamespacePairs.length; i += 2)
      builtInNsToPre.put(prefixNamespacePairs[i+1], prefixNamespacePairs[i]);
  }

  /**
   * Same URI as the built-in "fn" namespace.
   */
  public static final String XPATH_FUNCTION_NS = "http://www.w3.org/2004/07/xpath-functions";

  private Map<String,String> namespaceToPrefix = new HashMap();
  private Map<String,String> prefixToNamespace = new HashMap();
  /**
   * Find the namespace for the given prefix (always decoded).
   * May be null.
   */
  public String getNamespace(String prefix)
  {
    // A user prefix shadows a built-in one. The prefix is used as given.
    if (this.prefixToNamespace.containsKey(prefix))
      return this.prefixToNamespace.get(prefix);
    else
      return builtInPreToNs.get(prefix);
  }
  /**
   * Find the prefix for the given namespace.
   * May be null.
   */
  public String getPrefix(String namespace)
  {
    namespace = URIUtil.decode(namespace);
    if (this.namespaceToPrefix.containsKey(namespace))
    {
      return this.namespaceToPrefix.get(namespace);
    }
    else
    {
      String pre = builtInNsToPre.get(namespace);
      // A built-in prefix is hidden when the user has bound that prefix to another namespace, so
      // null is returned.
      if (this.prefixToNamespace.containsKey(pre))
        return null;
      else
        return pre;
    }
  }
  /**
   * Get the existing or create the prefix for the given namespace.
   * Never returns null or collides with existing prefixes.
   */
  public String getOrCreatePrefix(String namespace)
  {
    String pre = getPrefix(namespace);
    if (pre == null)
    {
      // The counter starts at the number of user prefixes. With 2 prefixes it tries "ns2", then
      // "ns3", and so on until one is free.
      int counter = prefixToNamespace.size();
      do {
        pre = "ns" + counter++;
      } while (this.prefixToNamespace.containsKey(pre));
      add(pre, namespace);
    }
    return pre;
  }

  /**
   *
   * @param prefix
   * @param namespace is always decoded
   */
  public void add(String prefix, String namespace)
  {
    assert prefix != null;
    assert !"".equals(prefix.trim());
    assert namespace != null;

    namespace = URIUtil.decode(namespace);
    // Both directions are written so the lookups stay in step.
    this.namespaceToPrefix.put(namespace, prefix);
    this.prefixToNamespace.put(prefix, namespace);
  }

  /**
   * Note: built-ins are NOT counted.
   * @return a non-modifiable set of prefixes (possibly empty, never null).
   */
  public Set userDefinedPrefixSet()
  {
    // This is a read-only live view, so later adds and removes show through it.
    return Collections.unmodifiableSet(this.prefixToNamespace.keySet());
  }

  /**
   * @return the built-in map (unmodifiable) if there are no user-defined prefixes,
   * otherwise a new map combining built-in and user-defined prefixes.
   */
  public Map prefixToNamespaceMap()
  {
    if (this.prefixToNamespace.isEmpty())
    {
      // The shared built-in map is wrapped read-only, never handed out directly.
      return Collections.unmodifiableMap(builtInPreToNs);
    }
    else
    {
      // This is a fresh copy. User entries are put last, so they override built-ins with the same
      // prefix.
      Map<String,String> map = new HashMap();
      map.putAll(builtInPreToNs);
      map.putAll(this.prefixToNamespace);
      return map;
    }
  }

  public boolean containsNamespace(String namespace)
  {
    namespace = URIUtil.decode(namespace);
    return this.namespaceToPrefix.containsKey(namespace) ||
           this.builtInNsToPre.containsKey(namespace);
  }

  public boolean containsPrefix(String prefix)
  {
    return this.prefixToNamespace.containsKey(prefix) ||
           this.builtInPreToNs.containsKey(prefix);
  }

  public void clear()
  {
    // Built-ins are untouched.
    this.prefixToNamespace.clear();
    this.namespaceToPrefix.clear();
  }
  /**
   * Remove the (prefix, namespace) pair in each collection corresponding to the prefix given.
   * If the prefix is null or not found, there is no effect.
   */
  public void removePrefix(String prefix)
  {
    if (prefix != null)
    {
      Object namespace = this.prefixToNamespace.remove(prefix);
      if (namespace != null)
      {
        this.namespaceToPrefix.remove(namespace);
      }
    }
  }
    /**
     * Remove the (prefix, namespace) pair in each collection corresponding to the namespace given.
     * If the namespace is null or not found, there is no effect.
     */
  public void removeNamespace(String namespace)
  {
    if (namespace != null)
    {
      // The namespace is used as given, not decoded, so it must already be in decoded form to
      // match.
      Object prefix = this.namespaceToPrefix.remove(namespace);
      if (prefix != null)
      {
        this.prefixToNamespace.remove(prefix);
      }
    }
  }
    /**
     * Update this NamespaceMap with all the given namespaces (decoded), so that:
     * 1. Scrap any previous namespaces not in the given set.
     * 2. Add any namespaces not already in this NamespaceMap (namespace -> new prefix).
     * @param namespaces is a set of fully-qualified namespaces (decoded); must be non-null.
     */
  public void update(Set namespaces)
  {
      // copy the current user-defined namespaces
    Set oldNamespaces = new HashSet(this.namespaceToPrefix.keySet());
      // delete all the namspaces not in the given set
    oldNamespaces.removeAll(namespaces);
    // Each namespace that is no longer wanted is removed from both maps.
    for (Iterator i = oldNamespaces.iterator(); i.hasNext();)
    {
      String namespace = (String) i.next();
      String prefix = this.namespaceToPrefix.remove(namespace);
      String removedNamespace = this.prefixToNamespace.remove(prefix);
      assert removedNamespace.equals(namespace);
    }
      // now add the new namespaces
    for (Iterator i = namespaces.iterator(); i.hasNext();)
    {
      String namespace = (String) i.next();
      // Namespaces that already exist keep their prefix. Only new ones get one.
      getOrCreatePrefix(namespace);
    }
  }
}
