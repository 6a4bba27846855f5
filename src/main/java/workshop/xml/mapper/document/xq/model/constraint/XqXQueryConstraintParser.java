/*
 * Recognises a few fixed shapes of XQuery FLWR syntax trees and turns each into a mapper
 * constraint on a target node. The static match methods only test a tree's shape and return the
 * sub-expression of interest. The parse methods go further: they resolve bound paths into
 * SourcePath objects against the model's source nodes and the target's variables, build the
 * constraint through ConstraintFactory, install it on the target and refresh it, then attach any
 * where clause as an expression. Each parse returns null as soon as the tree departs from its
 * pattern, so a caller can try one pattern after another. parseGroupChild depends on group
 * constraints already made by parseGroup, and removes the one it pairs with from the caller's
 * list.
 */
package workshop.xml.mapper.document.xq.model.constraint;

import com.bea.wli.ide.xquery.core.ast.XQAstExprBoolean;
import com.bea.wli.ide.xquery.core.ast.XQAstExprComp;
import com.bea.wli.ide.xquery.core.ast.XQAstExprFlwr;
import com.bea.wli.ide.xquery.core.ast.XQAstExprUser;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCVar;
import com.bea.wli.ide.xquery.core.ast.XQAstFLWClause;
import com.bea.wli.ide.xquery.core.ast.XQAstPathExpr;
import com.bea.wli.ide.xquery.core.ast.XQAstPathFunction;
import com.bea.wli.ide.xquery.core.ast.XQAstXMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.ConstraintFactory;
import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.ExpressionFactory;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.constraint.GroupChildConstraint;
import workshop.xml.mapper.common.model.constraint.GroupConstraint;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.common.model.util.TreePathUtil;
import workshop.xml.mapper.document.xq.model.source.XqXQueryParserException;
import workshop.xml.mapper.document.xq.model.util.Utils;

public class XqXQueryConstraintParser {

    /**
     * Model whose source nodes and expression factory every parse in this instance uses.
     */
    private DataModel _model;
    private ExpressionFactory _expressionFactory;
    /**
     * Built once in the constructor from the model's source nodes and passed to every
     * SourcePath.parse call, so later changes to the model's source nodes are not seen by this
     * instance.
     */
    private Map _srcNodeMap;

    public XqXQueryConstraintParser(DataModel model) {
        _model = model;
        _srcNodeMap = Variable.getSourceNodeMap(_model.getSourceNodes());
        _expressionFactory = _model.getExpressionFactory();
    }

    // let $result := xxx
    // return $result[1]
    public static XQAstExpression matchLetResultPattern(XQAstExprFlwr expr) {
        // A where clause rules out the pattern.
        if (!expr.getChildrenByClass(XQAstFLWClause.class).isEmpty()) {
            return null;
        }
        List letList = expr.getChildrenByClass(XQAstFLCClause.class);
        if (letList.size() != 1) {
            return null;
        }
        XQAstFLCClause let = (XQAstFLCClause)letList.get(0);
        // FLC type 1 is the value isLet treats as a let, so a for clause fails here.
        if (let.getFLCType() != 1) {
            return null;
        }
        if (let.getChildren().size() != 1) {
            return null;
        }
        XQAstFLCVar var = (XQAstFLCVar)let.getChild(0);
        if (!"$result".equals(var.getName())) {
            return null;
        }
        XQAstExpression rtnexpr = (XQAstExpression)expr.getLastChild();
        // Only node type 30 is accepted, because the next check casts the return expression to
        // XQAstPathExpr and compares its text exactly.
        if (rtnexpr.getNodeType() != 30) {
            return null;
        }
        if (!"$result[1]".equals(((XQAstPathExpr)rtnexpr).getValue())) {
            return null;
        }
        // Returns the expression bound to $result, which is the variable's first child.
        return (XQAstExpression)var.getChild(0); 
    }

