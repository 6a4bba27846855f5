package workshop.xml.mapper.document.xq.model.source;

import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.mapper.util.XQuerySourceWriter;
import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IFileEditorInput;

import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.Prolog;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.source.XQueryBuilder;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.model.prolog.MainFunctionDecl;

public class XqXQueryBuilder extends XQueryBuilder {
    private XqDataModel _model;

    public XqXQueryBuilder(XqDataModel model) {
        // The target node and namespace map go to the base class, which holds _targetNode and
        // _writer.
        super(model.getTargetNode(), model.getNamespaceMap());

        _model = model;
    }

    public String buildXQuery() {
        // The writer only appends, so the order of these calls is the order of the query text.
        buildPragmas();
        buildXQueryProlog();

        MainFunctionDecl mainFunc = _model.getMainFunction();

        // An unmapped target leaves no body to build, so the main function is rendered whole, with
        // the placeholder body that MainFunctionDecl.toString() supplies.
        if (!_targetNode.isMapped()) {
            // for empty main function, only need to build function decl
            return _writer.toString() + mainFunc.toString();
        }
    
        // build function header
        mainFunc.toString(_writer, true);

        // build target and its children
        buildTarget();

        // build function end
        mainFunc.toString(_writer, false);

        // The header, buildTarget's output and the footer were written in sequence into _writer,
        // so this returns the complete query.
        return _writer.toString();
    }
    
    public String buildXQueryProlog() {
        // The base class writes first, so its declarations precede the local prolog entries.
        super.buildXQueryProlog(); // parent namespace map

        List prologDecls = _model.getPrologDefs();
        // Each group of declarations is followed by one blank line, and a null or empty group
        // writes nothing, not even the blank line.
        if (prologDecls != null && !prologDecls.isEmpty()) {
            for (int i = 0; i < prologDecls.size(); ++i) {
                Prolog prologDecl = (Prolog) prologDecls.get(i);
                // Each entry's toString() supplies its full declaration text.
                _writer.printlnI(prologDecl.toString());
            }

            _writer.newline();
        }

        List functionDecls = _model.getFunctionDefs();
        if (functionDecls != null && !functionDecls.isEmpty()) {
            for (int i = 0; i < functionDecls.size(); ++i) {
                Prolog functionDecl = (Prolog) functionDecls.get(i);
                _writer.printlnI(functionDecl.toString());
            }

            _writer.newline();
        }

        // Returns everything in the shared writer so far, not only what this method added.
        return _writer.toString();
    }


    /**
     * Writes the function pragmas and the source/target pragmas.
     * 
     * @return the written query text
     */
    private String buildPragmas() {
        // function pragmas
        buildPragmas(_writer, _model.getMainFunction(), getProject(_model.getEditor()), (IFile) _model.getXQFile());
        
        // source/target pragmas
        buildPragmas(
            _writer, 
            _model.getSourceNodes(), 
            _model.getTargetNode(), 
            getProject(_model.getEditor()), 
            (IFile) _model.getXQFile());
        _writer.newline();

        return _writer.toString();
    }

    private static IProject getProject(MapperEditor editor) {
        if (editor == null) {
            return null;
        }
        if (editor == null) {
            return null;
        }
        if (editor.getEditorInput() instanceof IFileEditorInput) {
            IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
            return input.getFile().getProject();
        }
        return null;
    }

