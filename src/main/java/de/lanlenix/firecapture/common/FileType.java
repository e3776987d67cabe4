/*
 * Describes each capture file format: its file extension, display name, whether it holds 8- or
 * 16-bit samples, and whether it writes one stream file or single images. Callers parse a stored
 * name with getType and ask hasCompatibleFormat before switching from one format to another. That
 * check also reads the current SystemSettings, so its answer depends on the camera's mono/colour
 * and 16-bit mode at the time of the call.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;

import javax.swing.Icon;

public enum FileType {
	TIF,FIT,FIT_CUBES,AVI,SER,SER_GZIP, BMP,JPG,PNG;
	
	 /**
	  * Formats offered for 16-bit capture; these are the same six types for which is16Bit and
	  * supports16Bit return true.
	  */
	 public static final FileType [] TYPES_16BIT = 
	 {SER,SER_GZIP,FIT,FIT_CUBES,TIF,PNG}; 
	 public static final FileType [] TYPES_8BIT = 
	 {AVI,SER,SER_GZIP,BMP,FIT,FIT_CUBES,JPG,PNG}; 
	 
	 
		/**
		 * The extension comes from the display name, so FIT gives "fits". Changing a display
		 * string in toString changes the extension too. The two written by their own converters
		 * take the converter's extension.
		 */
		public String getExtension() {
			if (this == SER_GZIP)
				return "ser.gz";
			if (this == FIT_CUBES)
				return "fit";
			return this.toString().toLowerCase();
		}
		
		@Override
		public String toString() {
			if (this == SER_GZIP)
				return "SER / GZIP";
			else if (this == FIT_CUBES)
				return "FITS Cubes";
			else if (this == FIT)
				return "FITS";
			return super.toString();
		}

		public boolean isByte() {
			return (this == AVI || this == SER ||
					this == SER_GZIP || this == BMP
					|| this == JPG || this == PNG); 
		}
		
		public boolean is8Bit() {
			return (this == AVI || this == SER ||
					this == BMP || this == JPG || this == PNG || this == SER_GZIP); 
		}
		
		public boolean is16Bit() {
			return this == SER || this == FIT || this == FIT_CUBES || this == TIF || this == PNG
					|| this == SER_GZIP; 
		}		

		public boolean isStream() {
			return this == SER || this == SER_GZIP || this == AVI || this == FIT_CUBES; 
		}		

		public boolean isSER() {
			return this == SER || this == SER_GZIP;
		}

		public boolean isFITS() {
			return this == FIT || this == FIT_CUBES;
		}
		
		
		/**
		 * Parses an enum constant name such as "FIT_CUBES", not the display text "FITS Cubes". An
		 * unknown name, or null (valueOf throws and the catch takes it), falls back to AVI.
		 */
		public static FileType getType(String s) {
			try{
				return FileType.valueOf(s);
			} catch(Exception e) {
				return FileType.AVI; 
			}
		}
		
		public boolean supportsBufferedWorker() {
			return true;
		}

		public Icon getBigIcon() {
			switch (this) {
				case TIF:
					return Images.TIFF_BIG;
				case FIT:
					return Images.FIT_BIG;
				case FIT_CUBES:
					return Images.FIT_CUBES_BIG;
				case AVI:
					return Images.AVI_BIG;
				case SER:
					return Images.SER_BIG;
				case SER_GZIP:
					return Images.SER_GZIP_BIG;
				case BMP:
					return Images.BMP_BIG;
				case JPG:
					return Images.JPG_BIG;
				case PNG:
					return Images.PNG_BIG;
				default:
					return null;
			}
		}

		public boolean supports16Bit() {
			switch (this) {
				case TIF:
				case FIT:
				case FIT_CUBES:
				case SER:
				case SER_GZIP:
				case PNG:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Examples: SER and AVI are both streams, so true; SER and FIT_CUBES gives false; FIT and
		 * FIT_CUBES gives true. TIF and PNG pass only while settings are neither mono 16-bit nor
		 * colour, and any pair involving FITS reaching the last check gives false.
		 */
		public boolean hasCompatibleFormat(FileType ft) {
			if (ft == null)
				return false;
			// same always compatible
			if (ft == this)
				return true;
			if (ft.isStream() && isStream())
				// stream to stream is compatible unless FITS cubes are involved
				return (ft != FIT_CUBES && this != FIT_CUBES); 
			// mapped as cubes
			if ((ft == FIT && this == FIT_CUBES) || (this == FIT && ft == FIT_CUBES))
				return true;
			// any other conversion only works for mono 8 bit without FITS
			if (SystemSettings.getCurrent().isMono16() || ft == FIT || this == FIT || 
					this == FIT_CUBES || ft == FIT_CUBES ||
					SystemSettings.getCurrent().useColor())
				return false;
			return true;
		}
	
	 
}
