/*
 * Builds the context that the XQuery snippet editor needs from a mapper data model: typed
 * variables, a namespace map, and external functions that subclasses supply. Callers set the
 * model, and optionally the target node, before asking for variables. getVariables merges the
 * model's unbound variables with the target node's bound variables. Namespace lookups go to the
 * model's namespace map, or get empty answers when the model has none.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.prolog.UserFunctionDecl;
import workshop.xml.mapper.common.model.variable.UnboundVariable;

public abstract class AbstractXQuerySnippetContextProvider implements
		IXQuerySnippetContextProvider {

	/**
	 * Read by getVariables, getVariablesList and getNamespaceMap; while it is null, no variables
	 * are offered and the empty namespace map is used.
	 */
	protected DataModel model;

	/**
	 * When null, only the model's unbound variables are listed; when set, its bound variables are
	 * added after them.
	 */
	protected MapperNodePeer targetNode;

	public void setModel(DataModel model) {
		this.model = model;
	}

	public void setTargetNode(MapperNodePeer targetNode) {
		this.targetNode = targetNode;
	}

	public List<Variable> getVariables() {
		List<Variable> variables = new ArrayList<Variable>();


		// Both checks guard getVariablesList, which reads the unbound-variable array directly; if
		// either is null the result is an empty read-only list.
		if ( model != null && model.getUnboundVariables() != null ) {
			variables = getVariablesList();
			//any bound variables of the targetNode are keyed with a leading character
			//so strip the first character to get the plain variable name
			if ( targetNode != null ) {
				Map variableMap = workshop.xml.mapper.common.model.api.Variable.getVariables(targetNode);
				String[] keys = (String[])variableMap.keySet().toArray(new String[0]);
				for (int i = 0; i < keys.length; i++) {
					String key = keys[i];
					workshop.xml.mapper.common.model.api.Variable var = (workshop.xml.mapper.common.model.api.Variable)variableMap.get(key);
					key.substring( 1 );
					// Each bound variable starts out typed as the builtin xs:string from the
					// target node's type system, and keeps that type unless its source path ends
					// at a node.
					IXSDComponent typeComp = model.getTargetNode().getSchemaObject().getTypeSystem().getBuiltinType(
							new QName("http://www.w3.org/2001/XMLSchema", "string")
					);
					SourcePath path = var.getSourcePath();
					if ( path != null ) {
						MapperNodePeer pathTarget = path.getLastNode();
						if ( pathTarget != null ) {
							// A path that ends at a node gives the variable that node's schema
							// type instead of the string default.
							typeComp = pathTarget.getSchemaObject();
						}
					}
					// With a key of "$total", the variable is offered as "total".
					variables.add(
								new SnippetVariable( key.substring( 1 ), typeComp )
					);
				}
			}
		}

		// Callers get a read-only view, so the editor cannot add to or remove from the list it is
		// given.
		return Collections.unmodifiableList( variables );
	}

	/**
	 * Needs a non-null model whose unbound-variable array is not null; getVariables checks this
	 * before calling it.
	 */
	public List getVariablesList() {
		List variables = new ArrayList();

		MapperNodePeer sourceNodes[] = model.getSourceNodes();
		UnboundVariable unboundVars[] = model.getUnboundVariables();
		for (int i = 0; i < unboundVars.length; i++) {
			// Unbound variable i is typed by source node i, so the source-node array must be at
			// least as long as the unbound-variable array.
			IXSDComponent typeComp = sourceNodes[i].getSchemaObject();
			variables.add( new SnippetVariable( unboundVars[i].getName().substring( 1 ), typeComp ) );
		}
		return variables;
	}

	public NamespaceMap getNamespaceMap() {
		if ( model == null || model.getNamespaceMap() == null ) {
			// Used when the model has no namespaces: every prefix and URI lookup returns an empty
			// string, and the prefix map is empty.
			return new DummyNamespaceMap();
		} else {
			return new SnippetNamespaceMap( model.getNamespaceMap() );
		}
	}


	/**
	 * Subclasses choose which functions the editor offers; SnippetFunction can wrap each
	 * declaration.
	 */
	public abstract List<ExternalFunction> getExternalFunctions();

	public class SnippetVariable implements Variable {
		private String name;

		private IXSDComponent schemaComp;

		public SnippetVariable(String name, IXSDComponent schemaComp) {
			this.name = name;
			this.schemaComp = schemaComp;
		}

		/**
		 * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider.Variable#getName()
		 */
		public String getName() {
			return name;
		}

		/**
		 * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider.Variable#getXSDType()
		 */
		public IXSDComponent getXSDType() {
			return schemaComp;
		}

	}

	protected class DummyNamespaceMap implements NamespaceMap {

		/**
		 * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider.NamespaceMap#getPrefix(java.lang.String)
		 */
		public String getPrefix(String uri) {
			return "";
		}

		/**
		 * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider.NamespaceMap#getUri(java.lang.String)
		 */
		public String getUri(String prefix) {
			return "";
		}

		/**
		 * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider.NamespaceMap#getPrefixToNamespaceMap()
		 */
		public Map getPrefixToNamespaceMap() {
			return new HashMap();
		}

	}

	protected class SnippetNamespaceMap implements NamespaceMap {
		private workshop.xml.mapper.common.model.api.NamespaceMap namespaceMap;

		public SnippetNamespaceMap(workshop.xml.mapper.common.model.api.NamespaceMap namespaceMap) {
			this.namespaceMap = namespaceMap;
		}

		public String getPrefix(String uri) {
			return namespaceMap.getOrCreatePrefix( uri );
		}

		public String getUri(String prefix) {
			return namespaceMap.getNamespace( prefix );
		}

		public Map getPrefixToNamespaceMap() {
			return namespaceMap.prefixToNamespaceMap();
		}
	}

	/**
	 * Pairs a user function declaration with a QName passed in separately; the return and
	 * parameter types come from the declaration.
	 */
	protected class SnippetFunction implements ExternalFunction {

		/** The function */
		UserFunctionDecl functionDecl;

		QName functionQName;

		public SnippetFunction(UserFunctionDecl decl, QName qName) {
			functionDecl = decl;
			functionQName = qName;
		}

		/**
		 * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider.ExternalFunction#getQName()
		 */
		public QName getQName() {
			return functionQName;
		}

		/**
		 * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider.ExternalFunction#getReturnType()
		 */
		public String getReturnType() {
			return functionDecl.getReturnType();
		}

		/**
		 * @see com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider.ExternalFunction#getParameters()
		 */
		public List<String> getParameters() {
			// Copies the declared parameter types in order, so a function with no parameters gives
			// an empty read-only list.
			List aList = new ArrayList();
			String[] types = functionDecl.getParameterTypes();
			for (int i = 0; i < types.length; i++) {
				aList.add( types[i] );
			}
			return Collections.unmodifiableList( aList );
		}

	}

}
