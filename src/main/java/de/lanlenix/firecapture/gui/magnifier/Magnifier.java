/*
 * Shows an enlarged view of the screen around the mouse pointer in a non-modal, always-on-top
 * dialog. A Swing timer fires every 50 ms, captures a screen area that shrinks as the zoom factor
 * grows, and draws it scaled up onto the dialog's content pane. The static INSTANCE marks whether
 * a magnifier is open: toggle creates one or stops the existing one, and stop saves the dialog
 * bounds, disposes it, clears INSTANCE and deselects the live view's magnifier button. The zoom
 * factor is read from system settings at construction and written back whenever the user picks
 * another factor.
 */
package de.lanlenix.firecapture.gui.magnifier;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Magnifier
{
    private static final String KEY_BOUNDS="boundsMagnifier";

    private static final Rectangle PREF_SIZE=new Rectangle(400,400);
    
    /**
     * Non-null exactly while a magnifier is open; toggle decides between create and stop on this
     * field.
     */
    public static Magnifier INSTANCE;
    Robot robot;
    /**
     * Starting zoom comes from the persisted setting so the last chosen factor is reused.
     */
    int zoomFactor=SystemSettings.getCurrent().magnifierZoomValue;
    /**
     * Area the magnified image fills; set from the restored bounds in create and replaced by the
     * panel bounds on every resize.
     */
    Rectangle size=PREF_SIZE;
    JPanel gui;
    Timer timer;
    private JDialog dialog;

    
    public Magnifier() throws AWTException
    {
        robot=new Robot();
        gui=new JPanel(new BorderLayout(2,2));
                
        init();
        
        // Captures size/zoomFactor pixels centred on the pointer: for size 400x400 and zoom 5, an
        // 80x80 area starting at pointer minus 40 on each axis, later drawn at 400x400.
        ActionListener zoomListener=e->
        {                        
            Point pointer=MouseInfo.getPointerInfo().getLocation();            
            Rectangle captureArea=new Rectangle(
                    pointer.x-size.width/(2*zoomFactor),
                    pointer.y-size.height/(2*zoomFactor),
                    size.width/zoomFactor,
                    size.height/zoomFactor);
            
            BufferedImage temp=robot.createScreenCapture(captureArea);
            // Draws straight onto the content pane's graphics, outside normal painting, so each
            // frame simply overwrites the last.
            Graphics2D graphics=(Graphics2D)dialog.getContentPane().getGraphics();            
            graphics.drawImage(
                    temp,0,35,size.width,size.height,null);
            // Graphics obtained from getGraphics must be released here, or one leaks on every
            // tick.
            graphics.dispose();
        };
                
        // 50 ms between captures gives about 20 frames per second.
        timer=new Timer(50,zoomListener);                
        timer.start();
    }
    
    private void init() 
    {
        // Removes the resize listener and components from an earlier call, so a repeated init
        // rebuilds the panel instead of adding a second set.
        Optional<ComponentListener> listener=Stream.of(gui.getComponentListeners()).findFirst();
        if (listener.isPresent())
        {
            gui.removeComponentListener(listener.get());
        }
        gui.removeAll();
        
        // Zoom factors offered as radio buttons, from 2x to 20x.
        final int[] factors=new int[] {2,3,5,8,10,15,20};    
        JPanel zoomPanel=new JPanel();
        ButtonGroup bg=new ButtonGroup();
        for(int i=0;i<factors.length;i++)
        {
            final Integer factor=factors[i];
            final JRadioButton rb=new JRadioButton(factor+"x");                                    
            // Preselects the button matching the saved factor; if the saved value is not in the
            // list, no button starts selected.
            rb.setSelected(zoomFactor==factor);
            rb.setFocusable(false);
            rb.setFont(rb.getFont().deriveFont(rb.isSelected()?Font.BOLD:Font.PLAIN,rb.isSelected()?16:15));
            rb.addActionListener(event->
            {
                // Resets every button in the group to plain 15pt before the clicked one is made
                // bold 16pt, so only the current factor stands out.
                bg.getElements().asIterator().forEachRemaining(b->b.setFont(b.getFont().deriveFont(Font.PLAIN,15)));
                rb.setFont(rb.getFont().deriveFont(Font.BOLD,16));
                // Takes effect on the next timer tick and is persisted for the next magnifier.
                zoomFactor=factor;
                SystemSettings.getCurrent().magnifierZoomValue=factor;
            });
            bg.add(rb);                
            zoomPanel.add(rb);            
        }
        gui.add(zoomPanel,BorderLayout.PAGE_START);
        
        gui.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                super.componentResized(e);
                // Keeps the drawn area equal to the panel size so capture and scaling follow the
                // window as it is resized.
                size=gui.getBounds();
            }
        });
    }    

    public void stop()
    {
        // The timer is stopped first, so no capture draws onto the dialog once it has been
        // disposed.
        timer.stop();
        
        SystemSettings.getCurrent().setBounds(KEY_BOUNDS,dialog.getBounds());
        
        dialog.dispose();
        
        // Clearing INSTANCE lets the next toggle create a fresh magnifier.
        INSTANCE=null;
        FireCapture.INSTANCE.getLiveView().updateButtonSelected(Action.Command.TOGGLE_MAGNIFIER,false);
    }
    
    public Component getGui()
    {
        return gui;
        
    }
    
    // --------------------------------------------------------------------------------------------------------
    
    private static void create()
    {
        try
        {
            // The Robot is created in the constructor; if the platform refuses it, AWTException
            // lands in the catch below.
            INSTANCE=new Magnifier();
            
            JDialog newDialog=new JDialog();
            newDialog.setTitle(Resource.getString("Magnifier.windowTitle")); //$NON-NLS-1$
            newDialog.setIconImage(Images.FIRECAPTURE.getImage());
            newDialog.setModal(false);
            // The default close action is disabled so closing goes through stop(), which saves
            // bounds and updates the button.
            newDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);            
            newDialog.add(INSTANCE.getGui());
        
            newDialog.setResizable(true);
            // pack sizes the dialog to its components, but the bounds set below replace that size.
            newDialog.pack();
            
            newDialog.setLocationByPlatform(true);
            INSTANCE.dialog=newDialog;
            
            newDialog.setAlwaysOnTop(true);
        
            Rectangle bounds=GuiUtil.getValidBounds(KEY_BOUNDS);
            if (bounds==null)
                bounds=new Rectangle(100,100,PREF_SIZE.width,PREF_SIZE.height);
            
            // Until the first resize event, the drawn area uses the full dialog bounds rather than
            // the panel bounds.
            INSTANCE.size=bounds;
            newDialog.setBounds(bounds);
            
            FireCapture.INSTANCE.getLiveView().updateButtonSelected(Action.Command.TOGGLE_MAGNIFIER,true);
        
            // Stop zoom when the window is closed
            WindowListener closeListener=new WindowAdapter()            
            {        
                @Override
                public void windowClosing(WindowEvent e)
                {
                    INSTANCE.stop();
                }           
            };
                    
            newDialog.addWindowListener(closeListener);        
            newDialog.setVisible(true);
            newDialog.repaint();            
        }
        catch (AWTException e)
        {
            // On failure the error is logged, the user is informed and INSTANCE is cleared so a
            // later toggle can retry.
            Log.logError("ZoomOnMouse",e);
            GuiUtil.showInformation("Sorry, could not start magnifier");
            INSTANCE=null;
        }
    }    
    
    public static void main(String[] args)
    {
        // Runs toggle on the Swing event thread, where all the dialog and timer work takes place.
        Runnable task=()->toggle();
        SwingUtilities.invokeLater(task);
    }

    public static void toggle()
    {
        if (INSTANCE==null)
            create();
        else
            INSTANCE.stop();
    }
}
