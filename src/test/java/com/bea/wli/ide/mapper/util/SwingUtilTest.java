package com.bea.wli.ide.mapper.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ResourceUtil's icons: a toolkit image, which loads asynchronously, comes back complete. */
class SwingUtilTest {

	@Test
	void bufferImageWaitsForTheImage(@TempDir File dir) throws Exception {
		BufferedImage gif = new BufferedImage(9, 5, BufferedImage.TYPE_INT_RGB);
		gif.setRGB(8, 4, 0xFF0000);
		File file = new File(dir, "icon.gif");
		ImageIO.write(gif, "gif", file);

		Image img = SwingUtil.bufferImage(Toolkit.getDefaultToolkit().getImage(file.toURI().toURL()));
		assertEquals(9, img.getWidth(null));
		assertEquals(5, img.getHeight(null));
		assertEquals(0xFF0000, ((BufferedImage) img).getRGB(8, 4) & 0xFFFFFF);
	}
}
