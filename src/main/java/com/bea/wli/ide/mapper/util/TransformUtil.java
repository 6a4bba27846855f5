/*
 * Reads a transform class name from a file header, then uses JDT bindings to list the methods of
 * that class that XQuery can call. A method qualifies either through the XQuery function
 * annotation or, for fields annotated as controls, by being a public method of the field's type.
 * getXQueryFunctions and getControlFunctions each resolve the class in the project, build its
 * binding, and filter by annotation. Each candidate is then kept only if
 * createXQueryTypeFromTypeBinding maps its return and parameter types. That same mapping supplies
 * the type strings stored in each JavaFunctionDecl.
 */
package com.bea.wli.ide.mapper.util;

import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

import workshop.xml.mapper.common.model.prolog.JavaFunctionDecl;
import workshop.xml.mapper.document.xq.model.prolog.XQueryConstants;

public class TransformUtil {
    /**
     * Qualified name of the annotation that marks a method of the looked-up class as an XQuery
     * user function; checked by isDTFUserFunction.
     */
    public static final String XQUERY_FUNCTION_TAG = "com.bea.wli.transform.XQueryFunction";
    /**
     * Qualified name of the annotation that marks a field as a control instance; each such field
     * becomes one key in getControlFunctions' result.
     */
    public static final String CONTROL_INSTANCE_TAG = "org.apache.beehive.controls.api.bean.Control";
    /**
     * Methods carrying this annotation are left out of a control's callable methods in
     * addControlMethods.
     */
    private static final String EVENTHANDLER_MARKER
            = "org.apache.beehive.controls.api.events.EventHandler";
    /**
     * Nested types carrying this annotation are treated as event sets, whose public methods are
     * collected apart from the callable methods.
     */
    private static final String EVENTSET_MARKER
            = "org.apache.beehive.controls.api.events.EventSet";

