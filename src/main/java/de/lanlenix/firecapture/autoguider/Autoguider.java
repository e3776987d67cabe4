/*
 * Lists the autoguider interfaces a user can choose from, each with an icon and a display label,
 * and maps an existing guider object back to its constant by checking its class. The set offered
 * depends on the operating system. getEnum returns null for a guider of any class not checked
 * here.
 */
package de.lanlenix.firecapture.autoguider;

import de.lanlenix.firecapture.indi.INDITelescope;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import javax.swing.ImageIcon;

/**
 * The toString labels double as the stored interface names that AutoguiderHelper.initAutoguider
 * compares against.
 */
public enum Autoguider {
	ASCOM, INDI, Camera, Shoestring, CookBook;
		
	public static Autoguider[] getAvailableInterfaces(){
		// ASCOM and Shoestring are offered only on Windows.
		if (SystemInfo.isWindows()){
			return Autoguider.values();
		}
		else {
			// Keeps the declaration order of the remaining constants, so this list is values()
			// without the Windows-only entries.
			return new Autoguider[]{Autoguider.INDI, Autoguider.Camera, Autoguider.CookBook}; 
		}
	}
	
	public ImageIcon getIcon(){
		switch (this){
			case ASCOM: return Images.ASCOM;
			case INDI: return Images.INDI;
			case Camera: return Images.CAM_ST4_PORT;
			case Shoestring: return Images.SHOESTRING;
			case CookBook: return Images.COOKBOOK;
		}
		
		// Reached only for a constant that has no case above, since every current constant returns
		// earlier.
		return null;
	}
	
	@Override
	public String toString() {
		switch (this){
		case ASCOM: return "ASCOM compatible mount";
		case INDI: return "INDI Server";
		case Camera: return "Camera-internal ST4 port";
		case Shoestring: return "Shoestring GPUSB";
		case CookBook: return "Cookbook autoguider (COM port)";
		}
		
		// Falls back to the constant name only when a constant has no label case.
		return super.toString();
	}

	/**
	 * Returns null for any other implementation.
	 */
	public static Autoguider getEnum(IAutoguider autoguider) {
		if (autoguider instanceof ASCOMAutoguider) return Autoguider.ASCOM;
		if (autoguider instanceof INDITelescope) return Autoguider.INDI;
		if (autoguider instanceof CameraAutoguider) return Autoguider.Camera;
		if (autoguider instanceof ShoestringAutoguider) return Autoguider.Shoestring;
		if (autoguider instanceof CookbookAutoguider) return Autoguider.CookBook;

		return null;
	}
}
