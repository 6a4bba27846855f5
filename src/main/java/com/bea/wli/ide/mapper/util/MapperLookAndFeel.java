/*
 * Supplies a Swing look and feel built on Metal that assigns MapperTreeUI to trees and restyles
 * them. initClassDefaults maps the "TreeUI" key to that class, and initComponentDefaults installs
 * square expand and collapse icons, the tree line color and file and folder images. The icon
 * classes form a chain: the base box, then a minus sign, then a plus sign built on top of the
 * minus.
 */
package com.bea.wli.ide.mapper.util;

import com.bea.wli.ide.mapper.MapperPlugin;
import javax.swing.plaf.metal.MetalLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIDefaults;

/**
 * A customized Windows Look and Feel for the Mapper Swing Pane
 * implementation.
 * 
 *  
 */
public class MapperLookAndFeel extends MetalLookAndFeel {

  /**
   * Tree line color
   */
  private static Color clrTreeBorder = new Color(0xad, 0xaa, 0x9c);

  public MapperLookAndFeel() {
  }

  public String getName() {
    return "Mapper";
  }

  public String getDescription() {
    return "The Mapper Look and Feel";
  }

  public String getID() {
    return "Mapper";
  }

  protected void initClassDefaults(UIDefaults defaults) {
    super.initClassDefaults(defaults);
    // The class is also registered under its own name, and the plugin's class loader is stored
    // under "ClassLoader". UIDefaults uses that loader when it has to look the class up by name,
    // so the UI class is found within the plugin.
    defaults.put("TreeUI", "com.bea.wli.ide.mapper.util.MapperTreeUI");
    defaults.put("com.bea.wli.ide.mapper.util.MapperTreeUI", MapperTreeUI.class);
    defaults.put("ClassLoader", MapperPlugin.class.getClassLoader());
  }

  protected void initComponentDefaults(UIDefaults defaults) {
    super.initComponentDefaults(defaults);
    defaults.put("Tree.expandedIcon", new TreeNodeExpandedIcon());
    defaults.put("Tree.collapsedIcon", new TreeNodeCollapsedIcon());
    // "Tree.hash" is the color BasicTreeUI uses for connecting lines, so the lines match the icon
    // borders.
    defaults.put("Tree.hash", clrTreeBorder);
    // getIcon returns null when the image is not on the plugin class path, and UIDefaults.put with
    // a null value removes the key.
    Icon leafIcon = ResourceUtil.getIcon(pathLeafIcon);
    Icon folderIcon = ResourceUtil.getIcon(pathFolderIcon);
    defaults.put("Tree.leafIcon", leafIcon);
    defaults.put("Tree.closedIcon", folderIcon);
    // The same folder image serves both open and closed nodes.
    defaults.put("Tree.openIcon", folderIcon);
  }

  private class TreeNodeIcon implements Icon {

    protected static final int WIDTH = 9;

    protected static final int HEIGHT = 9;

    private TreeNodeIcon() {
    }

    public int getIconHeight() {
      return HEIGHT;
    }

    public int getIconWidth() {
      return WIDTH;
    }

    public void paintIcon(Component component, Graphics g, int x, int y) {
      g.setColor(Color.white);
      g.fillRect(x, y, WIDTH, HEIGHT);
      g.setColor(clrTreeBorder);
      // drawRect with 8 covers pixels x through x+8, which is exactly the 9 pixels of WIDTH.
      g.drawRect(x, y, 8, 8);
    }

  }

  /**
   * Simple TreeNodeExpandedIcon for the custom Mapper display
   */

  private class TreeNodeExpandedIcon extends TreeNodeIcon {

    public void paintIcon(Component c, Graphics g, int x, int y) {
      super.paintIcon(c, g, x, y);
      // With y+4 on the middle row of the 9-pixel box, the line from x+2 to x+6 leaves a gap
      // before each border.
      y += 4;
      g.setColor(c.getForeground());
      g.drawLine(x + 2, y, (x + WIDTH) - 3, y);
    }

  }

  /**
   * Simple TreeNodeCollapsedIcon for the custom Mapper display
   */

  private class TreeNodeCollapsedIcon extends TreeNodeExpandedIcon {

    public void paintIcon(Component c, Graphics g, int x, int y) {
      super.paintIcon(c, g, x, y);
      // The superclass has already drawn the minus sign and left the component's foreground color
      // set. Adding a vertical line at column x+4, from y+2 to y+6, turns it into a plus.
      x += 4;
      g.drawLine(x, y + 2, x, (y + HEIGHT) - 3);
    }

  }
  
  private static String pathLeafIcon = "images/workshop/xml/mapper/file_obj.gif";
  private static String pathFolderIcon = "images/workshop/xml/mapper/fldr_obj.gif";
}