    /* Handle the following patterns:
     *    <flwr>
     *        [let|for]
     *        return <ae>
     */
    public static XQAstExpression matchModelGroupPattern(XQAstExprFlwr expr) {
        // Shape test only: no where clause, one for or let clause binding exactly one variable,
        // and a return expression of one of four node types; the bound expression itself is not
        // inspected.
        if (!expr.getChildrenByClass(XQAstFLWClause.class).isEmpty()) {
            return null;
        }
        List fLClauses = expr.getChildrenByClass(XQAstFLCClause.class);
        if (fLClauses.size() != 1) {
            return null;
        }
        XQAstFLCClause flClause = (XQAstFLCClause)fLClauses.get(0);
        // FLC types 0 and 1 are the for and let forms; any other clause type fails the match.
        if (flClause.getFLCType() != 1 && 
                flClause.getFLCType() != 0) {
            return null;
        }
        if (flClause.getChildren().size() != 1) {
            return null;
        }
        XQAstExpression ae = (XQAstExpression)expr.getLastChild();
        if ((ae.getNodeType() != 50) &&
            (ae.getNodeType() != 53) &&
            (ae.getNodeType() != 30) &&
            (ae.getNodeType() != 32)) {
            return null;
        }
        return ae;
    }

    /* Handles the following pattern:
     *   let $x := (xtree1, xtree2, ...xtreeN)
     *   return
     */
    public Constraint parseUnion(MapperNodePeer target, XQAstExprFlwr expr) throws XqXQueryParserException {
        // Every member of the bound sequence must resolve to a source path, and each path after
        // the first must either have a schema identical to the first path's end node or meet
        // matchNormalizedPaths; any failure returns null before the target is touched.
        List vars = getVariables(expr);
        if (vars.size() != 1) { // Exactly one loop variable expected
            return null;
        }
        XQAstFLCVar var = (XQAstFLCVar)vars.get(0);
        XQAstExpression sequenceExpr = (XQAstExpression)var.getChild(0);
        // The bound expression must be node type 44, whose children are the members of the union.
        if (sequenceExpr.getNodeType() != 44) {
            return null;
        }
        List srcPaths = new ArrayList(sequenceExpr.getChildCount());
        // Variables already visible at the target let members refer to them when resolved.
        LinkedHashMap varMap = Variable.getVariables(target);
        for (int i = 0; i < sequenceExpr.getChildCount(); ++i) {
            XQAstExpression siexpr = (XQAstExpression)sequenceExpr.getChild(i);
            if (siexpr.getNodeType() != 30) {
                return null;
            }
            SourcePath sp = SourcePath.parse(((XQAstPathExpr)siexpr).getValue(), _srcNodeMap, varMap, false, false);
            if (sp == null) {
                return null;
            }
            srcPaths.add(sp);
        }
        // The first member takes the let variable's own name; later members get unique names built
        // from their end nodes, avoiding the target's existing variable names and names picked
        // earlier in this loop.
        SourcePath sp = (SourcePath)srcPaths.get(0);
        sp.setName(var.getName());
        Set varNames = Variable.getVariableNames(target, false, true);
        varNames.add(var.getName());
        for (int i = 1; i < srcPaths.size(); ++i) {
            SourcePath sp2 = (SourcePath)srcPaths.get(i);
            if ((TreePathUtil.areSchemasIdentical(sp.getLastNode(), sp2.getLastNode(), false) 
                    != TreePathUtil.SCHEMA_ELEMENT_EQUAL) && !matchNormalizedPaths(sp, sp2, target)) {
                return null;
            }
            String pickName = Variable.getUniqueVariableName(sp2.getLastNode(), varNames);
            sp2.setName(pickName);
            varNames.add(pickName);
        }
        // The constraint is installed on the target and refreshed before the where clause is
        // parsed, so the where expression is parsed with the new constraint already in place.
        Constraint constraint = ConstraintFactory.createUnionConstraint(target, srcPaths);
        target.setConstraint(constraint);
        constraint.refresh0();
        // Handle 'where' clause
        XQAstFLWClause where = getWhereClause(expr);
        if (where != null) {
            List users = new ArrayList();
            constraint.setExpression(parseWhereClause(target, where));
            constraint.refreshExpression();
        }
        return constraint;
    }

