/*
 * Builds a panel of zoom controls that drives the live view's scale: one drop-down button for each
 * configured zoom value and a slider. When the user moves the slider, the new value goes to the
 * live view and into the border title. updateZoom() works the other way round, reading the live
 * view's scale into the slider and setting internalUpdateZoom so the change is not sent back to
 * the view. updateZoom(int), zoomUp and zoomDown set the slider directly, which goes through the
 * listener and so reaches the view.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.gui.widgets.HelpButton;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.gui.widgets.dropdown.DropDownZoomButton;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ZoomPanel extends FirePanel
implements IZoomListener {
	private FireCapture owner;
	private Slider zoomSlider;
	/**
	 * Set while the slider is moved to match the live view, so the change listener skips sending
	 * that value back.
	 */
	private boolean internalUpdateZoom = false; 
	private TitledBorder border;
	public static final int HEIGHT = 70;

	public ZoomPanel(FireCapture pOwner) {
		this.owner = pOwner;

		border = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, 
				null, null), "Zoom", TitledBorder.LEADING, TitledBorder.TOP, GuiUtil.FONT_TITLE, new Color(0, 0, 0));
		setBorder(border);
		setLayout(null);
		setBounds(655, 0, 170, HEIGHT);
		
		add(new HelpButton("zoom.html", new Rectangle(87,1,14,14)));

		// Zoom buttons
		int x = 11;
		int i=0;
		// Each button gets its position in the settings list as an index and is placed 50 pixels
		// right of the one before, starting at x 11: 11, 61, 111 and so on.
		for (Integer zoom : SystemSettings.getCurrent().getZoomValues()) {
			DropDownZoomButton zoomButton = new DropDownZoomButton(this, zoom, i++);
			zoomButton.setBounds(x, 20, 48, 18);
			zoomButton.getWidget().setMargin(new Insets(0, 0, 0, 0));
			zoomButton.setFont(new java.awt.Font("Arial", 0, 10));
			add(zoomButton);
			x+=50;
		}

		// Zoom slider
		zoomSlider = new Slider(10, 300, 100);
		SliderToolTips.enableSliderToolTips(zoomSlider, "Zoom", " %");
		zoomSlider.setBounds(5, 38, 150, 20);
		zoomSlider.setFocusable(true);

		zoomSlider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent evt) {
				// Only user changes and updateZoom(int) get past this check; updateZoom() sets the
				// flag to block its own changes.
				if (!internalUpdateZoom) {
					owner.getPanelLiveView().updateLayout(zoomSlider.getValue(), true, false);
					border.setTitle("Zoom: " + zoomSlider.getValue() + " %");
				}
			}

		});
		this.add(zoomSlider);
	}

	public void updateZoom() {
		try {
			internalUpdateZoom = true;
			// Turns the view's scale into a percentage, e.g. a scale of 1.5 gives 150.
			zoomSlider.setValue((int)(owner.getPanelLiveView().getScale()*100));
			border.setTitle("Zoom: " + zoomSlider.getValue() + " %");
		} finally {
			// finally clears the flag even if an exception is thrown, so later user changes still
			// reach the view.
			internalUpdateZoom = false;
		}
	}

	public void updateZoom(int zoom) {

		if (zoomSlider == null) return;

		// Values outside the slider's range are ignored instead of clamped, so zoomUp at the
		// maximum or zoomDown at the minimum changes nothing.
		if (zoom < zoomSlider.getMinimum() || zoom > zoomSlider.getMaximum()) return;
		border.setTitle("Zoom: " + zoom + " %");
		// The flag is not set here, so the change listener forwards this value to the live view.
		zoomSlider.setValue(zoom);
	}
	
	public void zoomUp() {
		updateZoom(zoomSlider.getValue()+1);
	}

	public void zoomDown() {
		updateZoom(zoomSlider.getValue()-1);
	}
}
