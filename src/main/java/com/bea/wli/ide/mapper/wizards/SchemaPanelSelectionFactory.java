/*
 * Wraps a selected type-system tree node in an ISchemaPanelSelection that answers questions about
 * the XSD component it holds: its names, kind, path and source file. createSelection inspects the
 * node's object and picks one of four anonymous implementations, for elements, complex types,
 * plain-Java simple types and other simple types, or returns null. Each implementation queries its
 * component on every call instead of caching answers. Only the element variant walks the node's
 * ancestors, collecting element and complex-type nodes to build a path of QNames from the
 * outermost one down and to test whether a local element sits in a complex type.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;
import com.bea.wli.ide.typesystem.core.xsd.QNamePath;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.xsd.swing.ISchemaPanelSelection;

import java.util.Stack;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;

public class SchemaPanelSelectionFactory
{
    public static ISchemaPanelSelection createSelection(ITypeSystemNode typeNode)
    {
        ISchemaPanelSelection selection = null;

        // Null is returned when the node holds no IXSDComponent, or holds a component of none of
        // the four handled kinds.
        Object selectedObject = typeNode.getObject();
        if (selectedObject instanceof IXSDComponent) {
          IXSDComponent component = (IXSDComponent)selectedObject;

          if (component instanceof IXSDElement) {
            selection = createElementSelection((IXSDElement)component, typeNode);
          } else if (component instanceof IXSDComplexType) {
            selection = createComplexTypeSelection((IXSDComplexType)component, typeNode);
          } else if ((component instanceof IXSDSimpleType) && (component.isPlainJavaType())) {
            selection = createJavaTypeSelection((IXSDSimpleType)component);
          } else if (component instanceof IXSDSimpleType) {
            selection = createSimpleTypeSelection((IXSDSimpleType)component);
          }
        }

        return selection;
    }

    private static ISchemaPanelSelection createSimpleTypeSelection(final IXSDSimpleType simpleType)
    {
        return new ISchemaPanelSelection()
          {
            public boolean isSimpleType()
            {
              return true;
            }

            public QName getQName()
            {
              return getTypeQName();
            }

            public QName getTypeQName()
            {
              // A non-global simple type gives null here, so both getQName and getTypeQName return
              // null for it.
              return simpleType.isGlobal() ? simpleType.getQName() : null;
            }

      public String getTypeName(boolean fullyQualifiedName)
      {
        if (fullyQualifiedName) {
          return simpleType.getJavaTypeName(true);
        }
        return simpleType.getJavaTypeName(false);
      }

            public IQNamePath getQNamePath()
            {
              return null;
            }

            public boolean isComplexType()
            {
              return false;
            }

            public boolean isMFL()
            {
              return false;
            }

            public boolean isPlainJavaType()
            {
              // Plain-Java simple types are routed to createJavaTypeSelection, so this variant
              // always answers false.
              return false;
            }

            public IFile getSourceFile()
            {
              return simpleType.getSourceFile();
            }
            
          };
    }

    private static ISchemaPanelSelection createJavaTypeSelection(final IXSDSimpleType simpleType)
    {
        return new ISchemaPanelSelection()
          {
            public boolean isSimpleType()
            {
              return true;
            }

            public boolean isPlainJavaType()
            {
              return true;
            }

            public QName getQName()
            {
              return getTypeQName();
            }

            public QName getTypeQName()
            {
              // Unlike the other variants, this QName is built from namespace and name without
              // checking isGlobal.
              return new QName(simpleType.getNamespace(), simpleType.getName());
            }

            public IQNamePath getQNamePath()
            {
              return null;
            }

      public String getTypeName(boolean fullyQualifiedName)
      {
        return simpleType.getJavaTypeName(fullyQualifiedName);
      }

            public boolean isComplexType()
            {
              return false;
            }

            public boolean isMFL()
            {
              return false;
            }

            public IFile getSourceFile()
            {
              return simpleType.getSourceFile();
            }

          };
    }

    private static ISchemaPanelSelection createElementSelection(final IXSDElement element, final ITypeSystemNode elementNode)
    {
        return new ISchemaPanelSelection()
          {
            public boolean isSimpleType()
            {
                // True only for a local element whose type is a global simple type. A global
                // element, or a local one whose type is not a global simple type, gives false.
                boolean isSimple = false;
                if (!element.isGlobal() && element.getType() instanceof IXSDSimpleType && element.getType().isGlobal()) {
                    isSimple = true;
                }
                return isSimple;
            }

            public QName getQName()
            {
              return element.getQName();
            }

            public QName getTypeQName()
            {
                // There are three cases. The simple case above gives the type's QName. Otherwise,
                // a global element gives its own namespace and name, and any other local element
                // gives null.
                return isSimpleType() ? element.getType().getQName() : element.isGlobal() ? new QName(element.getNamespace(), element.getName()) : null;
            }

      public String getTypeName(boolean fullyQualifiedName)
      {
        if (fullyQualifiedName) {
          return element.getJavaTypeName(true);
        }
        return element.getJavaTypeName(false);
      }

            public IQNamePath getQNamePath()
            {
                // Global elements are identified by their QName alone, so only local elements get
                // a path.
                return !element.isGlobal() ? buildQNamePath() : null;
            }

            public boolean isComplexType()
            {
                // Global elements always answer false here, even when their type is complex.
                return !element.isGlobal() ? isLocalElementFromComplexType() : false;
            }

            public boolean isMFL()
            {
              return element.isMFLType();
            }

            public boolean isPlainJavaType()
            {
              return element.isPlainJavaType();
            }

            public IFile getSourceFile()
            {
              return element.getSourceFile();
            }

            private IQNamePath buildQNamePath()
            {
                // Each call builds a fresh stack, so popping it here does not disturb later calls.
                Stack<ITypeSystemNode> nodeStack = getStack();

                QName[] qNames = new QName[nodeStack.size()];
                for (int index = 0; index < qNames.length; ++index) {
                    // The stack was filled from the element upward, so popping yields the
                    // outermost node first. For example, element c inside a complex-type node T
                    // inside element root is pushed as c, T, root and becomes the path root, T, c.
                    Object object = nodeStack.pop().getObject();
                    if (object instanceof IXSDComponent) {
                        qNames[index] = ((IXSDComponent)object).getQName();
                    }
                }
                return new QNamePath(qNames);
            }

            private boolean isLocalElementFromComplexType()
            {
                // The top of the stack is the outermost element or complex-type ancestor. When
                // reached through createSelection the stack is not empty, because elementNode
                // holds the element and is pushed first.
                ITypeSystemNode node = getStack().pop();
                return ((node instanceof IXSDComplexType) || ((node instanceof ITypeSystemNode) && (node.getObject() instanceof IXSDComplexType))
                );
            }

            private Stack<ITypeSystemNode> getStack()
            {
                Stack<ITypeSystemNode> stack = new Stack<ITypeSystemNode>();
                // Walks from the selected node through getParent until it reaches null, keeping
                // only nodes whose object is an element or complex type.
                for (ITypeSystemNode currentNode = elementNode; currentNode != null; currentNode = (ITypeSystemNode)currentNode.getParent()) {
                    Object object = currentNode.getObject();
                    if ((object instanceof IXSDElement) || (object instanceof IXSDComplexType)) {
                        stack.push(currentNode);
                    }
                }
                return stack;
            }
          };
    }

    private static ISchemaPanelSelection createComplexTypeSelection(final IXSDComplexType complexType, ITypeSystemNode complexTypeNode)
    {
        return new ISchemaPanelSelection()
          {
            public boolean isSimpleType()
            {
              return false;
            }

            public QName getQName()
            {
              return getTypeQName();
            }

            public QName getTypeQName()
            {
              // A non-global complex type gives null for both QName getters.
              return complexType.isGlobal() ? new QName(complexType.getNamespace(), complexType.getName()) : null;
            }

      public String getTypeName(boolean fullyQualifiedName)
      {
        if (fullyQualifiedName) {
          return complexType.getJavaTypeName(true);
        }
        return complexType.getJavaTypeName(false);
      }

            public IQNamePath getQNamePath()
            {
              return null;
            }

            public boolean isComplexType()
            {
              return true;
            }

            public boolean isMFL()
            {
              return false;
            }

            public boolean isPlainJavaType()
            {
              return false;
            }

            public IFile getSourceFile()
            {
              return complexType.getSourceFile();
            }

          };
    }

}