    /**
     * Accepts two paths whose end nodes differ in schema when both end in simple nodes and the
     * target is a repeatable complex type. It walks path1 upward one level at a time, asking at
     * each step whether path2 descends from that ancestor, and returns true at the first such
     * ancestor; if the walk runs off the top it returns false.
     */
    private boolean matchNormalizedPaths(SourcePath sp1, SourcePath sp2, 
                                         MapperNodePeer peer) {
        // Only supports element end nodes under a repeating complex target
        MapperNodePeer lastNode1 = sp1.getLastNode();
        MapperNodePeer lastNode2 = sp2.getLastNode();
        if (SchemaNodeUtils.getNodeType(lastNode1) != SchemaNodeUtils.SIMPLE_NODE || 
            SchemaNodeUtils.getNodeType(lastNode2) != SchemaNodeUtils.SIMPLE_NODE || 
            !peer.isComplexType() || !peer.isRepeatable()) {
            return false;
        }
        List path1 = sp1.getPath();
        List path2 = sp2.getPath();
        // Look for an ancestor of path1 that path2 descends from
        TreePath treePath1 = 
                new TreePath(path1.toArray(new MapperNodePeer[0]));
        TreePath treePath2 = 
                new TreePath(path2.toArray(new MapperNodePeer[0]));
        while (true) {
            if (treePath1 == null) {
                return false;
            }
            TreePath parent1 = treePath1.getParentPath();
            if (TreePathUtil.isDescendant(parent1, treePath2)) {
                return true;
            }
            treePath1 = parent1;
        }
    }

    /* Handles the following pattern:
     *   for $v in distinct-values(
     *             for $w in xpath
     *             return element key1 {$w/@key1} )
     * 
     * Notes:
     * - ae in inner for clause should be a repeating complex
     * - No let or where clause in either flwr
     */
    public Constraint parseGroup(MapperNodePeer target, 
                                 XQAstExprFlwr expr) throws XqXQueryParserException {
        // Grouping only makes sense for a repeatable complex target; this check and the next
        // reject other targets and any outer let or where clause before the tree is examined
        // further.
        if (!target.isRepeatable() || !target.isComplexType()) {
            return null;
        }
        if (isLet(expr) || getWhereClause(expr) != null) {
            return null;
        }
        List vars = getVariables(expr);
        if (vars.size() != 1) { // Exactly one loop variable expected
            return null;
        }
        XQAstFLCVar var = (XQAstFLCVar)vars.get(0);
        String varname = var.getName();
        XQAstExpression func = (XQAstExpression)var.getChild(0);
        // The outer variable must be bound to a node type 31 function call with one argument whose
        // name is GROUP_FUNCTION_NAME.
        if (func.getNodeType() != 31) {
            return null;
        }
        if (func.getChildCount() != 1) {
            return null;
        }
        if (!GROUP_FUNCTION_NAME.equals(((XQAstPathFunction)func).getName())) {
            return null;
        }
        XQAstExpression fae = (XQAstExpression)func.getChild(0);
        // That argument must be a nested FLWR (node type 45), which must also be a single-variable
        // for without a where clause.
        if (fae.getNodeType() != 45) {
            return null;
        }
        XQAstExprFlwr subexpr = (XQAstExprFlwr)fae;
        if (isLet(subexpr) || getWhereClause(subexpr) != null) {
            return null;
        }
        vars = getVariables(subexpr);
        if (vars.size() != 1) { // Exactly one loop variable expected
            return null;
        }
        var = (XQAstFLCVar)vars.get(0);
        XQAstExpression sequenceExpr = (XQAstExpression)var.getChild(0);
        if (sequenceExpr.getNodeType() != 30) {
            return null;
        }
        MapperNodePeer sourcePeer = null;
        SourcePath sp = null;
        HashMap varMap = Variable.getVariables(target);
        sp = SourcePath.parse(((XQAstPathExpr)sequenceExpr).getValue(), _srcNodeMap, varMap, false, false);
        if (sp == null) {
            return null;
        }
        // The inner loop must run over a repeatable complex source node, the element being
        // grouped.
        sourcePeer = sp.getLastNode();
        if (!sourcePeer.isRepeatable() || !sourcePeer.isComplexType()) {
            return null;
        }
        // The path is first named after the inner loop variable so the key paths in the inner
        // return can be resolved through a source variable of that name; once the keys are parsed
        // it is renamed to the outer variable for the constraint.
        sp.setName(var.getName());
        Variable sourceVar = VariableFactory.createSourceVariable(target, sp, true);
        // The inner FLWR's last child is its return expression, which holds the key elements.
        List keys = parseGroupKeys((XQAstExpression) subexpr.getLastChild(), sourceVar);
        if (keys == null) {
            return null;
        }
        sp.setName(varname);
        Constraint constraint = 
            ConstraintFactory.createGroupConstraint(target, sp, keys);
        target.setConstraint(constraint);
        constraint.refresh0();
        return constraint;
    }

