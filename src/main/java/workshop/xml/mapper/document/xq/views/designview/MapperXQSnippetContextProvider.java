package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.IContextFunction;
import workshop.xml.mapper.common.model.prolog.JavaFunctionDecl;
import workshop.xml.mapper.common.model.prolog.UserFunctionDecl;

/**
 * XPath builder context provider for a mapper XQuery function.
 */
public class MapperXQSnippetContextProvider extends AbstractXQuerySnippetContextProvider {

  /**
   * Context in which an XQuery function is being edited.
   */
  protected IContextFunction contextFunction;

  /**
   * Constructor.
   * 
   * @param contextFunction  See {@link #getContextFunction()}
   */
  public MapperXQSnippetContextProvider(IContextFunction contextFunction) {
    setContextFunction(contextFunction);
  }

  /**
   * Get the external functions available for use in the expression editor.
   * 
   * @return  An unmodifiable list that may be empty, but is never <code>null</code>.
   * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider#getExternalFunctions()
   */
  public List<IXQuerySnippetContextProvider.ExternalFunction> getExternalFunctions() {
    // Built fresh on every call, in a fixed order: user functions, then the model's XQuery Java
    // functions, then the control functions. Stays empty when there is no model.
    List<IXQuerySnippetContextProvider.ExternalFunction> functions = new ArrayList<IXQuerySnippetContextProvider.ExternalFunction>();
    if (model != null) {
      List functionDecls = model.getFunctionDefs();
      UserFunctionDecl userFunctionDecl = null;
      for (int i = 0; i < functionDecls.size(); i++) {
        // Every entry of getFunctionDefs() must be a UserFunctionDecl; any other type throws
        // ClassCastException here.
        userFunctionDecl = (UserFunctionDecl) functionDecls.get(i);
        QName qname = null;
        String functionName = null;
        String functionPrefix = null;
        functionName = userFunctionDecl.getName();
        // Splits at the first colon. For example, "my:add" gives prefix "my" and local name "add",
        // and the namespace comes from the model's prefix map.
        int index = functionName.indexOf(':');
        if (index != -1) {
          functionPrefix = functionName.substring(0, index);
          functionName = functionName.substring(index + 1);
          String ns = model.getNamespaceMap().getNamespace(functionPrefix);
          qname = new QName(ns, functionName, functionPrefix);
        } else {
          // Name must be local
          qname = new QName("", functionName);
        }
        functions.add(new SnippetFunction(userFunctionDecl, qname));
      }
      for (JavaFunctionDecl funcDecl : model.getDTFXQueryFunctions()) {
        functions.add(new SnippetFunction(funcDecl, funcDecl.getQName()));
      }
      // Control functions
      Collection controlFuncs;
      // The map keys are ignored; every value must be a collection of JavaFunctionDecl, and each
      // of its members is added.
      for (Iterator mapIt = model.getDTFControlFunctions().values().iterator(); mapIt.hasNext();) {
        controlFuncs = (Collection) mapIt.next();
        JavaFunctionDecl mapperFunc;
        for (Iterator it = controlFuncs.iterator(); it.hasNext();) {
          mapperFunc = (JavaFunctionDecl) it.next();
          functions.add(new SnippetFunction(mapperFunc, mapperFunc.getQName()));
        }
      }
    }
    // Callers get a read-only view; adding to it throws UnsupportedOperationException.
    return Collections.unmodifiableList(functions);
  }

  /**
   * Get the variables available for use in the expression editor.
   * 
   * @return  An unmodifiable list of the variables.
   */
  public List<IXQuerySnippetContextProvider.Variable> getVariables() {
    List<IXQuerySnippetContextProvider.Variable> variables = new ArrayList<IXQuerySnippetContextProvider.Variable>();
    // The base class's variables come first, and the function-scoped ones are appended after them.
    variables.addAll(super.getVariables());
    if (this.targetNode != null) {
      // Uses the field, so the scoping bound is the field's scoping function, or null when the
      // field is null.
      getFunctionVariables(variables, targetNode.getFunction(), getContextFunction(contextFunction));
    }
    return Collections.unmodifiableList(variables);
  }

