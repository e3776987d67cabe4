/*
 * Draws the live histogram for the current capture data on a black panel, which sits inside a task
 * pane registered with the main window. paintComponent picks between one overlaid plot
 * (drawHistogramm) and three stacked per-channel strips (drawHistogrammColor). Both read
 * capture.currentData.histograms and the settings object. Both scale each column logarithmically
 * and can show a right-hand box with colour-channel offsets. The combined plot also draws filter
 * markers. Either plot can add a pixel readout line, which depends on currentPixel and currentPos
 * being set through the two setters before the next repaint.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.image.Histogram;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.MathUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

import javax.swing.BorderFactory;

/**
 * Paints histogram for selected camera
 */
@SuppressWarnings("serial")
public class HistogramPanel extends FirePanel {

    /**
     * Message painted instead of the plot when the histogram is switched off; it is read from the
     * resource bundle once, when the class loads.
     */
    private static final String HISTOGRAM_DISABLED = Resource
            .getString("HistogramPanel.disabled");

    TaskPane taskPane;

    /**
     * Value of the pixel under the cursor for the readout line; the line is drawn only while this
     * and currentPos are both non-null and the separate-line setting is on.
     */
    private Integer currentPixel;
    private Point currentPos;

    public HistogramPanel(FireCapture fc) {
        // One column that grows with the width and one fixed 55dlu row, so the plot height follows
        // dialog units rather than the image.
        setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec
                .decode("fill:default:grow(1.0)"), }, new RowSpec[] { RowSpec
                .decode("55dlu"), }));

        // TASKPANE START
        taskPane = new TaskPane(TaskPane.PaneType.Histogram, this);
        taskPane.setBorder(BorderFactory.createLineBorder(Color.white));
        taskPane.getInsets().left = -3; // shift position further to the right
        // The panel places itself inside its own task pane, and only the pane is handed to the
        // main window through registerTaskPane.
        taskPane.add(this, new CellConstraints(1, 1));

        fc.registerTaskPane(taskPane);
        // TASKPANE END
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // With the histogram on, the whole panel is cleared to black first, and both draw methods
        // paint on top of it.
        if (settings.showHistogram) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Nothing but the black fill appears until the capture has delivered histograms; the
            // settings choose three stacked strips or one overlaid plot.
            if (this.capture.currentData != null && this.capture.currentData.histograms != null)
                if (settings.showColorHistogramSeparateChannels())
                    drawHistogrammColor(g);
                else
                    drawHistogramm(g);
        } else {
        	// The message starts 60 pixels left of centre so that it sits roughly in the middle of
        	// the panel.
        	g.drawString(
                    GuiUtil.getGraphicsString(HISTOGRAM_DISABLED,
                            GuiUtil.FONT_11_BOLD, Color.black), getWidth() / 2 - 60,
                    getHeight() / 2 + 2);
        }
    }

    /**
     * Draws all channels overlaid on a shared baseline, with labels on the left, an optional
     * offset box on the right, filter markers and an optional pixel line; exceptions are logged
     * rather than thrown out of paint.
     */
    private void drawHistogramm(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;

        final boolean showLine = settings.useHistoSeparateLine && currentPixel != null
                && currentPos != null;
        // A 20-pixel strip at the bottom is kept for the pixel readout when it is shown.
        final int histoHeight = showLine ? getHeight() - 20 : getHeight();
        // Tallest possible bar: with showLine and a 110-pixel panel, histoHeight is 90 and ratio
        // is 36; without it, 110 gives 55.
        final int ratio = (int) (histoHeight * (showLine ? 0.4 : 0.5));
        // Top end of the filter marker lines, a little below the middle: for histoHeight 90 it is
        // 90 - 45 + 15 = 60.
        final int filterLineHeight = histoHeight - histoHeight / 2 + 15;

        try {

            Histogram[] histograms = this.capture.currentData.histograms;
            // Three channels for colour data, one otherwise; the method draws nothing more if the
            // capture supplied fewer histograms.
            final int length = settings.showColorHistogram() ? 3 : 1;

            if (histograms.length < length) 
                return;

            g.setColor(Color.white);
            int posX = 5;
            int posY = 15;
            // Width of the text column left of the plot: 80 pixels, or 100 for 16-bit mono, plus 8
            // per font-size step; the plot area is whatever remains between this and rightBoxSize.
            int leftBoxSize = (settings.isMono16() ? 100 : 80) + settings.fontSizeIncrement * 8;
            int rightBoxSize = 0;

            Point blueOffset = null;
            Point redOffset = null;

            // The offset box is drawn only for three channels whose cob points all exist and lie
            // within 100 pixels of channel 1's cob; otherwise rightBoxSize stays 0 and the plot
            // takes the full width.
            if (settings.showColorOffsetInHisto()
                    && length == 3
                    && histograms[0].cob != null && histograms[1].cob != null
                    && histograms[2].cob != null
                    && Math.abs(histograms[1].cob.distance(histograms[0].cob)) < 100
                    && Math.abs(histograms[1].cob.distance(histograms[2].cob)) < 100) {

                // Both offsets are measured from channel 1: blueOffset is channel 1 minus channel
                // 0, and redOffset is channel 1 minus channel 2; e.g. cob (12,8) and (10,9) give
                // (2,-1).
                blueOffset = new Point(histograms[1].cob.x
                        - histograms[0].cob.x, histograms[1].cob.y
                        - histograms[0].cob.y);

                redOffset = new Point(histograms[1].cob.x
                        - histograms[2].cob.x, histograms[1].cob.y
                        - histograms[2].cob.y);

                rightBoxSize = 50;
                int dotDiam = 30;

                // Top-left corner of a 30-pixel dot centred in the 50-pixel box: width - 25 - 15,
                // i.e. 40 pixels from the right edge, and vertically centred.
                int halfWidth = getWidth() - rightBoxSize / 2 - dotDiam / 2;
                int halfHeight = getHeight() / 2 - dotDiam / 2;

                g.setColor(Histogram.HISTO_COLORS_FULL[0]);

                g
                        .drawString(GuiUtil
                                .getGraphicsString(blueOffset.x + "", g
                                        .getColor()), getWidth() - 40, 17);
                g
                        .drawString(GuiUtil
                                .getGraphicsString(blueOffset.y + "", g
                                        .getColor()), getWidth() - 15, 17);

                // The dot moves from that centre by the offset after MathUtil.minSigned with half
                // the box width (or half the panel height), so the two dots show the channels'
                // displacement.
                Shape blueDot = new Ellipse2D.Float(halfWidth
                        + MathUtil.minSigned(blueOffset.x, rightBoxSize / 2),
                        halfHeight
                                + MathUtil.minSigned(blueOffset.y, getHeight() / 2),
                        dotDiam, dotDiam);

                g.fill(blueDot);

                g.setColor(Histogram.HISTO_COLORS_FULL[2]);

                g.drawString(GuiUtil.getGraphicsString(redOffset.x + "", g
                        .getColor()), getWidth() - 40, getHeight() - 10);
                g.drawString(GuiUtil.getGraphicsString(redOffset.y + "", g
                        .getColor()), getWidth() - 17, getHeight() - 10);

                Shape redDot = new Ellipse2D.Float(halfWidth
                        + MathUtil.minSigned(redOffset.x, rightBoxSize / 2),
                        halfHeight
                                + MathUtil.minSigned(redOffset.y, getHeight() / 2),
                        dotDiam, dotDiam);

                g.fill(redDot);

                g.setColor(Color.white);

                // draw body
                Area xorArea = new Area(blueDot);
                // The overlap of the two dots: the union minus the exclusive-or leaves only the
                // common part, which is then filled white.
                xorArea.exclusiveOr(new Area(redDot));

                Area intersectionArea = new Area(redDot);
                intersectionArea.add(new Area(blueDot));
                intersectionArea.subtract(xorArea);

                g.fill(intersectionArea);

                // redraw background
                g.setColor(Color.BLACK);
                // Clearing everything left of the box wipes any part of a dot that reached past
                // the box edge, before the plot is drawn.
                g.fillRect(0, 0, getWidth() - rightBoxSize, getHeight());

                // draw Line
                g.setColor(Color.white);
                g.drawLine(getWidth() - rightBoxSize, 0, getWidth()
                        - rightBoxSize, getHeight());
            }

            // Vertical rule separating the labels from the plot, stopping above the readout strip.
            g.drawLine(leftBoxSize, 0, leftBoxSize, histoHeight - 1);

            // Y position of the first coverage bar; each channel that draws one moves it 10 pixels
            // down.
            int barY = 10 + settings.fontSizeIncrement;

            for (int histo = 0; histo < length; histo++) {
                Histogram h = histograms[histo];
                g.setColor(h.colorFull);

                g.drawString(GuiUtil.getGraphicsString(h.getValueString(), h.colorFull), posX, posY);

                int firstX = -1,
                lastX = 0,
                offsetX = leftBoxSize + 1;

                // Loops over plot columns, not bins: x stays below plotWidth - 1, so i = x /
                // plotWidth * length stays below the bin count; e.g. a plot width of 200 and 256
                // bins map column 100 to bin 128.
                for (int x = 0; x < getWidth() - leftBoxSize - rightBoxSize - 1; x++) {

                    int i = (int) ((float) x / (getWidth() - leftBoxSize - rightBoxSize) * h.finalValues.length);

                    // Empty bins are skipped because log10(0) would be negative infinity; firstX
                    // and lastX record the outermost columns that drew anything.
                    if (h.finalValues[i] != 0) {
                    	
                        if (firstX == -1)
                            firstX = x + offsetX;

                        // Bar height is log10 of the count divided by histoMax, scaled to ratio;
                        // e.g. 1000 counts, histoMax 4 and ratio 36 give 27 pixels.
                        final int height = (int) (Math.log10(h.finalValues[i]) / h.histoMax * ratio);

                        g.drawLine(x + offsetX, histoHeight - 1, x + offsetX, histoHeight - height - 1);
                        lastX = x + offsetX;
                    }
                }

                // With several channels, a 5-pixel bar spans the occupied column range of each
                // channel; lastX > 0 means at least one column was drawn, so firstX is set.
                if (histograms.length > 1 && lastX > 0) {
                    g.fillRect(firstX, barY, lastX - firstX, 5);
                    barY += 10;
                }

                posY += 15 + settings.fontSizeIncrement;
            }

            // A single histogram leaves label rows free, so its getUniqueString text goes under
            // the value line.
            if (histograms.length == 1) {
                g.drawString(GuiUtil.getGraphicsString(histograms[0].getUniqueString(), Histogram.HISTO_COLORS_FULL[0]), posX, posY);
                posY += 15 + settings.fontSizeIncrement;
            }

            int i = 0;

            // Each filter with a colour and a non-zero ratio gets a vertical marker; i lifts each
            // label 10 pixels above the previous one so the labels stack instead of overlapping.
            for (Filter f : settings.getFilters()) {
                Color c = f.getColor();
                if (c != null && f.getHistoRatio() != 0) {

                    // Marker x is the ratio applied to the plot width, past the label column:
                    // ratio 0.5, plot width 200 and leftBoxSize 80 give 180; the min caps the
                    // product at width - 1 before leftBoxSize is added.
                    final int x = Math.min(getWidth() - 1, (int) (f.getHistoRatio() * (getWidth() - leftBoxSize - rightBoxSize))) + leftBoxSize;
                    // Labels for markers past 95% are moved 45 pixels left instead of 5, so the
                    // text is not cut at the right edge.
                    final int offsetX = f.getHistoRatio() > 0.95 ? 45 : 5;
                    g.setColor(c);
                    g.drawLine(x, histoHeight, x, filterLineHeight);
                    g.drawString(GuiUtil.getGraphicsString(f.getNameAndHisto(), GuiUtil.FONT_10, c),
                            x - offsetX, filterLineHeight - 5 - i);

                    i += 10;

                }
            }

            // Readout line below the plot: separator, pixel value, coordinates and optional S/N.
            if (showLine) {
                g.setColor(Color.white);
                g.drawLine(0, histoHeight, getWidth() - rightBoxSize - 1, histoHeight);

                // pixel line draw
                final Color color = settings.isColorCam && histograms.length == 3 ? 
                            Histogram.HISTO_COLORS_FULL[settings.getDebayerPattern().getHistoColor(currentPos)]
                            : Color.white;
                
                // For colour cameras with three histograms, the value takes the colour of the
                // channel that the debayer pattern assigns to currentPos; otherwise it is white.
                g.drawString(GuiUtil.getGraphicsString(String.format(
                        "Pixel: %d", currentPixel), color), posX, histoHeight + 15);

                g.drawString(GuiUtil.getGraphicsString(String.format(
                        "X=%d Y=%d", currentPos.x,
                        currentPos.y), Color.white), leftBoxSize, histoHeight + 15);

                // S/N comes from histograms[0].dev; it is shown red below 2 and omitted when
                // exactly 0, and its x moves right by 10 per font-size step.
                if (settings.useHistoNoise && histograms[0].dev != 0)
                    g.drawString(GuiUtil
                            .getGraphicsString("S/N: "
                                    + String.format("%.2f", histograms[0].dev),
                                    histograms[0].dev < 2 ? Color.RED
                                            : Color.WHITE),
                            170 + settings.fontSizeIncrement * 10,
                            histoHeight + 15);
            }

        } catch (Exception e) {
            Log.logError("draw histogramm", e);
        }

    }

    /**
     * Draws each of the three channels in its own horizontal strip of histoHeight / 3, with the
     * last histogram at the bottom and the first at the top; at least three histograms are
     * required.
     */
    private void drawHistogrammColor(Graphics graphics) {

        Graphics2D g = (Graphics2D) graphics;
        final boolean showLine = settings.useHistoSeparateLine && currentPixel != null && currentPos != null; 
        final int histoHeight = showLine ? getHeight() - 20 : getHeight(); 
        // Integer division happens before the 0.75 factor: histoHeight 90 gives 30 * 0.75 = 22, so
        // bars fill at most three quarters of a 30-pixel strip.
        final int ratio = (int) (histoHeight / 3 * 0.75);

        try {

        	Histogram[] histograms = capture.currentData.histograms;
            
            if (histograms.length < 3)
                return;

            // The text column here is 70 pixels, or 100 for 16-bit mono, plus 8 per font step,
            // which is narrower than in the combined view.
            int leftBoxSize = (settings.isMono16() ? 100 : 70) + settings.fontSizeIncrement * 8;

            g.setColor(Color.white);
            int posX = 5;
            int rightBoxSize = 0;

            Point blueOffset = null;
            Point redOffset = null;

            // Same offset box as in drawHistogramm, but without the channel-count check because
            // three histograms are already guaranteed, and using HISTO_COLORS instead of
            // HISTO_COLORS_FULL.
            if (settings.showColorOffsetInHisto() && 
                    histograms[0].cob != null && histograms[1].cob != null && histograms[2].cob != null &&
                    Math.abs(histograms[1].cob.distance(histograms[0].cob)) < 100 &&
                    Math.abs(histograms[1].cob.distance(histograms[2].cob)) < 100) {

                blueOffset = new Point(histograms[1].cob.x - histograms[0].cob.x, histograms[1].cob.y - histograms[0].cob.y);
                redOffset = new Point(histograms[1].cob.x - histograms[2].cob.x, histograms[1].cob.y - histograms[2].cob.y);              

                rightBoxSize = 50;
                int dotDiam = 30;

                int halfWidth = getWidth() - rightBoxSize / 2 - dotDiam / 2;
                int halfHeight = getHeight() / 2 - dotDiam / 2;

                g.setColor(Histogram.HISTO_COLORS[0]);

                g.drawString(GuiUtil.getGraphicsString(blueOffset.x + "", g.getColor()), getWidth() - 40, 17);
                g.drawString(GuiUtil.getGraphicsString(blueOffset.y + "", g.getColor()), getWidth() - 15, 17);

                Shape blueDot = new Ellipse2D.Float(halfWidth + MathUtil.minSigned(blueOffset.x, rightBoxSize / 2), halfHeight	+ MathUtil.minSigned(blueOffset.y, getHeight() / 2), dotDiam, dotDiam);

                g.fill(blueDot);
                g.setColor(Histogram.HISTO_COLORS[2]);

                g.drawString(GuiUtil.getGraphicsString(redOffset.x + "", g.getColor()), getWidth() - 40, getHeight() - 10);
                g.drawString(GuiUtil.getGraphicsString(redOffset.y + "", g.getColor()), getWidth() - 17, getHeight() - 10);

                Shape redDot = new Ellipse2D.Float(halfWidth + MathUtil.minSigned(redOffset.x, rightBoxSize / 2), halfHeight + MathUtil.minSigned(redOffset.y, getHeight() / 2), dotDiam, dotDiam);
                g.fill(redDot);
                g.setColor(Color.white);

                // draw body
                Area xorArea = new Area(blueDot);
                xorArea.exclusiveOr(new Area(redDot));

                Area intersectionArea = new Area(redDot);
                intersectionArea.add(new Area(blueDot));
                intersectionArea.subtract(xorArea);

                g.fill(intersectionArea);

                // redraw background
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, getWidth() - rightBoxSize, getHeight());

                // draw Line
                g.setColor(Color.white);
                g.drawLine(getWidth() - rightBoxSize, 0, getWidth() - rightBoxSize, getHeight());
            }

            g.drawLine(leftBoxSize, 0, leftBoxSize, histoHeight - 1);


            // Baseline of the current strip; it starts at the bottom and moves up by histoHeight /
            // 3 per channel.
            int height = histoHeight;

            int firstX, lastX, offsetX; 

            for (int histo = histograms.length - 1; histo >= 0; histo--) {                
                final Histogram h = histograms[histo];
                g.setColor(h.color);

                // Each channel's value label sits just above its strip's baseline: 5 pixels above
                // with the readout line and 10 without.
                g.drawString(GuiUtil.getGraphicsString(h.getValueString(), h.color), posX, height - (showLine ? 5 : 10));

                firstX = -1;
                lastX = 0;
                offsetX = leftBoxSize + 1;

                // Same column-to-bin mapping and log scaling as the combined plot, drawn from this
                // strip's baseline.
                for (int x = 0; x < getWidth() - leftBoxSize - rightBoxSize - 1; x++) {
                    int i = (int) ((float) x / (getWidth() - leftBoxSize - rightBoxSize) * h.finalValues.length);

                    if (h.finalValues[i] != 0) {                        
                        if (firstX == -1)
                            firstX = x + offsetX;

                        final int heightOffset = (int) (Math.log10(h.finalValues[i]) / h.histoMax * ratio);

                        g.drawLine(x + offsetX, height - 1, x + offsetX, height - heightOffset - 1);
                        lastX = x + offsetX;
                    }
                }
                
                // A one-pixel yellow marker at the last occupied column spans the strip height and
                // shows how far up the range this channel reaches.
                if (lastX > 0) {
                    g.setColor(Color.yellow);
                    g.fillRect(lastX, height - histoHeight / 3, 1, histoHeight / 3);
                }
                
                if (histo >= 0) {                
                    g.setColor(Color.white);
                    // White baseline under each strip, separating it from the one below.
                    g.drawLine(leftBoxSize, height, getWidth() - rightBoxSize - 1, height);
                }

                height -= histoHeight / 3;
            }


            if (showLine) {
                g.setColor(Color.white);
                g.drawLine(0, histoHeight, getWidth() - rightBoxSize - 1, histoHeight);

                // pixel line draw
                final Color color = settings.isColorCam
                        && histograms.length == 3 ? Histogram.HISTO_COLORS_FULL[settings
                        .getDebayerPattern().getHistoColor(currentPos)]
                        : Color.white;

                g.drawString(GuiUtil.getGraphicsString(
                        String.format("Pixel: %d", currentPixel), color), posX, histoHeight + 15);

                g.drawString(GuiUtil.getGraphicsString(
                        String.format("X=%d Y=%d", currentPos.x, currentPos.y), Color.white), leftBoxSize,
                        histoHeight + 15);

                g.drawString(GuiUtil.getGraphicsString(
                        histograms[0].getUniqueString(), Color.white), leftBoxSize + 100, histoHeight + 15);
                
                if (settings.useHistoNoise && histograms[0].dev != 0)
                    g.drawString(GuiUtil.getGraphicsString("S/N: " + String.format("%.2f", histograms[0].dev),
                            histograms[0].dev < 2 ? Color.RED : Color.WHITE), getWidth() - 60, histoHeight + 15);
            }

        } catch (Exception e) {
            Log.logError("draw histogramm", e);
        }
    }

    /**
     * Only stores the value; it appears the next time the panel is painted.
     */
    public void setCurrentPixel(Integer pixel) {
        this.currentPixel = pixel;
    }

    /**
     * Position used for the coordinate text and, on colour cameras, to pick the pixel value's
     * colour from the debayer pattern.
     */
    public void setCurrentPos(Point pos) {
        this.currentPos = pos;
    }

}
