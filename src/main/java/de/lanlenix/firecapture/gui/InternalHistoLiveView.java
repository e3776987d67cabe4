/*
 * Shows a live histogram in an internal frame that starts hidden. Callers pass a Histogram to
 * setHistogram, which stores it and repaints the inner panel. For each channel the panel draws min
 * and max text and one vertical line per bin, scaled to the histogram's peak, then marks the
 * histogram ratio of the other filters from the current settings. Closing only hides the frame and
 * clears the histogram option in the control panel's options panel.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.image.Histogram;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

public class InternalHistoLiveView extends JInternalFrame
{
    /**
     * Initial position and size of the frame on the desktop.
     */
    private static Rectangle BOUNDS = new Rectangle(400, 200, 400, 150);
    private HistoPanel panel;
    private FireCapture parent;
    
    private Histogram histogram;
    
    public InternalHistoLiveView(FireCapture fireCapture)
    {
        parent = fireCapture;
        
        try
        {
            panel = new HistoPanel(); 
            
            // set layout
            BorderLayout thisLayout = new BorderLayout();
            getContentPane().setLayout(thisLayout);
 
            // frame settings
            setTitle("Live-Histogram");
            setResizable(true);
            setIcon(false);
            setClosable(true);
            setMaximizable(false);
            panel.setBackground(Color.WHITE);
            setBounds(BOUNDS);
            setDoubleBuffered(true);
            // Hiding instead of disposing lets the same frame be shown again later with its panel
            // intact.
            setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
            setIconifiable(true);
            setFrameIcon(new ImageIcon(InternalHistoLiveView.class.getResource("histogram.png")));

            // create histogram panel
            getContentPane().add(panel, BorderLayout.CENTER);
            
            // hidden initially
            setVisible(false);
        }
        catch (Exception e)
        {
            Log.logError(getClass().getName() + ": init gui failed", e);
        }
    }
    
    public void doDefaultCloseAction()
    {
        super.doDefaultCloseAction();
        // Keeps the options panel's histogram setting in step with the frame the user just closed.
        parent.getControlPanel().getOptionsPanel().unsetHistogram();
    }
    
    private class HistoPanel extends JPanel
    {
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            
            // Nothing is drawn until a histogram with data has been set.
            if (histogram != null && histogram.data != null)
            {
                drawHistogramm(g);
            }
        }
        
        public void drawHistogramm(Graphics g)
        {
            try
            {
                // Each channel's text row moves down 15 px, so rows for several channels stack
                // instead of overlapping.
                int y = 0;
                for (int histo = 0; histo < histogram.data.length; histo++)
                {
                    g.setColor(PanelLiveView.HISTO_COLORS[histo]);
                    
                    // write minimum, maximum
                    Color color = PanelLiveView.HISTO_COLORS[histo];
                    g.setColor(color);
                    int min = histogram.getMin(histo);
                    int max = histogram.getMax(histo);
                    // Max as a percentage of the largest raw pixel value; for example, with a raw
                    // maximum of 255, a max of 200 gives 78%.
                    int ratio = (int)(((float)max / ImageUtil.getRawMaxValue()) * 100);
                    g.drawString(GuiUtil.getGraphicsString("Min: " + min, color), 10, y += 15);
                    g.drawString(GuiUtil.getGraphicsString("Max: " + max + "  (" + ratio + "%)", 
                            color), 60, y);
                    
                    // write pixel position
                    if (PanelLiveView.CURRENT_PIXEL != null && histo == 0)
                    {
                        g.drawString(GuiUtil.getGraphicsString("Pos: " + PanelLiveView.CURRENT_PIXEL, color), 130, y);
                    }
                    
                    // write noise level
                    if (getSettings().useHistoNoise() && histogram.dev != 0f && histo == 0)
                    {
                        // A noise value below 2 is drawn in red.
                        g.drawString(GuiUtil.getGraphicsString("Noise: " + histogram.dev,
                                histogram.dev < 2 ? Color.RED : color), 200, y);
                    }
                
                    // draw histogram
                    double[] data = histogram.data[histo];
                    if (data != null)
                    {
                        for (int i = 0; i < data.length; i++)
                        {
                            // Bins are spread evenly over the width, e.g. with 400 px and 256
                            // bins, bin 128 lands at x = 200.
                            int x = (int) ((float)getWidth() / data.length * i);
                            // Heights are scaled so the bin equal to histoMax reaches half the
                            // panel height, and lines grow up from the bottom edge.
                            int height = (int)((double)data[i] / histogram.histoMax * getHeight() / 2);
                            g.drawLine(x, getHeight(), x, getHeight() - height);
                        }
                    }
                }
                int i = 0;
                for (Filter filter : getSettings().getFilters())
                {
                    // Filter markers rise from the bottom to 15 px below the middle of the panel.
                    int height = (getHeight() - getHeight() / 2) + 15;
                    Color c = filter.getColor();
                    // Only filters with a color and a nonzero histogram ratio are marked, and the
                    // current filter is skipped.
                    if (c != null && filter.getHistoRatio() != 0
                            && filter != getSettings().getCurrentFilter())
                    {
                        int x = (int)(filter.getHistoRatio() * getWidth());
                        g.setColor(c);
                        g.drawString(GuiUtil.getGraphicsString(filter.getNameAndHisto(), GuiUtil.FONT_10, c), x - 5, height - 5 - i);
                        g.drawLine(x, getHeight(), x, height);
                        // Each drawn marker shifts the next label 10 px higher so neighbouring
                        // labels do not overlap.
                        i+=10;
                    }
                }

            }
            catch (Exception e)
            {
                // Errors while drawing are logged so a bad histogram does not break painting of
                // the frame.
                Log.logError("draw histogramm", e);
            }
        }
    }
    
    private SystemSettings getSettings()
    {
        // The settings are read again on every call, so changes to filters or noise display show
        // at the next repaint.
        return SystemSettings.getCurrent();
    }
    
    public void setHistogram(Histogram histogram)
    {
        this.histogram = histogram;
        // Repainting right after storing makes the panel show the new data at once.
        repaint();
    }
    
    public void updateBackgroundColor(Color bg)
    {
        // The background follows the night mode setting: darkened pink in night mode, darkened
        // dark gray otherwise.
        if (GuiUtil.useNightMode())
        {
            panel.setBackground(Color.PINK.darker());
        }
        else
        {
            panel.setBackground(Color.DARK_GRAY.darker());
        }
    }
}