    /* Handles the following pattern:
       <key1>{ data(xxx) }</key1>
       Attribute children are skipped.
    */
    private List parseGroupKeys(XQAstExpression recon,
                                Variable groupVariable) {
        // Requires an element constructor (node type 22) whose non-attribute children each yield
        // one key. Example: a child <key1>{data($w/@key1)}</key1> with group variable $w gives a
        // key path for $w/@key1 named key1. An element with no such children gives an empty list,
        // not null.
        if (recon.getNodeType() != 22) {
            return null;
        }
        List children = recon.getChildren();
        List keys = new ArrayList(children.size());
        Set keyNames = new HashSet();
        // Key paths may refer only to the group variable, so the map passed to the parser holds
        // just that one entry.
        Map varMap = 
            Collections.singletonMap(groupVariable.getName(), 
                                     groupVariable);
        for (int i = 0; i < children.size(); ++i) {
            XQAstExpression child = 
                (XQAstExpression)children.get(i);
            // Node type 24 children are skipped rather than rejected.
            if (child.getNodeType() == 24) {
                continue;
            }
            if (child.getNodeType() != 22 || 
                child.getChildCount() != 1) {
                return null;
            }
            String keyname = ((XQAstXMLElement)child).getName();
            // Duplicate key element names fail the whole parse.
            if (!keyNames.add(keyname)) {
                return null;
            }
            XQAstExpression data = (XQAstExpression)child.getChild(0);
            // The single child must be node type 41 with one child, which in turn must be a
            // data(path) call.
            if (data.getNodeType() != 41 || 
                data.getChildCount() != 1) {
                return null;
            }
            XQAstExpression xpathExpr = 
                extractXPathFromData((XQAstExpression)data.getChild(0));
            if (xpathExpr == null) {
                return null;
            }
            SourcePath sp = 
                SourcePath.parse(((XQAstPathExpr)xpathExpr).getValue(), 
                                 _srcNodeMap, varMap, true, false);
            if (sp == null) {
                return null;
            }
            // Two key elements over the same source path also fail the parse.
            if (keys.contains(sp)) {
                return null;
            }
            MapperNodePeer keyNode = sp.getLastNode();
            // A key must be a single simple value: a complex node or one that may occur more than
            // once is rejected.
            if (keyNode.isComplexType() || keyNode.getMaxOccurs() > 1) {
                return null;
            }
            sp.setName(keyname);
            keys.add(sp);
        }
        return keys;
    }

    
    /* Handles the following or semi-equivalent pattern:
     *  for $va in xpath2
     *  where $va/@key1 = $v/@key1
     *
     * The matched group constraint is removed from constraints on success.
     */
    public Constraint parseGroupChild(MapperNodePeer target, XQAstExprFlwr expr,
                                      List constraints)
        throws XqXQueryParserException {
        // Looks for a for loop over a repeatable complex source node, then pairs it with a group
        // constraint from the list over the same source node whose target is an ancestor of this
        // target. The where clause must equate each of that group's keys with a path from this
        // loop, and only then is the child constraint created.
        if (!target.isRepeatable() || !target.isComplexType()) {
            return null;
        }
        if (isLet(expr)) {
            return null;
        }
        List vars = getVariables(expr);
        if (vars.size() != 1) { // Exactly one loop variable expected
            return null;
        }
        XQAstFLCVar var = (XQAstFLCVar)vars.get(0);
        XQAstExpression sequenceExpr = (XQAstExpression)var.getChild(0);
        if (sequenceExpr.getNodeType() != 30) {
            return null;
        }
        Map varMap = Variable.getVariables(target);
        SourcePath sp = SourcePath.parse(((XQAstPathExpr)sequenceExpr).getValue(), _srcNodeMap, varMap, false, false);
        if (sp == null) {
            return null;
        }
        MapperNodePeer sourceNode = sp.getLastNode();
        if (!sourceNode.isRepeatable() || !sourceNode.isComplexType()) {
            return null;
        }
        GroupConstraint groupConstraint = null;
        // Every entry of the list is cast to GroupConstraint, so the caller must pass only group
        // constraints. The first match in list order wins.
        for (int i = 0; i < constraints.size(); ++i) {
            GroupConstraint gc = (GroupConstraint)constraints.get(i);
            // Compared by identity: the group's first source path must end at the very node this
            // loop iterates.
            if (((SourcePath)gc.getSourcePaths().get(0)).getLastNode() == sourceNode) {
                if (isParent(gc.getTarget(), target)) {
                    groupConstraint = gc;
                    break;
                }
            }
        }
        if (groupConstraint == null) {
            return null;
        }
        sp.setName(var.getName());
        Variable sourceVar = VariableFactory.createSourceVariable(target, sp, true);
        // Added so paths on the new loop variable in the where clause can be resolved.
        varMap.put(sourceVar.getName(), sourceVar);
        // A missing where clause is passed as null, which parseGroupChildWhereClause accepts only
        // when the group has no keys.
        if (!parseGroupChildWhereClause(groupConstraint,
                                        getWhereClause(expr), varMap)) {
            return null;
        }
        Constraint child = 
            ConstraintFactory.createGroupChildConstraint(target, sp);
        groupConstraint.setChild((GroupChildConstraint)child);
        target.setConstraint(child);
        ((GroupChildConstraint)child).refresh();
        // Removing the paired group from the caller's list keeps a later loop from attaching to
        // the same group.
        constraints.remove(groupConstraint);
        return child;
    }
    
