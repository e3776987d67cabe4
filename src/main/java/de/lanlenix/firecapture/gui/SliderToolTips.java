/*
 * Adds change listeners to sliders so the tooltip follows the current value. While the user drags,
 * the text is replaced and the tooltip is hidden and posted again to force the new text on screen.
 * On release it is hidden and keeps the final value for the next hover. One variant takes a fixed
 * caption and suffix, the other formats a camera control's value through the camera; postToolTip
 * and hideToolTip use the component's postTip and hideTip actions, with a reflective
 * ToolTipManager call as fallback.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderToolTips {

	public static void enableSliderToolTips(final JSlider slider,
			final String text, final String extension) {
		slider.addChangeListener(new ChangeListener() {

			private boolean adjusting = false;

			@Override
			public void stateChanged(ChangeEvent e) {
				if (slider.getModel().getValueIsAdjusting()) {
					if (!adjusting) {
						adjusting = true;
					}

					// The text is set before posting, and hiding first closes the old popup so the
					// posted one carries the new text.
					slider.setToolTipText(getToolTip());

					// Force-Show the tooltip
					hideToolTip(slider);
					postToolTip(slider);

				} else {
					hideToolTip(slider);
					slider.setToolTipText(getToolTip());
					adjusting = false;
				}
			}

			private String getToolTip() {
				// For example, the value 40 with the extension "%" gives "40%".
				return GuiUtil.getToolTipText(text, slider.getValue()
						+ extension, null);
			}
		});
	}

	public static void enableSliderToolTips(final IFireCam.Control c, final IFireCam cam, final JSlider slider) {

		slider.addChangeListener(new ChangeListener() {

			private boolean adjusting = false;

			@Override
			public void stateChanged(ChangeEvent e) {
				// While auto histogram is on, gain changes leave the tooltip untouched. Any
				// failure is logged and the tooltip hidden, and an error while hiding is
				// swallowed.
				try {
					// ignore gain when autohist ...
					if (c == IFireCam.Control.Gain
							&& CamHelper.isEnabled(cam, IFireCam.Control.AutoHisto))
						return;

					if (slider.getModel().getValueIsAdjusting()) {
						if (!adjusting) {
							adjusting = true;
						}

						slider.setToolTipText(getToolTip());

						// Force-Show the tooltip
						hideToolTip(slider);
						postToolTip(slider);

					} else {
						hideToolTip(slider);
						slider.setToolTipText(getToolTip());
						adjusting = false;
					}
				} catch (Throwable ex) {
					Log.logError("Slider tooltip",ex); //$NON-NLS-1$
					try {
						hideToolTip(slider);
					} catch(Throwable e1) {}
				}
			}

			private String getToolTip() {

			  String color = null;

				// For extended gain, an opening red font tag is passed as the colour.
				if(c == IFireCam.Control.Gain && cam.isInExtendedGain()) {
				  color = "<font color=\"red\">"; //$NON-NLS-1$
				}

				// In long exposure mode the shutter tooltip shows the slider's current value in
				// seconds, as SliderPanel shows it while dragging, without a colour.
				if(c == IFireCam.Control.Shutter && SystemSettings.getCurrent().longExposureMode) {
				  return GuiUtil.getToolTipText(c.toString(), GuiUtil.DEC_FORMAT_2D.format(cam.getShutterInMs(slider.getValue()) / 1000f) + "s", null);
				} else if (c == IFireCam.Control.Gain && cam.getUnityGain() > 0) {
					// A positive unity gain adds a labelled UnityGain entry beside the value; zero
					// or below falls through to the plain tooltip.
					int unityGain = cam.getUnityGain();
					return GuiUtil.getToolTipText(c.toString(),
							GuiUtil.getValueString(cam, c, slider.getValue()),
							"UnityGain", unityGain + "", color); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return SliderToolTips.getToolTip(c,GuiUtil.getValueString(cam, c, slider.getValue()),color);
			}
		});
	}

	public static String getToolTip(IFireCam.Control c, String value, String color) {
		try {
			// Shutter values get " ms" appended unless the current camera is in long exposure,
			// e.g. "12.5" becomes "12.5 ms"; any exception is logged and gives an empty string.
			String v = c == IFireCam.Control.Shutter ? value += CamWorker.getCam().isLongExposure() ? "" : " ms" : value;
			return GuiUtil.getToolTipText(c.toString(), v, color);
		}catch(Exception e) {
			Log.logError("slider tooltip",e); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
	}

	public static void postToolTip(JComponent comp) {
		// If the action map holds postTip, that action is fired with the most recent event time.
		// Otherwise ToolTipManager's non-public show(JComponent) is called by reflection, and
		// failures are ignored, so at worst no tooltip appears.
		Action action = comp.getActionMap().get("postTip"); //$NON-NLS-1$
		Method m = null;

		if (action == null) {
			try {
				m = ToolTipManager.class.getDeclaredMethod("show",
						JComponent.class);
				m.setAccessible(true);
			} catch (Exception e) {
			}
		}

		if (action == null) {
			if (m != null) {
				try {
					m.invoke(ToolTipManager.sharedInstance(), comp);
				} catch (Exception e) {
				}
			}
			return;
		}

		ActionEvent ae = new ActionEvent(comp, ActionEvent.ACTION_PERFORMED,
				"postTip", EventQueue.getMostRecentEventTime(), 0); //$NON-NLS-1$
		action.actionPerformed(ae);
	}

	public static void hideToolTip(JComponent comp) {
		// Works like postToolTip, using the hideTip action and the reflective hide(JComponent)
		// fallback.
		Action action = comp.getActionMap().get("hideTip"); //$NON-NLS-1$
		Method m = null;
		if (action == null) {
			try {
				m = ToolTipManager.class.getDeclaredMethod("hide",
						JComponent.class);
				m.setAccessible(true);
			} catch (Exception e) {
			}
		}
		if (action == null) {
			if (m != null) {
				try {
					m.invoke(ToolTipManager.sharedInstance(), comp);
				} catch (Exception e) {
				}
			}
			return;
		}

		ActionEvent ae = new ActionEvent(comp, ActionEvent.ACTION_PERFORMED,
				"hideTip", EventQueue.getMostRecentEventTime(), 0); //$NON-NLS-1$
		action.actionPerformed(ae);
	}
}
