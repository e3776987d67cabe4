package de.lanlenix.firecapture.ascom.telescope;

/**
 * The axes of an ASCOM mount; ascomValue is the number the driver expects for the axis.
 */
public enum TelescopeAxes {
	axisPrimary(0), axisSecondary(1), axisTertiary(2);

	public final int ascomValue;

	TelescopeAxes(int ascomValue) {
		this.ascomValue = ascomValue;
	}
}
