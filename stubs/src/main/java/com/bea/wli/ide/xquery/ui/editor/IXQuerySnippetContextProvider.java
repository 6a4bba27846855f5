/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.editor), which can't be had:
   what a snippet editor knows of the expression's context (variables, prefixes, external functions). */
package com.bea.wli.ide.xquery.ui.editor;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;

public interface IXQuerySnippetContextProvider {
	void addVariable(List<Variable> variables, String name, IXSDComponent type);

	/** Variables in scope, names without "$". */
	List<Variable> getVariables();

	NamespaceMap getNamespaceMap();

	List<ExternalFunction> getExternalFunctions();

	interface Variable {
		String getName();

		IXSDComponent getXSDType();
	}

	interface NamespaceMap {
		String getPrefix(String uri);

		String getUri(String prefix);

		Map getPrefixToNamespaceMap();
	}

	interface ExternalFunction {
		QName getQName();

		String getReturnType();

		List<String> getParameters();
	}
}