  /**
   * Get the variables available for use, given a function context.
   * 
   * @param contextFunction  Function context with respect to which the variables should be
   *        constructed.
   * @return  An unmodifiable list of the variables.
   */
  public List<IXQuerySnippetContextProvider.Variable> getVariables(Object contextFunction) {
    List<IXQuerySnippetContextProvider.Variable> variables = new ArrayList<IXQuerySnippetContextProvider.Variable>();
    variables.addAll(super.getVariables());
    if (this.targetNode != null) {
      getFunctionVariables(variables, this.targetNode.getFunction(), getContextFunction(contextFunction));
    }
    return Collections.unmodifiableList(variables);
  }

  /**
   * Get a &quot;scoping&quot; function for an arbitrary context function.
   * 
   * @param obj  The context function, or <code>null</code>.
   * @return     <code>null</code> if <code>obj</code> is <code>null</code> or not a Workshop
   *             context function; the context function's scoping function otherwise.
   */
  private Function getContextFunction(Object obj) {
    // Anything that is not an IContextFunction, including null, yields a null scoping function.
    // The walk in getFunctionVariables then has no inner bound.
    return (obj != null) && (obj instanceof IContextFunction)? ((IContextFunction) obj).getScopingFunction() : null;
  }

  /**
   * Get the variables that are in scope at the current node being edited.
   * 
   * @return  The variables that are in scope.
   */
  public List<IXQuerySnippetContextProvider.Variable> getFunctionVariables() {
    // A boxed Integer is never an IContextFunction, so this collects with no scoping function.
    // Unlike getVariables(), it leaves out the base class's variables.
    return getFunctionVariables(Integer.valueOf(Integer.MAX_VALUE));
  }

  /**
   * Get the variables that are in scope.
   * 
   * @param contextFunction  Context with respect to which to get the variables.  Only a Workshop
   *        context function limits the scope; anything else yields no scoping function.
   * @return                 The variables that are in scope.
   */
  public List<IXQuerySnippetContextProvider.Variable> getFunctionVariables(Object contextFunction) {
    ArrayList<IXQuerySnippetContextProvider.Variable> variables = new ArrayList<IXQuerySnippetContextProvider.Variable>();
    if (this.targetNode != null) {
      getFunctionVariables(variables, targetNode.getFunction(), getContextFunction(contextFunction));
    }
    return Collections.unmodifiableList(variables);
  }

  /**
   * Add the variables in scope at a particular function.
   * 
   * @param varList          The list of <code>Variable</code> objects representing the in-scope
   *        variables; on input may or may not be empty, on output contains the variables that are
   *        in scope at <code>scopingFunction</code>.
   * @param refFunction      The function with respect to which we want to collect the variables in
   *        scope.
   * @param scopingFunction  The function that does the scoping; variable functions that are nested
   *        outside of this are not included.
   * @return                 <code>varList</code>, updated as described above.
   */
  protected List<IXQuerySnippetContextProvider.Variable> getFunctionVariables(List<IXQuerySnippetContextProvider.Variable> varList, Function refFunction, Function scopingFunction) {
    if (refFunction != null) {
      // With a null refFunction, varList comes back unchanged. Otherwise this provider is handed
      // to the walk together with the scoping bound.
      refFunction.visitUpto(varList, scopingFunction, this);
    }
    return varList;
  }

  /**
   * Add a variable to a Workshop variable list.
   * 
   * @param varList   The list to which the variable is to be added.
   * @param varName   The variable name.
   * @param varType   The variable type, in the form of an {@link IXSDComponent}; see the
   *                  description of {@link IXQuerySnippetContextProvider.Variable#getType()}.
   */
  public void addVariable(List<IXQuerySnippetContextProvider.Variable> varList, String varName, IXSDComponent varType) {
    varList.add(new SnippetVariable(varName, varType));
  }

  /**
   * Get the context in which an XQuery function is being edited.
   * 
   * @return  The context function, perhaps <code>null</code>.
   */
  protected IContextFunction getContextFunction() {
    return contextFunction;
  }

  /**
   * Set the context in which an XQuery function is being edited.
   * 
   * @param contextFunction  The context function.
   */
  protected void setContextFunction(IContextFunction contextFunction) {
    this.contextFunction = contextFunction;
  }

  /**
   * Get the function whose expression is under edit.  This is the scoping function of the value
   * returned by {@link #getContextFunction()}.
   * 
   * @return  A data model function, perhaps <code>null</code>.
   */
  protected Function getSelectedFunction() {
    // Same result as getContextFunction(contextFunction) on the field, but typed against the field
    // directly.
    return this.contextFunction != null? this.contextFunction.getScopingFunction() : null;
  }
}
