package com.sun.awt;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;

/**
 * Stand-in for com.sun.awt.AWTUtilities, which Java 11 removed and Substance 7.3 still calls.
 * Only the members Substance calls; they hand on to Window and GraphicsDevice.
 */
public final class AWTUtilities {

	public enum Translucency {
		PERPIXEL_TRANSPARENT
	}

	private AWTUtilities() {
	}

	public static boolean isTranslucencySupported(Translucency translucency) {
		if (GraphicsEnvironment.isHeadless())
			return false;
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.valueOf(translucency.name()));
	}

	public static void setWindowShape(Window window, Shape shape) {
		window.setShape(shape);
	}
}