    public static void buildPragmas(
        XQuerySourceWriter writer,
        MainFunctionDecl mainFunction,
        IProject project,
        IFile xqFile) 
    {
        Parameter[] parameters = mainFunction.getParameters();

        if (mainFunction.getDtfClassName() != null) {
            writer.printlnI("(:: pragma bea:dtfFile-class type=\"" +
                mainFunction.getDtfClassName() + "\" ::)");
        }

        for (int i = 0; i < parameters.length; ++i) {
            TransformType type = parameters[i].getParameterType();
        
            boolean needs = false;
            // A type with an MFL_ELEMENT origin is checked against the MFL type system and every
            // other origin against the one from getXBeansTypeSystem; needs stays false without a
            // project or a type system.
            if (project != null) {
                IXSDTypeSystem xsdts = null;
                if (type.getTypeOrigin() == TransformType.MFL_ELEMENT) {
                    xsdts = TypeSystemCore.getMFLTypeSystem(project);
                }
                else {
                    xsdts = TypeSystemCore.getXBeansTypeSystem(project);
                }
                if (xsdts != null) {
                    needs = xsdts.needsLocationInfo();
                }
            }

            if (type.getTypeOrigin() == TransformType.BUILTIN_SIMPLE_TYPE) {
                continue; // no pragma required for built-in types
            }
            else if (!needs &&
                (type.getTypeOrigin() == TransformType.GLOBAL_ELEMENT ||
                 type.getTypeOrigin() == TransformType.ANY_TYPE)) 
            {
                continue;
            }

            // get the path relative to the XQuery file
            IFile file = type.getSourceFile();
            URI uri = null;
            String location = "";
            if (needs && file != null && file.exists()) {
                IPath filePath = file.getFullPath();
                String relativePath = relativize(xqFile.getFullPath(), filePath);

                try {
                    // The multi-argument URI constructor quotes characters that are not legal in a
                    // path, so my schemas/a.xsd becomes my%20schemas/a.xsd; a syntax failure is
                    // rethrown as an unchecked exception.
                    uri = new URI(null, null, relativePath, null);
                }
                catch (URISyntaxException e) {
                    throw new RuntimeException("cannot construct URI for path: " + relativePath);
                }

                location = " location=\"" + uri.toString() + "\"";
            }

            String typeAttr = " type=\"";
            // Global elements are named with an element attribute and everything else with a type
            // attribute, giving e.g. parameter="$in" element="ns:Order"
            // location="../xsd/order.xsd".
            if (type.getTypeOrigin() == TransformType.GLOBAL_ELEMENT) {
                typeAttr = " element=\"";
            }

            // output
            writer.printlnI("(:: pragma " + 
                type.getTypePragmaQName(true) + " parameter=\"" + 
                parameters[i].getParameterName() + "\"" + 
                typeAttr + type.getTypeName() + "\"" + location + " ::)");
        }

        // now consider return type with isParam as false
        TransformType type = mainFunction.getReturnType();
        
        boolean needs = false;

        if (project != null) {
            IXSDTypeSystem xsdts = null;
            if (type.getTypeOrigin() == TransformType.MFL_ELEMENT) {
                xsdts = TypeSystemCore.getMFLTypeSystem(project);
            }
            else {
                xsdts = TypeSystemCore.getXBeansTypeSystem(project);
            }
            if (xsdts != null) {
                needs = xsdts.needsLocationInfo();
            }
        }

        IFile file = type.getSourceFile();
        URI uri = null;
        String location = "";
        if (needs && file != null && file.exists()) {
            IPath filePath = file.getFullPath();
            String relativePath = relativize(xqFile.getFullPath(), filePath);

            try {
                uri = new URI(null, null, relativePath, null);
            }
            catch (URISyntaxException e) {
                throw new RuntimeException("cannot construct URI for path: " + relativePath);
            }

            location = " location=\"" + uri.toString() + "\"";
        }
                
        if (type.getTypeOrigin() == TransformType.BUILTIN_SIMPLE_TYPE) {
            return; // no pragma required for built-in types
        }
        else if (!needs &&
            (type.getTypeOrigin() == TransformType.GLOBAL_ELEMENT ||
             type.getTypeOrigin() == TransformType.ANY_TYPE)) 
        {
           return;
        }

        String typeAttr = " type=\"";
        if (type.getTypeOrigin() == TransformType.GLOBAL_ELEMENT) {
            typeAttr = " element=\"";
        }

        // output for the return
        writer.printlnI("(:: pragma " + type.getTypePragmaQName(false) + typeAttr +
            type.getTypeName() + "\"" + location + " ::)");
    }

    private void buildPragmas(
        XQuerySourceWriter writer,
        MapperNodePeer[] sourceNodes, 
        MapperNodePeer targetNode, 
        IProject project, 
        IFile xqFile) 
    {
        // A null source array writes nothing for the sources.
        if (sourceNodes != null) {
            for (int i = 0; i < sourceNodes.length; ++i) {
                buildPragmas(
                    writer, 
                    sourceNodes[i], 
                    false, 
                    project, 
                    xqFile);
            }
        }

        buildPragmas(
            writer, 
            targetNode, 
            true, 
            project, 
            xqFile);
    }
    
