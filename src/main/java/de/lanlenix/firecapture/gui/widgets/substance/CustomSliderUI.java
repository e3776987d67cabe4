package de.lanlenix.firecapture.gui.widgets.substance;

import de.lanlenix.firecapture.gui.widgets.Slider;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

import org.pushingpixels.substance.internal.ui.SubstanceSliderUI;

/**
 * Substance slider UI that also draws the slider's marker (e.g. unity gain): a short red line
 * across the track at markerPos, a fraction from 0 to 1 of the range. A marker at 0 or less is
 * not drawn.
 */
public class CustomSliderUI extends SubstanceSliderUI {

	private final Slider slider;

	public CustomSliderUI(Slider slider) {
		super(slider);
		this.slider = slider;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
		if (slider.markerPos <= 0 || slider.markerPos > 1) {
			return;
		}
		g.setColor(Color.RED);
		if (slider.getOrientation() == Slider.HORIZONTAL) {
			int x = trackRect.x + (int) Math.round(slider.markerPos * trackRect.width);
			g.drawLine(x, trackRect.y, x, trackRect.y + trackRect.height - 1);
		} else {
			int y = trackRect.y + trackRect.height - (int) Math.round(slider.markerPos * trackRect.height);
			g.drawLine(trackRect.x, y, trackRect.x + trackRect.width - 1, y);
		}
	}
}
