/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   what is selected in a type browser. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;

import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;

public interface ISchemaPanelSelection {

	boolean isSimpleType();

	boolean isComplexType();

	boolean isMFL();

	boolean isPlainJavaType();

	QName getQName();

	QName getTypeQName();

	String getTypeName(boolean fullyQualified);

	IQNamePath getQNamePath();

	IFile getSourceFile();
}
