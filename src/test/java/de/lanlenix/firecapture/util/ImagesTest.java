/*
 * Checks that every public ImageIcon field of Images holds an icon, and that colorize moves a pure
 * colour onto the given hue.
 */
package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class ImagesTest {

	@Test
	void everyIconIsFound() throws Exception {
		// getFields lists public fields only; get(null) needs them to be static.
		for (Field f : Images.class.getFields())
			if (f.getType() == ImageIcon.class)
				assertNotNull(f.get(null), f.getName());
	}

	@Test
	void colorizeTintsToTheColour() {
		BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				red.setRGB(x, y, 0xffcc0000);
		ImageIcon tinted = Images.colorize(new ImageIcon(red), Color.BLUE, null);
		BufferedImage out = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		out.getGraphics().drawImage(tinted.getImage(), 0, 0, null);
		// The red 0xcc comes back as blue 0xcc, with alpha kept at 0xff.
		assertEquals(0xff0000cc, out.getRGB(8, 8));
	}
}
