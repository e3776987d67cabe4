/*
 * Double-buffered opaque panel that the user moves by dragging it with the mouse. A press records
 * the point, each drag shifts the panel's bounds, and release clears the point. Subclasses get the
 * current system settings, the capture instance and two small Arial fonts. setParent has to be
 * called before any drag, because each drag step repaints that component.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

public class DraggablePanel extends JPanel {

	protected static final Font FONT_10 = new Font("Arial", Font.PLAIN, 10);
	protected static final Font FONT_11 = new Font("Arial", Font.PLAIN, 11);
	
	private class DragListener implements MouseListener, MouseMotionListener {
		private Point previousPoint = null; // position unmittelbar vor dem
											// Ziehen
		public void mousePressed(MouseEvent event) {
			previousPoint = event.getPoint(); // Position bestimmen, hier beginnt
											  // das Ziehen
		}
		public void mouseReleased(MouseEvent event) {
			previousPoint = null;
		}
		public void mouseDragged(MouseEvent event) {
			Point point = event.getPoint(); // Punkt unter neuer Mausposition
			// Event points are relative to the panel, which moves with each drag, so the press
			// point stays under the cursor. Example: press at (10,10), drag event at (13,8), panel
			// moves by (3,-2).
			int dx = point.x - previousPoint.x; // Verschiebung seit dem
												// Beginn des Ziehens
			int dy = point.y - previousPoint.y;
			Rectangle bounds = getBounds(); // Größe und Position des Panels
			bounds.x += dx; // Position wird entsprechend der Mausbewegung
							// verändert
			bounds.y += dy;
			setBounds(bounds); // neuen Position setzen
			// Repainting the parent redraws the area the panel just left.
			parent.repaint(); // Neuzeichnen
		}
		
		public void mouseClicked(MouseEvent event) {}
		public void mouseEntered(MouseEvent event) {}
		public void mouseExited(MouseEvent event) {}
		public void mouseMoved(MouseEvent event) {}		
	}

	private Component parent = null;
	
	public void setParent(Component parent) {
		this.parent = parent;
	}
	
	protected SystemSettings settings;
	protected Capture capture;

	public DraggablePanel() {
		super( true ); // Double buffered
		settings = SystemSettings.getCurrent();
		capture = Capture.getInstance();
		setOpaque( true );
		DragListener dragListener = new DragListener();
		addMouseListener( dragListener );
		addMouseMotionListener( dragListener );
	}	
}
