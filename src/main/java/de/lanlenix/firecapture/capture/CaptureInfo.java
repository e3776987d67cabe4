/*
 * Collects the metadata of one capture run (camera settings, frame counts, timing and ephemerides)
 * and turns it into several text forms. An instance is built from the live capture state through a
 * DataConverter, from one comma-separated line of session.dat, or from a .txt info file written
 * earlier; every constructor first runs the no-argument one, which fills the shared static TYPES
 * and DB_MAP tables. After a live capture, finish() fills in ephemerides and frame rates, writes
 * the info file, appends a line to session.dat, may pass the info text to the uploader and
 * registers the instance in SessionInfo.CURRENT_SESSIONS. The attribute names in
 * SESSION_ATTRIBUTES, TYPES and DB_MAP reach the public fields through reflection, so renaming a
 * field breaks those formats without any error.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.common.CameraValue;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.LogfileProperties;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.upload.Uploader;
import de.lanlenix.firecapture.util.CollectionHelper;
import de.lanlenix.firecapture.util.Ephemerides;
import de.lanlenix.firecapture.util.Ephemerides.PlanetType;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CaptureInfo implements Comparable<CaptureInfo>{

	public static final DateFormat DAY = new SimpleDateFormat("dd.MM.yyyy");
	public static final DateFormat FULL_TIME = new SimpleDateFormat("HH:mm:ss");
	public static final DateFormat FULL_TIME_WITH_MS =  new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss.SSS");
	public static final DateFormat SHORT_TIME = new SimpleDateFormat("HH:mm");
	
	/**
	 * Written by getValueString and parsed by the String constructor, so session-line dates are
	 * read back with the same pattern they were written with.
	 */
	private static final DateFormat DATE = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");
	private static final DateFormat UT_DATE = new SimpleDateFormat("yyyy/MM/dd   HH:mm");

	/**
	 * Default template for the capture-details text; getCaptureDetailsString replaces each $NAME
	 * with the value for the matching ValueType.
	 */
	public static final String DEFAULT_VALUES_STRING = "Target=$PLANET, Date: $DATE, Time: $TIME, Mag: $MAGNITUDE, "
			+ "Dia: $DIAMETER, Res: $RESOLUTION, Az: $AZIMUT, Alt: $ALTITUDE, Phase: $PHASE, "
			+ "CM: $CM, Camera: $CAMERA, Scope: $SCOPE, FL: $FLENGTH, F-ratio: $FRATIO, Observer: $OBSERVER, Location: $LOCATION, Comment: $COMMENT, Seeing: $SEEING";

	/**
	 * Column separator of session lines; values that could contain a comma are turned into dots or
	 * spaces before they are written.
	 */
	private static final String SEP = ",";
	/**
	 * Column order of a session.dat line, shared by asSessionString for writing and the String
	 * constructor for reading, which maps values by position. Each name except date and dateUT is
	 * a public field; those two go to timespan.
	 */
	private static final List<String> SESSION_ATTRIBUTES = Arrays.asList("date","profile","cam","fullFilename","filetype","filter",
			"frames","duration","fps","width","height","gain","shutter","gamma","gammaEnabled",
			"histoMin","histoMax","limitUsed","limit","autoAlign","usesPreFilter","preFilter",
			"dateUT","dia","mag","fl","res","cm","comment","histoRatio","snRatio","binning","seeing",
			"phase","alt","az","stackedFilename");
	
	/**
	 * Parse type per session attribute; names missing here are treated as strings. The no-argument
	 * constructor fills it, so it stays empty until the first instance exists.
	 */
	private static final HashMap<String,Class<?>> TYPES = new HashMap<String, Class<?>>();
	/**
	 * Maps attribute names to the keys written by asDatabaseString.
	 */
	private static final HashMap<String,String> DB_MAP = new HashMap<String, String>();
	
	public String cam;
	public String file; // just filename
	public String fullFilename; // full filename including path
	public String stackedFilename;
	public String extension;
	public String filetype;
	
	public int frames;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int fps;
	public int duration;
	
	public int gain;
	public String shutter;
	public int gamma;
	public boolean gammaEnabled;
	
	public String filter;
	public int histoMin;
	public int histoMax;
	public int histoRatio;
	public boolean autoAlign;
	public String limit;
	public boolean limitUsed;
	public boolean usesPreFilter;
	public String preFilter;
	public String profile;
	/**
	 * Holds local and UT start and end; the DataConverter constructor replaces it with the
	 * converter's timespan.
	 */
	public Timespan timespan;
	
	public double dia;
	public double mag;
	public String cm;
	public int fl;
	public double res;
	
	public boolean useGamma;
	public double snRatio; // signal to noise ratio
	public String comment;
	public String binning;
	public String bitDepth;
	public String ccdTemp;
	
	public Filter f;
	public double alt; // altitude
	public double az; // azimut
	public double phase;
	public int gainMax;
	public int seeing; // seeing out of 5, -1 if not set
	
	/**
	 * Set only when a focuser is configured; it is not public, so the reflection-based getValue
	 * cannot reach it.
	 */
	private long focuserPos;
	
	/**
	 * Ctor with data converter
	 * The values will be filled with stuff from the dataconverter which has been created while running
	 * @param c The DataConverter as part of the Capture
	 */
	public CaptureInfo(DataConverter c){
		// The no-argument constructor runs first so the type tables and defaults are in place
		// before live values overwrite them.
		this();
		
		timespan = c.getTimespan();
		f = getSettings().currentFilter;
		// A comma becomes a dot so the exposure fits the comma-separated session line; a result
		// that does not end in s gets ms appended.
		shutter = CamHelper.getMsString(f.getCameraValue(IFireCam.Control.Shutter).expInMS).replace(',', '.');
		if(shutter != null && !shutter.endsWith("s"))
			shutter += "ms";
			
		setFilename(c.getFilename());
		extension = c.getFileExtension();		
		filetype = getSettings().currentFileType.toString();
		
		width = Capture.getInstance().getDimensions().width;
		height = Capture.getInstance().getDimensions().height;
		offsetX = CamWorker.getCam().getX();
		offsetY = CamWorker.getCam().getY();
		
		cam = f.getCamName();
		ccdTemp = FireCapture.INSTANCE.getLiveView().ccdTemp;
		
		gain = f.getValue(Control.Gain);
		gainMax = CamWorker.getCam().getMaxValue(Control.Gain);
		// Gamma stays 0 when the filter holds no gamma value.
		if(f.getValue(Control.Gamma) != null)
			gamma = f.getValue(Control.Gamma);
		gammaEnabled = f.getEnabled(Control.Gamma);
		
		filter = f.toString();
		histoMin = f.getHistoMin();
		histoMax = f.getHistoMax();
		// Stored as a whole percent: a ratio of 0.85 becomes 85.
		histoRatio = (int)(f.getHistoRatio()*100);
		snRatio = f.getSnRatio();
		
		autoAlign = Capture.getInstance().autoAlign();
		usesPreFilter = (!Capture.getInstance().getSelectedFilters().isEmpty());
		// The comma-separated list of pre-filters has its commas turned into dots when written to
		// the session line.
		preFilter =  usesPreFilter ? CollectionHelper.commaSeparatedList(Capture.getInstance().getSelectedFilters()) : "none";
		limitUsed = Capture.getInstance().getLimit() != null;
		limit = (limitUsed ? Capture.getInstance().getLimit().getDisplayString() : "none") ;
		profile = getSettings().getCurrentProfile().getName();
		
		comment = getSaveComment();
		
		binning = CamWorker.getCam().isBinning() ? "2x2" : "no";
		bitDepth = SystemSettings.getCurrent().getCurrentMode() == IFireCam.MONO_16 ? "16bit" : "8bit";
		seeing = SystemSettings.getCurrent().seeing;
		
		if(getSettings().getFocuser() != null)
			focuserPos = getSettings().getFocuser().getPos();
	}
	
	/**
	 * The short name is everything after the last separator, e.g. /data/jup.ser gives jup.ser;
	 * with no separator, lastIndexOf gives -1 and the whole string is kept.
	 */
	public void setFilename(String f) {
		this.fullFilename = f;
		this.file = fullFilename.substring(fullFilename.lastIndexOf(File.separator)+1, fullFilename.length());
	}

	private SystemSettings getSettings(){
		return SystemSettings.getCurrent();
	}


	/**
	 * Fills magnitude, altitude, azimuth and phase from the configured Ephemerides, estimated for
	 * the UT middle of the capture, or for the current time when timespan is null. Diameter, CM,
	 * focal length and resolution are taken only for planets and otherwise keep 0 or null. Does
	 * nothing when no Ephemerides exist.
	 */
	private void finishEphems(){
		if(getEphems() == null) return;
		
		// estimate for the whole timespan
		if(timespan != null)
			getEphems().estimateEphemerides(timespan.getMidDateUT());
		else
			getEphems().estimateEphemerides(new Date());
		
		mag = getEphems().getMagnitude();
		alt = getEphems().getAltitude();
		az = getEphems().getAzimut();
		phase = getEphems().getPhase();
		
		if(getEphems().isPlanet()){
			dia = getEphems().getDiameter();
			cm = getEphems().getCMString();
			fl = getEphems().getAvgFocalLength();
			res = getEphems().getAvgResolution();
		}
	}


	private Ephemerides getEphems() {
		return getSettings().getEphemerides();
	}

	/**
	 * Ctor with session info line
	 * @param line The info line 
	 */
	public CaptureInfo(String line){
		// TYPES must be filled by this() before the loop below looks up the types.
		this();		
		// split drops trailing empty values, so a shorter line leaves the later fields at their
		// defaults.
		String[] values = line.split(SEP);
		int i = 0;
		for(String s : values){
			String field = SESSION_ATTRIBUTES.get(i++); 
			// Blank columns, written as a single space, are skipped and keep the default value.
			if(s == null || s.trim().isEmpty()) continue;
			Object o = s;
			Class<?> type = TYPES.get(field);
			// no class, it's just a string
			if(type == null){
				setValue(field,o);
			} else if(type == Integer.class){
				// A value that fails to parse becomes 0 instead of aborting the line.
				setValue(field,getInt(s));
			} else if(type == Boolean.class){
				setValue(field,Boolean.valueOf(s));
			} else if(type == Double.class){
				setValue(field,getDouble(s));
			} else if(type == Date.class){
				// An unparseable date leaves null in timespan.
				setDateValue(field,getDate(s,DATE));
			}
		}	
	}
	
	/**
	 * Lenient parsers: any failure, including a null string, gives 0.
	 */
	private static Integer getInt(String s) { try{ return Integer.valueOf(s); }catch(Exception ex){ return 0; } }
	private static Double getDouble(String s) { try{ return Double.valueOf(s); }catch(Exception ex){ return 0d; } }
	
	/**
	 * Refills the static TYPES and DB_MAP on every construction; put only overwrites with equal
	 * values, so the tables keep their content. Then sets defaults that the other constructors may
	 * overwrite.
	 */
	public CaptureInfo(){
		TYPES.put("date",Date.class);
		TYPES.put("dateUT",Date.class);
		TYPES.put("frames",Integer.class);
		TYPES.put("duration",Integer.class);
		TYPES.put("fps",Integer.class);
		TYPES.put("width",Integer.class);
		TYPES.put("height",Integer.class);
		TYPES.put("gain",Integer.class);
		TYPES.put("gamma",Integer.class);
		TYPES.put("histoMin",Integer.class);
		TYPES.put("histoMax",Integer.class);
		TYPES.put("histoRatio",Integer.class);
		TYPES.put("fl",Integer.class);
		TYPES.put("seeing",Integer.class);
		TYPES.put("dia",Double.class);
		TYPES.put("mag",Double.class);
		TYPES.put("res",Double.class);
		TYPES.put("snRatio",Double.class);
		TYPES.put("phase",Double.class);
		TYPES.put("az",Double.class);
		TYPES.put("alt",Double.class);
		TYPES.put("gammaEnabled",Boolean.class);
		TYPES.put("limitUsed",Boolean.class);
		TYPES.put("autoAlign",Boolean.class);
		TYPES.put("usesPreFilter",Boolean.class);
		
		DB_MAP.put("date", "TIME");
		DB_MAP.put("dateUT", "TIME_UT");
		DB_MAP.put("profile", "PROFILE");
		DB_MAP.put("filter", "FILTER");
		DB_MAP.put("cam", "CAMERA");
		DB_MAP.put("fullFilename", "FILE");
		DB_MAP.put("filetype", "FILETYPE");
		DB_MAP.put("limit", "LIM");
		DB_MAP.put("frames", "FRAMES");
		DB_MAP.put("fps", "FPS");
		DB_MAP.put("gain", "GAIN");
		DB_MAP.put("shutter", "EXPOSURE");
		DB_MAP.put("dia", "DIAM");
		DB_MAP.put("mag", "MAG");
		DB_MAP.put("alt", "ALT");
		DB_MAP.put("fl", "FL");
		DB_MAP.put("res", "RES");
		DB_MAP.put("cm", "CM");
		
		cam = "";
		
		usesPreFilter = false;
		binning = "no"; // override with defaults
		bitDepth = "8bit";
		
		timespan = new Timespan();
	}
	
	/**
	 * Creates a CaptureInfo instance from a logfile
	 * @param f The logfile
	 * @return A filled CaptureInfo instance
	 */
	public static CaptureInfo createFromLogfile(File f){
		try {
			BufferedReader input = new BufferedReader(new FileReader(f));
			CaptureInfo c = new CaptureInfo();
			try {
				String line = null; 
				int i;
				String date = null;
				String time = null;
				
				while (( line = input.readLine()) != null){
					// A line without '=' gives -1 here, so value is the whole line.
					i = line.indexOf('=');
					String value = line.substring(i+1);
					
					// no value -> discard line
					if(value == null || value.isEmpty()) continue;
					
					// The filename is resolved against the info file's folder; filetype is the
					// upper-cased extension, e.g. jup.ser gives SER.
					if(line.startsWith("Filename")){
						c.setFilename(new File(f.getParentFile(), value).getPath());
						c.filetype = value.substring(value.lastIndexOf('.')+1).toUpperCase();
					} else if(line.startsWith("Date=")){
						// Keys such as Date= and Start= include the '=' so lines like Date_format=
						// and Start(UT)= are not taken for them.
						date = value;
					} else if(line.startsWith("Start=")){
						time = value;
					} else if(line.startsWith("ROI=") && (value.indexOf('x') != -1)){
						// ROI=640x480 gives width 640 and height 480.
						c.width = Integer.valueOf(value.substring(0, value.indexOf('x')));
						c.height = Integer.valueOf(value.substring(value.indexOf('x')+1));	
					} else if(line.startsWith("Duration")){
						// Duration=12.345s gives 12.
						if(value.indexOf('s') != -1) value = value.substring(0,value.indexOf('s'));
						c.duration = getDouble(value).intValue();						
					} else if(line.startsWith("Frames")){
						c.frames = getInt(value);
					} else if(line.startsWith("Camera")){
						c.cam = value;
					} else if(line.startsWith("Profile")){
						c.profile = value;
					} else if(line.startsWith("Diameter")){
						// Drops the trailing quote mark written by printEphemerides: 41.23"
						// becomes 41.23.
						c.dia = Double.valueOf(value.replace(',', '.').substring(0,value.length()-1));
					} else if(line.startsWith("Resolution")){
						c.res = Double.valueOf(value.replace(',', '.').substring(0,value.length()-1));
					} else if(line.startsWith("FocalLength")){
						// Drops the "mm" and any F-ratio after it: "5000mm (F/20)" becomes 5000.
						c.fl = Integer.valueOf(value.substring(0,value.indexOf("mm")));
					} else if(line.startsWith("Magnitude")){
						// A decimal comma is accepted as well as a dot.
						c.mag = Double.valueOf(value.replace(',', '.'));
					} else if(line.startsWith("CM")){
						// The CM line is written without a key, so the whole line is kept,
						// including the note after the value.
						c.cm = line;
					} else if(line.startsWith("Filter")){
						c.filter = value;
					} else if(line.startsWith("FPS (avg.)")){
						c.fps = getInt(value);
					} else if(line.startsWith("Shutter")){
						c.shutter = value;
					} else if(line.startsWith("Gain=")){
						// Gain=350 (70%) gives 350.
						if(StringUtil.notEmpty(value) && value.indexOf(" (") != -1)
							c.gain = getInt(value.substring(0, value.indexOf(" (")));
						else
							c.gain = getInt(value);
					} else if(line.startsWith("Gamma")){
						// A value containing (off), e.g. 50 (off), gives gammaEnabled false and
						// gamma 50; otherwise the whole value is the number.
						c.gammaEnabled = value.indexOf("off") == -1;
						c.gamma = Integer.valueOf((c.gammaEnabled ? value : value.substring(0,value.indexOf("(off)"))).trim());
					} else if(line.startsWith("Histogramm(min)")){
						c.histoMin = getInt(value);
					} else if(line.startsWith("Histogramm(max)")){
						c.histoMax = getInt(value);						
					} else if(line.startsWith("Noise")){
						// written without a unit, or "n/a" for none, which gives 0
						c.snRatio = getDouble(value.replace(',', '.'));
					} else if(line.startsWith("Limit")){
						c.limit = value;
					} else if(line.startsWith("Binning")){
						c.binning = value;
					} else if(line.startsWith("Seeing")){
						// "3/5" gives 3
						c.seeing = getInt(value.split("/")[0]);
					}
				}
				
				if(date != null && time != null){					
					String p = SystemSettings.getCurrent().dayPattern+"_"+SystemSettings.getCurrent().timePattern;					
					c.timespan.start = getDate(date+"_"+time,new SimpleDateFormat(p));
					// An unparseable start falls back to the current time.
					if(c.timespan.start == null)
						c.timespan.start = new Date();	
					return c;
				}					
			} finally { input.close(); }
		} catch (IOException ex){
			ex.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * Returns null for any parse failure instead of throwing.
	 */
	public static Date getDate(String s, DateFormat df) {
		try{
			return df.parse(s);
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Finishes the CaptureInfo, writes infofile and session info
	 * @param c The DataConverter
	 */
	public void finish(DataConverter c) {
		finishEphems();
		
		frames = Capture.getInstance().getStatistics().getFramesCaptured();
		if(timespan.getDurationInSec() > 0){
			fps = (int)(((double)frames)/timespan.getDurationInSec());
			duration = (int)timespan.getDurationInSec();
		} else {
			fps = (int)Capture.getInstance().getStatistics().getCurrentFPS();
		}
			
		StringBuffer sb = writeInfoFile();
		writeSession();
		
		if(uploadData())
			Uploader.uploadFile(this,sb,true);
		
		SessionInfo.CURRENT_SESSIONS.add(this);
	}
	
	/**
	 * Upload is allowed only when the register-and-upload setting is on and the camera is not
	 * DummyCam.
	 */
	public boolean uploadData() {
		if(!getSettings().registerAndUploadData) return false;
		
		// do not upload demo runs
		if(StringUtil.equals(cam, "DummyCam")) return false;
		
		return true;
	}

	// WRITE INFO FILE
	private StringBuffer writeInfoFile(){		
		// Returns null without writing anything when session logging is off.
		if(!getSettings().logSession)
			return null;
				
		// The info file sits next to the capture with its extension replaced, e.g. /cap/jup.ser
		// gives /cap/jup.txt; a name without a dot gets .txt appended.
		int lastDot = fullFilename.lastIndexOf(".");
		
		String s =  lastDot != -1 ? fullFilename.substring(0,lastDot)+".txt" : fullFilename +".txt";
		return writeInfoFile(s);
		
	}
	
	/**
	 * Writes the selected LogfileProperties as key=value lines and mirrors most of them into the
	 * returned buffer; the ephemerides lines and the capture details go to the file only. Returns
	 * null when the file cannot be opened. The keys written here are the prefixes that
	 * createFromLogfile reads back.
	 */
	public StringBuffer writeInfoFile(String fileName) {
		File logFile = new File(fileName);
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(logFile);
		} catch (FileNotFoundException e) {
			Log.logError("Unable writing capture info",e);
			return null;
		}
		List<LogfileProperties> properties = getSettings().getLogfileProperties();
		PrintStream p = new PrintStream(out);
		try {
		StringBuffer sb = new StringBuffer(); // buffer output for string
		print(p,sb,"FireCapture v2.6  Settings");
		print(p,sb,"------------------------------------");
		
		// Times get milliseconds appended to the configured time pattern.
		SimpleDateFormat tf = new SimpleDateFormat(getSettings().timePattern+".SSS");
		
		
		if(properties.contains(LogfileProperties.OBS))
			printIfNotEmpty(getSettings().observer, "Observer", p, sb);
		
		if(properties.contains(LogfileProperties.LOC)) 
			printIfNotEmpty(getSettings().location, "Location", p, sb);
		
		if(properties.contains(LogfileProperties.SCOPE)) 
			printIfNotEmpty(getSettings().scope1, "Scope", p, sb);
		
		if(properties.contains(LogfileProperties.CAMERA))	
			print(p,sb,"Camera="+cam);
		
		if(properties.contains(LogfileProperties.FILTER))	
			print(p,sb,"Filter="+filter);
			
		if(properties.contains(LogfileProperties.PROFILE))	
			print(p,sb,"Profile="+profile);
				
		// Ephemerides
		printEphemerides(p, properties);
		
		if(properties.contains(LogfileProperties.FILE)) 	
			print(p,sb,"Filename="+file);
		
		if(properties.contains(LogfileProperties.DATE))
			print(p,sb,"Date="+getSettings().getDayFormatter().format(timespan.start));
		// print timespan
		if(properties.contains(LogfileProperties.START) && timespan.start != null)
			print(p,sb,"Start="+tf.format(timespan.start));
		if(properties.contains(LogfileProperties.MID))
			print(p,sb,"Mid="+tf.format(timespan.getMidDate()));
		if(properties.contains(LogfileProperties.END) && timespan.end != null)
			print(p,sb,"End="+tf.format(timespan.end));
		
		if(properties.contains(LogfileProperties.START) && timespan.startUT != null)
			print(p,sb,"Start(UT)="+tf.format(timespan.startUT));
		if(properties.contains(LogfileProperties.MID) && timespan != null)
			print(p,sb,"Mid(UT)="+tf.format(timespan.getMidDateUT()));
		if(properties.contains(LogfileProperties.END) && timespan.endUT != null)
			print(p,sb,"End(UT)="+tf.format(timespan.endUT));
		
		if(properties.contains(LogfileProperties.DURATION))
			print(p,sb,"Duration="+GuiUtil.DEC_FORMAT_3D.format(timespan.getDurationInSec()).replace(',','.')+"s");
		
		// The date and time patterns and the local time offset are written whatever properties are
		// selected.
		print(p,sb,"Date_format="+getSettings().getDayFormatter().toPattern());
		print(p,sb,"Time_format="+getSettings().getTimeFormatter().toPattern());
		print(p,sb,"LT="+Timestamp.getLocalTimeDiffString());
		
		if(properties.contains(LogfileProperties.FRAMES))
			print(p,sb,"Frames captured="+frames);
		
		if(properties.contains(LogfileProperties.FILETYPE))
			print(p,sb,"File type="+getSettings().currentFileType.toString());
					
		if(properties.contains(LogfileProperties.AVI))
			if(getSettings().currentFileType == FileType.AVI){
				print(p,sb,"Extended AVI mode="+getSettings().extendedAviMode);
				print(p,sb,"Compressed AVI="+getSettings().compressAvi);
		}
	
		if(properties.contains(LogfileProperties.BINNED))
			print(p,sb,"Binning="+binning);
		
		if(properties.contains(LogfileProperties.BITDEPTH))
			print(p,sb,"Bit depth="+bitDepth);

		if(properties.contains(LogfileProperties.DEBAYER)){
			print(p,sb,"Debayer="+(getSettings().isDebayer() ? "yes" : "no"));
			if(getSettings().isDebayer()){
				print(p,sb,"DebayerAlgorithm="+getSettings().debayerMode);
				print(p,sb,"BayerPattern="+getSettings().getDebayerPattern());
			}
		}
		if(properties.contains(LogfileProperties.ROI)){
			print(p,sb,"ROI="+width+"x"+height);
			print(p,sb,"ROI(Offset)="+offsetX+"x"+offsetY);
		}
		if(properties.contains(LogfileProperties.FPS)) 
			print(p,sb,"FPS (avg.)="+fps);
		
		if(properties.contains(LogfileProperties.EXPOSURE))
			print(p,sb,"Shutter="+shutter);
		
		if(properties.contains(LogfileProperties.GAIN)){
			// Gain as a share of its maximum: 300 of 600 gives (50%); left out when the camera
			// reports a maximum of 0.
			String perc = gainMax != 0 ? " ("+((int)((((float)gain)/gainMax)*100))+"%)" : "";
			print(p,sb,"Gain="+gain+perc);
		}
		if(properties.contains(LogfileProperties.CONTROLS)){
			// Shutter and gain already have their own lines, so they are skipped here.
			for(CameraValue v : f.getCameraValues()){
				if(v != null && v.control != Control.Shutter && v.control != Control.Gain)
					 print(p,sb,v.toLogString(CamWorker.getCam()));
			}
		}
		
		if(properties.contains(LogfileProperties.HISTOMIN))
			print(p,sb,"Histogramm(min)="+histoMin);
			
		if(properties.contains(LogfileProperties.HISTOMAX))	
			print(p,sb,"Histogramm(max)="+histoMax);
		
		if(properties.contains(LogfileProperties.HISTO))	
			print(p,sb,"Histogramm="+histoRatio+"%");
			
		if(properties.contains(LogfileProperties.NOISE))	
			print(p,sb,"Noise(avg.deviation)="+ (snRatio == 0 ? "n/a" : getDoubleString(snRatio)));
			
		if(properties.contains(LogfileProperties.ALIGN))	
			print(p,sb,"AutoAlign="+autoAlign);
			
		if(properties.contains(LogfileProperties.PREFILTER)) 	
			print(p,sb,"PreFilter="+preFilter);
			
		if(properties.contains(LogfileProperties.LIMIT)) 
			printIfNotEmpty(limit,"Limit",p,sb);
		
		if(properties.contains(LogfileProperties.TEMP)) 
			printIfNotEmpty(ccdTemp,"Sensor temperature",p,sb);
		
		// Written whenever a focuser is configured, independent of the property list.
		if(getSettings().getFocuser() != null)
			print(p,sb,"Focuser position="+focuserPos);
		
		if(properties.contains(LogfileProperties.COMMENT)) {
			printIfNotEmpty(comment,"Comment",p,sb);
			// Seeing is written only within the comment section, as n/5, and only when it is not
			// -1.
			if(seeing != -1)
				print(p,sb,"Seeing="+seeing+"/5");
		}
		
		// Capture details
		if(getSettings().createCaptureDetails)
			p.print(getCaptureDetailsString().replaceAll("\n", "\r\n"));
		
		// Every selected pre-filter adds its entries to one shared Properties object, whose keys
		// are then printed in its own iteration order.
		Properties filterProperties = new Properties();
		for(IFilter filter : Capture.getInstance().getSelectedFilters()){
			filter.appendToLogfile(filterProperties);
		}
		for(Object key : filterProperties.keySet()){
			Object value = filterProperties.get(key);
			print(p,sb,key.toString()+"="+(value != null ? value : ""));
		}
		
		if(properties.contains(LogfileProperties.TIMESTAMP)){
			int i = 1;
			// Iterates over a copy of the capture's timestamps; the header is printed before the
			// first entry, so an empty list adds nothing.
			for(Date timestamp : new ArrayList<Date>(Capture.getInstance().getTimestamps())) {
				if(i == 1){
					print(p,sb,"");
					print(p,sb,"---------------Timestamps at start of exposure --------------------");
				}
				print(p,sb,"Frame "+(i++)+":\t"+Timestamp.getDateStringFromTime(timestamp));
			}
		}
				
		p.flush();
		return sb;
		} finally {
			// Closing the PrintStream also closes the file stream, both on success and on an
			// exception.
			p.close();
		}
	}
	
	/**
	 * Sends a line to the file and the same line, ended by the platform line separator, to the
	 * buffer.
	 */
	private void print(PrintStream p, StringBuffer sb, String s) {
		p.println(s);
		sb.append(s).append(System.getProperty("line.separator"));
	}


	/**
	 * Like print, but only for a non-empty value, written as key=value.
	 */
	private void printIfNotEmpty(String value,String key, PrintStream p, StringBuffer sb) {
		if(StringUtil.notEmpty(value)){
			p.println(key+"="+value);
			sb.append(key+"="+value).append(System.lineSeparator());
		}
	}


	/**
	 * Returns the capture comment with commas and newlines turned into spaces so it stays one
	 * column of the session line; null when no comment is set.
	 */
	private String getSaveComment() {
		String c = getSettings().captureComment;
		if(c != null)
			return c.replace(',',' ').replaceAll("\n", " ");
		
		return null;
	}


	/**
	 * Prints ephemerides to the file only, treating 0 and an empty CM as not available. The
	 * F-ratio is focal length over scope diameter, e.g. 5000 mm with 250 gives F/20, and is left
	 * out when the diameter is 0. createFromLogfile reads the CM line back only if its text starts
	 * with CM.
	 */
	private void printEphemerides(PrintStream p, List<LogfileProperties> properties) {
		
		
		if(properties.contains(LogfileProperties.DIAM) && dia != 0.0)
			p.println("Diameter=" + getDoubleString(dia)+"\"");
		if(properties.contains(LogfileProperties.MAG) && mag != 0.0)
			p.println("Magnitude=" + getDoubleString(mag));
		if(properties.contains(LogfileProperties.CM) && cm != null && !cm.isEmpty())
			p.println(replaceUglyChars(cm) + "  (during mid of capture)");
		if(properties.contains(LogfileProperties.FL) && fl != 0){
			String fString = "FocalLength="+fl+"mm";
			if(SystemSettings.getCurrent().scopeDiameter != 0)
				fString += " (F/"+(fl / SystemSettings.getCurrent().scopeDiameter)+")";
			p.println(fString);
		}
		if(properties.contains(LogfileProperties.RES) && res != 0.0)
			p.println("Resolution=" + getDoubleString(res)+"\"");
	}


	/**
	 * Appends this capture's session line to session.dat in the working directory and writes the
	 * header line only when the file did not exist before. If the file cannot be opened, the error
	 * is logged and the line is dropped.
	 */
	private void writeSession() {
		File f = new File("session.dat");
		// opening the stream creates the file, so remember whether it existed before
		boolean existed = f.exists();
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f,true);
		} catch (FileNotFoundException e) {
			Log.logError("Unable writing session info",e);
			return;
		}
		
		PrintStream p = new PrintStream(out);
		if(!existed) p.println("### FireCapture session info ###");
		p.println(asSessionString());
		p.flush();
		p.close();
	}
	
	/**
	 * Reads a public field by name through reflection; unknown names and any access failure give
	 * null.
	 */
	public Object getValue(String field){
		try{
			return getClass().getField(field).get(this);
		} catch(Exception ex){
			return null;
		}
	}

	/**
	 * Session dates are not fields: date and dateUT set the local and UT start in timespan, and
	 * any other name is ignored.
	 */
	private void setDateValue(String field, Date d) {
		if(field.equals("date")){
			timespan.start = d;
		}else if(field.equals("dateUT")){
			timespan.startUT = d;
		}
	}	
	
	/**
	 * Sets a public field by name; reflection unwraps Integer, Double and Boolean into int, double
	 * and boolean fields. Errors are swallowed, so a wrong name or type leaves the field
	 * unchanged.
	 */
	private void setValue(String field, Object value) {
		try{
			Field f = getClass().getField(field);
			f.set(this, value);
		} catch(Exception ex){}
	}
		
	/**
	 * Renders one attribute for a session or database line: dates with DATE, doubles with two
	 * decimals and a dot, and everything else with commas turned into dots so the value stays one
	 * column. A null value or any exception gives a single space, which the String constructor
	 * trims and skips.
	 */
	public String getValueString(String field){		
		try{
			if(field.equals("date")){
				return DATE.format(timespan.start);
			} else if(field.equals("dateUT")){
				return DATE.format(timespan.startUT);
			}
			Object o = getValue(field);
			if(o == null) return " ";
			Class<?> type = TYPES.get(field);
			
			if(type == Date.class){
				return DATE.format((Date)o);
			}
			if(type == Double.class){
				return getDoubleString((Double)o);
			} 
				
			return replaceUglyChars(o.toString());
		} catch (Exception ex) {
			return " ";
		}
	}
	
	private String replaceUglyChars(String s) {
		return s.replaceAll(",", ".");
	}

	/**
	 * Joins all session attributes in SESSION_ATTRIBUTES order with commas and puts no separator
	 * after the last one.
	 */
	public String asSessionString(){
		StringBuffer sb = new StringBuffer("");
		int i = 1;
		for(String s: SESSION_ATTRIBUTES){
			sb.append(getValueString(s));
			if(i < SESSION_ATTRIBUTES.size())
				sb.append(SEP);
			i++;
		}
		return sb.toString();		
	}
	
	/**
	 * Builds a string of &KEY=value pairs from DB_MAP; the pair order follows the HashMap and is
	 * not fixed. The filename has each backslash doubled, e.g. C:\cap becomes C:\\cap. The filter
	 * gets its hex color and ~ as a prefix, and the profile gets the ordinal of its planet type
	 * and ~ when a type is found.
	 */
	public String asDatabaseString(){
		StringBuffer sb = new StringBuffer("");
		for(Map.Entry<String,String> e : DB_MAP.entrySet()){
			String v = getValueString(e.getKey()); 
			if(e.getKey().equals("fullFilename")){
				v = v.replaceAll("\\\\", "\\\\\\\\");
			}
			else if(e.getKey().equals("filter")){				
				v  = getFilterColor(v)+"~"+v;
			} 
			else if(e.getKey().equals("profile")){
				PlanetType t = null;
				// Known profiles give their planet type; other names are guessed from their text.
				CaptureProfile p = CaptureProfile.findProfile(v);
				// it's a special profile, try to guess planet type
				if(p == null)
					t = guessPlanetType(v);
				// else it's a known profile, get planet type from profile	
				else
					t = p.getPlanet();
				
				v = t == null ? v : t.ordinal()+"~"+v;
			} 
			sb.append("&"+e.getValue()+"="+v);
		}		
		return sb.toString();
	}
	
	/**
	 * Guesses the target from a profile name by case-insensitive substrings checked in order, e.g.
	 * Jupiter_RGB gives Jupiter; returns null for an empty name or when nothing matches.
	 */
	private PlanetType guessPlanetType(String profile) {
		if(StringUtil.isEmpty(profile))
			return null;
		
		String s = profile.toLowerCase();
		if(s.indexOf("sun") != -1 || s.indexOf("sonne") != -1)
			return PlanetType.Sun;
		if(s.indexOf("moon") != -1 || s.indexOf("mond") != -1)
			return PlanetType.Moon;
		if(s.indexOf("jup") != -1)
			return PlanetType.Jupiter;
		else if(s.indexOf("venus") != -1)
			return PlanetType.Venus;
		else if(s.indexOf("saturn") != -1)
			return PlanetType.Saturn;
		else if(s.indexOf("uran") != -1)
			return PlanetType.Uranus;
		else if(s.indexOf("nept") != -1)
			return PlanetType.Neptune;
		else if(s.indexOf("dso") != -1 | s.indexOf("deep") != -1)
			return PlanetType.Deepsky;
		
		return null;
	}	
	
	/**
	 * Two decimals, with any decimal comma of DEC_FORMAT_2D turned into a dot.
	 */
	private String getDoubleString(Double d) { return GuiUtil.DEC_FORMAT_2D.format(d).replaceAll(",", "."); }
		

	/**
	 * Reverses the Timespan comparison, so a sort orders captures opposite to their timespans;
	 * when either timespan is null it returns -1.
	 */
	@Override
	public int compareTo(CaptureInfo o) {
		if(timespan == null || o.timespan == null)
			return -1;
			
		return o.timespan.compareTo(timespan);
	}



	/**
	 * Hour and minute of the UT start, or of the local start when no UT start exists.
	 */
	public String getTimeString(){
		return  SHORT_TIME.format(timespan.startUT != null ? timespan.startUT : timespan.start);
	}
	
	/**
	 * Uses the UT start with a UT suffix when it exists, otherwise the local start without a
	 * suffix.
	 */
	public String getDateTimeString(){
		if(timespan.startUT != null){
			return UT_DATE.format(timespan.startUT)+" UT";
		} else {
			return UT_DATE.format(timespan.start);
		}
	}
	
	/**
	 * Short summary that leaves out zero values, e.g. dia 45.2, fl 5000, scope diameter 250 and
	 * res 0.1 give D=45.2" FL=5000mm F/20 Res=0.1".
	 */
	public String getDiaFLResString(){
		StringBuffer s = new StringBuffer();
		s.append(dia != 0.0 ? "D="+dia+"\"" : "");
		s.append((fl != 0) ? (" FL="+fl+"mm") : "");
		if(fl != 0 && SystemSettings.getCurrent().scopeDiameter != 0)
			s.append(" F/"+(fl / SystemSettings.getCurrent().scopeDiameter));
		s.append((res != 0.0) ? (" Res="+res+"\"") : "");
		return s.toString(); 
	}
	
	@Override
	public String toString(){
		return String.format("%s -- %s -- %s -- %s -- %s", getDateTimeString(),profile, filter, cam, getDiaFLResString());	
	}
	
	public String getSimpleString(){
		return String.format("%s -- %s -- %s -- %s -- Frames: %s -- Histo: %s", getTimeString(),profile, filter, file,frames,histoRatio+"%");	

	}

	/**
	 * Resolves one capture-details placeholder. Date and time come from the UT middle of the
	 * capture, marked UT, or from the current time when there is no UT mid date; numbers equal to
	 * zero give an empty string. Observer, location, scope, comment and seeing come from the
	 * current settings, not from this instance's fields.
	 */
	private String getValue(ValueType type) {
		if(type == null) return "";
		
		boolean isUT = timespan.getMidDateUT() != null;
		Date date = isUT ? timespan.getMidDateUT() : new Date(); 
		switch(type){
		case PLANET:
			return profile;
		case DATE: 
			return getSettings().getDayFormatter().format(date);
		case TIME: 
			return getSettings().getTimeFormatter().format(date) + (isUT ? " UT" : "");
		case MAGNITUDE:
			return mag == 0.0 ? "" : getDoubleString(mag);
		case DIAMETER:
			return dia == 0.0 ? "" : getDoubleString(dia);
		case RESOLUTION:
			return res == 0.0 ? "" : getDoubleString(res);
		case AZIMUT:
			return az == 0.0 ? "" : getDoubleString(az);
		case ALTITUDE:
			return alt == 0.0 ? "" : getDoubleString(alt);
		case PHASE:
			return phase == 0.0 ? "" : getDoubleString(phase);
		case CM:
			return cm != null ? cm : "";
		case CAMERA:
			return cam;
		case SCOPE:
			return getSettings().scope1 != null ? getSettings().scope1 : "";
		case FLENGTH:
			return fl == 0 ? "" : fl+"mm";
		case FRATIO:
			return (getSettings().scopeDiameter > 0 && fl > 0) ? (""+(fl / getSettings().scopeDiameter)) : "";
		case OBSERVER:
			return getSettings().observer != null ? getSettings().observer : "";
		case LOCATION:
			return getSettings().location != null ? getSettings().location : "";
		case COMMENT:
			return getSettings().captureComment != null ? getSettings().captureComment : "";
		case SEEING:
			return getSettings().seeing == -1 ? "" : getSettings().seeing+"/5";
		}
		return "";
	}
	
	/**
	 * Placeholders that can be used as $NAME in the capture-details template.
	 */
	public enum ValueType{
		PLANET,DATE,TIME,MAGNITUDE,DIAMETER,RESOLUTION,AZIMUT,ALTITUDE,PHASE,CM,
		CAMERA,SCOPE,FLENGTH,FRATIO,OBSERVER,LOCATION,COMMENT,SEEING;
		
		/**
		 * Lists every placeholder as $NAME, with a trailing ', ' after the last one.
		 */
		public static String getAllValuesString(){
			StringBuffer sb = new StringBuffer();
			for(ValueType v : ValueType.values()){
				sb.append("$").append(v.name()).append(", ");
			}
			return sb.toString();
		}
		
		/**
		 * Values that only apply to planets; getCaptureDetailsString leaves them unreplaced for
		 * other profiles.
		 */
		public boolean isPlanetOnly() {
			switch(this){
				case MAGNITUDE:
				case DIAMETER:
				case RESOLUTION:
				case CM:
				case FLENGTH:
				case FRATIO:
					return true;
			default:
				return false;
			}
		}
	}


	/**
	 * Fills the capture-details template from the settings; for a profile that is not a planet,
	 * planet-only placeholders such as $DIAMETER stay in the text as written. An empty template
	 * gives an empty string.
	 */
	private String getCaptureDetailsString() {
		if(StringUtil.isEmpty(getSettings().captureDetails))
			return "";
		String s = new String(getSettings().captureDetails);
		for(ValueType type : ValueType.values()){
			// try to replace value
			if(getSettings().getCurrentProfile().isPlanet() || !type.isPlanetOnly()){
				if(s.indexOf("$"+type.name()) != -1)
					s = s.replace("$"+type.name(), getValue(type));
			}
		}
		return s;
	}

	/**
	 * Six-digit hex RGB of the filter's own color, or of the default color for that name, e.g. red
	 * 255, green 128 and blue 0 give ff8000.
	 */
	private String getFilterColor(String s) {
		Filter f = getSettings().getFilter(s);
		Color c = null;
		if(f != null && f.getColor() != null)
			c = f.getColor();
		else
			c = Filter.getDefaultColor(s);
		// convert to hex
		return String.format("%02x%02x%02x", c.getRed(),c.getGreen(),c.getBlue());
	}
}
