/*
 * Holds one named capture setup (target body, auto-alignment mode, cutout and reticle geometry,
 * image size and offset, per-camera filter settings and a few flags) and reads it from or writes
 * it to a key=value file ending in .cap. The file constructor loads everything through Properties,
 * using defaults for missing keys, and copies every filter_ entry into filterMap; save writes the
 * same keys back line by line, followed by the sorted filter entries. Filter settings are kept per
 * camera and filter under one key, filled by saveFilterValue and applied by initFilterValues or
 * computeValue. The cutout box is never stored but rebuilt from cutoutWidth and cutoutHeight
 * against the GuiUtil width and height, so getCutoutBox returns null until resetCutoutBox,
 * setCutoutBox or a shrinking updateSize has run.
 */
package de.lanlenix.firecapture.profile;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.FilterValue;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.util.Ephemerides.PlanetType;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

public class CaptureProfile
{
	/**
	 * Appended to the profile name when save creates a file for a profile that has none.
	 */
	public static final String	SUFFIX							= ".cap";

	private static final String	KEY_NAME							= "name";
	private static final String	KEY_SHORTNAME					= "shortname";
	private static final String	KEY_PLANET						= "planet";
	private static final String	KEY_ALIGNMENT					= "alignment";
	private static final String	KEY_FILTER						= "filter_";

	private static final String	KEY_RETICLE_X					= "reticleX";
	private static final String	KEY_RETICLE_Y					= "reticleY";

	private static final String	KEY_CUTOUT_WIDTH				= "cutoutWidth";
	private static final String	KEY_CUTOUT_HEIGHT				= "cutoutHeight";

	private static final String	KEY_TRESHOLD					= "alignmentTreshold";

	private static final String	KEY_NOISE_MASK					= "noiseMaskDiameter";

	private static final String	KEY_TIMESTAMP					= "useTimestamp";

	private static final String	KEY_LAST_FILTER				= "lastFilter";

	private static final String	KEY_STACK_FRAMES				= "stackFrames";

	private static final String	KEY_START_WITH_MAX				= "startWithMaxSize";

	private static final String	KEY_MIRRORED_FITS				= "mirroredFITS";

	private static final String	KEY_X								= "x";
	private static final String	KEY_Y								= "y";
	private static final String	KEY_WIDTH						= "width";
	private static final String	KEY_HEIGHT						= "height";


	private Properties				props;
	/**
	 * Keys are full property names of the form filter_<camera>_<filter>, with spaces in the filter
	 * part held unescaped; values are strings from Filter.getValuesString. Changes stay in memory
	 * until save writes them.
	 */
	private HashMap<String, String>	filterMap						= new HashMap<String, String>();

	private File						file;
	private String						name;
	private String						shortName;
	private int							cutoutWidth						= 300;
	private int							cutoutHeight					= 300;
	/**
	 * The no-arg constructor keeps this 20, while a loaded file lacking the key yields 10.
	 */
	private int							alignmentTresholdInPercent	= 20;
	private PlanetType				planet;
	private AutoAlign					alignment;
	/**
	 * Derived and never saved; null until resetCutoutBox runs.
	 */
	private Rectangle					cutoutBox;
	/**
	 * Null or (0,0) means unset; see getValidReticlePos.
	 */
	private Point						reticlePos;
	private int							noiseMaskDiam					= 0;
	private Filter						lastFilter;
	private boolean					useTimestamp					= false;
	private int							stackFrames						= 0;
	private boolean					startWithMaxSize;
	private boolean					mirroredFITS					= false;
	/**
	 * Image width and height plus a remembered x/y offset, saved as the x, y, width and height
	 * keys.
	 */
	private Rectangle					size								= new Rectangle(640, 480);

