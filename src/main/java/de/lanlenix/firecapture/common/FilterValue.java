/*
 * Holds camera control values and capture settings, and converts them to and from a
 * comma-separated line of key_value tokens. The parsing constructor splits the line on commas. A
 * token whose text before the first underscore names a Control becomes a CameraValue; any other
 * token is matched by key prefix against the capture settings. Controls the camera reports but the
 * line lacks then get fresh CameraValues. getValuesString writes the tokens back in camera control
 * order, then FPS, limit, timebase, ROI, image flags, file type, mono flag and packet size.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.image.ImageInfo;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;

public class FilterValue {

    private static final String TIMEBASE = "timebase";
    private static final String LIMIT = "limit";
    private static final String BINNING = "binning";
    private static final String MAX = "maxSize";
    private static final String USE16BIT = "use16Bit";
    
    private static final String TYPE = "filetype";
    
    private static final String PACKETSIZE = "packetSize";

    private static final String ROI_X = "roiX";
    private static final String ROI_Y = "roiY";
    private static final String ROI_W = "roiW";
    private static final String ROI_H = "roiH";
    
    private static final String MONO = "recordMono";

    private static final String SEP = "_";

    private static final String SPACER = ",";

    /**
     * At most one CameraValue per Control, because put replaces any earlier entry for the same
     * key.
     */
    private HashMap<Control, CameraValue> values = new HashMap<>();

    public Limit limit = null;
    
    public FileType fileType = FileType.SER;
    
    public Timebase timebase;

    /**
     * The default size is read from SystemSettings.getCurrent() each time a FilterValue is
     * created, the no-arg constructor included.
     */
    public ImageInfo imageInfo = new ImageInfo(false, false, false, SystemSettings.getCurrent().getCurrentSize());

    /**
     * 100 is also the fallback when a packetSize token fails to parse. The value is written out
     * only for cameras where isPGR is true.
     */
    public int packetSize = 100;
    
    public boolean alwaysCaptureMono = false;
    
    public FilterValue(IFireCam cam, String line) {
        StringTokenizer token = new StringTokenizer(line, SPACER);
        while(token.hasMoreTokens()) {
            String t = token.nextToken();
            // Filter parameter
            Control c = parseControl(t);
            // Tokens that match no setting key fall through every branch of parseFilterValues and
            // are dropped.
            if(c == null) {
                parseFilterValues(t);
            }
            else {
            // Camera control parameter
                values.put(c, new CameraValue(cam, c, t));
            }
        }
        // Runs after all tokens, so it fills in only the controls the line did not mention.
        initUnsetControls(cam);
    }
    
    /**
     * Leaves values empty; call initUnsetControls to get an entry for each camera control.
     */
    public FilterValue() {
    }

    public CameraValue getCameraValue(Control c) {
        return values.get(c);
    }
    
    public Collection<CameraValue> getCameraValues() {
        return values.values();
    }
    
    /**
     * Creates and stores a default entry on first use, so the updateValue methods never work on
     * null.
     */
    private CameraValue getOrCreateCameraValue(IFireCam cam, Control c) {
        if(values.get(c) == null) {
            CameraValue camValue = new CameraValue(c, cam);
            values.put(c, camValue);
        }
        
        return values.get(c);
    }
    
    public void updateValue(IFireCam cam, Control c, int value) {
        CameraValue camValue = getOrCreateCameraValue(cam, c);
        camValue.value = value;
        if(c == Control.Shutter) {
            // For the shutter, the exposure in milliseconds is also cached, as the camera converts
            // it from the raw value.
            camValue.expInMS = cam.getShutterInMs(value);
        }
    }
    public void updateValue(IFireCam cam, Control c, boolean auto) {
        CameraValue camValue = getOrCreateCameraValue(cam, c);
        camValue.on = auto;
    }
    
    public Integer getValue(Control c) {
        // Returns null when c has no entry at all.
        return values.get(c) == null ? null : values.get(c).value;
    }
    
    public boolean getEnabled(Control c) {
        return values.get(c) == null ? false : values.get(c).on;
    }
    
    public void initUnsetControls(IFireCam cam) {
        for(Control c : cam.getControls()) {
            // && binds tighter than ||, so an entry is replaced when it is missing, or when it is
            // the shutter with a null value.
            if(getCameraValue(c) == null || c == Control.Shutter && getValue(c) == null) {
                values.put(c, new CameraValue(c, cam));
            }
        }
    }
    
    public String getValuesString(IFireCam cam) {
        // Every token, including the last, ends with a comma. The StringTokenizer in the
        // constructor skips the empty trailing piece.
        StringBuffer s = new StringBuffer();
        
        for(Control c : cam.getControls()) {
            CameraValue cameraValue = getCameraValue(c);
            if(cameraValue != null) {
                s.append(cameraValue.toString()).append(SPACER);
            }
        }
        
        if(cam.supportsFixedFPS()) {
            // Written under the Control name, so on reading it back parseControl treats it as a
            // camera control, not a filter setting.
            s.append(Control.FPS.toString()).append(SEP).append(cam.getFPS()).append(SPACER);
        }

        if(limit != null) {
            s.append(LIMIT + SEP).append(limit.getDisplayString()).append(SPACER);
        }

        if(timebase != null) {
            s.append(TIMEBASE + SEP).append(timebase.name()).append(SPACER);
        }

        if(imageInfo != null) {
            s.append(ROI_X + SEP).append(imageInfo.roi.x).append(SPACER);
            s.append(ROI_Y + SEP).append(imageInfo.roi.y).append(SPACER);
            s.append(ROI_W + SEP).append(imageInfo.roi.width).append(SPACER);
            s.append(ROI_H + SEP).append(imageInfo.roi.height).append(SPACER);

            s.append(BINNING + SEP).append(imageInfo.binning).append(SPACER);
            s.append(USE16BIT + SEP).append(imageInfo.use16bit).append(SPACER);
            s.append(MAX + SEP).append(imageInfo.maxSize).append(SPACER);
        }
        
        if(fileType != null) {
            s.append(TYPE + SEP).append(fileType).append(SPACER);
        }

        s.append(MONO + SEP).append(alwaysCaptureMono).append(SPACER);

        if(cam.isPGR()) {
            s.append(PACKETSIZE + SEP).append(packetSize).append(SPACER);
        }
        
        return s.toString();
    }
    
    private Control parseControl(String t) {
        try {
            // Takes the text before the first underscore, or the whole token if it has none. For
            // example "Shutter_..." resolves to Control.Shutter. An unknown name makes valueOf
            // throw, and that yields null.
            return Control.valueOf(t.indexOf(SEP) != -1 ? t.substring(0, t.indexOf(SEP)) : t);
        }
        catch(Exception e) {
            return null;
        }
    }
    
    private void parseFilterValues(String t){
        // Dispatch is by startsWith, so a new key that is a prefix of an existing one would
        // capture that key's tokens if tested first. The current keys share no prefixes.
        if(t.startsWith(LIMIT)) {
            parseLimit(t);
        }
        else if(t.startsWith(TIMEBASE)) {
            parseTimebase(t);
        }
        else if(t.startsWith(BINNING)) {
            imageInfo.binning = parseBool(BINNING, t, false);
        }
        else if(t.startsWith(MAX)) {
            imageInfo.maxSize = parseBool(MAX, t, false);
        }
        else if(t.startsWith(TYPE)) {
            parseFileType(t);
        }
        else if(t.startsWith(USE16BIT)) {
            imageInfo.use16bit = parseBool(USE16BIT, t, false);
        }
        else if(t.startsWith(MONO)) {
            alwaysCaptureMono = parseBool(MONO, t, false);
        }
        else if(t.startsWith(PACKETSIZE)) {
            packetSize = parseInt(PACKETSIZE, t, 100);
        }
        else if(t.startsWith(ROI_X)) {
            // Negative offsets are clamped to 0, and an unparsable value also gives 0.
            imageInfo.roi.x = Math.max(0, parseInt(ROI_X, t, 0));
        }
        else if(t.startsWith(ROI_Y)) {
            imageInfo.roi.y = Math.max(0, parseInt(ROI_Y, t, 0));
        }
        else if(t.startsWith(ROI_W)) {
            imageInfo.roi.width = parseInt(ROI_W, t, 0);
            // Only a negative width becomes 200; an unparsable width stays 0.
            if(imageInfo.roi.width < 0) {
                imageInfo.roi.width = 200;
            }
        }
        else if(t.startsWith(ROI_H)) {
            imageInfo.roi.height = parseInt(ROI_H, t, 0);
            if(imageInfo.roi.height < 0) {
                imageInfo.roi.height = 200;
            }
        }
    }

    private void parseFileType(String t) {
        try {
            // If the name after "filetype_" is unknown, the file type from the current
            // SystemSettings is used.
            fileType = FileType.valueOf(t.substring(TYPE.length() + SEP.length(), t.length()));
        }
        catch(Exception e) {
            fileType = SystemSettings.getCurrent().currentFileType;
        }
    }

    private void parseTimebase(String t) {
        try {
            timebase = Timebase.valueOf(t.substring(TIMEBASE.length() + SEP.length(), t.length()));
        }
        catch(Exception e) {
            // An unknown timebase clears the field, so getValuesString leaves it out.
            timebase = null;
        }
    }
    
    private int parseInt(String key, String t, int defaultValue) {
        try {
            // Strips "key_" by length alone. For "packetSize_1500" that is 10 + 1 = 11 characters,
            // leaving "1500".
            return Integer.parseInt(t.substring(key.length() + SEP.length(), t.length()));
        }
        catch(Exception e) {
            return defaultValue;
        }
    }
    private boolean parseBool(String key, String t, boolean defaultValue) {
        int start = key.length() + SEP.length();
        try {
            // parseBoolean gives false for any text but "true", ignoring case. The catch is
            // reached only when the token is shorter than the key plus separator, as with a bare
            // "binning".
            return Boolean.parseBoolean(t.substring(start, t.length()));
        }
        catch(Exception e) {
            return defaultValue;
        }
    }

    private void parseLimit(String t) {
        // Expects "limit_<number> <type>" with a space after the number. Integer.decode accepts
        // decimal, 0x hex and leading-zero octal, so "limit_0x10 ..." gives 16. The trimmed rest
        // goes to Limit.Type.fromString, and a null type leaves limit unchanged.
        int stop = t.indexOf(" ");
        int v = Integer.decode(t.substring(LIMIT.length() + SEP.length(), stop));
        Limit.Type type = Limit.Type.fromString(t.substring(stop, t.length()).trim());
        if(type != null) {
            limit = new Limit(type, v);
        }
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }
}
