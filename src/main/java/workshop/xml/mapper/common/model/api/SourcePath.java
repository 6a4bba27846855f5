package workshop.xml.mapper.common.model.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import workshop.xml.mapper.common.model.data.AttributeNodePeer;
import workshop.xml.mapper.common.model.data.ElementNodePeer;
import workshop.xml.mapper.common.model.data.JavaPrimitiveTypeNodePeer;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;
import workshop.xml.mapper.common.model.data.XmlObjectNodePeer;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;

/**
 * Note: this is not a full implementation of XPath.
 */
public class SourcePath {

    /**
     * Element names found here are written with a "child::" prefix, so a step such as "for" is
     * read as a node name and not an XPath keyword.
     */
    public static final Set RESERVED_WORDS  = new HashSet();

    static {
        RESERVED_WORDS.add("for");
        RESERVED_WORDS.add("let");
        RESERVED_WORDS.add("some");
        RESERVED_WORDS.add("every");
        RESERVED_WORDS.add("unordered");
        RESERVED_WORDS.add("validate");
        RESERVED_WORDS.add("empty");
    }

    private boolean _isVirtual;
    private List _path;
    private String _name;

    /**
     * The list is kept as given, not copied, so later changes by the caller show through
     * getPath().
     */
    public SourcePath(List path, boolean isVirtual) {
        _isVirtual = isVirtual;
        _path = path;
    }

    /**
     * Builds the path root first by following parent links up from the node; the node itself ends
     * up last.
     */
    public SourcePath(MapperNodePeer node, boolean isVirtual) {
        _isVirtual = isVirtual;
        _path = new ArrayList();
        _path.add(node);
        while (node.getParentNode() != null) {
            node = node.getParentNode();
            _path.add(node);
        }
        Collections.reverse(_path);
    }

    public List getPath() {
        return _path;
    }

    public boolean isVirtual() {
        return _isVirtual;
    }

