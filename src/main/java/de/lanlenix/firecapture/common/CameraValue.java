/*
 * Holds one camera control's setting: its value, its on/off state and, for Shutter, the exposure
 * in ms. The setting is either read live from a camera or parsed from a property string. toString
 * writes the same string format the parsing constructor reads. Other methods render the setting
 * for filenames and logs, and sorting is by control name.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.util.GuiUtil;

public class CameraValue implements Comparable<CameraValue> {
    private static final String SEP = "_";
    private static final String OFF = "off";

    public Control control;
    // can be null - so use Integer
    public Integer value;
    // true if ctrl should be enabled (with slider 0/off)
    public boolean on = true;

    public boolean onOffSupported;
    public float expInMS;

    public CameraValue(Control control, IFireCam cam) {
        this.control = control;
        updateValues(cam);
    }

    // create ctrl value object from a property string
    public CameraValue(IFireCam cam, Control control, String propertyValue) {
        this.control = control;
        onOffSupported = CamHelper.isOnOffSupported(cam, control);

        // parse value (e.g. Sharpness_off5)
        int start = control.toString().length() + SEP.length();
        if (onOffSupported) {
            on = !propertyValue.substring(start, propertyValue.length()).startsWith("off");
            if (!on) {
                start = start + OFF.length();
            }
        } else
            on = false;

        if (!control.isSwitchOnly())
            try {
                String valueStr = propertyValue.substring(start, propertyValue.length());
                value = Integer.decode(valueStr.replaceAll("off", ""));
            } catch (NumberFormatException e) {
                // ignore and get value from camera
                value = CamHelper.getValue(cam, control);
            } finally {
                // finally runs after either branch, so Shutter always gets expInMS from the final
                // value.
                if (control == Control.Shutter) {
                    // set exposure in ms
                    expInMS = cam.getShutterInMs(value);
                }
            }
    }

    /**
     * Switch-only controls return before the value read, so their value stays as it was, null on a
     * new object.
     */
    public void updateValues(IFireCam cam) {
        on = CamHelper.isEnabled(cam, control);
        onOffSupported = CamHelper.isOnOffSupported(cam, control);
        if (control.isSwitchOnly())
            return;

        value = CamHelper.getValue(cam, control);
        if (control == Control.Shutter) {
            // set exposure in ms
            expInMS = cam.getShutterInMs(value);
        }
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        // Same layout the parsing constructor reads: control name, underscore, "off" when
        // disabled, then the value if any.
        s.append(control.toString()).append(SEP).append(on ? "" : OFF);
        if (!control.isSwitchOnly())
            s.append(value == null ? "" : value.toString());

        return s.toString();
    }

    public String toFilenameString() {
        // The exposure is shown to one decimal, with any comma replaced by a dot so locale decimal
        // commas never reach a filename.
        if (control == Control.Shutter)
            return ("Exposure=" + GuiUtil.DEC_FORMAT_1.format(expInMS) + "ms").replace(',', '.');
        else
            return control.toString() + "=" + (value == null ? "" : value.toString()) + ((control.isOnOffSupported() && !on) ? "(" + OFF
                    + ")" : "");
    }

    public String toLogString(IFireCam fireCam) {
        if (control.isSwitchOnly()) {
            return control.getShortName(fireCam) + "=" + (on ? "on" : OFF);
        } else {
            return control.getShortName(fireCam) + "=" + fireCam.getValueString(control, value)
                    + ((!on && control.isOnOffSupported()) ? " (" + OFF + ")" : "");
        }
    }

    @Override
    public int compareTo(CameraValue o) {
        return control.toString().compareTo(o.control.toString());
    }
}