    /*
     * Return true if node1 is an ancestor of node2
     */
    private boolean isParent(MapperNodePeer node1, MapperNodePeer node2) {
        // Walks node2's parent chain, so node2 itself never counts as its own ancestor; reaching a
        // node with no parent returns false.
        while (true) {
            if (node2.getParentNode() == null) {
                return false;
            }
            node2 = node2.getParentNode();
            if (node2 == node1) {
                return true;
            }
        }
    }

    /*
     * Handles the following pattern:
     *    for $v in xpath1
     *        |let $v := xpath1
     *    where
     *    return <ae>
     */
    public Constraint parseRepeat(MapperNodePeer target, XQAstExprFlwr expr
                                  ) throws XqXQueryParserException {
        // Each bound expression must be a path that resolves to a source path. Later bindings are
        // resolved with a map that already holds earlier ones, so one variable can be defined from
        // another. A path repeated among the bindings returns null.
        boolean constraintForLet = isLet(expr);
        List vars = getVariables(expr);
        Map varMap = Variable.getVariables(target);
        List varList = new ArrayList(vars.size());
        for (int i = 0; i < vars.size(); ++i) {
            XQAstFLCVar var = (XQAstFLCVar)vars.get(i);
            XQAstExpression path = (XQAstExpression)var.getChild(0);
            if (path.getNodeType() != 30) {
                return null;
            }
            // The let flag is passed to the parser, so for and let bindings are resolved
            // differently.
            SourcePath sp = SourcePath.parse(((XQAstPathExpr)path).getValue(), _srcNodeMap, varMap, constraintForLet, false);
            if (sp == null) {
                return null;
            }
            if (varList.contains(sp)) {
                return null;
            }
            sp.setName(var.getName());
            varList.add(sp);
            Variable sv = VariableFactory.createSourceVariable(target, sp, true);
            varMap.put(sv.getName(), sv);
        }
        // The constraint is created and installed before the where clause and the for/let check
        // below, so the target holds it during those steps.
        Constraint constraint = ConstraintFactory.createRepeatConstraint(target, varList);
        target.setConstraint(constraint);
        constraint.refresh0();

        // Handle 'where' clause
        XQAstFLWClause where = getWhereClause(expr);
        if (where != null) {
            constraint.setExpression(parseWhereClause(target, where));
            constraint.refreshExpression();
        }
        
        // 0 stands for for and 1 for let. If the built constraint's form differs from the clause
        // that was parsed, the constraint is taken off the target and null is returned. For
        // example, a let clause expects 1, so a constraint reporting isFor() true, giving 0, is
        // discarded.
        int cst = constraint.isFor() ? 0 : 1;
        if (cst != (constraintForLet ? 1 : 0)) {
            target.setConstraint(null);
            return null;
        }
        
        return constraint;
    }
    
