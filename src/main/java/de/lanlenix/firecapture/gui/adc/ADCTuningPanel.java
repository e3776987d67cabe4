/*
 * Paints how far the blue and red channel centres sit from the green one, using the first three
 * histograms of an ImageData (index 0 blue, 1 green, 2 red). paintComponent and the static draw
 * share one entry point that clears the area and picks one of three styles by the ADCMode: classic
 * dots, dots with offset bars and a scrolling history, or the channel outlines. The advanced style
 * pushes each call's offsets onto a static history of at most 500 entries, which every panel
 * shares and clearOffsets empties. Any exception while drawing is logged rather than thrown into
 * the paint call.
 */
package de.lanlenix.firecapture.gui.adc;

import de.lanlenix.firecapture.common.ADCMode;
import de.lanlenix.firecapture.gui.FirePanel;
import de.lanlenix.firecapture.image.Histogram;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.SizedStack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

public class ADCTuningPanel extends FirePanel{

	private static final int MAX_OFFSETS = 500;
	/**
	 * Being static, this history is written and read by every panel instance and every call of
	 * draw.
	 */
	private static final SizedStack<Offset> OFFSETS = new SizedStack<>(MAX_OFFSETS);
	
	/**
	 * Frame drawn on the next paint; setImageData only stores it and does not repaint.
	 */
	ImageData imgData;
	
	public ADCTuningPanel(){
		setLayout(GuiUtil.createGrowingFormLayout());
	}
	
	public void setImageData(ImageData imgData){
		this.imgData = imgData;
	}
	@Override
	public void paintComponent(Graphics g2d){
		// Delegates to the static draw with the panel's current size, so the same picture can be
		// drawn onto another Graphics at another size.
		draw(g2d, imgData, getWidth(), getHeight(), settings, settings.getADCMode());
	}
	
