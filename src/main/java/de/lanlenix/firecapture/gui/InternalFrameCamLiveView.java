/*
 * Shows the live camera picture in a resizable internal frame that wraps a PanelLiveView in a
 * scroll pane and reacts to camera events. When grabbing starts, it refreshes the title with the
 * camera name and sensor temperature, initialises the panel with the image data, applies a zoom
 * and repaints. When grabbing stops, it hides the panel. Maximize toggles, mouse drags on the
 * frame and scroll bar moves are passed on to the panel, and every layout update also refreshes
 * the zoom display of the parent's control panel. Frame bounds come from the image size, capped by
 * the parent's preferred preview size, plus insets and title bar height.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * InternalFrame LiveView is the main window to show the camera image.
 */
public class InternalFrameCamLiveView extends JInternalFrame implements ICamListener
{
    private IFireCam cam;
    private FireCapture parent;
    private PanelLiveView pLiveView;
    public JScrollPane scrollPane;
    
    /**
     * Formatted Celsius and Fahrenheit reading, written only when the camera reports a nonzero
     * temperature, so it keeps the last value otherwise.
     */
    public String ccdTemp;
    
    /**
     * Set to false after the first grabStarted, so later starts keep the user's current scale
     * instead of the default zoom.
     */
    private boolean firstStart = true;
    
