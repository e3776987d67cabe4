/*
 * A callback that receives a new capture limit together with an RGB flag and an update flag.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.capture.Limit;

public interface ILimitListener {

	public void setNewLimit(Limit limit, boolean rgb, boolean update);
}
