/*
 * Shows an always-on-top window that holds an ADCTuningPanel and passes image data on to it. The
 * window's bounds are read back from settings when it is created and saved again when the user
 * closes it.
 */
package de.lanlenix.firecapture.gui.adc;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class ADCTuningUI extends JFrame{

	
	private static String KEY_BOUNDS = "boundsADCTuning";
	private static final Dimension PREF_SIZE = new Dimension(160,160);
	
	private ADCTuningPanel panel;
	
	public ADCTuningUI(){
		setTitle("ADC Tuning");
		setIconImage(Images.COLORCHANNELS.getImage());
		
		setAlwaysOnTop(true);
		panel = new ADCTuningPanel();
		// The listener does the closing itself, so the bounds are stored before dispose runs.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				storeBounds();
				dispose();
			}
			
		});
		
		// With no valid stored bounds, the window opens at 100,100 with the preferred 160x160
		// size.
		Rectangle bounds = GuiUtil.getValidBounds(KEY_BOUNDS);
		if(bounds == null) {
			bounds = new Rectangle(100, 100, PREF_SIZE.width, PREF_SIZE.height);
		}
		this.setBounds(bounds);
		
		
		add(panel);
		
		
	}
	
	
	public void setImageData(ImageData imgData){
		panel.setImageData(imgData);
	}
	
	public void storeBounds(){
		SystemSettings.getCurrent().setBounds(KEY_BOUNDS, getBounds());
	}
	
	public ADCTuningPanel getPanel(){
		return panel;
	}
	
	
	
	
	
}
