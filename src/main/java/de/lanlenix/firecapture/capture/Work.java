/*
 * Carries one frame from capture to a data converter: its target file name, the filter, the
 * capture time, and pixel data in the array shape the converter reads. Each data setter stores its
 * array and derives payloadSize in bytes from the array's shape. releaseData drops all arrays and
 * frees the object; releaseBufferedData only frees it and clears the name and filter, keeping the
 * arrays.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.util.Date;

public class Work {

	private String filename;

	private short[] dataShorts;
	private byte[] dataBytes;

	private int[] dataRgb;
	private int[][] dataFITSInt;
	private short[][] dataFITSShort;
	private byte[][] dataFITSBytes;

	/**
	 * Cleared by both release methods; set through setInUsage.
	 */
	private boolean inUsage = false;
	/**
	 * Byte count set by the most recent data setter or setPayloadSize; releaseData does not reset
	 * it.
	 */
	private int payloadSize;

	protected Date captureTime;
	Filter filter;

	/**
	 * The filter is read from the settings when the Work is created, not when it is written.
	 */
	protected Work(ImageData imgData, String filename) {
		this.filename = filename;
		this.filter = SystemSettings.getCurrent().currentFilter;
		this.captureTime = imgData.captureTime;
	}

	public Work() {
	}

	public String getFilename() {
		return filename;
	}

	public short[] getDataShorts() {
		return dataShorts;
	}

	public byte[] getDataBytes() {
		return dataBytes;
	}

	public int[] getDataRgb() {
		return dataRgb;
	}

	/**
	 * Clears data, name and filter, and marks the object free; payloadSize and captureTime are
	 * kept.
	 */
	public void releaseData() {
		dataShorts = null;
		dataRgb = null;
		dataBytes = null;
		dataFITSBytes = null;
		dataFITSInt = null;
		dataFITSShort = null;
		filter = null;
		filename = null;
		inUsage = false;
	}

	public void releaseBufferedData() {
		this.setInUsage(false);
		this.filter = null;
		this.filename = null;
	}

	public Filter getFilter() {
		return filter;
	}

	public int[][] getDataFITSInt() {
		return dataFITSInt;
	}

	public short[][] getDataFITSShort() {
		return dataFITSShort;
	}

	public byte[][] getDataFITSBytes() {
		return dataFITSBytes;
	}

	public void setDataBytes(byte[] rawData) {
		this.dataBytes = rawData;
		// One byte per element, so the size equals the array length.
		this.payloadSize = rawData.length;
	}

	public void setDataRgb(int[] rgbData) {
		this.dataRgb = rgbData;
		// Counts 3 bytes per packed pixel; e.g. 640x480 gives 307,200 ints and 921,600 bytes.
		this.payloadSize = rgbData.length * 3;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public boolean isInUsage() {
		return inUsage;
	}

	public void setInUsage(boolean inUsage) {
		this.inUsage = inUsage;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public int getPayloadSize() {
		return payloadSize;
	}

	public void setPayloadSize(int payloadSize) {
		this.payloadSize = payloadSize;
	}

	public Date getCaptureTime() {
		return captureTime;
	}

	public void setDataShorts(short[] data) {
		this.dataShorts = data;
		// Two bytes per short; e.g. 307,200 shorts give 614,400 bytes.
		this.payloadSize = data.length * 2;
	}

	public void setDataFITSInt(int[][] fitsData) {
		this.dataFITSInt = fitsData;
		// Multiplies the lengths of the first two rows by 3; e.g. rows of 1,000 and 1,000 give
		// 3,000,000.
		this.payloadSize = fitsData[0].length * fitsData[1].length * 3;
	}

	public void setDataFITSShort(short[][] fitsData) {
		this.dataFITSShort = fitsData;
		// Multiplies the lengths of the first two rows by 2; e.g. rows of 1,000 and 1,000 give
		// 2,000,000.
		this.payloadSize = fitsData[0].length * fitsData[1].length * 2;
	}

	public void setDataFITSBytes(byte[][] fitsData) {
		this.dataFITSBytes = fitsData;
		// First row length times number of rows; e.g. 3 rows of 1,000 give 3,000.
		this.payloadSize = fitsData[0].length * fitsData.length;
	}

	public void setCaptureTime(Date captureTime) {
		this.captureTime = captureTime;
	}

}
