/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a named schema component, or a Java type shown as one. */
package com.bea.wli.ide.typesystem.core.xsd;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;

public interface IXSDComponent extends IXSDObject {

	String getName();

	String getNamespace();

	QName getQName();

	String getJavaTypeName(boolean fullyQualified);

	IFile getSourceFile();

	boolean isGlobal();

	boolean isMFLType();

	boolean isPlainJavaType();

	String generateInstance();
}