    /**
     * Same steps as parseRepeat, with the extra rule that every bound path must end at a
     * ModelGroupNodePeer; a model group constraint is built instead of a repeat.
     */
    public Constraint parseModelGroup(MapperNodePeer target, XQAstExprFlwr expr
                                      ) throws XqXQueryParserException {
        boolean constraintForLet = isLet(expr);
        List vars = getVariables(expr);
        Map varMap = Variable.getVariables(target);
        List varList = new ArrayList(vars.size());
        for (int i = 0; i < vars.size(); ++i) {
            XQAstFLCVar var = (XQAstFLCVar)vars.get(i);
            XQAstExpression path = (XQAstExpression)var.getChild(0);
            if (path.getNodeType() != 30) {
                return null;
            }
            SourcePath sp =
                SourcePath.parse(((XQAstPathExpr)path).getValue(),
                                 _srcNodeMap, varMap, constraintForLet, false);
            if (sp == null) {
                return null;
            }
            if (!(sp.getLastNode() instanceof ModelGroupNodePeer)) {
                return null;
            }
            if (varList.contains(sp)) {
                return null;
            }
            sp.setName(var.getName());
            varList.add(sp);
            Variable sv = VariableFactory.createSourceVariable(target, sp, true);
            varMap.put(sv.getName(), sv);
        }
        Constraint constraint = 
            ConstraintFactory.createModelGroupConstraint(target, varList);
        target.setConstraint(constraint);
        constraint.refresh0();

        // Handle 'where' clause
        XQAstFLWClause where = getWhereClause(expr);
        if (where != null) {
            constraint.setExpression(parseWhereClause(target, where));
            constraint.refreshExpression();
        }
        
        int cst = constraint.isFor() ? 0 : 1;
        if (cst != (constraintForLet ? 1 : 0)) {
            target.setConstraint(null);
            return null;
        }
        
        return constraint;
    }
    
    /**
     * Accepts any bindings. A bound path that resolves becomes a virtual source variable; any
     * other binding becomes a user variable holding its XQuery text. userVarOnly and whether the
     * clause is a for loop are passed to the factory.
     */
    public Constraint parseUser(MapperNodePeer target, XQAstExprFlwr expr, 
                                boolean userVarOnly) throws XqXQueryParserException {
        boolean constraintForLet = isLet(expr);
        List vars = getVariables(expr);
        Map varMap = Variable.getVariables(target);
        List varList = new ArrayList(vars.size());
        for (int i = 0; i < vars.size(); ++i) {
            XQAstFLCVar var = (XQAstFLCVar)vars.get(i);
            XQAstExpression path = (XQAstExpression)var.getChild(0);
            SourcePath sp = null;
            if (path.getNodeType() == 30) {
                sp = SourcePath.parse(((XQAstPathExpr)path).getValue(), _srcNodeMap, varMap, constraintForLet, false);
            }
            if (sp == null) {
                // Not a resolvable source path: keep it as a user variable.
                try {
                    String value;
                    // Node type 40 is read through XQAstExprUser's own value; any other node is
                    // turned back into XQuery text by Utils.
                    if (path.getNodeType() == 40) {
                        value = ((XQAstExprUser)path).getValue();
                    } else {
                        value = Utils.getXQueryText(path);
                    }
                    Variable variable = 
                        VariableFactory.createUserVariable(var.getName(), value);
                    varList.add(variable);
                    varMap.put(variable.getName(), variable);
                    continue;
                } catch (XqXQueryParserException e) {
                    return null;
                }
            }
            sp.setName(var.getName());
            // For virtual path we can not check for duplicated paths for lack of a terminal g node
            sp.setVirtual(true);
            Variable sv = VariableFactory.createSourceVariable(target, sp, true);
            varList.add(sv);
            varMap.put(sv.getName(), sv);
        }
        Constraint constraint = 
            ConstraintFactory.createUserConstraint(target, 
                                                   !constraintForLet,
                                                   userVarOnly,
                                                   varList);
        target.setConstraint(constraint);
        constraint.refresh0();

        // Handle 'where' clause
        XQAstFLWClause where = getWhereClause(expr);
        if (where != null) {
            constraint.setExpression(parseWhereClause(target, where));
            constraint.refreshExpression();
        }
        
        int cst = constraint.isFor() ? 0 : 1;
        if (cst != (constraintForLet ? 1 : 0)) {
            target.setConstraint(null);
            return null;
        }
        
        return constraint;
    }