    public void setVirtual(boolean isVirtual) {
        _isVirtual = isVirtual;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * Fails with an index exception on an empty path.
     */
    public MapperNodePeer getLastNode() {
        return (MapperNodePeer) _path.get(_path.size() - 1);
    }

    /**
     * Returns how many nodes of the given path follow this path's last particle, or -1 when the
     * given path is null, has fewer XPath nodes, or does not contain that particle. Example: this
     * = [root, a, b], given = [root, a, b, c, d] gives 5 - 2 - 1 = 2.
     */
    public int isParent(SourcePath path) {
        if (path == null)
            return -1;
        List pathPath = path.getPath();
        if (getXPathNodeCount(pathPath) < getXPathNodeCount(_path))
            return -1;
        if (pathPath.indexOf(getLastParticle(_path)) == -1)
            return -1;
        return pathPath.size() - pathPath.indexOf(getLastParticle(_path)) - 1;
    }

    /**
     * Only element, attribute and XML object nodes count as XPath steps; model groups and
     * primitive nodes add nothing.
     */
    public static int getXPathNodeCount(List path) {
        int count = 0;
        Iterator iter = path.iterator();
        while (iter.hasNext()) {
            MapperNodePeer node = (MapperNodePeer) iter.next();
            if (node instanceof ElementNodePeer
                || node instanceof AttributeNodePeer
                || node instanceof XmlObjectNodePeer)
                count++;
        }
        return count;
    }

    /**
     * Unlike getXPathNodeCount, primitive nodes count as particles here. Returns null when the
     * list holds none.
     */
    private static MapperNodePeer getLastParticle(List path) {
        MapperNodePeer result = null;
        Iterator iter = path.iterator();
        while (iter.hasNext()) {
            MapperNodePeer node = (MapperNodePeer) iter.next();
            if (node instanceof ElementNodePeer
                || node instanceof AttributeNodePeer
                || node instanceof XmlObjectNodePeer
                || node instanceof JavaPrimitiveTypeNodePeer)
                result = node;
        }
        return result;
    }

    /**
     * Hashes on the last node alone. equals compares against the last particle instead, so the two
     * agree only when the last node is itself a particle.
     */
    public int hashCode() {
        return getLastNode().hashCode();
    }

    /**
     * True when the other path ends exactly on this path's last particle and has at least as many
     * XPath nodes. The test runs from this path's side only.
     */
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof SourcePath) {
            if (isParent((SourcePath) obj) == 0)
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Appends one "/step" per node from index depth onward. Example: repeatable a, then a choice
     * group of b and c as the last node of a non-target path, gives "/a[1]/( b | c )".
     */
    public static void getRelativePath(StringBuffer xpath,
            List path,
            int depth,
            boolean forTargetNode) {
        for (int n = depth; n < path.size(); n++) {
            MapperNodePeer node = (MapperNodePeer) path.get(n);
            // ModelGroupNodePeer instances that report isModelGroup() false add no step.
            if (!(node instanceof ModelGroupNodePeer) || node.isModelGroup()) {
                // Make sure group particles nodes are not added
                xpath.append('/');

                switch (SchemaNodeUtils.getNodeType(node)) {

                    case SchemaNodeUtils.COMPLEX_NODE:
                    case SchemaNodeUtils.SIMPLE_NODE:
                    case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
                        if (node.getNamespacePrefix() != null)
                            xpath.append(node.getNodeQName());
                        else {
                            // Make sure to prefix element names with child:: when
                            // the node name is a reserved XPath keyword
                            String nodeName = node.getNodeName();
                            if (RESERVED_WORDS.contains(nodeName)) {
                                xpath.append("child::");
                            }
                            xpath.append(nodeName);
                        }
                        break;

                    case SchemaNodeUtils.SIMPLE_ATTRIBUTE:
                        xpath.append('@' + node.getNodeQName());
                        break;

                    case SchemaNodeUtils.COMPLEX_ANY_NODE:
                        xpath.append("*");
                        break;

                    case SchemaNodeUtils.ROOT_ANY_NODE:
                    case SchemaNodeUtils.ROOT_SIMPLE_NODE:
                        assert false : "Root nodes cannot be part of a relative path";
                        break;

                    case SchemaNodeUtils.MODEL_GROUP:
                        // In a target path, or before the last node, the group only contributes
                        // its children's own steps, so its '/' is taken back.
                        if (forTargetNode || n != path.size() - 1) {
                            // Model groups are only expanded at the last node
                            // of a non-target path; otherwise the '/' character
                            // is removed again
                            xpath.deleteCharAt(xpath.length() - 1);
                            break;
                        }
                        List childNodes = ((ModelGroupNodePeer) node).getChildElementNodes();
                        xpath.append("( ");
                        for (Iterator iter = childNodes.iterator(); iter.hasNext();) {
                            MapperNodePeer childNode = (MapperNodePeer) iter.next();
                            if (childNode.getNamespacePrefix() != null)
                                xpath.append(childNode.getNodeQName());
                            else {
                                String nodeName = childNode.getNodeName();
                                if (RESERVED_WORDS.contains(nodeName)) {
                                    xpath.append("child::");
                                }
                                xpath.append(nodeName);
                            }
                            if (iter.hasNext())
                                if (((ModelGroupNodePeer) node).getModelType() == ModelGroupNodePeer.CHOICE_MODEL_GROUP)
                                    xpath.append(" | ");
                                else if (((ModelGroupNodePeer) node).getModelType() == ModelGroupNodePeer.ALL_MODEL_GROUP)
                                    xpath.append(", ");
                        }
                        xpath.append(" )");
                        break;

                    default:
                        break;

                }

                // Repeatable steps select their first occurrence, except for
                // model groups and the last step of a non-target path
                if (node.isRepeatable())
                    if (!node.isModelGroup()) {
                        // The last step of a non-target path keeps all occurrences; every other
                        // repeatable step selects the first.
                        if (n < path.size() - 1 || forTargetNode)
                            xpath.append("[1]");
                    }
            }
        }
    }

    /**
     * Creates a source path made of the source node, its ancestors and the
     * nodes found below the source node at the same child positions as the
     * nodes of the given path.
     *
     * @param sourceNode The node the mapped steps start from.
     * @param path List of nodes whose child positions are followed.
     */
    public static SourcePath getSourcePath(MapperNodePeer sourceNode, List path) {
        // path.get(0) is aligned with sourceNode. Each later node is found by its index in its
        // predecessor's attribute or particle list, and the node at the same index under the
        // source side is taken.
        assert path != null && path.size() > 0;
        MapperNodePeer myNode;
        MapperNodePeer prevNode;
        List candidates;
        List mappedNodes;
        int pos;
        List sourcePath = new ArrayList();

        /*
         * Collect the source node and its ancestor nodes
         */
        myNode = sourceNode;
        sourcePath.add(myNode);
        while (myNode.getParentNode() != null) {
            myNode = myNode.getParentNode();
            sourcePath.add(myNode);
        }
        // reverse the ancestor list
        Collections.reverse(sourcePath);

        // Walk down the path
        myNode = sourceNode;
        prevNode = (MapperNodePeer) path.get(0);
        for (int n = 1; n < path.size(); n++) {
            MapperNodePeer nextNode = (MapperNodePeer) path.get(n);
            if (nextNode.isAttributeNode())
                candidates = prevNode.getAttributeNodes();
            else
                candidates = prevNode.getChildParticleNodes();
            pos = candidates.indexOf(nextNode);
            assert pos != -1;

            if (nextNode.isAttributeNode())
                mappedNodes = myNode.getAttributeNodes();
            else
                mappedNodes = myNode.getChildParticleNodes();
            // Fails with an index exception when the source node has fewer attributes or particles
            // than the followed path.
            MapperNodePeer mappedNode = (MapperNodePeer) mappedNodes.get(pos);
            sourcePath.add(mappedNode);
            myNode = mappedNode;
            prevNode = nextNode;
        }
        return new SourcePath(sourcePath, false);
    }

    /**
     * Parses an existing XPath to resolve a source path.
     * 
     * @param variables Declared variables.
     * @param skipOccurrence When true, any information about occurrence
     * (like, [1]) will not be parsed.
     */
    public static SourcePath parse(String xpath,
                                   Map nodesByName,
                                   Map variables,
                                   boolean endsSingle,
                                   boolean skipOccurrence) {
        // Any other path yields null, including the empty string.
        if (xpath.length() == 0 || xpath.charAt(0) != '$')
            // Only paths starting with a variable reference are handled
            return null;

        // split drops trailing empty strings, so a trailing '/' adds no step. A leading "$a//b"
        // gives ["$a", "", "b"].
        String[] steps = xpath.split("/");
        for (int n = 0; n < steps.length; n++) {
            if (steps[n] == null || steps[n].equals(""))
                // Empty steps (from '//') are treated as descendant::node()
                steps[n] = "descendant::node()";
        }

        /*
         * Variables take precedence over nodes. For example, the 
         * variable name will be looked in first. 
         */
        Variable var = (Variable) variables.get(steps[0]);
        if (var != null)
            // A path starting with a variable, such as $myVar1/po/...
            return var.parse(steps, endsSingle, skipOccurrence);
        else {
            StepInfo stepInfo = new StepInfo();
            stepInfo.reset(steps[0]);
            parseStep(stepInfo, skipOccurrence);
            MapperNodePeer currentNode = (MapperNodePeer) nodesByName.get(stepInfo._step);
            if (currentNode == null)
                return null;
            else {
                if (!skipOccurrence) {
                    // With one step only, the first step is also the last one for the occurrence
                    // rule.
                    if (!stepInfo.isOccurenceValid(currentNode.isRepeatable(),
                                                   steps.length == 1,
                                                   endsSingle))
                        return null;
                }
                ArrayList sourcePath = new ArrayList();
                sourcePath.add(currentNode);
                if (parseRelativePath(steps,
                                      1,
                                      endsSingle,
                                      skipOccurrence,
                                      currentNode,
                                      sourcePath) == false)
                    return null;
                return new SourcePath(sourcePath, false);
            }
        }
    }

    /**
     * Extracts information from a step, such as the step name, 
     * whether it is an attribute step, whether it ends with 
     * an index [1],  etc... 
     * 
     * @param skipIndex Specifies if we should skip any index 
     * like [1]
     */
    private static void parseStep(StepInfo stepInfo, boolean skipIndex) {
        int startPos = 0;
        int endPos = stepInfo._step.length();
        String step = stepInfo._step;

        // With skipIndex the name ends at the first '['. Otherwise only a trailing "[1]" is
        // recognised, and any other predicate stays part of the name and will not match a node.
        if (skipIndex) {
            int indexPos = step.indexOf('[');
            if (indexPos != -1)
                endPos = indexPos;
        }
        else {
            if (step.endsWith("[1]")) {
                stepInfo._isSingled = true;
                endPos -= 3;
            }
        }

        if (step.startsWith("@")) {
            startPos++;
            stepInfo._isAttribute = true;
        }
        else if (step.startsWith("attribute::")) {
            // 11 is the length of "attribute::".
            startPos = startPos + 11;
            stepInfo._isAttribute = true;
        }
        else if (step.startsWith("child::"))
            startPos = startPos + 7;
        else if (step.startsWith("(") && step.endsWith(")")) {
            // FIXME
            //  if the model group step has an index ([1]),
            // this code will not work properly.
            do {
                // Skips '(' and the spaces after it. The second loop moves endPos onto the closing
                // ')', so "( a | b )" becomes "a | b " and the tokenizer later trims each name.
                startPos++;
            } while (Character.isWhitespace(step.charAt(startPos)));
            do {
                endPos--;
            } while (Character.isWhitespace(step.charAt(endPos)));
            stepInfo._isModelGroup = true;
        }
        String name = step.substring(startPos, endPos);
        // Remove a prefix if necessary
        int i = name.indexOf(':');
        // Drops a namespace prefix: "ns:item" becomes "item".
        if (i != -1 && i < endPos)
            name = name.replace(name.substring(0, i + 1), "");
        stepInfo._step = name;
    }

    /**
     * Parses a relative path. 
     * 
     * @param steps The steps of the path. All steps are considered
     *              "child" nodes when being parsed. The matching 
     *              nodes are placed in <code>matchedNodes</code>.
     * @param startDepth The start position in the step[] array.
     * @param currentNode The node to start with.
     * @param matchedNodes Matched nodes.
     */
    public static boolean parseRelativePath(String[] steps,
                                            int startDepth,
                                            boolean endsSingle,
                                            boolean skipOccurrence,
                                            MapperNodePeer currentNode,
                                            List matchedNodes) {
        StepInfo stepInfo = new StepInfo();

        for (int n = startDepth; n < steps.length; n++) {
            // Select the child node matching the name
            MapperNodePeer nextNode = null;
            stepInfo.reset(steps[n]);
            parseStep(stepInfo, skipOccurrence);

            // In case there is a recursive node...
            currentNode.expandRecursiveNode();

            // Handle the case of text()
            if ("text()".equals(stepInfo._step) && n == steps.length - 1)
                // The current node is the match
                return true;
            else if ("*".equals(stepInfo._step)) {
                // Wildcard for any node type but attribute
                if (n == steps.length - 1
                    && currentNode.getChildElementNodeCount() == 1) {
                    nextNode = currentNode.getChildParticleNodeAt(0);
                    if (!SchemaNodeUtils.isNodeAny(nextNode))
                        return false;
                }
                else
                    return false;
            }
            else {
                List childNodes;
                if (stepInfo._isAttribute) {
                    // Attribute steps are allowed only at the end of a path.
                    if (n != steps.length - 1)
                        return false;
                    childNodes = currentNode.getAttributeNodes();
                }
                else
                    childNodes = currentNode.getChildElementNodes();

                if (childNodes == null || childNodes.isEmpty())
                    return false;

                // A model group step lists names split by '|' or ','. They have to be found in
                // child order; each match sets nextNode to the group, the child's parent, and
                // moves on to the next name.
                StringTokenizer tokenizer =
                                          new StringTokenizer(stepInfo._step, "|,");
                String name = tokenizer.nextToken().trim();
                for (int count = 0; count < childNodes.size(); count++) {
                    MapperNodePeer child = (MapperNodePeer) childNodes.get(count);
                    if (child.getNodeName().equals(name)) {
                        if (!stepInfo._isModelGroup) {
                            nextNode = child;
                            break;
                        }
                        else {
                            nextNode = child.getParentNode();
                            if (!tokenizer.hasMoreTokens())
                                break;
                            name = tokenizer.nextToken().trim();
                        }
                    }
                }
                if (nextNode == null)
                    return false;
            }

            if (!skipOccurrence) {
                if (!stepInfo.isOccurenceValid(nextNode.isRepeatable(),
                                               n == steps.length - 1,
                                               endsSingle))
                    return false;
            }
            // Nodes are appended as they match, so on a false return matchedNodes already holds
            // the steps matched before the failure.
            matchedNodes.add(nextNode);
            currentNode = nextNode;
        }
        return true;
    }

    private static class StepInfo {

        String _step;

        boolean _isAttribute;

        boolean _isSingled;

        boolean _isModelGroup;

        void reset(String step) {
            _step = step;
            _isModelGroup = false;
            _isSingled = false;
            _isAttribute = false;
        }

        /**
         * A non-last step carries [1] exactly when it is repeatable. A repeatable last step
         * carries it exactly when endSingle is true, and a non-repeatable last step never carries
         * it.
         */
        boolean isOccurenceValid(boolean isRepeatable,
                                 boolean isLastSegment,
                                 boolean endSingle) {
            if (isLastSegment) {
                // A repeatable last step must carry [1] exactly when
                // the target is single; a non-repeatable one never does
                if (isRepeatable) {
                    if (_isSingled != endSingle)
                        return false;
                }
                else {
                    if (_isSingled == true)
                        return false;
                }
            }
            else {
                // Check that [1] index is always used
                // when the step is repeatable
                if (_isSingled != isRepeatable)
                    return false;
            }
            return true;
        }
    }
}
