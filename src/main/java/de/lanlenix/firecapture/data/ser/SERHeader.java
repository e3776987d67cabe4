/*
 * Plain mutable holder for header values; every field is public, and only id and observer start
 * with non-null strings.
 */
package de.lanlenix.firecapture.data.ser;

public class SERHeader {
	
	public String id = "LUCAM-RECORDER";
	public int luId;	
	public int colorId;		
	public int littleEndian;
	public int width;
	public int height;
	public int pixelDepth;
	public int frameCount;
	/**
	 * Starts empty rather than null, unlike instrument and scope.
	 */
	public String observer = "";
	public String instrument;
	public String scope;
	public long time;
	public long timeUTC;
	
}
