/*
 * Scales images by a factor given through setScale, using nearest-neighbour interpolation. filter
 * ignores the destination argument and returns either a newly scaled image or the source itself.
 * Factors between 0.95 and 1.05 count as 1:1. Bounds and point mapping report source coordinates
 * unchanged.
 */
package de.lanlenix.firecapture.gui;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

/**
 * BufferedImageOp that scales images by the given factor
 * 
 */
public class ResizeImageOp implements BufferedImageOp {

	private double scale = 1.0;
	AffineTransform scaleTx = AffineTransform.getScaleInstance(scale, scale);
	AffineTransformOp scaleOp = new AffineTransformOp(scaleTx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
	
	public ResizeImageOp() {
	}

	public BufferedImage createCompatibleDestImage(BufferedImage src,
			ColorModel destCM) {
		return src;
	}

	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		return scale(src);
	}

	/**
	 * A fresh transform is built from the current scale on every call; e.g. with scale 0.5, a
	 * 640x480 image comes back as a new 320x240 image.
	 */
	protected BufferedImage scale(BufferedImage in) {
		if (zoom()) {
			AffineTransform tx = AffineTransform.getScaleInstance(scale, scale);
			AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			return op.filter(in, null);
		}
		else {
			// 1:1
			return in;
		}
	}
	
	public final Rectangle2D getBounds2D(Raster src) {
		return src.getBounds();
	}

	/**
	 * Identity mapping that allocates a Point2D.Float when the caller passes no destination point.
	 */
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		if (dstPt == null)
			dstPt = new Point2D.Float();
		dstPt.setLocation(srcPt.getX(), srcPt.getY());
		return dstPt;
	}

	public RenderingHints getRenderingHints() {
		return null;
	}

	public Rectangle2D getBounds2D(BufferedImage src) {
		return getBounds2D(src.getRaster());
	}

	public void setScale(double scale) {
		this.scale = scale;
		scaleTx.scale(scale, scale);
	}
	
	private boolean zoom() {
		// Tolerance band around 1: a scale of 1.02 returns the input as is, while 1.1 or 0.9
		// rescales it.
		return scale < 0.95 || scale > 1.05;
	}
}
