package de.lanlenix.firecapture.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Draws a progress bar as a small pie: the done part as a filled sector in the foreground colour,
 * starting at twelve o'clock and growing clockwise, inside a thin circle.
 */
public class PieProgressBarUI extends BasicProgressBarUI {

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		int size = Math.max(d.width, d.height);
		size = Math.min(size, d.height + 4);
		return new Dimension(size, size);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		Insets b = progressBar.getInsets();
		int size = Math.min(progressBar.getWidth() - b.left - b.right, progressBar.getHeight() - b.top - b.bottom) - 1;
		if (size <= 0) {
			return;
		}
		int x = b.left + (progressBar.getWidth() - b.left - b.right - size) / 2;
		int y = b.top + (progressBar.getHeight() - b.top - b.bottom - size) / 2;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color fg = progressBar.getForeground() != null ? progressBar.getForeground() : Color.GRAY;
		int angle = (int) Math.round(360 * progressBar.getPercentComplete());
		g2.setColor(fg);
		g2.fillArc(x, y, size, size, 90, -angle);
		g2.setColor(fg.darker());
		g2.drawOval(x, y, size, size);
		g2.dispose();
	}
}
