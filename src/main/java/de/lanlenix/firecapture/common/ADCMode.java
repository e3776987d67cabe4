package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.bundle.Resource;

/**
 * Lists the ADC tuning modes with localized names, and which features each mode allows. Every mode
 * except EDGE_TINGE supports the ADC window, and only CLASSIC and ADVANCED support COG.
 */
public enum ADCMode {
    CLASSIC, ADVANCED, OUTLINE, EDGE_TINGE;

    @Override
    public String toString() {
        switch (this) {
        case CLASSIC:
            return Resource.getString("Toolbar.adcTuningCentre");
        case ADVANCED:
            return Resource.getString("Toolbar.adcTuningAdvanced");
        case OUTLINE:
            return Resource.getString("Toolbar.adcTuningLimb");
        case EDGE_TINGE:
            return Resource.getString("Toolbar.adcTuningEdgeTinge");
        }
        return null;
    }

    public boolean supportsADCWindow() {
        return this != EDGE_TINGE;
    }

    public boolean supportsCOG() {
        return this == CLASSIC || this == ADVANCED;
    }
    
}
