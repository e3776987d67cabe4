/*
 * Loads the native library named "ImageUtil2" when the class initialises and records the result in
 * LOADED.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.profile.SystemSettings;

public class ImageUtil2 {
	public static Boolean LOADED;
	private static final String libraryName = "ImageUtil2";
	/**
	 * This holds whatever object getCurrent returned at class load.
	 */
	private static SystemSettings SETTINGS = SystemSettings.getCurrent();
	private static final int SUCCESS = 1;
	private static final int[] COG_POINT = new int[2];
	
	static {
		LOADED = SystemInfo.loadLib(libraryName);
	}
}