	/**
	 * Load failures are only logged: props is created before the stream opens, so on a missing or
	 * unreadable file every getProperty below returns its default and the name falls back to the
	 * file name without extension. A present but non-numeric value makes Integer.parseInt throw
	 * NumberFormatException out of the constructor.
	 */
	public CaptureProfile(File profile)
	{
		try
		{
			props = new Properties();
			try (FileInputStream in = new FileInputStream(profile))
			{
				props.load(in);
			}
		}
		catch (Exception e)
		{
			Log.logError(getClass().getName() + ": could not load profile " + profile.toString(), e);
		}

		file = profile;

		name = props.getProperty(KEY_NAME, FileUtil.getFilenameWithoutExtension(file));
		shortName = props.getProperty(KEY_SHORTNAME, FileUtil.getFilenameWithoutExtension(file));
		planet = PlanetType.getPlanet(Integer.parseInt(props.getProperty(KEY_PLANET, "0")));

		alignment = AutoAlign.fromString(props.getProperty(KEY_ALIGNMENT, AutoAlign.NONE.toString()));
		
		cutoutWidth = Integer.parseInt(props.getProperty(KEY_CUTOUT_WIDTH, "300"));
		cutoutHeight = Integer.parseInt(props.getProperty(KEY_CUTOUT_HEIGHT, "300"));

		alignmentTresholdInPercent = Integer.parseInt(props.getProperty(KEY_TRESHOLD, "10"));

		noiseMaskDiam = Integer.parseInt(props.getProperty(KEY_NOISE_MASK, "0"));

		useTimestamp = Boolean.parseBoolean(props.getProperty(KEY_TIMESTAMP, "false"));

		startWithMaxSize = Boolean.parseBoolean(props.getProperty(KEY_START_WITH_MAX, "false"));
		
		stackFrames = Integer.parseInt(props.getProperty(KEY_STACK_FRAMES, "0"));
		
		mirroredFITS = Boolean.parseBoolean(props.getProperty(KEY_MIRRORED_FITS, "false"));

		// Missing reticle keys give (0,0), which getValidReticlePos treats as unset.
		reticlePos = new Point(Integer.parseInt(props.getProperty(KEY_RETICLE_X, "0")), Integer.parseInt(props.getProperty(KEY_RETICLE_Y, "0")));

		size = new Rectangle(Integer.parseInt(props.getProperty(KEY_X, "0")), Integer.parseInt(props.getProperty(KEY_Y, "0")),
				Integer.parseInt(props.getProperty(KEY_WIDTH, "640")), Integer.parseInt(props.getProperty(KEY_HEIGHT, "480")));

		initFilter(props.getProperty(KEY_LAST_FILTER));

		// Runs after props is filled; the no-arg constructor skips it, leaving filterMap empty.
		initMaps();
	}

	/**
	 * Builds an unsaved profile: file and props stay null, so delete returns true and the first
	 * save creates a file named after the profile.
	 */
	public CaptureProfile()
	{
		name = "NewProfile";
		shortName = "NewProf";
		planet = PlanetType.Jupiter;
		alignment = AutoAlign.Planet;
	}

	/**
	 * Falls back to the current filter from SystemSettings when the saved name is blank or no
	 * longer matches a known filter.
	 */
	private void initFilter(String filterName)
	{
		if (StringUtil.isEmpty(filterName) || Filter.find(filterName) == null)
			lastFilter = SystemSettings.getCurrent().currentFilter;
		else
			lastFilter = Filter.find(filterName);
	}

