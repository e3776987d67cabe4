/*
 * JSlider that installs a CustomSliderUI whatever UI it is given, returns a white background in
 * night mode, and keeps a marker position. Setting the marker rebuilds the UI.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.gui.widgets.substance.CustomSliderUI;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;

public class Slider extends JSlider {

	public double markerPos; 
	
	public Slider(final int orientation, final int min, final int max, final int value) {
		super(orientation, min, max, value);
	}
	
	public Slider(final int min, final int max, final int current) {
		super(min, max, current);
	}
	
	public Slider() {
		super();
	}

	@Override
	public Color getBackground() {
		if (GuiUtil.useNightMode())
			return SystemColor.WHITE;
		return super.getBackground();
	}

	@Override
	public void setUI(final SliderUI ui) {
		// Ignoring the argument means updateUI and look-and-feel changes always end with a
		// CustomSliderUI, which is what lets getUI cast.
		super.setUI(new CustomSliderUI(this));		
	}
	
	
	@Override
	public CustomSliderUI getUI() {
		return (CustomSliderUI)super.getUI();
	}
	
	/**
	 * updateUI goes through setUI, so each marker change installs a fresh CustomSliderUI.
	 */
	public void setMarkerPosition(final double marker) {
		markerPos = marker;
		updateUI();
	}
	
}
