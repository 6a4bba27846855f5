package workshop.xml.mapper.common.views;

import com.bea.wli.ide.common.ui.widgets.HTMLToolTip;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Displays a tool tip for a TreeItem, if the data object associated
 * with the tree item is a ITypeSystemNode, whereupon its node peer
 * is queried for a tool tip.
 */
public class TreeItemToolTipHandler extends HTMLToolTip
{
  private Tree tree;

  public TreeItemToolTipHandler(Tree tree)
  {
    super(tree);
    this.tree = tree;
  }

  protected Object getCurrentObject(Point location)
  {
    // The location is in tree coordinates, and the row under it is the tooltip's subject.
    return tree.getItem(location);
  }

  protected String getToolTipText(Object currentObject)
  {
    TreeItem curItem = (TreeItem)currentObject;
    Object data = curItem.getData();
    if (!(data instanceof ITypeSystemNode))
      return null;
    ITypeSystemNode node = (ITypeSystemNode)data;
    // Every type-system node shown in the tree is expected to have a peer here.
    return node.getNodePeer().getTooltip();
  }

  protected Point getTipLocation(Object currentObject, Point location)
  {
    TreeItem currentItem = (TreeItem)currentObject;
    Rectangle bounds = currentItem.getBounds();
    // The tip is anchored at the item's top-left corner, not at the mouse position.
    return new Point(bounds.x, bounds.y );
  }

  protected int getVerticalOffset(Object currentObject )
  {
    // Two row heights, for example 36 pixels for an 18-pixel row, so the tip clears the hovered
    // item.
    return ((TreeItem) currentObject).getBounds().height * 2;
  }
}
