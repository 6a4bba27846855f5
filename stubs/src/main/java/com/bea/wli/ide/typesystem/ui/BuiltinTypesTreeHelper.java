/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   the Java types (int, String ...) that map to XSD built-in types, as a tree of their own. */
package com.bea.wli.ide.typesystem.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.XBeansTypeSystem;

public final class BuiltinTypesTreeHelper {

	private BuiltinTypesTreeHelper() {
	}

	private static List<IXSDComponent> javaTypes() {
		List<IXSDComponent> types = new ArrayList<IXSDComponent>();
		for (String name : XBeansTypeSystem.javaTypeNames())
			types.add(XBeansTypeSystem.builtin().findByJavaTypeName(name));
		return types;
	}

	/** The XSD built-in types that Java types map to. */
	public static Set<QName> getJavaTypeQNames() {
		Set<QName> names = new LinkedHashSet<QName>();
		for (IXSDComponent c : javaTypes())
			names.add(c.getQName());
		return names;
	}

	public static class BuiltinTypesContentProvider extends TypeSystemContentProvider {

		public BuiltinTypesContentProvider() {
			javaNames = true;
		}

		public String getDisplayName(IXSDComponent component) {
			return component.getJavaTypeName(false);
		}

		/** Whether the Java types of the built-in type qname are listed. */
		public boolean isBuiltinType(QName qname) {
			return getJavaTypeQNames().contains(qname);
		}

		protected List<?> elementsOf(Object input) {
			List<IXSDComponent> shown = new ArrayList<IXSDComponent>();
			for (IXSDComponent c : javaTypes())
				if (isBuiltinType(c.getQName()))
					shown.add(c);
			return shown;
		}

		String labelOf(Object object) {
			return object instanceof IXSDComponent ? getDisplayName((IXSDComponent) object) : super.labelOf(object);
		}
	}
}
