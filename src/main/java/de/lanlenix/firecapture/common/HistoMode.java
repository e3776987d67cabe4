/*
 * Ten histogram modes, each with a step one higher than its position, shown as "NxN", for example
 * Mode3 as "3x3".
 */
package de.lanlenix.firecapture.common;

public enum HistoMode {
    
    Mode1,
    Mode2,
    Mode3,
    Mode4,
    Mode5,
    Mode6,
    Mode7,
    Mode8,
    Mode9,
    Mode10;
    
    public static HistoMode fromIndex(int index) {
        for(HistoMode mode : VALUES) {
            if(mode.getIndex() == index) {
                return mode;
            }
        }

        // Any index outside 0 to 9 falls back to Mode2.
        return Mode2;
    }

    public int getIndex() {
        for (int i = 0; i < VALUES.length; i++) {
            if(this == VALUES[i]) {
                return i;
            }
        }
        
        return -1;
    }

    /**
     * A cached copy of values(), so the lookups do not clone the array on each call.
     */
    private static final HistoMode[] VALUES = values();

    @Override
    public String toString() {
        return getStep() + "x" + getStep();
    }

    public int getStep() {
        return getIndex() + 1;
    }
}