    /**
     * Uses only the where clause's first child, renders it back to a string and parses it against
     * the target with the original tree alongside.
     */
    private Expression parseWhereClause(MapperNodePeer target, XQAstFLWClause where) throws XqXQueryParserException {
        List asts = new ArrayList();
        XQAstExpression rhs = (XQAstExpression)where.getChild(0);
        asts.add(rhs);
        return _expressionFactory.parse(target, Utils.getExpressionString(asts), asts);
    }
    
    private boolean parseGroupChildWhereClause(GroupConstraint constraint,
                                               XQAstFLWClause where,
                                               Map varMap) {
        // With no keys there is nothing to equate, so the clause must be absent; with keys it must
        // be present.
        List keys = constraint.getKeys();
        if (keys == null || keys.isEmpty()) {
            return (where == null) ? true : false;
        }
        if (where == null) {
            return false;
        }
        XQAstExpression rhs = (XQAstExpression)where.getChild(0);
        rhs = Utils.removeParenthesis(rhs);
        if (rhs == null) {
            return false;
        }
        List equalities;
        // Several keys need an and-expression with exactly one operand per key; one key means the
        // whole condition is its single equality.
        if (keys.size() > 1) {
            equalities = flattenOutBooleanExpr(rhs, true);
            if (equalities == null || equalities.size() != keys.size()) {
                return false;
            }
        } else {
            equalities = Collections.singletonList(rhs);
        }
        String gvName = constraint.getVariable().getName();
        // Keys are looked up by the group variable name, a slash and the key name. Example: group
        // variable $v with keys key1 and key2 gives lookups $v/key1 and $v/key2.
        String gvPrefix = gvName + '/';
        Map keyPathMap = new HashMap();
        for (int i = 0; i < keys.size(); ++i) {
            SourcePath spath = (SourcePath)keys.get(i);
            keyPathMap.put(gvPrefix + spath.getName(), spath);
        }
        // Each equality removes the key it matches from keyPathMap, so two equalities naming the
        // same key cannot both succeed, and with counts equal every key is matched once.
        for (int i = 0; i < equalities.size(); ++i) {
            if (!parseGroupChildKeyExpression((XQAstExpression)equalities.get(i), 
                                              keyPathMap, gvPrefix, varMap)) {
                return false;
            }
        }
        return true;
    }
    
    private boolean parseGroupChildKeyExpression(XQAstExpression op,
                                                 Map keyPathMap,
                                                 String prefix, Map varMap) {
        // Needs a comparison (node type 43) using the EQ operator, with each side, parentheses
        // removed, a data(path) call.
        if (op.getNodeType() != 43) {
            return false;
        }
        if (Utils.getOperatorCode(((XQAstExprComp)op).getOperator())
            != Expression.EQ) {
            return false;
        }
        String[] paths = new String[2];
        for (int i = 0; i < 2; ++i) {
            XQAstExpression operand = (XQAstExpression)op.getChild(i);
            operand = Utils.removeParenthesis(operand);
            if (operand == null) {
                return false;
            }
            operand = extractXPathFromData(operand);
            if (operand == null) {
                return false;
            }
            paths[i] = ((XQAstPathExpr)operand).getValue();
        }
        // Exactly one side must start with the group prefix; the sides are swapped if needed so
        // paths[1] is the group key and paths[0] the path from the new loop. Both or neither
        // prefixed fails.
        if (paths[0].startsWith(prefix)) {
            if (paths[1].startsWith(prefix)) {
                return false;
            }
            String tmp = paths[0];
            paths[0] = paths[1];
            paths[1] = tmp;
        } else if (!paths[1].startsWith(prefix)) {
            return false;
        }
        SourcePath keyPath = (SourcePath)keyPathMap.remove(paths[1]);
        if (keyPath == null) {
            return false;
        }
        // The other side must resolve, through the map that includes the new loop variable, to a
        // path equal to the key's source path.
        return keyPath.equals(SourcePath.parse(paths[0], _srcNodeMap, varMap, true, false));
    }
    
    /**
     * Reads only the first FLC clause; FLC type 1 counts as let. The FLWR must have at least one
     * FLC clause, or the list lookup fails.
     */
    private boolean isLet(XQAstExprFlwr expr) {
        XQAstFLCClause flcLet = 
            (XQAstFLCClause)expr.getChildrenByClass(XQAstFLCClause.class).get(0);
        return (flcLet.getFLCType() == 1) ? true : false;
    }
    
