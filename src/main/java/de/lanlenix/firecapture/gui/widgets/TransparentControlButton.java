/*
 * Telescope direction button that drives the current autoguider while held: pressing starts a move
 * and releasing stops it. The settings decide whether the move is a MoveAxis slew at a rate or a
 * timed pulse guide, and Ctrl picks the alternative rate or time. The button's direction passes
 * through the RA/DEC flip settings before reaching the scope.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.log.Log;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class TransparentControlButton extends TransparentButton {
	
	IAutoguider.Direction direction;
	
	public TransparentControlButton(IAutoguider.Direction direction) {
		
		this.direction = direction;
		
		// Added beside the listener from TransparentButton, and both run, so the hover handlers
		// here repeat the alpha change and also refresh the tooltip.
		addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (SETTINGS.autoguider == null)
					return;
				
				SETTINGS.autoguider.stopSlewing(getSlewDirection());
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				IAutoguider scope = SETTINGS.autoguider;
				if (scope == null)
					return;
				
				// Any failure while starting the move, including an unchecked error, stops slewing
				// in the flipped direction.
				try {
					if (SETTINGS.autoguiderPreferMoveAxis()) {
						// The rate is looked up for the button's own direction. The null locale
						// turns off localization, so 0.5 prints as 0.50 with a dot.
						double rate = scope.getSlewRate(direction, e.isControlDown());
						setToolTipText(String.format(null, "MoveAxis %s with a rate of %.2f deg/sec", 
								new Object[]{direction.toString(), rate}));
						scope.moveAxis(getSlewDirection(), rate);
					} else {
						long time = SETTINGS.autoguider.getSlewTime(direction, e.isControlDown());
						setToolTipText(String.format("Move %s with %d ms duration", direction.toString(), time));
						scope.pulseGuide(getSlewDirection(), time);
					}
					Log.logInfo("Scope button " + getSlewDirection().toString() + " pressed");
				} catch (Throwable ex) {
					// exception occurred, stop scope !
					scope.stopSlewing(getSlewDirection());
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				alpha = ALPHA_LIGHT;
				setToolTipText(computeToolTip(e.isControlDown()));
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				alpha = ALPHA_STRONG;
				setToolTipText(computeToolTip(e.isControlDown()));
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {}
		});
	}
	
	public String computeToolTip(boolean isCtrlDown) {
		
		if (SETTINGS.autoguider == null)
			return null;
		
		IAutoguider.Direction d = getSlewDirection();
		
		if (SETTINGS.autoguiderPreferMoveAxis()) {
			double rate = SETTINGS.autoguider.getSlewRate(d, isCtrlDown);
			return String.format(null, "MoveAxis %s with a rate of %.2f deg/sec", 
					new Object[]{d.toString(), rate});
		} else {
			long time = SETTINGS.autoguider.getSlewTime(d, isCtrlDown);
			return String.format("Move %s with %d ms duration", d.toString(), time);
		}
	}

	public IAutoguider.Direction getSlewDirection() {
		switch(direction) {
		// Example: a NORTH button with autoguiderFlipDEC set sends SOUTH. Any other constant
		// yields null.
		case NORTH: return (SETTINGS.autoguiderFlipDEC) ? IAutoguider.Direction.SOUTH : IAutoguider.Direction.NORTH; 
		case SOUTH: return (SETTINGS.autoguiderFlipDEC) ? IAutoguider.Direction.NORTH : IAutoguider.Direction.SOUTH;
		case EAST: return (SETTINGS.autoguiderFlipRA) ? IAutoguider.Direction.WEST : IAutoguider.Direction.EAST;
		case WEST: return (SETTINGS.autoguiderFlipRA) ? IAutoguider.Direction.EAST : IAutoguider.Direction.WEST;
		default: return null;
		}
	}

}
