/*
 * Builds a settings task pane holding one split button per entry of the current setting-button
 * list, placed in columns 1, 3 and so on up to 11. A button's click opens the options for whatever
 * setting it holds at that moment, and its arrow popup can swap in any supported setting,
 * rewriting the button and its slot in the list. The filter wheel, focuser and autoguiding buttons
 * are kept in fields. The change methods use them to show an animated icon for about a second from
 * a worker thread, passing icon changes to the event thread. The pane is registered with the owner
 * once all buttons exist.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Row of split buttons, one per configured setting; a click opens that setting's options and the
 * arrow popup swaps which setting the button stands for.
 */
public class SettingsPanel  extends FirePanel {
 
    private  FireCapture frame;
	private JSplitButton   openFilterButton;
    private JSplitButton   autoguideButton;
    private JSplitButton   openFocuserButton;
    private TaskPane taskPane;
    
    
	public SettingsPanel(FireCapture owner) {
		this.frame = owner;
	    taskPane = new TaskPane(TaskPane.PaneType.Settings,  this);
	    
	    // Minimal gap columns keep the buttons apart, while the growing columns share the spare
	    // width.
	    ColumnSpec minColspec = FormFactory.MIN_COLSPEC;
	    ColumnSpec defaultColspec = ColumnSpec.decode("fill:default:grow(0.17)");

	    // Six growing button columns separated by five narrow gap columns.
	    taskPane.setLayout(new FormLayout(new ColumnSpec[] 
	    		{defaultColspec, 
	    		 minColspec, 
	    		 defaultColspec,
	    		 minColspec, 
	    		 defaultColspec,
	    		 minColspec, 
	    		 defaultColspec,
	    		 minColspec, 
	    		 defaultColspec,
	    		 minColspec, 
	    		 defaultColspec},
	    		new RowSpec[] {FormFactory.DEFAULT_ROWSPEC}));
	            
	    int i = 0;
		int col = 1;
		for (final Settings s : SystemSettings.getCurrent().getSettingButtons()) {
			// Each button moves col on by two, so col reaches 13 after six buttons; any later
			// entries in the list get no button.
			if (col > 11) {
				break;
			}
			 // The button shows only the icon, and the tooltip carries the setting name.
			 JSplitButton b = new JSplitButton("",s.getIcon());
			 b.setting = s;
			 b.setToolTipText(s.toString());
			 final JSplitButton button = b;
			 // Captured so a swap in the popup replaces this button's own slot in the
			 // setting-button list.
			 final int idx = i;
			 button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Reads button.setting at click time, so a setting chosen in the popup
						// takes effect at once.
						OptionsDialog.open(button.setting);
					}
			 });
			 button.setPopupCallback(new PopupCallback() {
					
					@Override
					public void createPopup(final JPopupMenu p) {
						PopupGroup group = new PopupGroup(Resource.getString("SettingsPanel.settings"),p); //$NON-NLS-1$
					
						// Only supported settings are offered, so a slot can never be switched to
						// an unsupported one.
						for (final Settings s : Settings.values()) {
							 if (s.isSupported()) {
								JButton b = new JButton(s.toString(),s.getIcon());
								final Settings setting = s;
								b.addActionListener(new ActionListener() {
									
									@Override
									public void actionPerformed(ActionEvent e) {
										button.setIcon(setting.getIcon());
										button.setToolTipText(setting.toString());
										// Stores the choice in slot idx of the setting-button
										// list.
										SettingsPanel.this.settings.getSettingButtons().set(idx,setting);
										button.setting  = setting;
										// Hides the popup right after a choice, so one click both
										// picks and closes.
										p.setVisible(false);
									}
								});
								group.addButton(b);
							 }
						}
						group.addToMenu(p);
					}
				});
			 // The post-increment uses the current column for this button, and the col++ below
			 // skips the gap column. The first button goes in column 1 and the second in column 3.
			 taskPane.add(button, 
					 new CellConstraints(col++,1));
			i++;
			col++;
			// These references stay null when the setting has no button, and the change methods
			// below then return early.
			if (s == Settings.FilterWheel) {
				openFilterButton = b;
			}
			if (s == Settings.Focuser) {
				openFocuserButton  = b;
			}	
			if (s == Settings.Autoguiding) {
				autoguideButton  = b;
			}	
		}
		
		// Registered only after the loop, so the owner gets the pane with all its buttons in
		// place.
		owner.registerTaskPane(taskPane);
		
	}
	
	/**
	 * Shows the animated focuser icon for about a second on a separate thread, then restores the
	 * static icon and notifies the focuser panel.
	 */
	public void focuserChanged() {
	    if (openFocuserButton==null) {
	    	return;
	    }
        // If the worker thread cannot be created or started, the static icon is set directly
        // instead.
        try {
        	
            Runnable run = new Runnable() {
                @Override
                public void run() {
                	// Called from the worker thread, so the icon change is queued on the event
                	// thread.
                	setIconLater(openFocuserButton, Images.FOCUSER_ANIMATED);
                    try {
                        // The pause keeps the animation visible. An interrupt only prints a trace,
                        // and the static icon is still restored.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Restoring the icon and notifying the focuser panel share one event-thread
                    // task, so the panel hears of the change only after the animation ends.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            openFocuserButton.setIcon(Images.FOCUSER);
                            frame.getCamPanel().getFocuserPanel().focuserChanged();
                        }
                    });
                }
            };
            new Thread(run).start();
        } catch (Throwable t) {
        	openFocuserButton.setIcon(Images.FOCUSER);
        }       
	}

	/**
	 * Uses the same one-second animation as the focuser, but with no notification afterwards.
	 */
	public void filterWheelChanged() {
	    if (openFilterButton==null) {
	    	return;
	    }
        try {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    setIconLater(openFilterButton, Images.WHEEL_ANIMATED);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    setIconLater(openFilterButton, Images.WHEEL);
                }
            };
            new Thread(run).start();
        } catch (Throwable t) {
            openFilterButton.setIcon(Images.WHEEL);
        }       
	}
	
	  public void autoguiderCorrectionStarted() {
	          // A correction rate below 1 turns the flash off, as does the absence of an
	          // autoguiding button.
	          if (autoguideButton==null || 
	                  settings.autoguiderCorrectionRate < 1) {
	                return;
	              }
	          try {
	                  Runnable run = new Runnable() {
	                    @Override
	                    public void run() {
	                      setIconLater(autoguideButton, Images.AUTOGUIDE_ANIMATED);
	                    try {
	                        Thread.sleep(1000);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                    setIconLater(autoguideButton, Images.AUTOGUIDE);
	                    }
	            };
	            new Thread(run).start();
	          } catch (Throwable t) {
	            autoguideButton.setIcon(Images.AUTOGUIDE);
	          }        
	        }

    /**
     * Lets worker threads change button icons without touching Swing components off the event
     * thread.
     */
    private void setIconLater(final JSplitButton b, final Icon icon) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                b.setIcon(icon);
            }
        });
    }

    /**
     * Only this panel's own background is set here.
     */
    public void updateBackgroundColor(Color bg) {
        setBackground(bg);    
    }
	
}
