/*
 * Draws how the colour channels of one image line up, using its histograms as blue, green and red
 * at indices 0, 1 and 2. Setting mode 1 overlays the blue and red outlines, and green if enabled,
 * with a cross on each centroid. Any other mode draws a blue and a red dot shifted from the centre
 * by their distance from green's cob point, with the offsets as text. The static draw takes every
 * input as a parameter, so it can also be called outside paintComponent. The panel only keeps the
 * image last passed to setImageData.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.image.Histogram;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

public class ADCTuningPanel extends FirePanel {

	ImageData imgData;
	
	public ADCTuningPanel() {
		setLayout(GuiUtil.createGrowingFormLayout());
	}
	
	public void setImageData(ImageData imgData) {
		this.imgData = imgData;
	}
	
	public void paintComponent(Graphics g) {
		draw(g, imgData, getWidth(), getHeight(), settings);
	}
	
	public static void draw(Graphics graphics, ImageData imgData, int w, int h, SystemSettings settings) {
		// Returns before the background is filled, so the component is left unpainted without
		// image data.
		if (imgData == null || imgData.histograms.length < 3)
			return;
		
		Graphics2D g = (Graphics2D) graphics;
		
		g.setColor(Color.GRAY.darker());
		g.fillRect(0, 0, w, h);
		
		if (settings.adcTuningMode == 1) {
			Histogram hB = imgData.histograms[0];
			Histogram hG = imgData.histograms[1];
			Histogram hR = imgData.histograms[2];
	
			if (hB == null || hB.outline == null || hR == null || hR.outline == null)
				return;
			
			Color blue = PanelLiveView.HISTO_COLORS[0];
			Color green = PanelLiveView.HISTO_COLORS[1];
			Color red = PanelLiveView.HISTO_COLORS[2];
			
			Dimension dimB = hB.outline.getSize();
			Dimension dimR = hR.outline.getSize();
			
			// The larger of the blue and red sizes sets the scale so both fit. For example, sizes
			// of 80x60 and 100x50 on a 160x160 panel give scales of 1.6 and about 2.67.
			int dimX = dimR.width > dimB.width ? dimR.width : dimB.width;
			int dimY = dimR.height > dimB.height ? dimR.height : dimB.height;
			
			AffineTransform tx = new AffineTransform();
			// Concatenating keeps the transform already on the graphics, so the scale is applied
			// on top of it.
			tx.concatenate(g.getTransform());
			tx.scale((float) w / dimX, (float) h / dimY);
			g.setTransform(tx);
	
			// The clone lets the resizing below change only this copy and not the histogram's
			// stored outline.
			Area bOutline = (Area) hB.outline.area.clone();
	
			Rectangle r = bOutline.getBounds();		
			
			// Only blue is scaled by OUTLINE_SIZE percent. It is then moved back so its bounds
			// centre stays in place, truncated to whole units.
			if (ImageUtil.OUTLINE_SIZE != 100) {
				double scale = ImageUtil.OUTLINE_SIZE / 100.0;					
				AffineTransform t = new AffineTransform();
				t.scale(scale, scale);	
				bOutline.transform(t);
			
				t = new AffineTransform();
				t.translate((int) (r.getCenterX() - bOutline.getBounds().getCenterX()), 
				       		(int) (r.getCenterY() - bOutline.getBounds().getCenterY()));
				bOutline.transform(t);
			}
			
			drawOutline(g, bOutline, blue);
	
			if (settings.adcShowGreen)
				drawOutline(g, hG.outline.area, green);
			
			drawOutline(g, hR.outline.area, red);
			
			if (ImageUtil.OUTLINE_WHITE) {
				g.setColor(Color.white);
				
				// Union minus symmetric difference leaves the intersection of blue and red, which
				// is filled white to show where they overlap.
				Area a1 = new Area(bOutline);
				a1.exclusiveOr(new Area(hR.outline.area));
				
				Area a2 = new Area(hR.outline.area);
				a2.add(new Area(bOutline));
				a2.subtract(a1);
				
				g.fill(a2);
			}
			
			// The crosses are drawn after the outlines so they stay on top.
			drawPlusMark(g, hR.outline.centroid, 5, PanelLiveView.HISTO_COLORS[2]);
			drawPlusMark(g, hB.outline.centroid, 5, PanelLiveView.HISTO_COLORS[0]);
	
			if (settings.adcShowGreen)
				drawPlusMark(g, hG.outline.centroid, 5, PanelLiveView.HISTO_COLORS[1]);
		}
		
		else {
			Point pBlue = imgData.histograms[0].cob;
			Point pGreen = imgData.histograms[1].cob;
			Point pRed = imgData.histograms[2].cob;
	
			if (pGreen == null || pBlue == null || pRed == null)
				return;
			
			// Dot size and horizontal shift scale with width against 160 pixels. For example, w =
			// 320 gives f = 2 and dots 92 pixels wide.
			float f = w / 160F;
			int size = (int) (46 * f);
			
			g.setColor(PanelLiveView.HISTO_COLORS[0]);
			Histogram histo = imgData.histograms[0];
			// The offset is green minus blue, so positive values put green right of or below blue.
			// The label shows magnitudes only.
			int offsetX = pGreen.x - histo.cob.x;
			int offsetY = pGreen.y - histo.cob.y;
			
			g.drawString(GuiUtil.getGraphicsString("" + Math.abs(offsetX) + "/" + Math.abs(offsetY), GuiUtil.FONT_LARGE, PanelLiveView.HISTO_COLORS[0]), 10, 25);
			
			// Math.min caps a shift at half the panel only in the positive direction. For example,
			// factor 2, offsetX 3 and f 1 move the dot 6 pixels right.
			Shape blueDot = new Ellipse2D.Float( (w / 2 - (size / 2)) + Math.min(settings.adcTuningFactor * offsetX * f, w / 2), (h / 2 - (size / 2)) + Math.min(settings.adcTuningFactor * offsetY, h / 2), size, size);
			g.fill(blueDot);
			
			g.setColor(PanelLiveView.HISTO_COLORS[2]);
			histo = imgData.histograms[2];
			offsetX = pGreen.x - histo.cob.x;
			offsetY = pGreen.y - histo.cob.y;
			
			g.drawString(GuiUtil.getGraphicsString("" + Math.abs(offsetX) + "/" + Math.abs(offsetY), GuiUtil.FONT_LARGE, PanelLiveView.HISTO_COLORS[2]), w - 40, 25);
			
			Shape redDot = new Ellipse2D.Float((w / 2 - (size / 2)) + Math.min(settings.adcTuningFactor * offsetX * f, w / 2), (h / 2 - (size / 2)) + Math.min(settings.adcTuningFactor * offsetY, h / 2), size, size);
			g.fill(redDot);
			
			g.setColor(Color.white);
			// As in outline mode, the white fill is the overlap of the two dots. The crosshair
			// then marks the zero-offset centre.
			Area a1 = new Area(blueDot);
			a1.exclusiveOr(new Area(redDot));
			
			Area a2 = new Area(redDot);
			a2.add(new Area(blueDot));
			a2.subtract(a1);
			
			g.fill(a2);
			
			g.drawLine(0, h/2, w, h/2);
			g.drawLine(w/2, 0, w/2, h);
		}
	}

	private static void drawPlusMark(Graphics2D g, Point p, int size, Color c) {
		g.setColor(c);
		
		g.drawLine(p.x - size, p.y, p.x + size, p.y);
		g.drawLine(p.x, p.y - size, p.x, p.y + size);
	}

	private static void drawOutline(Graphics2D g, Shape s, Color c) {
		// With OUTLINE_WHITE set, outlines are filled, and the white intersection is painted over
		// them later. Otherwise only their edges are drawn.
		g.setColor(c);
		if (ImageUtil.OUTLINE_WHITE)
			g.fill(s);
		else
			g.draw(s);
	}	
}
