/*
 * Lists the supported filter wheel interfaces and maps each one to its capabilities, icon and
 * IFilterWheel implementation. Settings store a type by its name, which fromString turns back into
 * a constant. create then builds the wheel from either a driver ID or a COM port name.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.ascom.filterwheel.ASCOMFilterWheel;
import de.lanlenix.firecapture.indi.INDIFilterWheel;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

import org.indilib.i4j.INDIException;

public enum FilterWheel {
	ASCOM,
	INDI,
	Homeyer, 
	SBIGCFW8, 
	SBIGCFW10, DFM, TrueTech, Xagyl, FLI, CamInternal;

	/**
	 * Builds a mutable copy of values() so that ASCOM can be removed on non-Windows systems.
	 */
	public static FilterWheel[] getAvailableInterfaces() {
		List<FilterWheel> values = new ArrayList<>(Arrays.asList(values()));
		
		if(!SystemInfo.IS_OS_WINDOWS) {
			values.remove(ASCOM);
		}
		
		return values.toArray(new FilterWheel[0]);
	}
	
	public boolean isASCOM() {
		return this == ASCOM;
	}
	
	public boolean isINDI() {
		return this == INDI;
	}
	
	public boolean needsDriverID() {
		return isASCOM() || isINDI();
	}
	
	/**
	 * True for Homeyer, SBIGCFW8, SBIGCFW10, DFM, TrueTech and Xagyl, the six types that create
	 * builds from a COM port name.
	 */
	public boolean supportsCOMPort() {
		return this != ASCOM && this != FilterWheel.INDI && this != FilterWheel.CamInternal && this != FilterWheel.FLI;
	}
	
	public boolean supportsBurstTuning() {
		return this == Homeyer || this == SBIGCFW8;
	}

	public ImageIcon getIcon() {
		switch(this) {
		case ASCOM:
			return Images.ASCOM;
		case INDI:
			return Images.INDI;
		case Homeyer:
			return Images.HOMEYER;
		case SBIGCFW8:
			return Images.SBIG;
		case SBIGCFW10:
			return Images.SBIG;
		case DFM:
			return Images.DFM;
		case TrueTech:
			return Images.TRUETECH;
		case Xagyl:
			return Images.XAGYL;
		case FLI:
			return Images.FLI;
		case CamInternal:
			return Images.CAM_FW;
		}
		return null;
	}
	
	/**
	 * ASCOM and INDI use driver, the six COM port types use comPort, and FLI and CamInternal
	 * ignore both arguments.
	 */
	public IFilterWheel create(String driver, String comPort) throws INDIException {
		switch(this) {
		case ASCOM:
			return new ASCOMFilterWheel(driver);
		case INDI:
			return new INDIFilterWheel(driver);
		case Homeyer:
			return new FilterWheelHomeyer(comPort);
		case SBIGCFW8:
			return new FilterWheelCFW8(comPort);
		case SBIGCFW10:
			return new FilterWheelCFW10(comPort);
		case DFM:
			return new FilterWheelDFM(comPort);
		case TrueTech:
			return new FilterWheelTrueTech(comPort);
		case Xagyl:
			return new FilterWheelXagyl(comPort);
		case FLI:
			return new FilterWheelFLI();
		case CamInternal:
			return new FilterWheelCamInternal();
		}
		
		throw new UnsupportedOperationException("Unsupported filter wheel type supplied !");
	}
	
	/**
	 * Compares against the constant name exactly. Null or unknown text falls back to ASCOM on
	 * Windows when the INDI server setting is off, and to INDI otherwise.
	 */
	public static FilterWheel fromString(String type) {
		for(FilterWheel fw : FilterWheel.values()) {
			if(fw.toString().equals(type)) {
				return fw;
			}
		}
		
		return SystemInfo.isWindows() && !SystemSettings.getCurrent().useIndiServer ? FilterWheel.ASCOM : FilterWheel.INDI;
	}
}
