/*
 * Lists exposure-time ranges. Each constant holds millisecond bounds that are set once through
 * initMinMax and are shared by every user of that constant, and its icon is derived from those
 * bounds. LONG_EXPOSURE stores no bounds and returns whatever limits the caller passes in.
 * Camera-specific text and values come from IFireCam.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.util.Images;

import javax.swing.ImageIcon;

public enum Timebase {
	T1, T2, T3, T4, T5, T6, T7, T8, T9, LONG_EXPOSURE;

	private float minMS = -1;
	private float maxMS = -1;
	private String range;

	public ImageIcon icon;

	public String toString(IFireCam cam) {
		return cam.getTimebaseString(this);
	}

	public int getValue(IFireCam cam) {
		return cam.getTimebaseValue(this);
	}

	public float getMsMin(float minPossibleValue) {
		return this == LONG_EXPOSURE ? minPossibleValue : minMS;

	}

	public float getMsMax(float maxPossibleValue) {
		return this == LONG_EXPOSURE ? maxPossibleValue : maxMS;

	}

	/**
	 * -1 marks a bound as unset, so only the first call fills each bound and later calls are
	 * ignored, even when they come from another camera.
	 */
	public void initMinMax(float minms, float maxms) {
		if (this == LONG_EXPOSURE)
			return;
		if (minMS == -1)
			minMS = minms;
		if (maxMS == -1)
			maxMS = maxms;
	}

	/**
	 * An explicitly set icon wins. Otherwise the minimum picks the icon: minMS 30 gives the moon,
	 * and an unset -1 already passes the first test and gives the sun. Ranges starting above 100
	 * ms use maxMS, so a maximum of 1000 gives Saturn and anything longer gives deep sky.
	 */
	public ImageIcon getIcon() {

		if (this == LONG_EXPOSURE)
			return Images.DEEPSKY_BIG;

		if (icon != null)
			return icon;

		if (minMS == 0)
			return getDefaulIcon();

		if (minMS <= 20)
			return Images.SUN_BIG;

		if (minMS <= 50)
			return Images.MOON_BIG;

		if (minMS <= 100)
			return Images.JUPITER_BIG;

		if (maxMS <= 1000)
			return Images.SATURN_BIG;

		return Images.DEEPSKY_BIG;
	}

	private ImageIcon getDefaulIcon() {
		switch (this) {

		case T1:
			return Images.SUN;

		case LONG_EXPOSURE:
			return Images.DEEPSKY;

		default:
			return Images.SATURN;
		}
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}
}
