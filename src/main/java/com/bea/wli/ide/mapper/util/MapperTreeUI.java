/*
 * Paints the connecting lines between tree nodes as dotted lines and leaves the rest of tree
 * painting to BasicTreeUI.
 */
package com.bea.wli.ide.mapper.util;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTreeUI;

public class MapperTreeUI extends BasicTreeUI
{

  public MapperTreeUI()
  {
  }

  /**
   * Creates a MapperTreeUI for the given JComponent. 
   * @param c the component
   * @return the MapperTreeUI
   */
  public static ComponentUI createUI(JComponent c) {
    // UIManager calls this static factory through reflection, and each tree gets its own instance.
    return new MapperTreeUI();
  }

  protected void paintVerticalLine(Graphics g, JComponent c, int x, int topY, int bottomY)
  {
    Graphics2D g2d = (Graphics2D)g;
    // The dash array {1,1} draws one pixel on and one pixel off. The previous stroke is saved and
    // restored afterwards, so later painting is not dashed.
    BasicStroke bs1 = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] {1f, 1f}, 0f);
    Stroke s1 = g2d.getStroke();
    g2d.setStroke(bs1);
    g2d.drawLine(x, topY, x, bottomY);
    g2d.setStroke(s1);
  }

  protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right)
  {
    Graphics2D g2d = (Graphics2D)g;
    BasicStroke bs1 = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] {1f, 1f}, 0f);
    Stroke s1 = g2d.getStroke();
    g2d.setStroke(bs1);
    // g and g2d are the same object, so this line is also dashed.
    g.drawLine(left, y, right, y);
    g2d.setStroke(s1);
  }
}
