/*
 * Picks progress-text colors that contrast with the bar's own colors. It falls back to the basic
 * UI defaults when a color is unset.
 */
package de.lanlenix.firecapture.gui.widgets;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

public class WaitDialogProgressBarUI extends BasicProgressBarUI {
	
    @Override
    protected Color getSelectionForeground() {
        if (progressBar.getForeground() != null) {
            return getSelectionColor(progressBar.getForeground());
        }
        return super.getSelectionForeground();
    }

    @Override
    protected Color getSelectionBackground() {
        if (progressBar.getBackground() != null) {
            return getSelectionColor(progressBar.getBackground());
        }
        return super.getSelectionBackground();	
    }

    private Color getSelectionColor(Color c) {
        // A channel sum above 384 means an average above 128. So (200,200,200), summing to 600,
        // gets black text, and (0,0,128) gets dimmed white.
        return c.getRed() + c.getGreen() + c.getBlue() > 384 ? Color.black : Color.white.darker();
    }
}
