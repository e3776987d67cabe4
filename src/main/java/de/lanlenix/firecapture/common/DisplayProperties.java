package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Items that can be shown as display properties, each with a localized label. PreProcessing has a
 * fixed label, and HighSpeed falls back to its constant name. parseList splits a comma list and
 * resolves each part with valueOf, so entries must match constant names exactly, not the labels.
 * Unknown or misspelt entries are skipped silently, duplicates are kept, and empty input gives an
 * empty list.
 */
public enum DisplayProperties {
    Time, Frames_Captured, Filter, Filter_Counter, Capture_Counter, FPS, Filesize, Remaining, HighSpeed,
    PreProcessing;
    
    @Override
    public String toString() {
        switch (this) {
        case Time:
            return Resource.getString("DisplayProperties.CaptureTime");
        case Frames_Captured:
            return Resource.getString("DisplayProperties.FramesCaptured");
        case Filter:
            return Resource.getString("DisplayProperties.Filter");
        case Filter_Counter:
            return Resource.getString("DisplayProperties.FilterAndCounter");
        case Capture_Counter:
            return Resource.getString("DisplayProperties.CaptureCounter");
        case FPS:
            return Resource.getString("DisplayProperties.FPS");
        case Filesize:
            return Resource.getString("DisplayProperties.Filesize");
        case Remaining:
            return Resource.getString("DisplayProperties.Remaining");
        case PreProcessing:
            return "PreProcessing (PP)";
        }
        return super.toString();
    }
    
    public static List<DisplayProperties> parseList(String input) {
        List<DisplayProperties> coll = new ArrayList<DisplayProperties>();
        if (StringUtil.isEmpty(input))
            return coll;
        
        for (String s : input.split(",")) {
            try {
                DisplayProperties prop = DisplayProperties.valueOf(s);
                coll.add(prop);
            } catch (Exception e) {}
        }
        
        return coll;
    }
}
