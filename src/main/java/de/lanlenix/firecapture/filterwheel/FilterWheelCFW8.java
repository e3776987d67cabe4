/*
 * Inherits all behaviour from FilterWheelHomeyer, overriding only getType to report SBIGCFW8.
 */
package de.lanlenix.firecapture.filterwheel;

public class FilterWheelCFW8 extends FilterWheelHomeyer {

	public FilterWheelCFW8(String comPort) {
		super(comPort);
	}
	
	@Override
	public FilterWheel getType() {
		return FilterWheel.SBIGCFW8;
	}
}
