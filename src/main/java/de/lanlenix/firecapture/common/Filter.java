/*
 * Holds one configured optical filter: its name, colour, icons and flags, plus histogram, focus,
 * rotator and noise figures. Per-filter camera settings (control values, limit, timebase, image
 * info, file type, packet size) live in a FilterValue that the accessors delegate to. Static
 * helpers resolve names against the current SystemSettings filter list and the comma-separated RGB
 * and wheel sequences, which are re-read on every call. Filters persist through asString and
 * fromString in a "name/colour/flags" form. Changing the colour or the focus or RGB-icon flag
 * rebuilds both icons.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.image.ImageInfo;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

public class Filter implements IStringConvertable {
	
	private static final ImageIcon ICON = Images.createImageResized("filter_red.png");
	private static final ImageIcon ICON_BIG = Images.createImage("filter_red_48x48.png");
	private static final ImageIcon ICON_RGB= Images.createImageResized("filter_rgb.png");
	private static final ImageIcon ICON_RGB_BIG = Images.createImage("filter_rgb_48x48.png");

	/**
	 * The first three labels stand for the rgbDelay values -1, 0 and -2 decoded in
	 * getCurrentRGBDelayString; the remaining entries are plain second counts.
	 */
	public static final String RGB_DELAY_UNUSED = Resource.getString("Filter.no"); 
	public static final String RGB_DELAY_DIRECTLY = Resource.getString("Filter.directly"); 
	public static final String RGB_DELAY_WAIT = Resource.getString("Filter.waitWheel");
	public static final String [] RGB_DELAYS = new String [] {RGB_DELAY_UNUSED, RGB_DELAY_DIRECTLY, RGB_DELAY_WAIT,
		"1s","2s","3s","4s","5s","8s","10s","15s"};
	
	private static final String UV = "UV";
	private static final String BLUE = "B";
	private static final String RED = "R";
	private static final String GREEN = "G";
	private static final String IR = "IR"; 
	private static final String L = "L";
	private static final String RGB = "RGB";

	
	private static final String SEP = "/";
	private static final String F = "f";
	
	/**
	 * Inverse of asString. For example, "R/-65536/FN" gives name R, the colour parsed from
	 * "-65536", focusing on, RGB icon off and name in toolbar on. A string made only of
	 * separators, like "//", splits into no parts and yields "unknown". The flag setters rebuild
	 * icons with the settings' showFilterPosition, so once flags are present that setting, not
	 * showPos, decides the overlay.
	 */
	public static Filter fromString(String s, boolean showPos) {
		String [] parts = s.split(SEP); 
		if (parts.length == 0)
			return new Filter("unknown", null, showPos);
		String name = parts[0];
		Color c = (parts.length > 1) ? GuiUtil.colorFromString(parts[1]) : null;  
		Filter f = new Filter(name, c, showPos);
		if (parts.length > 2) {
			f.useForFocusing(parts[2].indexOf("F") != -1);
			f.useRGBIcon(parts[2].indexOf("C") != -1);
			f.useNameInToolbar(parts[2].indexOf("N") != -1);
		}
		return f;
	}
	
	/**
	 * Matches ignoring case; L, RGB and any other name get white.
	 */
	public static Color getDefaultColor(String name) {
		if (name.equalsIgnoreCase(GREEN))
			return Color.green;
		if (name.equalsIgnoreCase(RED))
			return Color.red;
		if (name.equalsIgnoreCase(BLUE))
			return Color.blue;
		if (name.equalsIgnoreCase(UV))
			return Color.blue.darker();
		if (name.equalsIgnoreCase(IR))
			return Color.red.darker();
		return Color.white;
	}
	
	/**
	 * Camera settings for this filter; setFilterValue swaps the whole object, so the delegating
	 * getters and setters below follow the new one.
	 */
	FilterValue filterValue = new FilterValue();
	/**
	 * Appended to the folder name, so run 1 of filter R gives "R_1".
	 */
	public int run = 1;
	private String name;
	private String camName;
	private int histoMin = 0;
	private int histoMax = 0;
	private float histoRatio = 0;
	private float snRatio = 0;
	private float eADU = 0;
	private long focusPos;
	private float rotatorPos;
	private Color color;
	private ImageIcon bigIcon;
	private ImageIcon icon;
	private boolean useForFocusing;
	private boolean useRGBIcon;
	private boolean useNameInToolbar;
	private int fps;
	
	/**
	 * useRGBIcon is set before updateColor so a filter named exactly "RGB" (case-sensitive here)
	 * gets the RGB icon from the start.
	 */
	public Filter(String name, Color c, boolean showPos) {
		this.name = name;
		this.useRGBIcon = this.name.equals(RGB);
		this.updateColor(c == null ? this.getDefaultColor() : c, showPos);
	}


	public String getName() {
		return this.name;
	}

	/**
	 * histoRatio is a fraction; 0.853 is truncated by the cast and shows as "R (85%)".
	 */
	public String getNameAndHisto() {
		return String.format("%s (%d%%)",this.name,(int)(this.getHistoRatio() * 100));
	}

	public String getFolderName() {
		return this.name + "_" + this.run;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * The colour is written as a packed ARGB int, so pure red with no flags gives "R/-65536/".
	 */
	public String asString() {
		return this.name + SEP + this.color.getRGB() + SEP +
			(this.useForFocusing ? "F" : "") + 
			(this.useRGBIcon ? "C" : "") +
			(this.useNameInToolbar ? "N" : "");
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by name ignoring case, which is what indexOf in getNext and getWheelPosition
		// relies on.
		if (obj instanceof Filter)
			return this.name.equalsIgnoreCase(((Filter) obj).getName());
		return super.equals(obj);
	}


	public CameraValue getCameraValue(Control iidc) {
		return filterValue.getCameraValue(iidc);
	}

	public Collection<CameraValue> getCameraValues() {
		return filterValue.getCameraValues();
	}

	/**
	 * Sorts a copy by CameraValue's natural order, leaving the stored collection untouched.
	 */
	public List<CameraValue> getCameraValuesSorted() {
		List<CameraValue> l = new ArrayList<CameraValue>(getCameraValues());
		Collections.sort(l);
		return l; 
	}

	/**
	 * For ASI cameras, a gain change also refreshes the electrons-per-ADU figure after the value
	 * is stored.
	 */
	public void updateValue(IFireCam iidcControl, Control iidc, int value) {
		filterValue.updateValue(iidcControl, iidc, value);
		if (iidc == Control.Gain && iidcControl.isASI())
			seteADU(iidcControl.getElectronsADU());
	}
	
	public void updateValue(IFireCam iidcControl, Control iidc, boolean selected) {
		filterValue.updateValue(iidcControl, iidc, selected);
	}


	public String getValuesString(IFireCam iidcControl) {
		return filterValue.getValuesString(iidcControl);
	}

	public void setLimit(Limit l) {
		filterValue.limit = l;
	}

	public float getHistoRatio() {
		return histoRatio;
	}

	public void setHistoRatio(float histoRatio) {
		this.histoRatio = histoRatio;
	}
	
	public Color getColor() {
		return this.color;
	}
	
	private Color getDefaultColor() {
		return getDefaultColor(this.getName());
	}
	
	public ImageIcon getIcon() {
		return this.icon;
	}
	
	public ImageIcon getBigIcon() {
		return this.bigIcon;
	}

	public boolean isRed() {
		return this.getName().equalsIgnoreCase(RED);
	} 
	
	public boolean isGreen() {
		return this.getName().equalsIgnoreCase(GREEN);
	} 
	 
	public boolean isBlue() {
		return this.getName().equalsIgnoreCase(BLUE);
	} 
	 
	public boolean isIR() {
		return this.getName().equalsIgnoreCase(IR);
	} 
	public boolean isL() {
		return this.getName().equalsIgnoreCase(L);
	}
	 
	public boolean isUV() {
		return this.getName().equalsIgnoreCase(UV);
	}

	public static List<Filter> getAvailableFilters() {
		return new ArrayList<Filter>(SystemSettings.getCurrent().getFilters());
	}
	
	/**
	 * The list starts with a null entry followed by every configured filter, so it is one element
	 * longer than getAvailableFilters.
	 */
	public static List<Filter> getAvailableFiltersIncludingNull() {
		List<Filter> _list = new ArrayList<Filter>();
		_list.add(null);
		_list.addAll(getAvailableFilters());
		return _list;
	}

	public static List<String> getAvailableFilterNames() {
		ArrayList<String> list = new ArrayList<String>();
		for (Filter f : getAvailableFilters())
			list.add(f.getName());
		return list;
	}
	
	/**
	 * Names are split on commas without trimming, so "R, G" fails unless " G" is itself a filter
	 * name; lookup otherwise ignores case.
	 */
	public static boolean isValidRGBSequence(String seq) {
		for (String name : seq.split(",")) 
			if (find(name) == null)
				return false;
		return true;
	}
	
	/**
	 * Unresolved names are dropped, so indices shift: with the sequence "R,X,B" and no filter X,
	 * index 1 returns B.
	 */
	public static List<Filter> getRGBFilters() {
		List<Filter> list = new ArrayList<Filter>();
		for (String name: getRGBSequence())
		{
			Filter f = Filter.find(name);
			if (f != null)
				list.add(f);
		}
		return list;
	}	

	public static Filter getRGBFilter(int index) {
		List<Filter> filters = getRGBFilters();
		return filters.size() <= index ? null : filters.get(index); 
	}

	public static List<Filter> getWheelFilters() {
		List<Filter> list = new ArrayList<Filter>();
		for (String name: getWheelSequence())
		{
			Filter f = Filter.find(name);
			if (f != null)
				list.add(f);
		}
		return list;
	}	

	public static Filter getWheelFilter(int index) {
		List<Filter> filters = getWheelFilters();
		return filters.size() <= index ? null : filters.get(index); 
	}

	/**
	 * Other values are shown as seconds, so 5 gives "5s".
	 */
	public static String getCurrentRGBDelayString() {
		return SystemSettings.getCurrent().rgbDelay == -1 ? RGB_DELAY_UNUSED :
			SystemSettings.getCurrent().rgbDelay == 0 ? RGB_DELAY_DIRECTLY : 
			SystemSettings.getCurrent().rgbDelay == -2 ? RGB_DELAY_WAIT :
				SystemSettings.getCurrent().rgbDelay +  "s";
	}
	
	public static Filter getFocusFilter(int index) {
		List<Filter> filters = SystemSettings.getCurrent().getFocusFilters();
		return filters.size() <= index ? null : filters.get(index); 
	}
	
	public static Filter getRotatorFilter(int index) {
		List<Filter> filters = SystemSettings.getCurrent().getRotatorFilters();
		return filters.size() <= index ? null : filters.get(index); 
	}

	/**
	 * Counts positions over resolved filters only, whereas the String overload below searches the
	 * raw sequence case-sensitively. The two can differ when the sequence holds unknown names.
	 */
	public static int getWheelPosition(Filter f) {
		List<Filter> list = getWheelFilters();
		for (int i=0; i < list.size(); i++)
			if (list.get(i).equals(f))
				return i;
		return -1;
	}

	public static int getWheelPosition(String name) {
		List<String> list = getWheelSequence();
		for (int i=0; i < list.size(); i++)
			if (list.get(i).equals(name))
				return i;
		return -1;
	}

	/**
	 * Rebuilds every filter's icons with its current colour, for example after the position
	 * display is toggled.
	 */
	public static void updateColor(boolean showFilterPos) {
		for (Filter f : getAvailableFilters())
			f.updateColor(f.getColor(), showFilterPos);
	}
	
	public static Filter getL() {
		return Filter.find(Filter.L);
	}
	public static Filter getIR() {
		return Filter.find(Filter.IR);
	}
	public static Filter getRed() {
		return Filter.find(Filter.RED);
	}
	public static Filter getBlue() {
		return Filter.find(Filter.BLUE);
	}
	
	public static Filter getUV() {
		return Filter.find(Filter.UV);
	}

	public static Filter getGreen() {
		return Filter.find(Filter.GREEN);
	}
	
	public static boolean hasRGB() {
		return Filter.getRed() != null && Filter.getGreen() != null && Filter.getBlue() != null;
	}
	
	/**
	 * Returns the first match in settings order, ignoring case, or null.
	 */
	public static Filter find(String name) {
		for (Filter f : getAvailableFilters())
			if (f.getName().equalsIgnoreCase(name))
				return f;
		return null;
	}

	public static void resetHistoInfo() {
		for (Filter filter : getAvailableFilters()) {
			filter.setHistoRatio(0);
			filter.setHistoMax(0);
			filter.setHistoMin(0);
		}
	}

	public int getHistoMin() {
		return histoMin;
	}

	public void setHistoMin(int histoMin) {
		this.histoMin = histoMin;
	}
	
	public int getHistoMax() {
		return histoMax;
	}
	
	public void setHistoMax(int histoMax) {
		this.histoMax = histoMax;
	}

	public void setCamName(String cName) {
		this.camName = cName;
	}
	
	public String getCamName() {
		return camName;
	}
	
	/**
	 * indexOf on the raw sequence is case-sensitive, so a filter named "r" is not found in the
	 * sequence "R,G,B".
	 */
	public boolean isLastRGB() {
		if (Filter.getRGBSequence().indexOf(this.getName()) == Filter.getRGBSequence().size()-1)
			return true;
		else
			return false;
	}

	public boolean isFirstRGB() {
		if (Filter.getRGBSequence().indexOf(this.getName()) == 0)
			return true;
		else
			return false;
	}

	public boolean isRGB() {
		if (Filter.getRGBSequence().indexOf(this.getName()) != -1)
			return true;
		else
			return false;
	}

	/**
	 * Returns null when the first sequence name has no matching filter.
	 */
	public static Filter getFirstRGB() {
		return Filter.find(Filter.getRGBSequence().get(0)); 
	}


	/**
	 * Wraps from the last filter to the first. A current filter missing from the list gives index
	 * -1, so the first filter is returned; this needs at least one configured filter.
	 */
	public static Filter getNext() {
		int index = Filter.getAvailableFilters().indexOf(SystemSettings.getCurrent().currentFilter);
		return Filter.getAvailableFilters().get(index + 1 == Filter.getAvailableFilters().size() ? 0 : index + 1);
	}
	

	/**
	 * Index 0 or a missing current filter (-1) both wrap to the last filter.
	 */
	public static Filter getPrevious() {
		int index = Filter.getAvailableFilters().indexOf(SystemSettings.getCurrent().currentFilter);
		return Filter.getAvailableFilters().get(index <= 0 ? Filter.getAvailableFilters().size()-1 : index-1);
	}
	
	
	/**
	 * After the last sequence entry it wraps to the first; it returns null if this filter is not
	 * in the sequence or the next name cannot be resolved.
	 */
	public Filter getNextRGB() {
		int i = Filter.getRGBSequence().indexOf(this.getName());
		if (i < 0)
			return null;
		return (i+1 >= Filter.getRGBSequence().size()) ? 
				Filter.find(Filter.getRGBSequence().get(0))
				:  Filter.find(Filter.getRGBSequence().get(i+1));
	}
	
	/**
	 * Unlike the instance method this does not wrap: an index outside the sequence returns null.
	 */
	public static Filter getNextRGB(int i) {
		List<String> rgb = Filter.getRGBSequence();
		return (i >= 0 && i < rgb.size()) ? 
				Filter.find(rgb.get(i)):  null;
	}
	
	private static List<String> getRGBSequence() {
		return Arrays.asList(SystemSettings.getCurrent().getRgbSequence().split(","));
	}

	private static List<String> getWheelSequence() {
		return Arrays.asList(SystemSettings.getCurrent().filterWheelSequence.split(","));
	}


    public Limit getLimit() {
    	return filterValue.limit;
    }


	public String getLimitString() {
		return getLimit() == null ? Resource.getString("CameraPanel.noLimit") : getLimit().getLimitString();
	}

	
    public String getValueString() {
    	return getLimit() == null ? Resource.getString("CameraPanel.noLimit") : getLimit().getDisplayString();
    }

    public Timebase getTimebase() {
    	return filterValue.timebase;
    }
    
    public void setTimebase(Timebase t) {
    	filterValue.timebase = t;
    }
    
    public ImageInfo getImageInfo() {
    	return filterValue.imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        filterValue.imageInfo = imageInfo;
    }

    /**
     * These image-info accessors dereference imageInfo directly, so they need setImageInfo to have
     * supplied one.
     */
    public boolean useBinning() {
    	return filterValue.imageInfo.binning;
    }

    public void setBinning(boolean binning) {
    	filterValue.imageInfo.binning = binning;
    }

    public boolean use16Bit() {
    	return filterValue.imageInfo.use16bit;
    }

    public void set16Bit(boolean use16Bit) {
    	filterValue.imageInfo.use16bit = use16Bit;
    }


	/**
	 * Moves only the ROI origin; width and height are kept.
	 */
	public void updateXY(int newX, int newY) {
		this.filterValue.imageInfo.roi.x = newX;
		this.filterValue.imageInfo.roi.y = newY;	
	}

	public void setSNRatio(float dev) {
		this.snRatio = dev;
	}

	public float getSnRatio() {
		return snRatio;
	}

	public long getFocusPos() {
		return focusPos;
	}

	public void setFocusPos(long focusPos) {
		this.focusPos = focusPos;
	}

	public int getRun() {
		return run;
	}

	
    public void initUnsetControls(IFireCam iidcControl) {
    	filterValue.initUnsetControls(iidcControl);
	}

	public Integer getValue(Control c) {
		return filterValue.getValue(c);
	}
	
	public boolean getEnabled(Control c) {
		return filterValue.getEnabled(c);
	}


	public void setFilterValue(FilterValue filterValue) {
		this.filterValue = filterValue;
	}

	public FileType getFileType() {
		return filterValue.fileType;
	}
	public void setFileType(FileType fileType) {
		filterValue.fileType = fileType;
	}

	public int getPacketSize() {
		return filterValue.packetSize;
	}
	
	public void setPacketSize(int packetSize) {
		filterValue.packetSize = packetSize;
	}

	public FilterValue getFilterValue() {
		return filterValue;
	}


	public boolean useForFocusing() {
		return this.useForFocusing;
	}
	
	/**
	 * With the RGB icon no tint is applied, yet the colour is still stored so asString keeps it.
	 */
	public void updateColor(Color color, boolean showPos) {
		this.color = color;
		String overlayText = getOverlayText(showPos);
		if (this.useRGBIcon) {
			this.bigIcon = Images.colorize(ICON_RGB_BIG, null, overlayText);
			this.icon = Images.colorize(ICON_RGB, null, overlayText);
		}
		else {
			this.bigIcon = Images.colorize(ICON_BIG, color, overlayText);
			this.icon = Images.colorize(ICON, color, overlayText);
		}
	}
	
	public void updateColor(Color color) {
		updateColor(color, SystemSettings.getCurrent().showFilterPosition);
	}

	/**
	 * Focusing filters show "F" in preference to a position; positions are 1-based, so wheel index
	 * 0 shows "1", and a name absent from the wheel sequence gets no overlay.
	 */
	private String getOverlayText(boolean showPos) {
		if (this.useForFocusing())
			return F;
		else if (showPos) {
			int pos = getWheelPosition(this.name);
			return pos >= 0 ? String.valueOf(pos+1) : null;
		}
		else
			return null;
	}


	/**
	 * Both flag setters rebuild the icons because the overlay text and icon choice depend on them.
	 */
	public void useForFocusing(boolean b) {
		this.useForFocusing = b; 
		updateColor(this.color);
	}
	
	public void useRGBIcon(boolean b) {
		this.useRGBIcon = b;
		updateColor(this.color);
	}
	
	public boolean useRGBIcon() {
		return this.useRGBIcon;
	}

	public int getFPS() {
		return fps;
	}

	public void setFPS(int fps) {
		this.fps = fps;
	}

	public boolean useNameInToolbar() {
		return useNameInToolbar;
	}
	
	public boolean alwaysCaptureMono() {
		return this.filterValue.alwaysCaptureMono;
	}

	/**
	 * Unlike the other flag setters this does not rebuild icons, since the icons do not depend on
	 * it.
	 */
	public void useNameInToolbar(boolean b) {
		this.useNameInToolbar = b;		
	}

	public float getRotatorPos() {
		return rotatorPos;
	}

	public void setRotatorPos(float rotatorPos) {
		this.rotatorPos = rotatorPos;
	}

	public float geteADU() {
		return eADU;
	}

	public void seteADU(float eADU) {
		this.eADU = eADU;
	}

}