    /**
     * Returns the variables bound by the first FLC clause only.
     */
    private List getVariables(XQAstExprFlwr expr) {
        XQAstFLCClause flc = 
            (XQAstFLCClause)expr.getChildrenByClass(XQAstFLCClause.class).get(0);
        return flc.getChildren();
    }
    
    /**
     * Only the first where clause is used; null means there is none.
     */
    private XQAstFLWClause getWhereClause(XQAstExprFlwr expr) {
        List wheres = expr.getChildrenByClass(XQAstFLWClause.class);
        return (wheres.isEmpty()) ? null : (XQAstFLWClause)wheres.get(0);
    }
    
    /* Collects the operands of nested boolean expressions of the given kind,
     * or returns null if expr is not such an expression
     */
    private List flattenOutBooleanExpr(XQAstExpression expr, boolean and) {
        // Null is returned when the top expression is not the requested boolean kind, so callers
        // can tell that apart from a flattened list.
        if (!isBooleanExpr(expr, and)) {
            return null;
        }
        ArrayList equalities = new ArrayList();
        flattenOutBooleanExpr(expr, and, equalities);
        return equalities;
    }
    
    private boolean isBooleanExpr(XQAstExpression expr, boolean and) {
        if (expr.getNodeType() != 42) {
            return false;
        }
        int op = ((XQAstExprBoolean)expr).getOperator();
        // Operator code 1 is the one matched when and is true; any other operator matches when and
        // is false.
        return (and == (op == 1)) ? true : false;
    }
    
    /**
     * Recursively gathers operands, stepping into parenthesised sub-expressions of the same
     * boolean kind. Example: a and (b and c) gives [a, b, c], while a and (b or c) gives a and the
     * or-expression as two entries. When parenthesis removal yields null, the unchanged child is
     * kept.
     */
    private void flattenOutBooleanExpr(XQAstExpression expr, boolean and,
                                       List equalities) {
        for (int i = 0; i < expr.getChildCount(); ++i) {
            XQAstExpression operand = (XQAstExpression)expr.getChild(i);
            operand = Utils.removeParenthesis(operand);
            if (operand != null && isBooleanExpr(operand, and)) {
                flattenOutBooleanExpr(operand, and, equalities);
            } else {
                if (operand == null) {
                    operand = (XQAstExpression)expr.getChild(i);
                }
                equalities.add(operand);
            }
        }
    }

    /* Expect data(xpath) as input
    */
    private XQAstExpression extractXPathFromData(XQAstExpression op) {
        // Returns the path inside a one-argument data call, or null unless the call is node type
        // 31 named data with a node type 30 argument.
        if (op.getNodeType() != 31) {
            return null;
        }
        if (op.getChildCount() != 1) {
            return null;
        }
        String name = ((XQAstPathFunction)op).getName();
        if (!"data".equals(name)) {
            return null;
        }
        op = (XQAstExpression)op.getChild(0);
        if (op.getNodeType() != 30) {
            return null;
        }
        return op;
    }

    /**
     * The function that must wrap the inner FLWR in parseGroup's pattern.
     */
    private static final String GROUP_FUNCTION_NAME = "distinct-values";
    /*
     * Handle the following patterns:
     *   <any flwr expression that returns model groups directly (let|for)>
     *   .
     */
    public static XQAstExpression matchModelGroupPath(XQAstExprFlwr expr) {
        // Unlike matchModelGroupPattern this does not reject a where clause and does not inspect
        // the return expression. It checks only that there is one for or let clause binding one
        // variable with exactly one expression child, and returns that bound expression.
        List fLClauses = expr.getChildrenByClass(XQAstFLCClause.class);
        if (fLClauses.size() != 1) {
            return null;
        }
        XQAstFLCClause flClause = (XQAstFLCClause)fLClauses.get(0);
        if (flClause.getFLCType() != 1 && 
                flClause.getFLCType() != 0) {
            return null;
        }
        List sequence = flClause.getChildren();
        if (sequence.size() != 1) {
            return null;
        }
        XQAstFLCVar var = (XQAstFLCVar)flClause.getChild(0);
        sequence = var.getChildrenByClass(XQAstExpression.class);
        if (sequence.size() != 1) {
            return null;
        }
        return (XQAstExpression)sequence.get(0);
    }
}
