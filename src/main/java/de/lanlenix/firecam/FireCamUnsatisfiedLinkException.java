package de.lanlenix.firecam;

/**
 * Exception thrown when a SDK library is missing
 */
public class FireCamUnsatisfiedLinkException extends FireCamException {

	/**
	 * CamHelper.initCam shows reasonString as the dialog title and htmlHelpString as HTML content.
	 */
	public String reasonString;
	public String htmlHelpString;

	public FireCamUnsatisfiedLinkException(String reasonString, String htmlHelpString) {
		super();
		this.reasonString = reasonString;
		this.htmlHelpString = htmlHelpString;
	}

}