    /**
     * Reads up to the first five lines of the specified document looking
     * for a line containing the string "bea:dtfFile-class".
     * It then retrieves the quoted string on that line
     * and returns it as the result.
     *
     * @return the class name, or null if it is not found or the
     *         content cannot be read
     */
    public static String getDTFClassName(IFile dtf) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(dtf.getContents()));
            // cur counts the lines examined, so the search stops once five lines have been read
            // without a match.
            int cur = 0;
            for (String line; (line = in.readLine()) != null;) {
                if (cur < 5) {
                    if (line.indexOf("bea:dtfFile-class") != -1) {
                        // Takes everything between the first and last double quote on the matching
                        // line, e.g. a line containing bea:dtfFile-class="p.C" yields p.C.
                        String className = line.substring(line.indexOf("\"") + 1,
                                line.lastIndexOf("\""));
                        in.close();
                        return className;
                    }
                    cur++;
                }
                else {
                    break;
                }
            }
            in.close();
        }
        catch (CoreException e) {
            // Content or read failures map to null, the same result as not finding the marker.
            return null;
        }
        catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns one declaration per method declared directly on the named class that has the XQuery
     * function annotation and whose types all map. A blank name, an unknown or nonexistent type,
     * or a Java model failure gives an empty list.
     */
    public static Collection<JavaFunctionDecl> getXQueryFunctions(
            String className,
            IProject project)
    {
        if (className == null || "".equals(className.trim())) {
            return Collections.emptyList();
        }

        IJavaProject jproject = JavaCore.create(project);
        List<JavaFunctionDecl> result = new ArrayList<JavaFunctionDecl>();

        try {
            IType javaType = jproject.findType(className);
            if (javaType == null) {
                return Collections.emptyList();
            }
            if (!javaType.exists()) {
                return Collections.emptyList();
            }

            // Bindings come from the Java element itself, with resolution against the project so
            // annotation and type names resolve on its classpath. Only one element is passed, so
            // index 0 holds the type's binding.
            ASTParser parser = ASTParser.newParser(AST.JLS3);
            parser.setResolveBindings(true);
            parser.setProject(jproject);

            IBinding[] iBinding = parser.createBindings(
                    new IJavaElement[] {javaType}, null);
            ITypeBinding javaTypeBinding =
                (ITypeBinding)iBinding[0];
            IMethodBinding[] bindings =
                javaTypeBinding.getDeclaredMethods();

          for (IMethodBinding binding : bindings)
          {
            if (isDTFUserFunction(binding) &&
                isXQueryBindingAvailable(project, binding))
            {
                // The declaration takes an empty string, the bare method name and the mapped type
                // strings. For example, a method returning a type whose XSD component is simple
                // with local part string gets the return type xs:string.
                result.add(
                    new JavaFunctionDecl(
                        "",
                        binding.getName(),
                        getReturnType(binding.getReturnType(), project),
                        getParameterTypes(binding.getParameterTypes(), project)));
            }
          }

          return result;
        }
        catch (JavaModelException e) {
            //ignore
            return Collections.emptyList();
        }
        // what about super classes ? Don't know how to get them
    }

    /**
     * Maps each control-annotated field of the named class to the callable methods of the field's
     * type, each named field.method. For example, a field db with method query yields db.query
     * under the key db. Empty input or lookup failures give an empty map.
     */
    public static Map<String, Collection<JavaFunctionDecl>> getControlFunctions(
        String className,
        IProject project)
    {
        if (className == null || "".equals(className.trim())) {
            return Collections.emptyMap();
        }

        IJavaProject jproject = JavaCore.create(project);
        Map<String, Collection<JavaFunctionDecl>> result =
            new HashMap<String, Collection<JavaFunctionDecl>>();

        try {
            IType javaType = jproject.findType(className);
            if (javaType == null) {
                return Collections.emptyMap();
            }
            if (!javaType.exists()) {
                return Collections.emptyMap();
            }

            ASTParser parser = ASTParser.newParser(AST.JLS3);
            parser.setResolveBindings(true);
            parser.setProject(jproject);

            IBinding[] iBinding = parser.createBindings(
                    new IJavaElement[] {javaType}, null);
            ITypeBinding javaTypeBinding =
                (ITypeBinding)iBinding[0];
            IVariableBinding[] bindings =
                javaTypeBinding.getDeclaredFields();

          for (IVariableBinding binding : bindings)
          {
            if (isControlInstance(binding))
            {
              List<IMethodBinding> mbindings = new ArrayList<IMethodBinding>();
              Map<String, List<IMethodBinding>> fqn2emb =
                  new HashMap<String, List<IMethodBinding>>();

              // Gathers public non-constructor methods of the field's type and, recursively, its
              // superinterfaces, leaving out event handlers.
              addControlMethods(binding.getType(), mbindings, fqn2emb, project);

              List<JavaFunctionDecl> fn =
                  new ArrayList<JavaFunctionDecl>();
              for (IMethodBinding method : mbindings)
              {
                // Control methods are filtered only by type mapping; unlike getXQueryFunctions, no
                // function annotation is required.
                if (isXQueryBindingAvailable(project, method))
                {
                    fn.add(new JavaFunctionDecl(
                            "",
                            binding.getName() + "." + method.getName(),
                            getReturnType(method.getReturnType(), project),
                            getParameterTypes(method.getParameterTypes(), project)));
                }
              }
              // A control field whose methods all fail the type check still gets a key, with an
              // empty list.
              result.put(binding.getName(), fn);
            }
          }
            return result;
        }
        catch (JavaModelException e) {
            return Collections.emptyMap();
        }
    }

    private static String getReturnType(ITypeBinding returnType, IProject project)
    {
        return createXQueryTypeFromTypeBinding(returnType, project);
    }

    /**
     * A method is usable only if its return type and every parameter type map to a non-null XQuery
     * type. A void return maps to the empty string and therefore counts as available.
     */
    private static boolean isXQueryBindingAvailable(IProject project, IMethodBinding method)
    {
    	if (!isXQueryBindingAvailable(project, method.getReturnType()))
    	  return false;

    	for (ITypeBinding parameter : method.getParameterTypes())
    	{
    	  if (!isXQueryBindingAvailable(project, parameter))
    	    return false;
    	}
    	return true;
    }

    private static boolean isXQueryBindingAvailable(IProject project, ITypeBinding type)
    {
        return createXQueryTypeFromTypeBinding(type, project) != null;
    }

    private static String[] getParameterTypes(ITypeBinding[] bindings, IProject project)
    {
        // The result keeps the parameters' order and length. An entry is null for an unmapped
        // type, which callers avoid by checking availability first.
        String[] parameters = new String[bindings.length]; 

        for (int i = 0; i < parameters.length; i++)
            parameters[i] = createXQueryTypeFromTypeBinding(bindings[i], project);

        return parameters;
    }

    /**
     * Maps a Java type through the XSD component registered for its qualified name. Void gives the
     * empty string and simple types give xs: plus the local name. anyType, its list form and any
     * component not flagged as plain Java give element(). No component, no QName, or a plain Java
     * component give null, meaning unusable.
     */
    private static String createXQueryTypeFromTypeBinding(ITypeBinding typeBinding, IProject project)
    {
        if (typeBinding.getName().equals("void"))
            return "";

        IXSDComponent xsdComponent =
            TypeSystemCore.findByJavaTypeName(
                project, typeBinding.getQualifiedName());

        if (xsdComponent == null)
            return null;

        QName qname = xsdComponent.getQName();
        if (qname == null)
            return null;

        if (xsdComponent instanceof IXSDSimpleType)
        {
            return "xs:" + qname.getLocalPart();
        }

        if (qname.equals(XQueryConstants.ANY_TYPE_QNAME))
        {
            return "element()";
        }

        if (qname.equals(XQueryConstants.ANY_TYPE_LIST_QNAME))
        {
            return "element()";
        }

        if (xsdComponent != null && !xsdComponent.isPlainJavaType())
        {
            return "element()";
        }

        return null;
    }

    /**
     * Handles member types first, then superinterfaces depth-first, then the type's own methods,
     * so interface methods land in result before the type's own. Public methods of event-set
     * member types go only into fqn2eventMethodBinds, under the event set's qualified name, with
     * the list created on first use.
     */
    private static void addControlMethods(
        ITypeBinding type,
        List<IMethodBinding> result,
        Map<String, List<IMethodBinding>> fqn2eventMethodBinds,
        IProject project)
            throws JavaModelException
    {
        if (type == null)
        {
          return;
        }

        for (ITypeBinding typeBinding: type.getDeclaredTypes())
        {
          if (isEventSet(typeBinding))
          {
              for (IMethodBinding methodBinding : typeBinding.getDeclaredMethods())
              {
                  // getModifiers returns a bit mask, so the public flag is tested by masking with
                  // AccPublic.
                  if (!methodBinding.isConstructor() &&
                      (methodBinding.getModifiers()&Flags.AccPublic) != 0)
                  {
                    List<IMethodBinding> mb = fqn2eventMethodBinds.get(
                          typeBinding.getQualifiedName());
                  if( mb == null )
                  {
                      mb = new ArrayList<IMethodBinding>();
                      fqn2eventMethodBinds.put(typeBinding.getQualifiedName(), mb);
                  }
                  if( methodBinding != null )
                  {
                      mb.add(methodBinding);
                  }
                  }
              }
          }
        }

        for (ITypeBinding intf : type.getInterfaces())
        {
          addControlMethods(intf, result, fqn2eventMethodBinds, project);
        }

        for (IMethodBinding methodBinding : type.getDeclaredMethods())
        {
          if (!methodBinding.isConstructor() &&
                  (methodBinding.getModifiers()&Flags.AccPublic) != 0)
          {
              if (methodBinding != null && !isEventHandler(methodBinding))
              {
                  result.add(methodBinding);
              }
          }
        }
    }

    private static boolean isEventHandler(IMethodBinding method)
    {
      IAnnotationBinding annoB = findAnnotation(EVENTHANDLER_MARKER, method.getAnnotations());
      if (annoB != null)
      {
        return true;
      }

      return false;
    }

    private static boolean isEventSet(ITypeBinding type)
    {
      IAnnotationBinding annoB = findAnnotation(EVENTSET_MARKER, type.getAnnotations());
      if (annoB != null)
      {
        return true;
      }

        return false;
    }

    private static boolean isControlInstance(IVariableBinding fieldBinding)
    {
      IAnnotationBinding annoB = findAnnotation(CONTROL_INSTANCE_TAG, fieldBinding.getAnnotations());
      if (annoB != null)
      {
        return true;
      }

      return false;
    }

    private static boolean isDTFUserFunction(IMethodBinding methodBinding)
    {
      IAnnotationBinding annoB = findAnnotation(XQUERY_FUNCTION_TAG, methodBinding.getAnnotations());
      if (annoB != null)
      {
        return true;
      }

      return false;
    }

    private static IAnnotationBinding findAnnotation(
        String annoName, IAnnotationBinding [] annos)
    {
      String qName = null;
      // Returns the first annotation whose type has the qualified name annoName, or null when
      // nothing matches or the array is empty. The four is-checks above reduce to a null test on
      // this.
      for (IAnnotationBinding annoB : annos)
      {
        if (annoB.getAnnotationType() != null)
        {
          qName = annoB.getAnnotationType().getQualifiedName();
        }
        if (qName != null && qName.equals(annoName))
        {
          return annoB;
        }
      }
      return null;
    }


}
