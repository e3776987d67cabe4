/*
 * Names the parts that can make up capture filenames and folder names, each with a localized
 * label. The settings store an ordered selection as a separated string that parseList turns back
 * into constants. getSortedFilenameProperties puts the user's selection ahead of the remaining
 * defaults.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum FileProperties {
    PROFILE, FILTER, DATE, TIME, 
    UT,
    RGBCOUNT, FILTERCOUNT, 
    CAPTURECOUNT,
    CAMERA, GAIN, EXPOSURE, GAMMA, DEBAYER;

    /**
     * Builds a new array on each call, so callers may change it. FILTERCOUNT is a folder-only
     * choice and is absent here.
     */
    public static FileProperties[] filenameProperties() {
        return new FileProperties[] { TIME, PROFILE, FILTER, DATE, UT, CAMERA, GAIN, EXPOSURE, GAMMA, CAPTURECOUNT,RGBCOUNT, DEBAYER };
    }

    public static FileProperties[] folderProperties() {
        return new FileProperties[] { PROFILE, FILTERCOUNT, RGBCOUNT };
    }

    /**
     * Configured properties come first in their stored order, then every default not already
     * present, in default order. Example: configured [FILTER, DATE] gives FILTER, DATE, TIME,
     * PROFILE, UT, and so on.
     */
    public static List<FileProperties> getSortedFilenameProperties() {
        List<FileProperties> res = new ArrayList<FileProperties>();
        res.addAll(SystemSettings.getCurrent().getFilenameProperties());
        for (FileProperties p : FileProperties.filenameProperties()) {
            if (!res.contains(p))
                res.add(p);
        }
        return res;
    }

    @Override
    public String toString() {
        switch (this) {
        case PROFILE:
            return Resource.getString("FileProperties.Target");

        case FILTER:
            return Resource.getString("FileProperties.Filter");

        case DATE:
            return Resource.getString("FileProperties.Date");

        case TIME:
            return Resource.getString("FileProperties.Time");

        case UT:
            return Resource.getString("FileProperties.UseUT");

        case RGBCOUNT:
            return Resource.getString("FileProperties.RGBCounter");

        case FILTERCOUNT:
            return Resource.getString("FileProperties.FilterCounter");

        case CAPTURECOUNT:
            return Resource.getString("FileProperties.CaptureCounter");

        case CAMERA:
            return Resource.getString("FileProperties.CamModel");

        case GAIN:
            return Resource.getString("FileProperties.Gain");

        case EXPOSURE:
            return Resource.getString("FileProperties.Exposure");

        case GAMMA:
            return Resource.getString("FileProperties.Gamma");

        case DEBAYER:
            return Resource.getString("FileProperties.DebayerAlgorithm");

        }
        return super.toString();
    }

    /**
     * Empty input gives a fresh copy of defaults, or an empty list when defaults is null. Stored
     * text such as "DATE_TIME" splits on underscores into DATE and TIME, which works because no
     * constant name contains an underscore.
     */
    public static List<FileProperties> parseList(String input, FileProperties[] defaults) {
        List<FileProperties> coll = new ArrayList<FileProperties>();
        if (StringUtil.isEmpty(input)) {
            if (defaults != null)
                coll.addAll(Arrays.asList(defaults));
            return coll;
        }

        // fall back to underscore as separator if the list contains no comma
        String sep = input.indexOf(",") == -1 ? "_" : ",";

        // Unknown names are skipped silently and duplicates are kept, so the result can be shorter
        // than the number of separated parts.
        for (String s : input.split(sep)) {
            try {
                FileProperties prop = FileProperties.valueOf(s);
                coll.add(prop);
            } catch (Exception e) {
            }
        }

        return coll;
    }

}
