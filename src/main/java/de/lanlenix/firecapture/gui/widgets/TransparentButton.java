/*
 * Button drawn translucently. paint applies an alpha composite, and a mouse listener switches it
 * between 30% and 90% opacity as the pointer leaves or enters.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

public class TransparentButton extends JButton {

	/**
	 * Settings snapshot taken once at class load and shared with subclasses.
	 */
	protected static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	
	protected static final AlphaComposite ALPHA_LIGHT = 
		AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
	protected static final AlphaComposite ALPHA_STRONG = 
		AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
	
	/**
	 * Composite used by the next paint. It starts faint until the pointer enters.
	 */
	protected AlphaComposite alpha = ALPHA_LIGHT;
	
	public TransparentButton() {
		super("");
		
		// Not opaque, so the parent shows through wherever the button paints nothing.
		setOpaque(false);
		
		addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {}
			
			@Override
			public void mousePressed(MouseEvent e) {}
			
			@Override
			public void mouseExited(MouseEvent e) {
				alpha = ALPHA_LIGHT;
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				alpha = ALPHA_STRONG;
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {}
		});
	}
	
	@Override
	public void paint(Graphics g) {
		((Graphics2D)g).setComposite(alpha);
		super.paint(g);
	}
}
