/*
 * Maps a processor class to tuning values: save and camera priorities, an alignment boost, a
 * histogram mode, a preview rate and a pick from a data-rate array. Each getter tests QUAD, then
 * DUAL, and gives NONE the same value as SINGLE.
 */
package de.lanlenix.firecapture.common;

public enum ProcessorType {
    NONE,
    QUAD,
    DUAL,
    SINGLE;

    public String toString() {
        switch (this) {
            case QUAD:
                return "QuadCore";
            case DUAL:
                return "DualCore";
            case SINGLE:
                return "SingleCore";
        }

        return "";
    }

    public int getSavePrio() {
        return this == QUAD ? 5 : (this == DUAL ? 7 : 10);
    }

    public int getCamPrio() {
        return this == QUAD ? 3 : (this == DUAL ? 4 : 8);
    }

    public int getAlignmentBoost() {
        return this == QUAD ? 2 : (this == DUAL ? 3 : 4);
    }

    public HistoMode getHistoMode() {
        return this == QUAD ? HistoMode.Mode4 : (this == DUAL ? HistoMode.Mode5 : HistoMode.Mode6);
    }

    public PreviewRate getPreviewRate() {
        return this == QUAD ? PreviewRate.FPS_30 : (this == DUAL ? PreviewRate.FPS_15 : PreviewRate.FPS_5);
    }

    /**
     * QUAD and DUAL read fixed indices, so the array needs at least six entries; NONE and SINGLE
     * take the last entry.
     */
    public Object getDataRate(Object[] dataRates) {
        return this == QUAD ? dataRates[4] : (this == DUAL ? dataRates[5] : dataRates[dataRates.length - 1]);
    }
}
