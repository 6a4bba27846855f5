package com.bea.wli.ide.mapper.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class SwingUtil {

  /**
   * Waits until the (asynchronously loading) image is complete and returns a
   * copy drawn into a BufferedImage, or the image itself if it cannot be loaded.
   */
  public static Image bufferImage(Image img) {
    ImageIcon icon = new ImageIcon(img);
    int w = icon.getIconWidth();
    int h = icon.getIconHeight();
    if (w <= 0 || h <= 0) {
      return img;
    }
    BufferedImage buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = buffer.createGraphics();
    g.drawImage(icon.getImage(), 0, 0, null);
    g.dispose();
    return buffer;
  }
}
