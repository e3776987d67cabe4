package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.log.Log;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.lang.reflect.Method;

/**
 * Hooks the macOS application menu into the program. The quit entry calls the given method on the
 * target; that method ends the program itself when it agrees to quit, so if it returns, the quit
 * request is cancelled.
 */
public class OSXAdapter {

	public static void setQuitHandler(final Object target, final Method quitHandler) {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			return;
		}
		Desktop.getDesktop().setQuitHandler(new QuitHandler() {
			@Override
			public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
				try {
					quitHandler.invoke(target);
				} catch (Exception ex) {
					Log.logError("OSXAdapter quit handler", ex);
				}
				response.cancelQuit();
			}
		});
	}
}
