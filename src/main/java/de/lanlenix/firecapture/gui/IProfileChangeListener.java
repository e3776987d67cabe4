/*
 * Defines the callback made with the new CaptureProfile when the active capture profile changes.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.profile.CaptureProfile;

public interface IProfileChangeListener
{
    void profileChanged(CaptureProfile profile);
}
