package de.lanlenix.firecam;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.CamInterfaceDialog;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SystemInfo;

/**
 * Describes a supported camera interface.
 */
public class CamInterface {

	/** Defines all supported interface types as static instances */

	public static final CamInterface BASLER_FIRE = new CamInterface(BaslerFireCam.class, CamType.BAF, "Basler Firewire",
			"Basler Pylon 6.2", "basler.png", "basler_firewire_big.png", "basler_firewire_big.png", true);
	/**
	 * BASLER_USB shares CamType.BAG with GigE, so every key-based switch (tooltip, availability)
	 * treats both alike.
	 */
	public static final CamInterface BASLER_GIGE = new CamInterface(BaslerGigECam.class, CamType.BAG, "Basler GigE",
			"Basler Pylon 6.2", "basler.png", "basler_gige_big.png", "basler_gige_big.png", true);
	public static final CamInterface BASLER_USB = new CamInterface(BaslerUSBCam.class, CamType.BAG, "Basler USB",
			"Basler Pylon 6.2", "basler.png", "basler_usb_big.png", "basler_usb_big.png", true);
	public static final CamInterface FLYCAPTURE = new CamInterface(FlyCam.class, CamType.FLYCAPTURE, "FLIR / FlyCapture",
			"FlyCapture Full SDK v2.13", "pgr.png", "pgr_big.png", "pgr_big.png", true);
	public static final CamInterface TIS = new CamInterface(TISCam.class, CamType.TIS, "TIS / Skyris / NexImage",
			"IC WDM TIS driver", "tis.png", "tis_big_old.png", "tis_big.png", true);
	public static final CamInterface AVT = new CamInterface(AVTCam.class, CamType.AVT, "Allied Vision",
			"Universal Package v2.1", "avt.png", "avt_big.png", "avt_big.png", false);
	/**
	 * x64Support false makes isAvailableToUser return false on any 64-bit runtime, before the key
	 * is checked.
	 */
	public static final CamInterface FOCULUS = new CamInterface(FoculusCam.class, CamType.NET, "NET FOculus",
			"FOcontrol v4.0.5.1", "foculus.png", "foculus_big.png", "foculus_big.png", false);
	public static final CamInterface IDS = new CamInterface(UEyeCam.class, CamType.IDS, "IDS Imaging", "IDS uEye v4.61",
			"ueye.png", "ids_big.png", "ids_big.png", true);
	public static final CamInterface ASI = new CamInterface(ASICam.class, CamType.ASI, "ZWO", "ASI SDK", "asi.png",
			"asi_big.png", "asi_big_mac.png", true);
	public static final CamInterface QHY = new CamInterface(QHYCCDCam.class, CamType.QHY, "QHY", "QHY driver", "qhy.png",
			"qhy_big.png", "qhy_big_mac.png", true);
	public static final CamInterface NOVA = new CamInterface(NovaCam.class, CamType.NOVA, "iNova", "iNova SDK",
			"nova.png", "nova_big.png", "nova_big.png", true);
	public static final CamInterface ALTAIR = new CamInterface(AltairCam.class, CamType.ALTAIR, "Altair", "Altair SDK",
			"altair.png", "altair_big.png", "altair_big.png", true);
	public static final CamInterface ASCOM = new CamInterface(ASCOMCam.class, CamType.ASCOM, "ASCOM", "ASCOM",
			"ascom.png", "ascom_big.png", "ascom_big.png", true);
	public static final CamInterface DUMMY = new CamInterface(FireDummyCam.class, CamType.DUM, "DummyCam", "",
			"dummycam.png", "dummycam_big.png", "dummycam_big_mac.png", true);
	/**
	 * This shares icons with FLYCAPTURE. Only the key and the tooltip tell them apart.
	 */
	public static final CamInterface SPINNAKER = new CamInterface(SpinnakerCam.class, CamType.SPINNAKER,
			"FLIR / Spinnaker", "Spinnaker Full SDK v2.3", "pgr.png", "pgr_big.png", "pgr_big.png", true);
	public static final CamInterface TOUPTEK = new CamInterface(ToupCam.class, CamType.TOUPTEK, "Touptek / Omegon",
			"Touptek SDK","touptek.png", "touptek_big.png", "touptek_big.png", true);
	public static final CamInterface SVBONY = new CamInterface(SvbonyCam.class, CamType.SVBONY, "Svbony",
			"Svbony SDK","svbony.png", "svbony_big.png", "svbony_big.png", true);
	public static final CamInterface PLAYERONE = new CamInterface(PlayerOneCam.class, CamType.PLAYERONE,
			"PlayerOne","PlayerOne SDK","playerOne.png", "playerOne_big.png", "playerOne_big.png", true);
	public static final CamInterface LUCID = new CamInterface(LucidCam.class, CamType.LUCID,
			"LUCID","Arena SDK 1.0.29","lucid.png", "lucid_big.png", "lucid_big.png", true);
	public static final CamInterface OGMA = new CamInterface(OgmaCam.class, CamType.OGMA,
			"OGMA","OGMA SDK","ogma.png", "ogma_big.png", "ogma_big.png", true);
	/**
	 * Not in any list the user picks from, so it is never offered.
	 */
	public static final CamInterface WEBCAM = new CamInterface(WebCam.class, CamType.WEBCAM,
			"WebCam","DirectShow","webcam.png", "webcam_big.png", "webcam_big.png", true);

