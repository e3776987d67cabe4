/*
 * Hosts a FocusHelpPanel in an always-on-top window whose position and size are restored from
 * system settings under a fixed key and saved back when the window is closed. Image data and reset
 * calls pass straight through to the panel.
 */
package de.lanlenix.firecapture.gui.focushelp;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class FocusHelpUI extends JFrame
{
    /**
     * Same key is used to read the bounds in the constructor and to write them in storeBounds.
     */
    private static String KEY_BOUNDS="boundsFocusHelp";

    private static final Dimension PREF_SIZE=new Dimension(160,160);
                
    private FocusHelpPanel panel;

    public FocusHelpUI()
    {
        setTitle("FWHM / FocusHelp");
        setIconImage(Images.FOCUS_HELP.getImage());
        setAlwaysOnTop(true);
        
        panel=new FocusHelpPanel();
        
        // The default close action is disabled so the listener below can store the bounds before
        // disposing.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);        
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                storeBounds();
                dispose();
            }
        });

        // Falls back to position 100,100 at the 160x160 preferred size when no valid bounds are
        // stored.
        Rectangle bounds=GuiUtil.getValidBounds(KEY_BOUNDS);
        if (bounds==null)
            bounds=new Rectangle(100,100,PREF_SIZE.width,PREF_SIZE.height);

        setBounds(bounds);        
        add(panel);        
    }
        
    public void setImageData(ImageData imgData)
    {
        panel.setImageData(imgData);
    }
    
    public void storeBounds() 
    {
        SystemSettings.getCurrent().setBounds(KEY_BOUNDS,getBounds());
    }

    public void reset()
    {
        panel.reset();
    }

}
