package de.lanlenix.firecapture.plugin;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Description of the connected camera, handed to the filters with each frame.
 */
public class CamInfo {

	public String cameraName;

	public double pixelSize;

	public Rectangle maxImageSize;

	// offset of the ROI on the sensor
	public Point roiOffset;

	public boolean isBin2;

	public boolean is16Bit;

	public boolean isColor;

	public float sensorTempInCelsius;
}
