/*
 * Builds the horizontal toolbar above the preview: a hover button, a preview-rate menu, a
 * fit-to-screen button, a screen-adjustment popup, a zoom menu and zoom slider, then the
 * configurable action buttons from column 13 onward. Zoom is held in three places that must agree:
 * the slider, the zoom button's text and value, and the owner's layout. The internalUpdateZoom
 * flag stops the slider listener from sending code-driven changes back to owner.updateLayout.
 * Screen-adjustment controls write static ScreenGamma fields, rebuild its LUT and swap the button
 * icon. The preview rate switches to the capture rate when capture starts and goes back to
 * previousRate when it stops.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.PreviewRate;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.widgets.ISplitButton;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.ScreenGamma;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ToolbarHorizontalPanel extends AbstractToolbarPanel {
	
	private JSplitButton zoomButton;
	private Slider zoomSlider;
	/**
	 * True while code sets the slider itself, so the slider's change listener skips
	 * owner.updateLayout and the button update; false otherwise.
	 */
	private boolean internalUpdateZoom = false;
	private JSplitButton previewButton;
	/**
	 * Rate to restore when capture stops; set at startup and again at each capture start.
	 */
	private PreviewRate previousRate;
	private JButton rollover;
	private JSplitButton screenAdjustmentButton;
	
	public ToolbarHorizontalPanel(PreviewWindow previewWindow, FireCapture parent, IFireCam cam) {
		super(previewWindow, parent, cam);
	}

	/**
	 * Components go in odd columns of a single row. Left to right they are rollover (1), preview
	 * rate (3), fit (5), screen adjustment (7), zoom button (9) and slider (11), although they are
	 * created in a different order. Column 1 is fixed at 33dlu and the slider column at 70dlu.
	 */
	protected void initGUI() {
		FormLayout layout = GuiUtil.createFormLayout(50, 1);
		layout.setColumnSpec(1, ColumnSpec.decode("33dlu"));
		layout.setColumnSpec(11, ColumnSpec.decode("70dlu"));
		setLayout(layout);
		
		previousRate = settings.previewRate;
		List<Integer> zoomValues = settings.getZoomValues();
		// The store menu below writes slots 0 to 4, so any list that does not have exactly five
		// entries is replaced by defaults. This replacement is local and only feeds the zoom
		// button's starting label.
		if(zoomValues.size() != 5) {
			zoomValues = Arrays.asList(new Integer[] {50, 100, 200, 100, 100});
		}
	
		rollover = new JButton();
		rollover.setBorderPainted(false);
		rollover.setContentAreaFilled(false);
		rollover.setVisible(settings.useRollover());
		rollover.setFocusable(false);
		rollover.setIcon(Images.HOVER);
		rollover.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent e) {}
			
			@Override
			public void mouseMoved(MouseEvent e) {
				// Shows the hidden window only when rollover is enabled and marks the preview as
				// armed; the window is brought to the front on every move.
				if(settings.useRollover() && fc != null && !fc.isVisible()) {
					fc.setVisible(true);
					PreviewWindow.ARMED = true;
				}
				fc.toFront();
			}
		});
		add(rollover, new CellConstraints(1, 1));
		
		previewButton = new JSplitButton(previousRate.toString(), null);
		previewButton.setAlwaysDropDown(true);
		previewButton.setToolTipText(Resource.getString("PreviewZoomPanel.previewRate"));
		previewButton.setPopupCallback(new PopupCallback() {
			public void createPopup(JPopupMenu menu) {
				PopupGroup group = new PopupGroup(Resource.getString("PreviewZoomPanel.previewRate"), menu);
				// One button per PreviewRate constant; choosing one goes through setPreviewRate,
				// which updates the settings, the camera worker and this button's label.
				for(final PreviewRate rate : PreviewRate.values()) {
					JButton b = new JButton(rate.toString(), rate.getIcon());
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							setPreviewRate(rate);
						}
					});
					group.addButton(b);
				}
				
				group.addToMenu(menu);
				
				JMenuItem item = new JMenuItem(Resource.getString("PreviewZoomPanel.displayOptions"));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						OptionsDialog.open(Settings.Display);
					}
				});
				menu.add(item);
			}
		});
		add(previewButton, new CellConstraints(3, 1));

		JButton fitZoomButton = new JButton(Images.FIT_SCREEN);
		fitZoomButton.setToolTipText(Resource.getString("Action.FitScreen"));
		fitZoomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fitToScreen();
			}
		});
		add(fitZoomButton, new CellConstraints(5, 1));
		
		// Zoom in percent, from 10 to 300, starting at 100.
		zoomSlider = new Slider(10, 300, 100);
		zoomSlider.setFocusable(false);
        SliderToolTips.enableSliderToolTips(zoomSlider, Resource.getString("PreviewZoomPanel.zoom"), " %");
		zoomSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				// Only user drags reach here with the flag false: the owner re-lays out at the new
				// percentage, and the zoom button mirrors it, for example "150 %" with value 150.
				if(!internalUpdateZoom) {
					owner.updateLayout(zoomSlider.getValue(), true, false);
					zoomButton.setText(zoomSlider.getValue() + " %");
					zoomButton.value = zoomSlider.getValue();
				}
			}
		});
		add(zoomSlider, new CellConstraints(11, 1));
		
		// Starting label uses preset slot 1; with the default list this gives "100%".
		zoomButton = new JSplitButton(zoomValues.get(1) + "%", Images.ZOOM);
		zoomButton.value = zoomValues.get(1);
		zoomButton.setAlwaysDropDown(true);
		zoomButton.setToolTipText(Resource.getString("PreviewZoomPanel.zoom"));
		zoomButton.setPopupCallback(new PopupCallback() {
			public void createPopup(JPopupMenu menu) {
				PopupGroup group = new PopupGroup(Resource.getString("PreviewZoomPanel.presetZoomValues"), menu);
				
				// Presets are read again each time the popup is built, so a value stored through
				// the submenu shows up the next time it opens.
				for(final Integer zoom : SystemSettings.getCurrent().getZoomValues()) {
					JButton b = new JButton(zoom + "%", Images.ZOOM_BIG);
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							zoom(zoom);
						}
					});
					group.addButton(b);
				}
				
				group.addToMenu(menu);
				
				JMenu m = new JMenu(Resource.getString("PreviewZoomPanel.storeZoomValue"));
				// Five fixed slots. Storing copies the zoom button's current value into slot index
				// and asks the tools panel to refresh its matching button.
				for(int i=0; i<5; i++) {
					final int index = i;
					JMenuItem item = new JMenuItem(Resource.getString("PreviewZoomPanel.presetValue", index+1));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							SystemSettings.getCurrent().getZoomValues().set(index, zoomButton.value);
							owner.getToolsPanel().updateZoomButton(index);
						}
					});
					m.add(item);
				}
				menu.add(m);
				
				// In single-window mode the grow option is not offered and the setting is forced
				// off.
				if(!SystemSettings.getCurrent().useSingleWindow) {
					m.addSeparator();
					final JCheckBoxMenuItem growButton = new JCheckBoxMenuItem(Resource.getString("PreviewZoomPanel.fitPreview"));
					growButton.setSelected(SystemSettings.getCurrent().zoomGrowPreview);
					growButton.setMargin(new Insets(5, 2, 0, 0));
					growButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							SystemSettings.getCurrent().zoomGrowPreview = growButton.isSelected();
						}
					});
					menu.add(growButton);
				} else {
					if(SystemSettings.getCurrent().zoomGrowPreview) {
						SystemSettings.getCurrent().zoomGrowPreview = false;
					}
				}
			}
		});
		add(zoomButton, new CellConstraints(9, 1));
		
		// Colorize and false color are cleared for color cameras, matching the popup, which
		// disables those two boxes when a color camera is in use.
		if(fc.getCam().isColorCam()) {
			ScreenGamma.COLORIZE = null;
			ScreenGamma.FALSE_COLOR = null;
			ScreenGamma.updateLUT();
		}
		
		// The warning icon appears whenever ScreenGamma.needsCorrection is set. Every control
		// below repeats this icon refresh after updateLUT, so the icon follows the rebuilt table.
		screenAdjustmentButton = new JSplitButton(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
		screenAdjustmentButton.setAlwaysDropDown(true);
		screenAdjustmentButton.setToolTipText(Resource.getString("PreviewZoomPanel.screenAdjustment"));
		screenAdjustmentButton.setPopupCallback(new PopupCallback() {
			public void createPopup(final JPopupMenu menu) {
				JPanel p = new JPanel();
				FormLayout layout = GuiUtil.createFormLayout(3, 7);
				// Icon column scales with the icon size factor, for example 16 × 1.5 gives 24px.
				final int colSize = (int)(16 * settings.iconSizeFactor);
				layout.setColumnSpec(1, ColumnSpec.decode(colSize + "px"));
				layout.setColumnSpec(2, ColumnSpec.decode("0px"));
				layout.setRowSpec(2, RowSpec.decode("15px"));
				layout.setRowSpec(12, RowSpec.decode("25px"));
				p.setLayout(layout);
				p.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
				final JCheckBox gammaBox = new JCheckBox("Gamma");
				// Slider units are hundredths: 0 to 200 maps to gamma 0.0 to 2.0. A null GAMMA
				// shows as 100, which is 1.0, and the box is checked only when GAMMA is non-null.
				final JSlider gammaSlider = new JSlider(0, 200, (int)((ScreenGamma.GAMMA == null ? 1.0 : ScreenGamma.GAMMA.doubleValue()) * 100.0));
				gammaBox.setSelected(ScreenGamma.GAMMA != null);
				gammaBox.setEnabled(ScreenGamma.ENABLED);
				gammaSlider.setEnabled(gammaBox.isSelected() && ScreenGamma.ENABLED);
				gammaBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						gammaSlider.setEnabled(gammaBox.isSelected() && ScreenGamma.ENABLED);
						// Unchecking stores null, meaning off; checking takes the slider's current
						// value, for example 120 becomes 1.2.
						ScreenGamma.GAMMA = gammaBox.isSelected() ? gammaSlider.getValue() / 100.0 : null;
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				gammaSlider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						ScreenGamma.GAMMA = gammaSlider.getValue() / 100.0;
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				final JCheckBox brightnessBox = new JCheckBox("Brightness");
				brightnessBox.setEnabled(ScreenGamma.ENABLED);
				// Brightness slider also uses hundredths, 0 to 300, which is 0.0 to 3.0.
				final JSlider brightnessSlider = new JSlider(0, 300, (int)((ScreenGamma.BRIGTHNESS == null ? 1.0 : ScreenGamma.BRIGTHNESS.doubleValue()) * 100.0));
				brightnessBox.setSelected(ScreenGamma.BRIGTHNESS != null);
				brightnessSlider.setEnabled(brightnessBox.isSelected() && ScreenGamma.ENABLED);
				brightnessBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						brightnessSlider.setEnabled(brightnessBox.isSelected());
						ScreenGamma.BRIGTHNESS = brightnessBox.isSelected() ? brightnessSlider.getValue() / 100.0 : null;
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				brightnessSlider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						ScreenGamma.BRIGTHNESS = brightnessSlider.getValue() / 100.0;
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				final JCheckBox colorizeBox = new JCheckBox("Colorize");
				colorizeBox.setEnabled(ScreenGamma.ENABLED && !fc.getCam().isColorCam());
				// Colorize uses hundredths from 0 to 100; a null value shows as 50, which is 0.5.
				final JSlider colorizeSlider = new JSlider(0, 100, (int)((ScreenGamma.COLORIZE == null ? 0.5 : ScreenGamma.COLORIZE.doubleValue()) * 100.0));
				colorizeBox.setSelected(ScreenGamma.COLORIZE != null);
				colorizeSlider.setEnabled(colorizeBox.isEnabled() && colorizeBox.isSelected() && !fc.getCam().isColorCam());
				colorizeBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						colorizeSlider.setEnabled(ScreenGamma.ENABLED && colorizeBox.isSelected() && !fc.getCam().isColorCam());
						ScreenGamma.COLORIZE = colorizeBox.isSelected() ? colorizeSlider.getValue() / 100.0 : null;
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				colorizeSlider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						ScreenGamma.COLORIZE = colorizeSlider.getValue() / 100.0;
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				final JCheckBox falseColorBox = new JCheckBox("False color");
				// False color can be used only when colorize can, that is when adjustment is
				// enabled and the camera is not a color camera.
				falseColorBox.setEnabled(colorizeBox.isEnabled());
				// False color uses thousandths: 0 to 1000 maps to 0.0 to 1.0, and a null value
				// shows as 500.
				final JSlider falseColorSlider = new JSlider(0, 1000, (int)((ScreenGamma.FALSE_COLOR == null ? 0.5 : ScreenGamma.FALSE_COLOR.doubleValue()) * 1000.0));
				falseColorBox.setSelected(ScreenGamma.FALSE_COLOR != null);
				falseColorSlider.setEnabled(falseColorBox.isEnabled() && falseColorBox.isSelected() && !fc.getCam().isColorCam());
				falseColorBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						falseColorSlider.setEnabled(ScreenGamma.ENABLED && falseColorBox.isSelected() && !fc.getCam().isColorCam());
						ScreenGamma.FALSE_COLOR = falseColorBox.isSelected() ? falseColorSlider.getValue() / 1000.0 : null;
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				falseColorSlider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						ScreenGamma.FALSE_COLOR = falseColorSlider.getValue() / 1000.0;
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				final JCheckBox inverseBox = new JCheckBox("Inverse");
				inverseBox.setSelected(ScreenGamma.INVERSE);
				inverseBox.setEnabled(ScreenGamma.ENABLED);
				inverseBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ScreenGamma.INVERSE = inverseBox.isSelected();
						ScreenGamma.updateLUT();
						screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
					}
				});
				p.add(new JLabel(Images.GAMMA), new CellConstraints(1, 3));
				p.add(gammaBox, new CellConstraints(3, 3));
				p.add(gammaSlider, new CellConstraints(5, 3));
				p.add(new JLabel(Images.BRIGHTNESS), new CellConstraints(1, 5));
				p.add(brightnessBox, new CellConstraints(3, 5));
				p.add(brightnessSlider, new CellConstraints(5, 5));
				p.add(new JLabel(Images.COLORIZE), new CellConstraints(1, 7));
				p.add(colorizeBox, new CellConstraints(3, 7));
				p.add(colorizeSlider, new CellConstraints(5, 7));
				p.add(new JLabel(Images.FALSE_COLOR), new CellConstraints(1, 9));
				p.add(falseColorBox, new CellConstraints(3, 9));
				p.add(falseColorSlider, new CellConstraints(5, 9));
				p.add(new JLabel(Images.INVERT), new CellConstraints(1, 11));
				p.add(inverseBox, new CellConstraints(3, 11));

				// The toggle starts selected when adjustment is enabled. Its label and icon name
				// the action a click would take, so "off" text shows while adjustment is on.
				final JToggleButton resetButton = new JToggleButton(ScreenGamma.ENABLED ? 
						Resource.getString("PreviewZoomPanel.screenAdjustmentOff") : Resource.getString("PreviewZoomPanel.screenAdjustmentOn"), 
						ScreenGamma.ENABLED);
				resetButton.setIcon(ScreenGamma.ENABLED ? Images.REMOVE : Images.TICK_SMALL);
				resetButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						resetButton.setText(resetButton.isSelected() ? 
								Resource.getString("PreviewZoomPanel.screenAdjustmentOff") : Resource.getString("PreviewZoomPanel.screenAdjustmentOn"));
						resetButton.setIcon(resetButton.isSelected() ? Images.REMOVE : Images.TICK_SMALL);
						// Recomputes every control's enabled state from the new toggle state, with
						// the same color-camera rule used above, before passing the state to
						// enableScreenAdjustment.
						gammaBox.setEnabled(resetButton.isSelected());
						gammaSlider.setEnabled(gammaBox.isSelected() && resetButton.isSelected());
						brightnessBox.setEnabled(resetButton.isSelected());
						brightnessSlider.setEnabled(brightnessBox.isSelected() && resetButton.isSelected());
						colorizeBox.setEnabled(resetButton.isSelected() && !fc.getCam().isColorCam());
						colorizeSlider.setEnabled(colorizeBox.isEnabled() && colorizeBox.isSelected());
						falseColorBox.setEnabled(colorizeBox.isEnabled());
						falseColorSlider.setEnabled(falseColorBox.isEnabled() && falseColorBox.isSelected());
						inverseBox.setEnabled(resetButton.isSelected());
						enableScreenAdjustment(resetButton.isSelected());
						// Turning adjustment off also closes the popup.
						if(!ScreenGamma.ENABLED) {
							menu.setVisible(false);
						}
					}
				});
				// Toggle spans all five columns in row 1, and the info label spans row 13.
				p.add(resetButton, new CellConstraints(1, 1, 5, 1));
				
				JLabel info = new JLabel(Resource.getString("PreviewZoomPanel.screenAdjustmentInfo"));
				info.setIcon(Images.INFO_SMALL);
				info.setFont(info.getFont().deriveFont(Font.ITALIC));
				p.add(info, new CellConstraints(1, 13, 5, 1));
				
				menu.add(p);
			}
		});
		add(screenAdjustmentButton, new CellConstraints(7, 1));
		
		setPreviewRate(previousRate);
	}
	
	/**
	 * Sets the global switch, rebuilds the LUT and refreshes the toolbar icon; the popup's toggle
	 * calls this.
	 */
	public void enableScreenAdjustment(boolean enable) {
		ScreenGamma.ENABLED = enable;
		ScreenGamma.updateLUT();
		screenAdjustmentButton.setIcon(ScreenGamma.needsCorrection ? Images.ADJUST_SCREEN_WARNING : Images.ADJUST_SCREEN);
	}

	@Override
	protected void createButtons() {
		// Removes only components that have a non-empty name, from both itemMap and the panel. The
		// fixed controls from initGUI get no name here, so they survive a rebuild.
		for(Component c : getComponents()) {
			if(!StringUtil.isEmpty(c.getName())) {
				itemMap.remove(c);
				remove(c);
			}
		}
		
		// Action buttons start at column 13 and step by 2, leaving the gap columns empty. For
		// example, three actions fill 13, 15 and 17, and the add button goes to 19.
		int col = 13;
		for(Action a : settings.getHorizontalToolbarActions()) {
			JComponent b = (JComponent)createButton(a);
			add(b, new CellConstraints(col, 1));
			col += 2;
		}
		add((JComponent)getAddButton(), new CellConstraints(col, 1));
		updateButton(Action.Command.STOP, false);
		updateButton(Action.Command.PAUSE, false);
		
		updateBackgroundColor(GuiUtil.getBackgroundColor());
		
		// Lets the owner resize, since the number of buttons may have changed.
		owner.updateSize();
	}

	/**
	 * Copies the live view's scale into the controls without triggering a re-layout. The cast
	 * truncates, so a scale of 0.755 becomes 75. The finally block clears the flag even if a call
	 * throws.
	 */
	public void updateZoom() {
		try {
			internalUpdateZoom = true;
			zoomSlider.setValue((int)(owner.getLiveView().getScale() * 100.0f));
			zoomButton.setText(zoomSlider.getValue() + " %");
			zoomButton.value = zoomSlider.getValue();
		} finally {
			internalUpdateZoom = false;
		}
	}
	
	/**
	 * Does nothing before initGUI has created the slider, and ignores values outside 10 to 300.
	 * Because the flag is not set, a changed slider value fires the listener, which applies the
	 * layout.
	 */
	public void updateZoom(int zoom) {
		if(zoomSlider == null) {
			return;
		}
		if(zoom >= zoomSlider.getMinimum() && zoom <= zoomSlider.getMaximum()) {
			zoomButton.setText(zoom + " %");
			zoomButton.value = zoom;
			zoomSlider.setValue(zoom);
		}
	}
	
	/**
	 * Step of one percent; at 300 the request for 301 falls outside the range and is ignored.
	 */
	public void zoomUp() {
		updateZoom(zoomSlider.getValue() + 1);
	}
	
	public void zoomDown() {
		updateZoom(zoomSlider.getValue() - 1);
	}

	@Override
	public void captureStarted(IFireCam cam) {
		super.captureStarted(cam);
		
		// The normal rate is always remembered so that it is restored when capture stops. The
		// capture rate is applied only when it differs.
		previousRate = settings.previewRate;
		if(settings.previewRate != settings.previewCaptureRate) {
			setPreviewRate(settings.previewCaptureRate);
		}
	}

	@Override
	public void captureStoped(IFireCam cam, boolean failed) {
		super.captureStoped(cam, failed);
		
		// Restores the rate remembered in captureStarted.
		setPreviewRate(previousRate);
	}

	public boolean hasInputFocus() {
		return zoomSlider.hasFocus();
	}

	public void updateRollover() {
		rollover.setVisible(settings.useRollover());
	}

	/**
	 * Applies the layout once directly, then moves the slider with the flag set so the listener
	 * does not apply it a second time.
	 */
	public void zoom(Integer zoom) {
		internalUpdateZoom = true;
		owner.updateLayout(zoom, true, false);
		zoomSlider.setValue(zoom);
		zoomButton.setText(zoom  + " %");
		zoomButton.value = zoom;
		internalUpdateZoom = false;		
	}
	
	@Override
	protected void initButton(ISplitButton b) {
		Action.Command c = b.getCommand();
		
		// Base size is 30 × 30 scaled by the icon factor. Zoom and popup commands get a width of
		// 55, plain buttons 30 and others 50. Showing a filter name adds an unscaled 30, so with
		// factor 1.0 a popup command with a filter name is 85 × 30.
		int minWidth = (int)(settings.iconSizeFactor * 30);
		int minHeight = (int)(settings.iconSizeFactor * 30);
		
		if(c != null) {
			minWidth = (int)(settings.iconSizeFactor * ((c.isZoom() || usePopup(c)) ? 55 : (c.isButton() ? 30 : 50)));
		}
		
		if(c != null) {
			if(b.getMyAction().showFilterNameInToolbar()) {
				minWidth += 30;
			}
		}
		
		((JComponent)b).setPreferredSize(new Dimension(minWidth, minHeight));
		((JComponent)b).setMinimumSize(new Dimension(minWidth, minHeight));
	}

	/**
	 * The ratio is the smaller of the display-area-to-size ratios across both axes. For example,
	 * 960×600 against 1920×1080 gives 0.5 and 0.56, so the zoom is 50%.
	 */
	public void fitToScreen() {
		Dimension display = owner.getEffectivePreviewDisplayArea();
		
		float xRatio = (float)display.width   / (float)GuiUtil.width();
		float yRatio = (float)display.height  / (float)GuiUtil.height();
		float ratio = Math.min(xRatio, yRatio);

		if(ratio < 1) {
			// smaller than screen
			zoom((int)(ratio * 100.0f));
		} else {
			// At a ratio of 1 or more, master mode only raises a zoom below 100 to 100; otherwise
			// the ratio is applied directly, so 1.5 gives 150%.
			if(settings.isMaster()) {
				// on master only raise the zoom up to 100%
				if(zoomSlider.getValue() < 100) {
					zoom(100);
				}
			} else {
				zoom((int)(ratio * 100.0f));
			}
		}		
	}

	/**
	 * Stores the rate in the current system settings, passes it to the camera worker and relabels
	 * the button. initGUI calls this last so the worker starts with the stored rate.
	 */
	public void setPreviewRate(PreviewRate rate) {
		SystemSettings.getCurrent().previewRate = rate;
		getCamWorker().setPreviewRate(rate);
		previewButton.setText(rate.toString());
	}

	@Override
	protected boolean isVerticalToolbar() {
		return false;
	}
}
