/*
 * Declares the two calls every focus estimator offers, isReady and computeFocus, plus the enum of
 * estimator kinds with lenient parsing and localized labels.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.image.ImageData;

public interface IFocusHelper {

	public enum EstimatorType {
		DIAMETER,
		EXTENT,
		COMBINED,
		FWHM;
		
		public static EstimatorType fromString(String s) {
			try {
				return valueOf(s);
			}catch(Exception e) {
				// Any name valueOf rejects, including null, falls back to DIAMETER.
				return DIAMETER;
			}		
		}

		public String toString() {
			switch (this) {
			case DIAMETER:
				return Resource.getString("FocusEstimator.Diameter");
			case EXTENT:
				return Resource.getString("FocusEstimator.Extent");
			case COMBINED:
				return Resource.getString("FocusEstimator.Combined");
			case FWHM:
				// FWHM shows its fixed abbreviation without a resource lookup.
				return "FWHM";
			default:
				break;
			}
			return null;
		}
	}
	
	boolean isReady();
	void computeFocus(ImageData data);

}
