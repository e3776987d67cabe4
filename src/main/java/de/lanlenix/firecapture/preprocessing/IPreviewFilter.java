package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.plugin.IFilter;

/**
 * An IFilter that also reports whether it needs a preview image.
 */
public interface IPreviewFilter
		extends IFilter {
    /**
    * Whether this filter needs a preview image.
    */	
	boolean preview();
}
