/*
 * Text field showing either the width or the height of a region of interest, with a drop-down to
 * pick a custom size or to set width and height by sliders. Every change goes through updateROI,
 * which mutates the shared currentROI in place, notifies the listener with false and refreshes the
 * text. Choosing a custom entry or the red activate item then notifies with true. The menu is
 * rebuilt before each showing, but the two sliders and the activate item are created once and
 * reused.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.gui.IROIListener;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DropDownImageSizeTextField extends DropDownTextField {
	private SliderMenuItem sliderHeight;

	private IROIListener roiListener;
	
	/**
	 * Mutated in place by updateROI, so a caller holding the same Rectangle sees every change.
	 */
	private Rectangle currentROI;
	private Rectangle maxROI;
	private boolean isWidth;
	private JMenuItem activateMenuItem;
	
	private List<Rectangle> customROIs;

	public DropDownImageSizeTextField(List<Rectangle> rois, Rectangle maxROI, Rectangle currentROI, boolean isWidth) {
		this.customROIs = rois;
		this.maxROI = maxROI;
		this.currentROI = currentROI;
		this.isWidth = isWidth;

		initGUI();
	}

	@Override
	protected void preShowDropDownMenu() {
		menu = createDropDownMenu();
	}

	@Override
	protected void updateWidget() {
		getWidget().setToolTipText(getToolTip());
		// Only the chosen dimension is shown; the other one is still kept in currentROI.
		getWidget().setText(isWidth ? String.valueOf(currentROI.width) : String.valueOf(currentROI.height));
	}

	@Override
	protected JPopupMenu createDropDownMenu() {
		JPopupMenu popup = createNewDropDownMenu();

		// click on custom entries
		for(final Rectangle roi : customROIs) {
			JMenuItem item = new JMenuItem(String.valueOf(roi.width) + "x" + roi.height);
			item.setHorizontalTextPosition(JMenuItem.CENTER);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// updateROI has already notified with false; this second call with true
					// applies the picked size at once.
					updateROI(roi);
					
					if(roiListener != null) {
						roiListener.updateROI(currentROI, true);
					}
				}
			});
			popup.add(item);
		}
		
		// Empty items act as spacers around the slider block.
		popup.add(new JMenuItem()); // blank item
		popup.add(new JSeparator());
		popup.add(getSliderWidth());
		popup.add(getSliderHeight());
		popup.add(new JSeparator());
		popup.add(new JMenuItem());
		popup.add(getActivateMenuItem());
		
		// Set sliders to current size
		this.slider.setValue(SystemSettings.getCurrent().getCurrentSize().width);
		// The width slider was just set, and the height slider is set here. Both take the current
		// size from the system settings on every rebuild, not from currentROI.
		this.sliderHeight.setValue(SystemSettings.getCurrent().getCurrentSize().height);
		
		return popup;
	}
	
	private JMenuItem getActivateMenuItem() {
		if(activateMenuItem == null) {
			activateMenuItem = new JMenuItem("       -> Activate new image size <-");
			activateMenuItem.setForeground(Color.RED);
			activateMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(roiListener != null) {
						roiListener.updateROI(currentROI, true);
					}
				}
			});
		}
		return activateMenuItem;
	}

	protected void updateROI(Rectangle roi) {
		currentROI.width = roi.width;
		currentROI.height = roi.height;
		
		if(roiListener != null) {
			// Sends false here; only the custom entries and the activate item send true.
			roiListener.updateROI(currentROI, false);
		}

		updateWidget();
	}

	private SliderMenuItem getSliderWidth() {
		// Created once: the slider field is inherited, and this check keeps later rebuilds from
		// adding a second change listener.
		if(this.slider == null) {
			this.slider = new SliderMenuItem("Select width");
			this.slider.setMinimum(0);
			// set current width
			this.slider.setValue(currentROI.width);
			this.slider.setMaximum(maxROI.width);
			this.slider.setMinorTickSpacing(4);
			// Labels every 200 px for maxima above 1000 px, otherwise every 100 px.
			this.slider.setMajorTickSpacing(maxROI.width > 1000 ? 200 : 100);
			this.slider.setSnapToTicks(true);
			this.slider.setPaintTicks(false);
			this.slider.setPaintLabels(true);
			this.slider.setSize(150, 20);
			this.slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					// Round width value to a multiple of 4

					int value = slider.getValue() < 20 ? 20 : (slider.getValue() / 4) * 4;

					// Values under 20 become 20, and others round down to a multiple of 4: 13
					// gives 20, and 641 gives 640.
					updateROI(new Rectangle(value, currentROI.height));
				}
			});
		}
		return this.slider;
	}

	private SliderMenuItem getSliderHeight() {
		if(this.sliderHeight == null) {
			this.sliderHeight = new SliderMenuItem("Select height");
			this.sliderHeight.setMinimum(0);
			this.sliderHeight.setMaximum(maxROI.height);
			// set current height
			this.sliderHeight.setValue(currentROI.height);
			// Here the threshold is 900 px of height, with the same 200 or 100 spacing.
			this.sliderHeight.setMajorTickSpacing(maxROI.height > 900 ? 200 : 100);
			this.sliderHeight.setMinorTickSpacing(2);
			this.sliderHeight.setSnapToTicks(true);
			this.sliderHeight.setPaintTicks(false);
			this.sliderHeight.setPaintLabels(true);
			this.sliderHeight.setSize(150, 20);
			this.sliderHeight.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					// Round height value to a multiple of 2
					
					int value = sliderHeight.getValue() < 20 ? 20 : (sliderHeight.getValue() / 2) * 2;

					// Same rule with a step of 2: 13 gives 20, and 481 gives 480.
					updateROI(new Rectangle(currentROI.width, value));
				}
			});
		}
		return this.sliderHeight;
	}

	@Override
	protected Dimension getWidgetSize() {
		return new Dimension(60,18);
	}

	@Override
	protected String getToolTip() {
		return "Set new image " + (isWidth ? "width" : "height");
	}
	
	public void setRoiListener(IROIListener roiListener) {
		this.roiListener = roiListener;
	}

}