    public InternalFrameCamLiveView(FireCapture fireCapture, IFireCam theCam)
    {
        cam = theCam;
        parent  = fireCapture;
        
        try
        {
            // set layout
            BorderLayout thisLayout = new BorderLayout();
            getContentPane().setLayout(thisLayout);
            thisLayout.setHgap(0);
            thisLayout.setVgap(0);
            // The cast expects a Basic look-and-feel UI; a different UI throws here, and the catch
            // below logs it and leaves the frame partly built without a live view panel.
            BasicInternalFrameTitlePane titleBar = ((BasicInternalFrameTitlePane)((BasicInternalFrameUI)getUI()).getNorthPane());
            titleBar.setPreferredSize(new Dimension(titleBar.getPreferredSize().width, 20));
            
            // frame settings
            setBorder(null);
            setResizable(true);
            setIcon(false);
            setClosable(false);
            setIconifiable(true);
            setMaximizable(true);
            setDoubleBuffered(true);
            setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
            setIconifiable(true);
            // The frame icon is the resource named by the camera's interface, so each interface
            // type gets its own icon.
            setFrameIcon(new ImageIcon(InternalFrameCamLiveView.class.getResource(theCam.getInterface().icon)));
            addComponentListener(new ComponentAdapter()
            {
                public void componentResized(ComponentEvent e)
                {
                }
            });
            
            addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getPropertyName().equals("maximum"))
                    {
                        // On maximize, resize is false so the frame keeps its new size. On
                        // restore, resize is true so the layout may resize the frame again, at the
                        // zoom the current width implies.
                        updateLayout(getZoomFactor(), !isMaximum);
                    }
                }
            });
            
            addMouseMotionListener(new MouseMotionListener()
            {
                public void mouseMoved(MouseEvent e)
                {
                }
                
                public void mouseDragged(MouseEvent e)
                {
                    // Dragging the frame edge recomputes the zoom from the new width without
                    // resizing the frame back.
                    updateLayout(getZoomFactor(), false);
                }
            });
            
            // create live view panel
            initPanel();
            
        }
        catch (Throwable e)
        {
            // Throwable is caught so a failed setup still yields a frame; pLiveView stays null if
            // the failure happened before initPanel.
            Log.logError(getClass().getName() + ": init gui failed", e);
        }
    }
    
    /**
     * Updates layout according to window bounds and zoom.
     */
    public void updateLayout(int zoom, boolean resize)
    {
        pLiveView.updateLayout(zoom, resize);
        // The control panel may not exist yet while the main window is being built, so the zoom
        // display is only refreshed once it does.
        if (parent.getControlPanel() != null)
        {
            parent.getControlPanel().getZoomPanel().updateZoom();
        }
    }
    
    /**
     * Uses the live height of the title pane, which is 0 until the frame has been laid out.
     */
    private int getTitleBarHeight()
    {
        BasicInternalFrameTitlePane titleBar = ((BasicInternalFrameTitlePane)((BasicInternalFrameUI)getUI()).getNorthPane());
        return titleBar.getHeight();
    }
    
    /**
     * Set the appropriate window size for the current ROI
     * in relation to the available desktop size.
     */
    private Rectangle setPreferredSize(Rectangle newROI)
    {
        // Example: ROI 1280x960, preferred preview 800x600, insets 4 on each side and title bar 20
        // give offsets 8 and 28, so the bounds become 808x628.
        Insets insets = getInsets();
        int offsetX = insets.left + insets.right;
        int offsetY = insets.top + insets.bottom + getTitleBarHeight();
        
        int newWidth = Math.min(parent.getPreferredPreviewWidth(), newROI.width);
        int newHeight = Math.min(parent.getPreferredPreviewHeight(), newROI.height);
        
        // The frame keeps its current position but is held at least 5 px from the left and 130 px
        // from the top of the desktop.
        int x = Math.max(5, getX());
        int y = Math.max(130, getY());
        
        Rectangle newSize = new Rectangle(x, y, newWidth + offsetX, newHeight + offsetY);
        setBounds(newSize);
        
        return newSize;
    }
    
    public void grabStarted(ImageData imgData)
    {
        try
        {
            updateCamTitle();
            pLiveView.init(imgData);
            // first start uses the zoom value at index 1
            if (firstStart)
            {
                // The default zoom is the second entry of the configured zoom list, so that list
                // needs at least two values.
                updateLayout((Integer) SystemSettings.getCurrent().getZoomValues().get(1), true);
                firstStart = false;
            }
            else
            {
                // Later starts convert the panel's scale to percent, e.g. a scale of 0.5 gives
                // zoom 50.
                updateLayout((int)(getLiveView().getScale() * 100), true);
            }
            pLiveView.repaint();
        }
        catch (Exception e)
        {
            Log.logError(getClass().getName() + ": could not init live view", e);
        }
    }
    
    /**
     * Creates main panel with scroll bars.
     */
    private void initPanel()
    {
        // The panel receives this frame so it can call back, for example into updateSize.
        this.pLiveView = new PanelLiveView(this, parent); 
        this.scrollPane = new JScrollPane(pLiveView);
        // Scroll bar moves of either direction are forwarded so the panel can track the visible
        // part of the image.
        scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener(){
            public void adjustmentValueChanged(AdjustmentEvent e) {
                verticalScroll();
            }
        });
        scrollPane.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener(){
            public void adjustmentValueChanged(AdjustmentEvent e) {
                horizontalScroll();
            }
        });

        getContentPane().add(scrollPane);
    }
    
    protected void verticalScroll() { pLiveView.verticalScroll(); }
    protected void horizontalScroll() { pLiveView.horizontalScroll(); }
    
    /**
     * Update the camera title with temperature.
     */
    public void updateCamTitle()
    { 
        float temp = cam.getTemperature();
        // A temperature of exactly 0 is treated as no reading, and only the camera name is shown.
        if (temp != 0)
        {
            // Fahrenheit is C*9/5+32, e.g. 20.0 °C is shown as "20.0 °C / 68.0 °F".
            ccdTemp = GuiUtil.DEC_FORMAT_1D.format(temp) + " \u00b0C / " + GuiUtil.DEC_FORMAT_1D.format(temp * 9f/5f + 32) + " \u00b0F";
            setTitle(cam.getName() + "  (T=" + ccdTemp +")");
        }
        else
        {
            setTitle(cam.getName());
        }
        // The lost frame count is copied into the capture statistics on each title refresh.
        Capture.getInstance().getStatistics().setLostFrames(cam.getLostFrames());
    }
    
    public void grabStoped()
    {
        // The null check covers a constructor that failed before the panel was created.
        if (pLiveView != null)
        {
            pLiveView.setVisible(false);
        }
    }
    
    public void updateSize(Dimension d)
    {
        // Two extra pixels keep the scroll pane from showing scroll bars when the frame exactly
        // fits the image; only the width and height of this rectangle are used.
        int offsetToAvoidScrollbars = 2;
        setPreferredSize(new Rectangle(d.width + offsetToAvoidScrollbars,
                d.height + offsetToAvoidScrollbars));
    }
    
    public PanelLiveView getLiveView()
    {
        return pLiveView;
    }
    
    public void commandDone(CamWorker.Command command)
    {
        switch (command)
        {
             default:
        break;
        }
    }
    
    public void autoguiderChanged()
    {
        // Same guard as in grabStoped, for a frame whose panel was never created.
        if (pLiveView != null)
        {
            pLiveView.autoguiderChanged();
        }
    }
    
    /**
     * Zoom in percent from the frame width minus twice the left inset over the image box width,
     * e.g. (810 - 2*5) / 400 * 100 = 200.
     */
    private int getZoomFactor()
    {
        return (int) ((float)(getWidth() - getInsets().left*2) / getLiveView().getImgBox().width * 100);
    }

    public void captureError(Throwable e)
    {
        
    }
}
