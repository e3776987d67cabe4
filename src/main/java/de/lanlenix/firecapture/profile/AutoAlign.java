/*
 * Lists the auto-alignment modes; fromString returns NONE for any unknown or null name instead of
 * throwing.
 */
package de.lanlenix.firecapture.profile;

public enum AutoAlign {

    Planet, Surface, Star, DSO, NONE;

    public static AutoAlign fromString(String s) {
        try {
            return AutoAlign.valueOf(s);
        } catch (Exception ex) {
            return NONE;
        }
    }
}