	public static void draw(Graphics g2d, ImageData imgData, int w, int h, SystemSettings settings, ADCMode adcTuningMode){
		try{
		
		// Blue, green and red are read from indexes 0, 1 and 2, so fewer than three histograms
		// leaves the area untouched, not even cleared.
		if(imgData == null || imgData.histograms.length < 3){
			return;
		}
		
		Graphics2D g = (Graphics2D)g2d;
		
		
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, w, h);
	
		switch(adcTuningMode){
			case CLASSIC: drawClassic(g, imgData, w, h, settings); break;
			case ADVANCED: drawAdvanced(g, imgData, w, h, settings); break;
			case OUTLINE: drawOutline(g, imgData, w, h, settings); break;
			// A mode without a drawing throws here, and a null mode throws a NullPointerException
			// at the switch; the catch below logs both and leaves only the gray background.
			default: throw new IllegalArgumentException("Unexpected value: " + adcTuningMode);
		
		}
		}catch(Throwable e){
			// Throwable is caught, so a failure on a broken frame is logged instead of escaping
			// into the Swing paint call.
			Log.logError("draw ADC", e);
		}
		
		
	}
	
	
	
	
	
	private static void drawClassic(Graphics2D g, ImageData imgData, int w, int h, SystemSettings settings){
		Point pBlue = imgData.histograms[0].cob;
		Point pGreen = imgData.histograms[1].cob;
		Point pRed = imgData.histograms[2].cob;
		if(pGreen == null || pBlue == null || pRed == null) {
			g.setColor(Color.white);
	    	g.drawLine(0, h / 2, w, h / 2);
	    	g.drawLine(w / 2, 0, w / 2, h);
			g.setColor(Color.red);
			g.drawString("No valid data", 10, 20);
			return;
		}
		
		
		
		
		// Dot size scales with width against a 160 px base: w = 320 gives f = 2 and a 92 px dot.
		float f = (float)w / 160f;
		
		int size = (int)(46 * f);
		g.setColor(Histogram.BLUE);
		
		Point cob = imgData.histograms[0].cob;	
		if(cob == null){
			return;
		}
		
		// Offset is green minus blue, so a blue centre 3 px left of green gives offsetX = 3 and
		// moves the dot left of the cross.
		int offsetX = pGreen.x - cob.x;
		int offsetY = pGreen.y - cob.y;
		
		g.drawString(GuiUtil.getGraphicsString("X: " + offsetX, GuiUtil.FONT_LARGE, Histogram.BLUE) , 10, 25);
		g.drawString(GuiUtil.getGraphicsString("Y: " + offsetY, GuiUtil.FONT_LARGE, Histogram.BLUE), 10, 45);
		
		
		// Top-left corner is the centre minus half the dot minus the scaled offset, with Math.min
		// capping the shift at half the panel. With w = 320, size 92, factor 3 and offsetX 4 this
		// is 160 - 46 - 12 = 102.
		float blueDotX = (w / 2) - (size / 2) - Math.min(settings.adcTuningFactor * offsetX, w  / 2);
		float blueDotY = (h / 2) - (size / 2) - Math.min(settings.adcTuningFactor * offsetY, h / 2);
		Shape blueDot = new Ellipse2D.Float(blueDotX, blueDotY, size, size);
	
		g.fill(blueDot);

    	
    	g.setColor(Histogram.RED);
    	
    	cob = imgData.histograms[2].cob;	
		if(cob == null){
			return;
		}
		offsetX = pGreen.x - cob.x;
		offsetY = pGreen.y - cob.y;
		
		g.drawString(GuiUtil.getGraphicsString("X: " + offsetX, GuiUtil.FONT_LARGE, Histogram.RED) , w - 60, 25);
		g.drawString(GuiUtil.getGraphicsString("Y: " + offsetY, GuiUtil.FONT_LARGE, Histogram.RED), w - 60, 45);
		
		
		float redDotX = (w / 2) - (size / 2) - Math.min(settings.adcTuningFactor * offsetX, w  / 2);
		float redDotY = (h / 2) - (size / 2) - Math.min(settings.adcTuningFactor * offsetY, h / 2);
		Shape redDot = new Ellipse2D.Float(redDotX, redDotY, size, size);
		g.fill(redDot);

		//intersection of blue and red dot
    	g.setColor(Color.white);

    	// The XOR of the two dots holds the parts covered by only one of them, so the union minus
    	// the XOR is their overlap, painted white.
    	Area a1 = new Area(blueDot);
    	a1.exclusiveOr(new Area(redDot));
    	Area a2 = new Area(redDot);
    	a2.add(new Area(blueDot));
    	a2.subtract(a1);
    	g.fill(a2);
    	
    	// The axes are drawn after the dots so they stay visible on top of them.
    	g.drawLine(w / 2, 0, w / 2, h);
    	
    	g.drawLine(0, h / 2, w, h / 2);
    	
	
    	// Marks sit at the dot centres, corner plus half the size.
    	drawPlusMark(g, new Point((int)(blueDotX + (size / 2)), (int)(blueDotY + (size / 2))), 5, Histogram.BLUE);
    	drawPlusMark(g, new Point((int)(redDotX + (size / 2)), (int)(redDotY + (size / 2))), 5, Histogram.RED);

	}
	
	
	private static void drawAdvanced(Graphics2D g, ImageData imgData, int w, int h, SystemSettings settings){
		Point pBlue = imgData.histograms[0].cob;
		Point pGreen = imgData.histograms[1].cob;
		Point pRed = imgData.histograms[2].cob;
		if(pGreen == null || pBlue == null || pRed == null) {
			g.setColor(Color.red);
			g.drawString("No valid data", 10, 20);
			return;
		}

		Offset offset = new Offset(pGreen.x - pBlue.x, pGreen.y - pBlue.y,
								   pGreen.x - pRed.x, pGreen.y - pRed.y);
		// Every call in this mode adds one entry, including repeated paints of the same frame.
		OFFSETS.push(offset);
		
		float f = (float)w / 160f;
		
		int size = (int)(46 * f);
		g.setColor(Histogram.BLUE);
		
			
		float blueDotX = (w / 2) - (size / 2) - Math.min(settings.adcTuningFactor * offset.blueX, w  / 2);
		float blueDotY = (h / 2) - (size / 2) - Math.min(settings.adcTuningFactor * offset.blueY, h / 2);
		Shape blueDot = new Ellipse2D.Float(blueDotX, blueDotY, size, size);
	
		g.fill(blueDot);

    	
    	g.setColor(Histogram.RED);
    	
    	float redDotX = (w / 2) - (size / 2) - Math.min(settings.adcTuningFactor * offset.redX, w  / 2);
    	float redDotY = (h / 2) - (size / 2) - Math.min(settings.adcTuningFactor * offset.redY, h / 2);
    	Shape redDot = new Ellipse2D.Float(redDotX, redDotY, size, size);
    	g.fill(redDot);

		//intersection
    	g.setColor(Color.white);

    	Area a1 = new Area(blueDot);
    	a1.exclusiveOr(new Area(redDot));
    	Area a2 = new Area(redDot);
    	a2.add(new Area(blueDot));
    	a2.subtract(a1);
    	g.fill(a2);
    	
    	    	
    	drawPlusMark(g, new Point((int)(blueDotX + (size / 2)), (int)(blueDotY + (size / 2))), 5, Histogram.BLUE);
    	drawPlusMark(g, new Point((int)(redDotX + (size / 2)), (int)(redDotY + (size / 2))), 5, Histogram.RED);

    	
    	int gap = 60;
    	
    	
    	//top area and side bars with gradients
    	g.setColor(Color.DARK_GRAY);
    	// These fills cover the top strip and both side bars after the dots were drawn, so any
    	// part of a dot shifted into them is hidden.
    	g.fillRect(0, 0, w, gap);
    	g.fillRect(0, gap, gap, h);
       	g.fillRect(w - gap, gap, gap, h);
    	
    	// Each side bar is two gradients meeting at gap / 2, dark gray at the outer edges and
    	// green at the middle line where the history plots zero offset.
    	int bg = 0;
    	int fg = 130;
    	GradientPaint gradient = new GradientPaint(0.0f, h, Color.DARK_GRAY, gap / 2, h, new Color(bg, fg, bg)); 
    	g.setPaint(gradient); 
    	g.fillRect(0, gap, gap / 2, h); 
    	
    	 gradient = new GradientPaint(gap / 2, h, new Color(bg, fg, bg), gap, h, Color.DARK_GRAY); 
    	g.setPaint(gradient); 
    	g.fillRect(gap / 2, gap, gap / 2, h); 
    	
    	gradient = new GradientPaint(w - gap, h, Color.DARK_GRAY, w - (gap / 2), h, new Color(bg, fg, bg)); 
    	g.setPaint(gradient); 
    	g.fillRect(w - gap, gap, gap / 2, h); 
    	
    	 gradient = new GradientPaint(w - (gap / 2), h, new Color(bg, fg, bg), w, h, Color.DARK_GRAY); 
    	g.setPaint(gradient); 
    	g.fillRect(w - (gap / 2), gap, gap / 2, h); 
    	
    	g.setColor(Color.LIGHT_GRAY);
    	g.drawLine(0, gap, w, gap);
      	g.drawLine(w / 2, 0, w / 2, gap - 1);
      	g.drawLine(gap / 2, gap, gap / 2, h);

      	g.drawLine(w - gap / 2, gap,w - gap / 2, h);
        	
      	g.setColor(Histogram.BLUE);
      	
    	g.drawString(GuiUtil.getGraphicsString("X " + offset.blueX, GuiUtil.FONT_LARGE, Histogram.BLUE), 10, 25);
		g.drawString(GuiUtil.getGraphicsString("Y " + offset.blueY, GuiUtil.FONT_LARGE, Histogram.BLUE), 10, 45);
		
		
		
		// Bar length is the size of the scaled offset, capped at a third of the width: factor 3
		// and offset -5 give 15 px. Blue bars grow left from the centre line and red bars grow
		// right; X fills the upper half of the strip and Y the lower half.
		int blueXBar = Math.min(w / 3, Math.abs(settings.adcTuningFactor * offset.blueX));
		int blueYBar = Math.min(w / 3, Math.abs(settings.adcTuningFactor * offset.blueY));
		g.fillRect((w / 2 ) - blueXBar - 1, 3, blueXBar, gap / 2 - 3);
		g.fillRect((w / 2) - blueYBar - 1, gap / 2 + 3, blueYBar, gap / 2 - 6);
		
		g.setColor(Histogram.RED);
		g.drawString(GuiUtil.getGraphicsString("X  " + offset.redX, GuiUtil.FONT_LARGE, Histogram.RED), w - 65, 25);
		g.drawString(GuiUtil.getGraphicsString("Y  " + offset.redY, GuiUtil.FONT_LARGE, Histogram.RED), w - 65, 45);
		
		int redXBar = Math.min(w / 3, Math.abs(settings.adcTuningFactor * offset.redX));
		int redYBar = Math.min(w / 3, Math.abs(settings.adcTuningFactor * offset.redY));
		
		g.fillRect((w / 2) + 1, 3, redXBar + 1, gap / 2 - 3);
		g.fillRect((w / 2) + 1, gap / 2 + 3, redYBar + 1, gap / 2 - 6);
		
		
		//history of recent offsets, newest on top
		int dotSize = 1;
		int maxY = h - gap;
		// One row per stored offset, newest at y = 1 just under the strip, limited to the rows
		// below it: with h = 300 at most 240 of the 500 entries are shown.
		int stop = Math.min(OFFSETS.size(), maxY);
		int y = 1;
		for(int i = OFFSETS.size() - 1; i >= OFFSETS.size() - stop; i--){
			Offset o = OFFSETS.get(i);
			g.setColor(new  Color(0, 0, 255));
			// Raw offsets, not scaled by the tuning factor, are plotted around the column centre
			// gap / 2 and clamped inside the 60 px bar: 40 gives x = 58 and -40 gives x = 1. Blue
			// X and Y share the left column, and red uses the right one.
			g.drawOval(gap / 2 + (o.blueX < 0 ? Math.max(-(gap / 2) + 1, o.blueX) : Math.min(gap / 2 - 2, o.blueX)), y + gap, dotSize, dotSize);
	    	g.setColor(new  Color(0, 0, 255));
			g.drawOval(gap / 2 + (o.blueY < 0 ? Math.max(-(gap / 2) + 1, o.blueY) : Math.min(gap / 2 - 2, o.blueY)), y + gap, dotSize, dotSize);

	    	g.setColor(new  Color(255, 0, 0));
			g.drawOval(w - gap / 2 + (o.redX < 0 ? Math.max(-(gap / 2) + 1, o.redX) : Math.min(gap / 2 - 2, o.redX)), y + gap, dotSize, dotSize);
	    	g.setColor(new  Color(255, 0, 0));
			g.drawOval(w - gap / 2 + (o.redY < 0 ? Math.max(-(gap / 2) + 1, o.redY) : Math.min(gap / 2 - 2, o.redY)), y + gap, dotSize, dotSize);
			y++;
		}
		
	}

	
	private static void drawOutline(Graphics2D g, ImageData imgData, int w, int h, SystemSettings settings){
		
		
		Histogram hB = imgData.histograms[0];
		Histogram hG = imgData.histograms[1];
		Histogram hR = imgData.histograms[2];
		
		// Blue and red outlines are required; green is optional and is drawn only when
		// adcShowGreen is set.
		if(hB == null || hB.outline == null || hR == null || hR.outline == null){
			return;
		}
		
		Color blue = Histogram.BLUE;
		Color green = Histogram.GREEN;
		Color red = Histogram.RED;
		
		Dimension dimB = hB.outline.getSize();
		Dimension dimR = hR.outline.getSize();
		
		// The larger size of the two outlines on each axis is mapped onto the panel, so both
		// outlines share one coordinate space.
		int dimX = dimR.width > dimB.width ? dimR.width : dimB.width;
		int dimY = dimR.height > dimB.height ? dimR.height : dimB.height;
		
		AffineTransform tx = new AffineTransform();
		tx.concatenate(g.getTransform());
		
		// Outline coordinates are scaled to the panel on top of the existing transform: w = 320
		// and dimX = 160 draw everything twice as wide, plus marks included.
		tx.scale((float)w / (float)dimX, (float)h / (float)dimY);
	
		
		g.setTransform(tx);
		
		
		// The area is cloned so the resizing below changes only this drawing, not the area stored
		// in the histogram.
		Area bOutline = (Area)hB.outline.area.clone();
		Rectangle r = bOutline.getBounds();
		// OUTLINE_SIZE is a percentage applied to the blue outline only: 80 scales it by 0.8, and
		// the translation puts its bounds centre back where it was, truncated to whole units.
		if(ImageUtil.OUTLINE_SIZE != 100){
			double scale = (double)ImageUtil.OUTLINE_SIZE / 100.0d;
			AffineTransform t = new AffineTransform();
			t.scale(scale, scale);
			bOutline.transform(t);
			t = new AffineTransform();
			t.translate((int)(r.getCenterX() - bOutline.getBounds().getCenterX()), (int)(r.getCenterY() - bOutline.getBounds().getCenterY()));
			bOutline.transform(t);
		}
		
		
		drawOutline(g, bOutline, blue);
		
		if(settings.adcShowGreen && hG != null && hG.outline != null){
			drawOutline(g, hG.outline.area, green);
		}
		drawOutline(g, hR.outline.area, red);
		
		//overlap
		if(ImageUtil.OUTLINE_WHITE){
			g.setColor(Color.white);
			Area a1 = new Area(bOutline);
			a1.exclusiveOr(new Area(hR.outline.area));
			Area a2 = new Area(hR.outline.area);
			a2.add(new Area(bOutline));
			a2.subtract(a1);
			g.fill(a2);
		}
		
		// Centroids come from the stored outlines and go through the same panel scaling as the
		// shapes.
		drawPlusMark(g, hR.outline.centroid, 5, red);
		drawPlusMark(g, hB.outline.centroid, 5, blue);
	
		if(settings.adcShowGreen && hG != null && hG.outline != null){
			drawPlusMark(g, hG.outline.centroid, 5, green);
		}
		
		
	}
	
	
	/**
	 * Arms reach size units on each side of p; under a scaled transform they scale with it.
	 */
	private static void drawPlusMark(Graphics2D g, Point p, int size, Color c){
		
		g.setColor(c);
		g.drawLine(p.x - size, p.y, p.x + size, p.y);
		g.drawLine(p.x, p.y- size, p.x, p.y + size);
		
	}
	
	
	
	
	
	/**
	 * This fills when OUTLINE_WHITE is set, the same flag that enables the white overlap;
	 * otherwise it strokes only the edge.
	 */
	private static void drawOutline(Graphics2D g, Shape s, Color c){
		g.setColor(c);
		if(ImageUtil.OUTLINE_WHITE){
			g.fill(s);
		}
		else{
			g.draw(s);
		}
		
		
	}
	
	/**
	 * This empties the static history shared by all panels, not only this one's.
	 */
	public void clearOffsets(){
		OFFSETS.clear();
	}
	
	/**
	 * Offsets of one call, each green minus blue or green minus red, per axis.
	 */
	private static class Offset{
		int blueX;
		int blueY;
		int redX;
		int redY;
		
		private Offset(int blueX, int blueY, int redX, int redY){
			this.blueX = blueX;
			this.blueY = blueY;
			this.redX = redX;
			this.redY = redY;
		}
		
	}
	
	
	
	
	
}
