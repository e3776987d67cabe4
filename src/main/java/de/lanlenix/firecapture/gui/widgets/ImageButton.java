/*
 * Draws a borderless, non-focusable button whose face is a single image, scaled uniformly to fit
 * and centred. Its preferred size is the image's natural size unless a size was set explicitly.
 */
package de.lanlenix.firecapture.gui.widgets;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * Button that shows only an image, scaled to fit its size with the aspect ratio kept and centred.
 */
public class ImageButton extends JButton {

	/**
	 * May be null; the button then sizes and paints as a plain JButton with no image.
	 */
	private final Image image;

	public ImageButton(Image image) {
		this.image = image;
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusable(false);
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || image == null) {
			return super.getPreferredSize();
		}
		// Image.getWidth and getHeight return -1 while the size is not yet known, so both are
		// clamped to 0.
		return new Dimension(Math.max(0, image.getWidth(null)), Math.max(0, image.getHeight(null)));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null) {
			return;
		}
		int iw = image.getWidth(null);
		int ih = image.getHeight(null);
		// Drawing is skipped while the size is unknown, which also keeps the scale division below
		// from dividing by zero.
		if (iw <= 0 || ih <= 0) {
			return;
		}
		// For example, a 64x32 image in a 40x40 button gives scale min(0.625, 1.25) = 0.625, so it
		// is drawn 40x20 at offset (0, 10).
		double scale = Math.min((double) getWidth() / iw, (double) getHeight() / ih);
		int w = (int) (iw * scale);
		int h = (int) (ih * scale);
		// A copy of the Graphics is used so the interpolation hint stays off the caller's context;
		// it is disposed after drawing.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		g2.dispose();
	}
}
