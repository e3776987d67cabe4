package com.apple.eawt;

import java.awt.Image;
import java.awt.Taskbar;

/**
 * Stand-in for Apple's com.apple.eawt.Application (macOS only, not served): the dock icon is set
 * through java.awt.Taskbar where the platform supports it.
 */
public class Application {

	private static final Application APPLICATION = new Application();

	public static Application getApplication() {
		return APPLICATION;
	}

	public void setDockIconImage(Image image) {
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))
			Taskbar.getTaskbar().setIconImage(image);
	}
}
