/*
 * Lists the fields a capture log can contain. toString gives each field a label from the resource
 * bundle, and parseList turns a stored list of constant names back into fields, falling back to a
 * given default set when the list is empty.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum LogfileProperties {
    CAMERA, 
    FILTER, 
    PROFILE, 
    DIAM, MAG, ALTITUDE, AIRMASS, CM,
    FL, RES, 
    FILE, 
    DATE, 
    START, MID, END, DURATION, 
    FRAMES, 
    FILETYPE, LIMIT, 
    BINNED, BITDEPTH, DEBAYER, AVI, 
    ROI, 
    FPS, EXPOSURE, GAIN, CONTROLS, TEMP, 
    HISTO, HISTOMIN, HISTOMAX, NOISE, eADU, 
    ALIGN, PREFILTER, TIMESTAMP, ROI_OFFSETS,
    OBS, LOC, SCOPE, COMMENT;
    
    /**
     * Leaves out ALIGN, PREFILTER, TIMESTAMP and ROI_OFFSETS, which appear only when listed
     * explicitly.
     */
    public static final LogfileProperties[] Default = {
        CAMERA, FILTER, PROFILE, DIAM, MAG, ALTITUDE, AIRMASS, CM, FL, RES,   
        FILE, DATE, 
        START, MID, END, DURATION,  
        FRAMES, FILETYPE, LIMIT, 
        BINNED, BITDEPTH, DEBAYER, AVI, 
        ROI, FPS, EXPOSURE, GAIN, CONTROLS, TEMP, 
        HISTO, HISTOMIN, HISTOMAX, NOISE, eADU, 
          OBS, LOC, SCOPE, COMMENT};
        
    /**
     * Returns a display label, not the constant name. Lists meant for parseList must therefore be
     * stored with name(), because valueOf rejects these labels. eADU and ROI_OFFSETS use fixed
     * text instead of bundle keys.
     */
    public String toString() {
        switch(this) {
        case CAMERA: return Resource.getString("LogfileProperties.Cam");
        case FILTER: return Resource.getString("LogfileProperties.Filter");
        case PROFILE: return Resource.getString("LogfileProperties.Target");
        case DIAM: return Resource.getString("LogfileProperties.EphemsDia");
        case MAG: return Resource.getString("LogfileProperties.EphemsMag");
        case ALTITUDE: return Resource.getString("LogfileProperties.EphemsAltitude");
        case AIRMASS: return Resource.getString("LogfileProperties.EphemsAirmass");
        case CM: return Resource.getString("LogfileProperties.EphemsCM");
        case FL: return Resource.getString("LogfileProperties.EffFL");
        case RES: return Resource.getString("LogfileProperties.Res");
        case FILE: return Resource.getString("LogfileProperties.Filename");
        case DATE: return Resource.getString("LogfileProperties.Date");
        case START: return Resource.getString("LogfileProperties.TimeStart");
        case MID: return Resource.getString("LogfileProperties.TimeMid");
        case END: return Resource.getString("LogfileProperties.TimeEnd");
        case DURATION: return Resource.getString("LogfileProperties.Duration");
        case FRAMES: return Resource.getString("LogfileProperties.FrameCount");
        case FILETYPE: return Resource.getString("LogfileProperties.Type");
        case LIMIT: return Resource.getString("LogfileProperties.FrameLimit");
        case BINNED: return Resource.getString("LogfileProperties.BinningInfo");
        case BITDEPTH: return Resource.getString("LogfileProperties.BitDepth");
        case DEBAYER: return Resource.getString("LogfileProperties.Debayer");
        case AVI: return Resource.getString("LogfileProperties.AVIInfo");
        case ROI: return Resource.getString("LogfileProperties.ROI");
        case FPS: return Resource.getString("LogfileProperties.FPS");
        case EXPOSURE: return Resource.getString("LogfileProperties.Exposure");
        case GAIN: return Resource.getString("LogfileProperties.Gain");
        case CONTROLS: return Resource.getString("LogfileProperties.Other");
        case TEMP: return Resource.getString("LogfileProperties.Temp");
        case HISTO: return Resource.getString("LogfileProperties.Histo");
        case HISTOMIN: return Resource.getString("LogfileProperties.HistoMin");
        case HISTOMAX: return Resource.getString("LogfileProperties.HistoMax");
        case NOISE: return Resource.getString("LogfileProperties.HistoNoise");
        case eADU: return "eADU";
        
        case ALIGN: return Resource.getString("LogfileProperties.AlignInfo");
        case PREFILTER: return Resource.getString("LogfileProperties.PrefilterInfo");
        case TIMESTAMP: return Resource.getString("LogfileProperties.Timestamp");
        case ROI_OFFSETS: return "ROI Positions";
        case OBS: return Resource.getString("LogfileProperties.Observer");
        case LOC: return Resource.getString("LogfileProperties.Location");
        case SCOPE: return Resource.getString("LogfileProperties.Scope");
        case COMMENT: return Resource.getString("LogfileProperties.Comment");
        }
        // Every current constant has a case, so this is reached only by a constant added without
        // one.
        return super.toString();
    }
    
    /**
     * Empty input returns a new list holding a copy of defaults, or an empty list when defaults is
     * null. Non-empty input that yields no valid names returns an empty list, not the defaults.
     */
    public static List<LogfileProperties> parseList(String p, LogfileProperties[] defaults) {
        List<LogfileProperties> coll = new ArrayList<>();

        if(StringUtil.isEmpty(p)) {
            if(defaults != null) {
                coll.addAll(Arrays.asList(defaults));
            }
            return coll;
        }
        
        // The list is split on commas whenever it contains one, and on underscores otherwise,
        // except the underscore inside ROI_OFFSETS.
        String sep = p.indexOf(",") == -1 ? "_(?!OFFSETS(?:_|$))" : ",";
        
        // With the underscore pattern, "CAMERA_ROI_OFFSETS_DATE" splits into CAMERA, ROI_OFFSETS
        // and DATE. The underscore before OFFSETS is kept because the lookahead sees OFFSETS
        // followed by an underscore.
        for(String s : p.split(sep)) {
            try {
                // valueOf needs the exact, case-sensitive constant name, so names with surrounding
                // spaces or unknown names are skipped without error. Duplicates are kept.
                LogfileProperties prop = valueOf(s);
                coll.add(prop);
            }
            catch(Exception e) {
            }
        }
        
        return coll;
    }
}
