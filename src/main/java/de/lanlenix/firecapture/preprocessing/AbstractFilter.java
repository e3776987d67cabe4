/*
 * Base class for frame filters that supplies defaults for the IFilter contract and leaves
 * per-frame pixel work, reset and the two reported numbers to subclasses. It captures the current
 * SystemSettings at construction for subclasses to read. A subclass processes a frame in
 * computeColor or computeMono and then calls done(), which passes the filter to the registered
 * listener. The default value fields print getActualValue and getMax as text, and release() just
 * calls reset().
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.plugin.IFilterListener;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.util.Properties;

import javax.swing.JButton;

public abstract class AbstractFilter implements IFilter {

	protected SystemSettings settings;
	private IFilterListener listener;

	public AbstractFilter() {
		settings = SystemSettings.getCurrent();
	}

	@Override
	public int compareTo(IFilter o) {
		// Orders filters by their toString text; the subclasses here return getName from toString,
		// so lists sort by display name.
		return this.toString().compareTo(o.toString());
	}

	@Override
	public void captureStarted() {};

	@Override
	public void captureStoped() {};

	@Override
	public boolean useValueFields() {
		return true;
	};

	@Override
	abstract public int getMax();

	@Override
	abstract public int getActualValue();

	@Override
	public String getCurrentValueLabel() {
		return Resource.getString("AbstractFilter.current");
	}

	@Override
	public String getMaxValueLabel() {
		return Resource.getString("AbstractFilter.threshold");
	}

	@Override
	public String getCurrentValue() {
		return String.valueOf(getActualValue());
	}

	@Override
	public String getMaxValue() {
		return String.valueOf(getMax());
	}

	@Override
	public boolean isNullFilter() {
		return false;
	}
	@Override
	public boolean supportsColor() {
		return true;
	}
	@Override
	public boolean supportsMono() {
		return true;
	}

	@Override
	public void registerFilterListener(IFilterListener filterListener) {
		// Only one listener is held, so a later registration replaces the earlier one.
		this.listener = filterListener;
	}

	@Override
	public void release() {
		reset();
	}
	
	abstract public void computeColor(int[] rgbPixels, Rectangle imgSize, CamInfo currentCam);
	abstract public void computeMono(byte[] bytePixels, Rectangle imgSize, CamInfo currentCam);

	abstract public void reset();

	protected void done() {
		// If no listener is registered, a finished frame is simply not reported.
		if(listener != null)
			listener.filterDone(this);
	}
	
	@Override
	public void setReference(int[] rgbPixels, byte[] rawPixels) {
	}

	@Override
	public boolean processEarly() {
		return false;
	}
	@Override
	public JButton getButton() {
		return null;
	}
	@Override
	public void filterChanged(String prevFilterGroup, String filterGroup) {}
	
	@Override
	public String getInterfaceVersion() {
		return "1.1";
	}
	
	@Override
	public String getFilenameAppendix() {
		return null;
	}
	
	@Override
	public boolean useSlider() {
		return true;
	}
	
	@Override
	public void appendToLogfile(Properties props) {};
	
	public void activated() {}
}
