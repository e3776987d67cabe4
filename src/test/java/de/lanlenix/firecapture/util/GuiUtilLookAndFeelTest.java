package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

/** Runs under a display (xvfb-run -a). */
class GuiUtilLookAndFeelTest {

	/**
	 * Substance 7.3 on Java 17 needs the stand-ins for AWTUtilities and the metal resource bundle;
	 * without them no skin is set and the first frame fails.
	 */
	@Test
	void dayAndNightSkinsOpenAFrame() throws Exception {
		for (boolean night : new boolean[] { false, true }) {
			SwingUtilities.invokeAndWait(() -> {
				JFrame.setDefaultLookAndFeelDecorated(true);
				GuiUtil.useNightMode(night);
				JFrame frame = new JFrame();
				frame.setSize(200, 100);
				frame.setVisible(true);
				assertNotNull(SubstanceLookAndFeel.getCurrentSkin(frame.getRootPane()));
				assertTrue(frame.isShowing());
				frame.dispose();
			});
		}
	}
}