	/** Cam types used for identification */
	public enum CamType {
		BAF, BAG, FLYCAPTURE, TIS, AVT, NET, IDS, ASI, QHY, NOVA, ALTAIR, ASCOM, SPINNAKER, TOUPTEK, SVBONY, PLAYERONE, LUCID, OGMA, DUM, WEBCAM;
	}

	/** The camera class used for finding/creating instances of this type */
	public Class<? extends AbstractFireCam> camClass;

	/** This interfaces key used for identification */
	public CamType key;

	/** Visible description and identification */
	public String description;

	/** Description of installed driver */
	public String driver;

	/** Icon for choosing the interface */
	public String icon;

	/** Big version for selecting with high resolution displays */
	public String bigIcon;

	/** Big version for selecting with high res displays on macOS */
	public String bigMacIcon;

	/** Cam supports x64 platform */
	public boolean x64Support = false;

	/**
	 * Constructor
	 */
	private CamInterface(Class<? extends AbstractFireCam> camClass, CamType key, String desc, String driver,
			String icon, String bigIcon, String bigMacIcon, boolean x64Support) {
		this.camClass = camClass;
		this.key = key;
		this.description = desc;
		this.driver = driver;
		this.icon = icon;
		this.bigIcon = bigIcon;
		this.bigMacIcon = bigMacIcon;
		this.x64Support = x64Support;
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Gets the description string combined with driver name (if set)
	 */
	public String getDescAndDriver() {
		// A null driver gives the bare description.
		return description + ((driver != null) ? (" (" + driver + ")") : "");
	}

	/**
	 * Gets the name used for searching cam info
	 */
	public String getSearchName() {
		return getDescAndDriver() + "...";
	}

	/**
	 * Gets the tooltip naming the required SDK, or null if none is shown
	 * 
	 */
	public String getTooltip() {
		// Only the listed keys get a tooltip. BAG covers both Basler GigE and Basler USB.
		switch (key) {
		case BAF:
		case BAG:
		case FLYCAPTURE:
		case TIS:
		case AVT:
		case NET:
			return GuiUtil.getToolTipText(Resource.getString("CamInterface.RequiredSDK"), driver, null);

		case SPINNAKER:
			return GuiUtil.getToolTipText(CamInterfaceDialog.class.getResource("/resources/spinnaker_sdk.png"),
					Resource.getString("CamInterface.RequiredSDK"),
					driver + "<br>" + Resource.getString("CamInterface.InstallSpinnakerSDK"));
		default:
			return null;
		}
	}

	/**
	 * Defines interfaces ready to be used by user.
	 */
	public boolean isAvailableToUser() {
		// The 64-bit check runs first and overrides every case below.
		if (SystemInfo.is64Bit() && !x64Support) {
			return false;
		}
		// Keys without a case here (BAF, AVT, NET, IDS, NOVA) fall to default and are never
		// offered to the user.
		switch (key) {
		case ASI:
		case QHY:
		case ALTAIR:
		case TOUPTEK:
		case PLAYERONE:
			return true;

		case SVBONY:
			return !SystemInfo.IS_OS_MAC;

		case BAG:
		case FLYCAPTURE:
		case TIS:
		case ASCOM:
		case SPINNAKER:
		case LUCID:
		case OGMA:
			// These interfaces are offered only on Windows.
			return (SystemInfo.IS_OS_WINDOWS);

		case DUM:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Tests on ASCOM
	 * 
	 * @return true on ASCOM interface
	 */
	public boolean isASCOM() {
		if (key == CamType.ASCOM) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the icon for GUI usage with hi-res support
	 * 
	 * @return
	 */
	public String getIconName() {
		// macOS gets its own large icon. Other systems always use bigIcon.
		return SystemInfo.IS_OS_MAC ? bigMacIcon : bigIcon;
	}

}
