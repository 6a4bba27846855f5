/*
 * Provides static helpers for Swing GridBagLayout setup and for reading and serializing DOM
 * elements. writeXML walks an element tree recursively, using getChildElements and getAttributes.
 * For each element it writes the start tag with one attribute per line, then either the nested
 * elements or the escaped text, then the end tag. Nesting depth is tracked through the
 * SourceWriter's indent and outdent calls.
 */
package workshop.xml.mapper.util;

import com.bea.ide.common.util.SourceWriter;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Util {
//  we define some useful functions

    //  initializes the gridbaglayout of the panel
    public static GridBagConstraints initGridBagLayout(JPanel parent) {
        // Replaces the panel's layout. The returned constraints fill both directions with weight
        // 100 and are meant to be passed again to gblAddComponent, which overwrites them before
        // each add.
        GridBagLayout parentGBL = new GridBagLayout();
        parent.setLayout(parentGBL);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weightx = 100;
        gbc.weighty = 100;
        return gbc;
    }
    //  adds the child to the grid bag layout of the panel

    public static void gblAddComponent(JPanel parent, Component child, GridBagConstraints gbc,
            int gridx, int gridy, int gridwidth, int gridheight, int fill, int anchor, int weightx,
            int weighty, Insets inset) {
        // Every field that differs between children is reset on the shared constraints object;
        // GridBagLayout copies the constraints when the child is added, so reusing the object for
        // later children does not affect earlier ones.
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.fill = fill;
        gbc.anchor = anchor;
        gbc.insets = inset;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        parent.add(child, gbc);
    }

    /**
     *
     * getElementData
     * get the first child of child
     */
    public static String getElementData(Element parent, String child) {
        // getElementsByTagName searches the whole subtree, not only direct children. The result is
        // null unless exactly one such element exists and it has a first child, which is read as
        // Text. For example, <a><b>x</b></a> with child "b" gives "x", but two b elements give
        // null.
        String data = null;

        if (parent.getNodeType() == Node.ELEMENT_NODE) {
            if (parent.hasChildNodes()) {
                NodeList nl = parent.getElementsByTagName(child);
                if (nl.getLength() == 1 && nl.item(0).getFirstChild() != null) {
                    data = ((Text) nl.item(0).getFirstChild()).getData();
                }
            }
        }

        return data;
    }

    /**
     *
     * getElementNodeData
     * get the escaped text of the first child
     */
    public static String getElementNodeData(Node child) {
        // Only the first child is read, and its value is re-escaped. For example, <e>a&amp;b</e>
        // has the value a&b and yields a&amp;b. Non-elements, empty elements and elements that
        // start with a non-text node yield "" rather than null.
        String data = null;
        if (child.getNodeType() == Node.ELEMENT_NODE) {
            if (child.hasChildNodes()) {
                Node textNode = child.getFirstChild();
                if (textNode instanceof Text) {
                    data = textNode.getNodeValue();
                    return Util.escapeXmlValue(data);
                }

            }

        }

        return "";
    }

    public static String escapeXmlValue(String text) {
        // The lookahead leaves existing entity references untouched, so "x &amp; y & z" becomes "x
        // &amp; y &amp; z"; only & and < are replaced.
        String tmp = text.replaceAll("&(?!amp;|lt;|gt;|quot;|apos;)", "&amp;");
        tmp = tmp.replaceAll("<", "&lt;");
        return tmp;
    }

    private static String escapeXmlAttr(String text) {
        // Unlike escapeXmlValue, every & is replaced, including one that already starts an entity,
        // and double quotes are escaped because writeXML puts values inside double quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static Iterator getChildElements(Node child) {
        // Keeps element children only, in document order; text, comments and processing
        // instructions are left out.
        NodeList nl = child.getChildNodes();
        Vector vector = new Vector();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                vector.add(node);
            }
        }

        return vector.iterator();
    }

    public static Iterator getAttributes(Node child) {
        // Returns an empty iterator for non-elements, so callers can always call hasNext.
        Vector vector = new Vector();
        if (child.getNodeType() == Node.ELEMENT_NODE) {
            Element elem = (Element) child;
            if (elem.hasAttributes()) {
                NamedNodeMap nl = elem.getAttributes();

                for (int i = 0; i < nl.getLength(); i++) {
                    vector.add(nl.item(i));
                }
            }
        }

        return vector.iterator();
    }

    public static void writeXML(Node child, SourceWriter sw) {
        if (child.getNodeType() == Node.ATTRIBUTE_NODE) {
            return;
        }

        Iterator itrChildren = getChildElements(child);
        Iterator itrAttributes = getAttributes(child);

        // With attributes, the tag name goes on its own line and each attribute follows on an
        // indented line. The last attribute also closes the start tag, so for <a x="1" y="2"> the
        // ">" follows y="2".
        if (itrAttributes.hasNext()) {
            sw.println("<" + child.getNodeName());
            sw.indent();
            while (itrAttributes.hasNext()) {
                Node attr = (Node) itrAttributes.next();
                if (itrAttributes.hasNext()) {
                    sw.println(attr.getNodeName() + "=\"" + escapeXmlAttr(attr.getNodeValue()) + "\"");

                } else {
                    sw.printIndent();
                    sw.print(attr.getNodeName() + "=\"" + escapeXmlAttr(attr.getNodeValue()) + "\">");
                }
            }
            sw.outdent();
        } else {
            sw.printIndent();
            sw.print("<" + child.getNodeName() + ">");
        }

        // Each child element is written one indent level deeper, and the end tag goes on its own
        // line. A leaf instead gets its escaped text and end tag on the same line as the start
        // tag.
        if (itrChildren.hasNext()) {
            sw.println();
            while (itrChildren.hasNext()) {

                sw.indent();
                Node childNode = (Node) itrChildren.next();
                writeXML(childNode, sw);
                sw.outdent();
            }
            sw.println("</" + child.getNodeName() + ">");
        } else {
            sw.print(Util.getElementNodeData(child) + "</" + child.getNodeName() + ">");
            sw.println();
        }


    }
}
