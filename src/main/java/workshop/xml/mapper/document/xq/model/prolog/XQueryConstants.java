/*
 * Constants and a pattern test used when reading type declarations out of XQuery source text.
 */
package workshop.xml.mapper.document.xq.model.prolog;

import javax.xml.namespace.QName;

public class XQueryConstants {
    
    public static final String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";
    /**
     * Matches as with whitespace on both sides, e.g. the separator in $a as xs:int.
     */
    public static final String VARIABLE_DECLARATION_PATTERN = "[\\s]+as[\\s]+";

    public static final String ANY_TYPE = "anyType";

    public static final QName ANY_TYPE_QNAME = new QName(SCHEMA_NS, ANY_TYPE);

    public static final QName ANY_TYPE_LIST_QNAME = new QName("", "XmlObjectList");
    
    public static boolean matchesAnyTypePattern(String text) {
        // element() or element(*), with an optional occurrence indicator
        String ANY_TYPE_PATTERN = "^element\\s*\\(\\s*[*]?\\s*\\)\\s*[+?*]?$";
        
        // The whole text must match: element() and element( * )+ pass, while element(ns:A) and
        // text with leading spaces do not.
        return text.matches(ANY_TYPE_PATTERN);
    }
}