	/**
	 * Returns true with nothing to do when the profile was never saved; otherwise the result of
	 * File.delete, or false if it throws.
	 */
	public boolean delete()
	{
		if(file == null)
			return true;
		
		try
		{
			return file.delete();
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Writes plain key=value lines in the order below, then the filter entries sorted so the file
	 * content is stable across saves. A null planet or alignment omits its line, so reloading
	 * gives the constructor defaults. If the file cannot be opened the error is logged and nothing
	 * is written.
	 */
	public void save()
	{
		// The name at first save fixes the file; a later setName does not rename it.
		if (file == null)
			file = new File(SystemSettings.getCurrent().getFile("profiles"), getName() + SUFFIX);

		FileOutputStream out = null;
		PrintStream printer = null;

		try
		{
			out = new FileOutputStream(file);
			printer = new PrintStream(out);
		}
		catch (FileNotFoundException e)
		{
			Log.logError("Unable to write profile", e);
			return;
		}

		printer.println(KEY_NAME + "=" + name);
		printer.println(KEY_SHORTNAME + "=" + shortName);

		if (planet != null)
			printer.println(KEY_PLANET + "=" + planet.getIndex());

		if (alignment != null)
			printer.println(KEY_ALIGNMENT + "=" + alignment.name());
		
		// A null reticle is written as 0,0, which reads back as unset.
		printer.println(KEY_RETICLE_X + "=" + (reticlePos != null ? reticlePos.x : "0"));
		printer.println(KEY_RETICLE_Y + "=" + (reticlePos != null ? reticlePos.y : "0"));
				
		printer.println(KEY_CUTOUT_WIDTH + "=" + cutoutWidth);
		printer.println(KEY_CUTOUT_HEIGHT + "=" + cutoutHeight);

		printer.println(KEY_TRESHOLD + "=" + alignmentTresholdInPercent);

		printer.println(KEY_NOISE_MASK + "=" + noiseMaskDiam);

		printer.println(KEY_TIMESTAMP + "=" + useTimestamp);

		// Goes through getLastFilter, so the current filter is written when none was chosen.
		printer.println(KEY_LAST_FILTER + "=" + getLastFilter().getName());
		
		printer.println(KEY_STACK_FRAMES + "=" + stackFrames);
		printer.println(KEY_START_WITH_MAX + "=" + startWithMaxSize);
		printer.println(KEY_MIRRORED_FITS + "=" + mirroredFITS);

		printer.println(KEY_X + "=" + size.x);
		printer.println(KEY_Y + "=" + size.y);
		printer.println(KEY_WIDTH + "=" + size.width);
		printer.println(KEY_HEIGHT + "=" + size.height);

		List<String> filterValueStrings = getFilterValueStrings();

		Collections.sort(filterValueStrings);

		for (String value : filterValueStrings)
		{
			printer.println(value);
		}

		printer.flush();
		// Closing the PrintStream closes out as well.
		printer.close();

		FileUtil.close(out);
	}

	/**
	 * Example: key "filter_ASI224_Deep Red" with value v becomes the line "filter_ASI224_Deep\
	 * Red=v". Values are written unchanged, and the list follows map order, which is why save
	 * sorts it.
	 */
	public List<String> getFilterValueStrings()
	{
		List<String> values = new ArrayList<String>();

		for (String key : filterMap.keySet())
		{
			values.add(key.replace(" ", "\\ ") + "=" + filterMap.get(key));
		}

		return values;
	}

	/**
	 * Picks every loaded key starting with filter_; Properties.load has already removed the "\ "
	 * escapes, so these keys hold plain spaces.
	 */
	private void initMaps()
	{
		for (Object object : props.keySet())
		{
			String key = (String) object;

			if (key.startsWith(KEY_FILTER) == true)
			{
				filterMap.put(key, props.getProperty(key));
			}
		}
	}

	/**
	 * Builds the prefix filter_ plus the camera name without spaces, then for each stored key
	 * containing it takes the text after the prefix and its underscore as the filter name.
	 * Example: camera "ASI 224" gives prefix "filter_ASI224"; key "filter_ASI224_Red" yields
	 * "Red", and that filter from SystemSettings gets a FilterValue built from the stored string.
	 * Unknown filter names are skipped; any exception is logged and ends the loop.
	 */
	public void initFilterValues(IFireCam cam)
	{
		try
		{
			String match = KEY_FILTER + getCamName(cam).replaceAll(" ", "");

			for (String key : filterMap.keySet())
			{
				if (key.indexOf(match) != -1)
				{
					Filter f = SystemSettings.getCurrent().getFilter(key.substring(match.length() + 1, key.length()));

					if (f != null)
						f.setFilterValue(new FilterValue(cam, filterMap.get(key)));
				}
			}
		}
		catch (Exception ex)
		{
			Log.logError("CaptureProfile.initFilterValues", ex);
		}
	}

	/**
	 * Same prefix match as initFilterValues, but compares the filter-name part to the name of f
	 * ignoring case and returns a new FilterValue for the first hit, leaving f unchanged. Returns
	 * null when nothing matches or an exception was logged.
	 */
	public FilterValue computeValue(IFireCam cam, Filter f)
	{
		try
		{
			String match = KEY_FILTER + getCamName(cam).replaceAll(" ", "");

			for (String key : filterMap.keySet())
			{
				if (key.indexOf(match) != -1)
				{
					if (f.getName().equalsIgnoreCase(key.substring(match.length() + 1, key.length())))
					{
						return new FilterValue(cam, filterMap.get(key));
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.logError("CaptureProfile.initFilterValues", ex);
		}

		return null;
	}

	/**
	 * Stores values for every filter from Filter.getAvailableFilters, in memory only until save.
	 */
	public void saveAllFilterValues(IFireCam cam)
	{
		Filter.getAvailableFilters().forEach(filter -> saveFilterValue(cam, filter));
	}

	/**
	 * initUnsetControls runs before getValuesString, so the stored string reflects whatever it
	 * sets. An existing entry for the same camera and filter is replaced.
	 */
	public void saveFilterValue(IFireCam cam, Filter filter)
	{
		filter.initUnsetControls(cam);

		filterMap.put(this.getFilterKey(cam, filter), filter.getValuesString(cam));
	}

	private String getFilterKey(IFireCam cam, Filter filter)
	{
		// The file is written with println but read by Properties.load, so spaces in the filter
		// name are escaped as "\ " when the key is written out. Spaces in the camera name are removed
		// so both lookups above build the same prefix.
		return "filter_" + getCamName(cam).replaceAll(" ", "") + "_" + filter.getName();
	}

	private String getCamName(IFireCam cam)
	{
		// Spinnaker cameras get -SP, keeping their filter entries apart from a camera that reports
		// the same name otherwise.
		return cam.isSpinnaker() == true ? cam.getName() + "-SP" : cam.getName();
	}

	public String getName()
	{
		return name;
	}

	public String getShortName()
	{
		return shortName;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Only compares the new size with the stored cutout dimensions; the rectangle is not kept, and
	 * the rebuilt box uses the GuiUtil width and height. Example: a 300x300 cutout with a 320x240
	 * image resets because 240 < 300.
	 */
	public void updateSize(Rectangle size)
	{
		if (size.width < cutoutWidth || size.height < cutoutHeight)
			resetCutoutBox();
	}

	/**
	 * A dimension larger than the GuiUtil width or height is ignored and keeps its old value; an
	 * accepted one is passed through ImageUtil.getValidROIPos before the box is recomputed.
	 */
	public void setCutoutBox(Rectangle box)
	{
		if (box.width <= GuiUtil.width())
			cutoutWidth = ImageUtil.getValidROIPos(box.width, 4, box.width);

		if (box.height <= GuiUtil.height())
			cutoutHeight = ImageUtil.getValidROIPos(box.height, 2, box.height);

		resetCutoutBox();
	}

	public void resetCutoutBox()
	{
		cutoutBox = computeCutoutBox();
	}

	/**
	 * Out-of-range dimensions (zero, negative, or larger than the GuiUtil width or height) give
	 * that whole area inset by 5 pixels on each side. Otherwise the box is centred and an odd
	 * offset moves one pixel right or down to become even. Example: width 640 and cutoutWidth 301
	 * give x = 339 / 2 = 169, bumped to 170.
	 */
	private Rectangle computeCutoutBox()
	{
		if (cutoutWidth <= 0 || cutoutWidth > GuiUtil.width() || cutoutHeight <= 0 || cutoutHeight > GuiUtil.height())
		{
			return new Rectangle(5, 5, GuiUtil.width() - 10, GuiUtil.height() - 10);
		}
		else
		{
			Rectangle cutout = new Rectangle((GuiUtil.width() - cutoutWidth) / 2, (GuiUtil.height() - cutoutHeight) / 2, cutoutWidth, cutoutHeight);

			if (cutout.x != 0 && cutout.x % 2 != 0)
				cutout.x++;

			if (cutout.y != 0 && cutout.y % 2 != 0)
				cutout.y++;

			return cutout;
		}
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	public PlanetType getPlanet()
	{
		return planet;
	}

	public void setPlanet(PlanetType planet)
	{
		this.planet = planet;
	}

	/**
	 * Capped at 100 on read as well as write, since a loaded file can hold a larger value; there
	 * is no lower bound.
	 */
	public int getAlignmentThresholdInPercent()
	{
		return Math.min(alignmentTresholdInPercent, 100);
	}

	public void setAlignmentThresholdInPercent(int threshold)
	{
		this.alignmentTresholdInPercent = Math.min(threshold, 100);
	}

	public int getCutoutWidth()
	{
		return cutoutWidth;
	}

	public void setCutoutWidth(int cutoutWidth)
	{
		this.cutoutWidth = cutoutWidth;
	}

	public int getCutoutHeight()
	{
		return cutoutHeight;
	}

	public void setCutoutHeight(int cutoutHeight)
	{
		this.cutoutHeight = cutoutHeight;
	}

	public Rectangle getCutoutBox()
	{
		return cutoutBox;
	}

	/**
	 * Names come in the order SystemSettings returns the profiles.
	 */
	public static List<String> getAvailableProfileNames()
	{
		List<String> names = new ArrayList<String>();

		for (CaptureProfile p : SystemSettings.getCurrent().getCaptureProfiles())
		{
			names.add(p.getName());
		}

		return names;
	}

	/**
	 * Exact, case-sensitive name match; the first matching profile wins, and a blank name returns
	 * null without searching.
	 */
	public static CaptureProfile findProfile(String name)
	{
		if (StringUtil.isEmpty(name))
			return null;

		for (CaptureProfile p : SystemSettings.getCurrent().getCaptureProfiles())
		{
			if (p.getName().equals(name))
				return p;
		}

		return null;
	}

	public boolean isDeepsky()
	{
		if (planet == PlanetType.Deepsky)
			return true;
		else
			return false;
	}

	/**
	 * Counts the Moon and all three Sun types.
	 */
	public boolean isSunOrMoon()
	{
		if (planet == PlanetType.Moon || planet == PlanetType.Sun || planet == PlanetType.Sun_Halpha || planet == PlanetType.Sun_CaK)
			return true;
		else
			return false;
	}

	public boolean isJupiter()
	{
		return PlanetType.Jupiter.equals(planet);
	}

	/**
	 * Pluto is not counted, so the step methods below treat it like deep sky.
	 */
	public boolean isPlanet()
	{
		if (planet == null)
			return false;

		switch (planet)
		{
		case Mercury:
		case Venus:
		case Mars:
		case Jupiter:
		case Saturn:
		case Uranus:
		case Neptune:
			return true;
		default:
			return false;
		}
	}

	public HashMap<String, String> getFilterMap()
	{
		return filterMap;
	}

	/**
	 * Types without a case, and a null planet, fall back to the unknown icon.
	 */
	public ImageIcon getIcon()
	{
		if (getPlanet() == null)
			return Images.UNKNOWN;

		switch (getPlanet())
		{
		case Sun:
			return Images.SUN;
		case Sun_Halpha:
			return Images.SUN_HALPHA;
		case Moon:
			return Images.MOON;
		case Mercury:
			return Images.MERCURY;
		case Venus:
			return Images.VENUS;
		case Mars:
			return Images.MARS;
		case Jupiter:
			return Images.JUPITER;
		case Saturn:
			return Images.SATURN;
		case Uranus:
			return Images.URANUS;
		case Neptune:
			return Images.NEPTUNE;
		case Pluto:
			return Images.PLUTO;
		case Deepsky:
			return Images.DEEPSKY;
		case Star:
			return Images.STAR;
		case DoubleStar:
			return Images.DOUBLE_STAR;
		case Test:
			return Images.TEST;
		case ISS:
			return Images.ISS;
		case Sun_CaK:
			return Images.SUN_CAK;
		default:
			return Images.UNKNOWN;
		}
	}

	/**
	 * Same mapping as getIcon, using the large images.
	 */
	public ImageIcon getBigIcon()
	{
		if (getPlanet() == null)
			return Images.UNKNOWN_BIG;

		switch (getPlanet())
		{
		case Sun:
			return Images.SUN_BIG;
		case Sun_Halpha:
			return Images.SUN_HALPHA_BIG;
		case Moon:
			return Images.MOON_BIG;
		case Mercury:
			return Images.MERCURY_BIG;
		case Venus:
			return Images.VENUS_BIG;
		case Mars:
			return Images.MARS_BIG;
		case Jupiter:
			return Images.JUPITER_BIG;
		case Saturn:
			return Images.SATURN_BIG;
		case Uranus:
			return Images.URANUS_BIG;
		case Neptune:
			return Images.NEPTUNE_BIG;
		case Pluto:
			return Images.PLUTO_BIG;
		case Deepsky:
			return Images.DEEPSKY_BIG;
		case Star:
			return Images.STAR_BIG;
		case DoubleStar:
			return Images.DOUBLE_STAR_BIG;
		case Test:
			return Images.TEST_BIG;
		case ISS:
			return Images.ISS_BIG;
		case Sun_CaK:
			return Images.SUN_CAK_BIG;			
		default:
			return Images.UNKNOWN_BIG;
		}
	}

	public int getNoiseMaskDiam()
	{
		return noiseMaskDiam;
	}

	public void setNoiseMaskDiam(int noiseMaskDiam)
	{
		this.noiseMaskDiam = noiseMaskDiam;
	}

	/**
	 * A null alignment reads as Planet, matching the no-arg constructor default.
	 */
	public AutoAlign getAlignment()
	{
		return alignment == null ? AutoAlign.Planet : alignment;
	}

	public void setAlignment(AutoAlign alignment)
	{
		this.alignment = alignment;
	}

	public boolean useTimestamp()
	{
		return useTimestamp;
	}

	public void setUseTimestamp(boolean useTimestamp)
	{
		this.useTimestamp = useTimestamp;
	}

	/**
	 * The fallback is never stored: lastFilter stays null and follows whichever filter is current
	 * at each call.
	 */
	public Filter getLastFilter()
	{
		return lastFilter != null ? lastFilter : SystemSettings.getCurrent().currentFilter;
	}

	public void setLastFilter(Filter lastFilter)
	{
		this.lastFilter = lastFilter;
	}

	/**
	 * Jupiter gives 5, other planets 3, Sun and Moon 10, and everything else (Pluto, deep sky,
	 * stars, null) 2.
	 */
	public int getHistoStep()
	{
		if (isPlanet())
			return isJupiter() ? 5 : 3;

		if (isSunOrMoon())
			return 10;

		return 2;
	}

	/**
	 * Unlike getHistoStep, only separates Jupiter (5) from everything else (3).
	 */
	public int getBlopStep()
	{
		return isJupiter() ? 5 : 3;
	}

	public int getStackFrames()
	{
		return stackFrames;
	}

	public void setStackFrames(int stackFrames)
	{
		this.stackFrames = stackFrames;
	}
	
	public boolean startWithMaxSize()
	{
		return startWithMaxSize;
	}

	public void setStartWithMaxSize(boolean startWithMaxSize)
	{
		this.startWithMaxSize = startWithMaxSize;
	}

	public boolean isMirroredFITS()
	{
		return mirroredFITS;
	}

	public void setMirroredFITS(boolean mirroredFITS)
	{
		this.mirroredFITS = mirroredFITS;
	}

	/**
	 * Needs an active camera from CamWorker. An unset reticle is placed at the centre of the
	 * camera's maximum image, so 1920x1080 gives (960,540). With 2x binning a stored position is
	 * halved, (800,600) becoming (400,300); otherwise the stored Point itself is returned, so
	 * changing it changes the profile.
	 */
	public Point getValidReticlePos()
	{
		CamInfo camInfo = CamWorker.getCam().getCamInfo();
		
		if(reticlePos == null || (reticlePos.x == 0 && reticlePos.y == 0))
			return new Point(camInfo.maxImageSize.width/2, camInfo.maxImageSize.height/2);
		
		return camInfo.isBin2 == true ? new Point(reticlePos.x/2, reticlePos.y/2) : reticlePos;
	}

	public void setReticlePos(Point reticlePos)
	{
		this.reticlePos = reticlePos;
	}

	/**
	 * Returns the live rectangle, not a copy.
	 */
	public Rectangle getSize()
	{
		return size;
	}

	/**
	 * Only width and height are taken; the remembered offset stays as updateXY left it.
	 */
	public void setSize(Rectangle size)
	{
		this.size = new Rectangle(this.size.x, this.size.y, size.width, size.height);
	}

	/**
	 * Changes size in place, keeping the offset.
	 */
	public void setWidth(int width)
	{
		size.width = width;
	}

	public void setHeight(int height)
	{
		size.height = height;
	}

	public int getX()
	{
		return size.x;
	}

	public int getY()
	{
		return size.y;
	}

	/**
	 * Only the offset changes; width and height stay.
	 */
	public void updateXY(int x, int y)
	{
		size.x = x;
		size.y = y;
	}
}
