/*
 * Borderless, transparent, non-focusable icon button with a Help tooltip. A click opens the given
 * page from the help folder under the working directory in the system browser.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.Images;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.swing.JButton;

public class HelpButton extends JButton {

	public HelpButton(final String htmlPage, final Rectangle bounds) {
		super();
		this.setIcon(Images.createImage("help.png"));
		this.setBounds(bounds);
		this.setBorderPainted(false);
		this.setContentAreaFilled(false);
		this.setFocusable(false);
		this.setToolTipText("Help");
		this.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent e) {
				open(htmlPage);
			}
		});
	}

	public static void open(final String htmlPage) {
		try {
			// Does nothing when the desktop cannot browse; an IOException from the launch is
			// logged, not thrown.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// new File("") resolves against the working directory, so the URI is that
				// directory's file URI followed by help/ and the page name.
				Desktop.getDesktop().browse(URI.create(new File("").toURI().toString() + "help/" + htmlPage));
			}
		} catch (final IOException e) {
			Log.logError("Could not open help page", e);
		}
	}

}
