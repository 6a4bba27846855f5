/*
 * Declares two boolean visitUpto overloads that take a Function plus the in-scope variables, given
 * either as snippet-provider variables with their provider or as a string-keyed map of unbound
 * variables.
 */
package workshop.xml.mapper.common.model.api;

import com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider;

import java.util.List;
import java.util.Map;

import workshop.xml.mapper.common.model.variable.UnboundVariable;

public interface VisitableFunction {

    public boolean visitUpto(List<IXQuerySnippetContextProvider.Variable> inScopeVariables,
            Function funct, IXQuerySnippetContextProvider provider);

    public boolean visitUpto(Map<String, UnboundVariable> inScopeVariables,
            Function funct);
}
