/*
 * Preview frame-rate choices, each carrying a frames-per-second value. MAX carries 0 and is shown
 * as "MAX".
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.util.Images;

import javax.swing.ImageIcon;

public enum PreviewRate {
    FPS_1(1),
    FPS_2(2),
    FPS_3(3),
    FPS_5(5),
    FPS_10(10),
    FPS_15(15),
    FPS_30(30),
    FPS_60(60),
    MAX(0);
    private int fps;
    PreviewRate(int fps){
        this.fps = fps;
    }
    @Override
		public String toString() {
			return this == MAX ? "MAX" : getFPS() + " FPS";
		}
    public int getFPS(){
        return fps;
    }

    /**
     * Expects a constant name such as "FPS_10"; null or any unknown text gives MAX.
     */
    public static PreviewRate fromString(String property) {
        try {
            return valueOf(property);
        }
        catch(Exception e) {
        }
        
        return MAX;
    }

    public ImageIcon getIcon() {
        return Images.FPS;
    }
}
