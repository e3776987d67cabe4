/*
 * Plots the history of focus values held by the shared FWHM estimator as a line graph over a
 * background that fades from red at the top to green at the bottom, with the largest value at the
 * top edge and the smallest at the bottom. Nothing is painted until image data has been set, and
 * setting new data first clears the estimator so the graph starts empty. Values, minimum, maximum
 * and the current value are all read from the estimator singleton each time the panel paints.
 */
package de.lanlenix.firecapture.gui.focushelp;

import de.lanlenix.firecapture.gui.FirePanel;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.preprocessing.FWHMFocusEstimator;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

public class FocusHelpPanel extends FirePanel
{
    /**
     * Only checked for null before painting; the graph itself draws from the estimator, not from
     * this data.
     */
    ImageData imgData;
    /**
     * Singleton, so reset() here also clears the history seen by every other holder of the
     * instance.
     */
    FWHMFocusEstimator estimator=FWHMFocusEstimator.getInstance();
    
    public FocusHelpPanel()
    {
        setLayout(GuiUtil.createGrowingFormLayout());    	
    }
        
    public void setImageData(ImageData imgData)
    {
        // Clears the old history before the new source is attached, so values from two sources
        // never share one graph.
        reset();
        this.imgData=imgData;
    }
    
    @Override
    public void paintComponent(Graphics graphics)
    {
        // Without image data the panel paints nothing at all, not even the background.
        if (imgData==null)
            return;
        
        final int w=getWidth();
        final int h=getHeight();
        draw(graphics,w,h);
    }

    private void draw(Graphics graphics,int w,int h)
    {        
        Graphics2D g=(Graphics2D)graphics;   
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_ENABLE);

        int bg=30;
        int fg=190;
        
        //
        // Draw background
        //
        // Erase background
        g.setColor(new Color(bg,bg,bg));
        g.fillRect(0,0,w,h);
        
        // Max
        GradientPaint gradient=new GradientPaint(0,0,new Color(fg,bg,bg),0,h/2,new Color(bg,bg,bg));
        // Top half fades from reddish at the top edge to the background colour at the middle.
        g.setPaint(gradient);
        g.fillRect(0,0,w,h/2);
        
        // Min
        gradient=new GradientPaint(0,h/2,new Color(bg,bg,bg),0,h,new Color(bg,fg,bg));
        // Bottom half fades from the background colour at the middle to greenish at the bottom
        // edge.
        g.setPaint(gradient);
        g.fillRect(0,h/2,w,h);
        
        //
        // Draw values
        //
        g.setColor(Color.lightGray);
        // Stays null when the estimator has no values, which later selects the "No data available"
        // text.
        Point lastDot=null;
        int start=0;
        // Only 80% of the width is used for points, leaving room at the right for the
        // current-value box at width-55.
        int maxX=(int)(w*0.8);
        int runs=estimator.getValues().size();
        // Keeps only the newest points that fit: for w=200, maxX=160, and with 250 values
        // start=90, so values 90..249 are drawn at x=0..159.
        if (estimator.getValues().size()>maxX)
        {
            start=estimator.getValues().size()-maxX;
            runs=estimator.getValues().size();
        }
        int x=0;
        // Pixels per value unit: for h=100, max=5 and min=1 this gives 25.
        double deltaY=h/(estimator.getMax()-estimator.getMin()); 
        for(int i=start;i<runs;i++)
        {
            float v=estimator.getValues().get(i);                 
            // Inverts the axis so larger values sit higher: with the numbers above, v=3 gives
            // y=(5-3)*25=50, the middle.
            int y=(int)((estimator.getMax()-v)*deltaY);            
            
            // The first point has no predecessor, so it is drawn as a one-pixel line; later points
            // connect to the previous one.
            if (lastDot==null)
                g.drawLine(x,y,x,y);
            else
                g.drawLine(lastDot.x,lastDot.y,x,y);
            lastDot=new Point(x,y);
            
            x++;
        }
        
        //
        // Max 
        //
        String max;
        // Float.MIN_VALUE is treated as the value meaning no maximum has been recorded yet.
        if (estimator.getMax().floatValue()==Float.MIN_VALUE)
            max="n/a";
        else
            max=GuiUtil.getDisplayString(estimator.getMax(),1000,10);
        // Drawn at the top-left corner on the red part of the background.
        g.drawString(GuiUtil.getGraphicsString("Max: "+max,GuiUtil.FONT_SYSTEM_13,Color.red.brighter()),5,15);
        
        //
        // Current value
        //
        if (lastDot!=null)
        {
            // Visualize current value with rect
            g.drawRect(getWidth()-55,getHeight()/2-10,50,20);
            
            // The text is placed inside the 50x20 box drawn just above, centred vertically on the
            // panel.
            g.drawString(GuiUtil.getGraphicsString(GuiUtil.getDisplayString(estimator.getValue(),1000,10),GuiUtil.FONT_SYSTEM_13_BOLD,Color.WHITE),getWidth()-48,getHeight()/2+5);
        }
        else
            g.drawString(GuiUtil.getGraphicsString("No data available",GuiUtil.FONT_SYSTEM_13_BOLD,Color.LIGHT_GRAY),10,h/2);   
        
        //
        // Min
        //
        String min;
        // Float.MAX_VALUE is treated as the value meaning no minimum has been recorded yet.
        if (estimator.getMin().floatValue()==Float.MAX_VALUE)
            min="n/a";
        else
            min=GuiUtil.getDisplayString(estimator.getMin(),1000,10);
        // Baseline 5 pixels above the bottom edge, on the green part of the background.
        g.drawString(GuiUtil.getGraphicsString("Min: "+min,GuiUtil.FONT_SYSTEM_13,Color.green),5,h-5);      
    }

    /**
     * Clears the estimator's shared history; the next paint then shows "No data available".
     */
    public void reset()
    {
        estimator.reset();
    } 
}
