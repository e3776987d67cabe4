/*
 * Four pan directions, each with a display label, start and end positions for moving a
 * sub-rectangle across a main rectangle, and a 64x64 icon. getOffset gives the sub-rectangle's
 * top-left corner at the start or end of the pan. RL and BU reuse LR and TD with the start flag
 * inverted. createIcon draws a white half-size square at the start position and a red arrow from
 * the square's centre toward the end point. It caches the image in a map shared by all directions,
 * and getIcon returns the image from that map.
 */
package de.lanlenix.firecapture.gui.timelapse;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

public enum PanDirection {
	LR,
	RL,
	TD,
	BU;
	
	/**
	 * Length and half-width in pixels of the arrow head that drawArrow draws.
	 */
	private final static int ARR_SIZE=4;
	
	private final static HashMap<PanDirection, ImageIcon> ICON_MAP = new HashMap<PanDirection, ImageIcon>();

	public ImageIcon getIcon() {
		createIcon();
		if(ICON_MAP.get(this)==null)
			createIcon();
		return ICON_MAP.get(this);
	}
	
	public String toString() {
		switch (this) {
		case LR:	return "Left-Right";
		case RL:	return "Right-Left";
		case TD:	return "Top-Down";
		case BU:	return "Bottom-Up";
		default:	return null;
		}	
	}
	
	/**
	 * Top-left of the sub-rectangle where the pan begins, centred on the other axis; e.g. LR with
	 * main 64x64 and sub 32x32 gives (0,16).
	 */
	public Point getStartPosition(final Rectangle main, final Rectangle sub) {
		switch (this) {
		case LR:	return new Point(0, (main.height - sub.height) / 2);
		case RL:	return new Point(main.width - sub.width, (main.height - sub.height) / 2);
		case TD:	return new Point((main.width - sub.width) / 2, 0);
		case BU:	return new Point((main.width - sub.width) / 2, main.height - sub.height);
		default:	return null;
		}
	}

	/**
	 * Middle of the main rectangle's edge where the pan ends, used by createIcon as the arrow tip;
	 * sub does not enter the result.
	 */
	public Point getEndPosition(final Rectangle main, final Rectangle sub) {
		switch (this) {
		case LR:	return new Point(main.width, main.height / 2);
		case RL:	return new Point(0, main.height / 2);
		case TD:	return new Point(main.width / 2, main.height);
		case BU:	return new Point(main.width / 2, 0);
		default:	return null;
		}	
	}

	/**
	 * Calculate the ROI offset depending on move direction.
	 */
	public Point getOffset(final Rectangle main, final Rectangle sub, final boolean startPos) {
		final int mH = main.height;
		final int mW = main.width;
		final int sH = sub.height;
		final int sW = sub.width;

		switch (this) {
			// Example: main 100x80 and sub 40x20 give (0,30) at start and (60,30) at end, so the
			// sub-rectangle stays inside main; RL with startPos true returns (60,30).
			case LR:	return startPos ? new Point(0, (mH - sH) / 2)	: new Point(mW - sW, (mH - sH) / 2);
			case RL:	return LR.getOffset(main, sub, !startPos); // same as LR but reverse the start/end position
			case TD:	return startPos ? new Point((mW - sW) / 2, 0) : new Point((mW - sW) / 2, mH - sH);
			case BU:	return TD.getOffset(main, sub, !startPos); // same  as TD but reverse the start/end position
			default:	return null;
		}
	}
	
	private void createIcon() {
		final Rectangle size = new Rectangle(64, 64); // Icon size
		final Point pos = getStartPosition(size, new Rectangle(size.width/2, size.height/2));
		final Point endPos = getEndPosition(size, new Rectangle(size.width/2, size.height/2));
		final BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		
		final Graphics2D g2d = image.createGraphics();
		g2d.setColor(Color.WHITE);
		g2d.fillRect(pos.x, pos.y, size.width/2, size.height/2);
		
		g2d.setColor(Color.RED);
		// The arrow starts at the centre of the square, a quarter of the icon size in from its
		// corner; for LR this draws from (16,32) to (64,32).
		drawArrow(g2d, pos.x+size.width/4, pos.y+size.height/4, endPos.x, endPos.y);
		
		g2d.dispose();
		
		ICON_MAP.put(this, new ImageIcon(image));
	}

	private void drawArrow(Graphics graphics, int x1, int y1, int x2, int y2) {

		// Draws on a copy, so the translate and rotate do not stay on the caller's graphics.
		final Graphics2D g2 = (Graphics2D) graphics.create();
		
		final double dx = x2 - x1;
		final double dy = y2 - y1;
		final double angle = Math.atan2(dy, dx);
		final int len = (int) Math.sqrt(dx * dx + dy * dy);
		
		// Translating to the start and rotating by the line's angle lets the arrow always be drawn
		// along the positive x axis; len is truncated to whole pixels.
		final AffineTransform at = AffineTransform.getTranslateInstance(x1, y1);
		at.concatenate(AffineTransform.getRotateInstance(angle));
		g2.transform(at);
		
		// Draw horizontal arrow starting in (0, 0)
		g2.drawLine(0, 0, len, 0);
		// The head is a triangle with its tip at the line end and its base ARR_SIZE back, ARR_SIZE
		// to either side; the fourth point repeats the tip.
		final int[] xs = {len, len - ARR_SIZE, len - ARR_SIZE, len};
		final int[] ys = {0, -ARR_SIZE, ARR_SIZE, 0};
		g2.fillPolygon(xs, ys, 4);
		g2.dispose();
	}
}
