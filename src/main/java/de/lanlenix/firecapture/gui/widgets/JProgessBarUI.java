package de.lanlenix.firecapture.gui.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Flat progress bar: the done part is filled with the bar's background colour, the rest with a
 * faint version of it, and the text is drawn in the foreground colour on top.
 */
public class JProgessBarUI extends BasicProgressBarUI {

	@Override
	protected void paintDeterminate(Graphics g, JComponent c) {
		Insets b = progressBar.getInsets();
		int w = progressBar.getWidth() - b.left - b.right;
		int h = progressBar.getHeight() - b.top - b.bottom;
		if (w <= 0 || h <= 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color bg = progressBar.getBackground() != null ? progressBar.getBackground() : Color.GRAY;
		g2.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 60));
		g2.fillRoundRect(b.left, b.top, w, h, h / 2, h / 2);

		int amount = getAmountFull(b, w, h);
		g2.setColor(bg);
		g2.fillRoundRect(b.left, b.top, amount, h, h / 2, h / 2);

		if (progressBar.isStringPainted()) {
			paintString(g2, b.left, b.top, w, h, amount, b);
		}
		g2.dispose();
	}

	@Override
	protected Color getSelectionForeground() {
		return progressBar.getForeground();
	}

	@Override
	protected Color getSelectionBackground() {
		return progressBar.getForeground();
	}
}