    private void buildPragmas(
        XQuerySourceWriter writer,
        MapperNodePeer node,
        boolean isTarget,
        IProject project,
        IFile xqFile)
    {
        if (node.getRedefinedIn() != null) {
            MapperNodePeer current = node;
            MapperNodePeer reuse = current.getRedefinedIn();
            if (!_model.isSubstituted(reuse, isTarget)) {
                // no pragma required unless it's substituted
            }
            else {
                StringBuffer anyPath = new StringBuffer();
                List anyPathSegments = new SourcePath(reuse, false).getPath();
                anyPathSegments = anyPathSegments.subList(0, anyPathSegments.size() - 1);
                SourcePath.getRelativePath(anyPath, anyPathSegments, 0, false);
                
                StringBuffer substitute = new StringBuffer();
                // The substitute is the last QName of this node's schema path, written as
                // prefix:local with the model's prefix for that namespace.
                QName iter = current.getSchemaTreeNode().getQNamePath().lastComponent();
                String nsPrefix = _model.getNamespaceMap().getPrefix(iter.getNamespaceURI());
                substitute.append(nsPrefix + ":" + iter.getLocalPart());

                String sideName = "target";
                if (!isTarget) {
                    sideName = "source";
                }
                
                // get the path relative to the XQuery file
                Object obj = current.getSchemaTreeNode().getObject();
                URI uri = null;
                String location = "";
                boolean needs = false;
                IXSDTypeSystem xsdts = TypeSystemCore.getXBeansTypeSystem(project);
                if (xsdts != null) {
                    needs = xsdts.needsLocationInfo();
                }

                // A location is possible only when the schema tree node's object is an
                // IXSDComponent with an existing source file, and only when the type system needs
                // location info.
                if (obj instanceof IXSDComponent) {
                    IXSDComponent comp = (IXSDComponent) obj;
                    IFile file = comp.getSourceFile();

                    if (needs && file != null && file.exists()) {
                        IPath filePath = file.getFullPath();
                        String relativePath = relativize(xqFile.getFullPath(), filePath);

                        try {
                            uri = new URI(null, null, relativePath, null);
                        }
                        catch (URISyntaxException e) {
                            throw new RuntimeException("cannot construct URI for path: " + relativePath);
                        }

                        location = " location=\"" + uri.toString() + "\"";
                    }
                }

                // The line reads like any="order/items" element="ns:Special" side="target",
                // followed by the location when one was found.
                writer.printlnI("(:: pragma bea:global-element-any any=\"" + 
                    anyPath.substring(1) + "\" element=\"" +
                    substitute.toString() + "\" side=\"" + sideName + "\"" +
                    location + " ::)");
            }
        }

        for (int i = 0; i < node.getChildrenCount(); ++i) {
            buildPragmas(
                writer, 
                node.getChildAt(i), 
                isTarget, 
                project, 
                xqFile);
        }
    }

    /**
     * @return a relative path from the first path to the second path
     * in the format "../complextypes/ct.xsd"
     */
    public static String relativize(IPath path, IPath path2) {
        // Callers pass the query file as the first path, so its last segment is a file name and
        // only segmentCount - 1 segments are directories. That is why the ../ loops stop one
        // short. For /proj/a/q.xq and /proj/b/x.xsd one segment matches, and the result is
        // ../b/x.xsd.
        int cnt = path.matchingFirstSegments(path2);

        // If the second path lies under the whole first path, its remaining segments are returned
        // as they are.
        if (cnt == path.segmentCount()) {
            return path2.removeFirstSegments(cnt).toString();
        } 
        else if (cnt == 0) {
            // With no segment in common, the result climbs to the root and appends the second path
            // minus its leading /, so /proj/a/q.xq and /lib/x.xsd give ../../lib/x.xsd.
            String tail = path2.toString().substring(1);
            StringBuilder sb = new StringBuilder(( path.segmentCount() * 3) + tail.length());
            for (int i = path.segmentCount() - 1; i > 0; i--) {
                sb.append("../");
            }
            sb.append(tail);
            return sb.toString();
        } 
        else {
            String tail = path2.removeFirstSegments(cnt).toString();
            StringBuilder sb = new StringBuilder(( path.segmentCount() - cnt) * 3 + tail.length());
            for (int i = path.segmentCount() - cnt - 1; i > 0; i--) {
                sb.append("../");
            }
            sb.append(tail);
            return sb.toString();
        }
    }
}
