package de.lanlenix.firecapture.gui.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Horizontal slider with two thumbs that select a range. getValue is the lower end,
 * getUpperValue the upper end; the slider's extent holds the distance between them, so one
 * ChangeListener hears both thumbs. The thumbs cannot pass each other.
 */
public class RangeSlider extends JSlider {

	public RangeSlider(int min, int max) {
		super(min, max);
		// Starts with the full range selected.
		getModel().setRangeProperties(min, max - min, min, max, false);
	}

	@Override
	public void updateUI() {
		setUI(new RangeSliderUI(this));
		updateLabelUIs();
	}

	@Override
	public void setValue(int value) {
		int lower = getValue();
		if (lower == value) {
			return;
		}
		int upper = getUpperValue();
		int newLower = Math.max(getMinimum(), Math.min(value, upper));
		getModel().setRangeProperties(newLower, upper - newLower, getMinimum(), getMaximum(), getValueIsAdjusting());
	}

	public int getUpperValue() {
		return getValue() + getExtent();
	}

	public void setUpperValue(int value) {
		int lower = getValue();
		int newUpper = Math.min(getMaximum(), Math.max(value, lower));
		getModel().setRangeProperties(lower, newUpper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
	}

	/**
	 * Draws the track with the selected range filled and one thumb for each end. A press picks
	 * the nearer thumb; dragging moves that end only.
	 */
	private static class RangeSliderUI extends BasicSliderUI {

		private final Rectangle upperThumbRect = new Rectangle();
		private boolean dragLower;
		private boolean dragUpper;

		RangeSliderUI(RangeSlider slider) {
			super(slider);
		}

		private RangeSlider range() {
			return (RangeSlider) slider;
		}

		@Override
		protected TrackListener createTrackListener(JSlider s) {
			return new RangeTrackListener();
		}

		@Override
		protected ChangeListener createChangeListener(JSlider s) {
			return new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					calculateThumbLocation();
					slider.repaint();
				}
			};
		}

		@Override
		protected void calculateThumbSize() {
			super.calculateThumbSize();
			upperThumbRect.setSize(thumbRect.width, thumbRect.height);
		}

		@Override
		protected void calculateThumbLocation() {
			super.calculateThumbLocation();
			int x = xPositionForValue(range().getUpperValue());
			upperThumbRect.x = x - upperThumbRect.width / 2;
			upperThumbRect.y = thumbRect.y;
		}

		@Override
		public void paintTrack(Graphics g) {
			super.paintTrack(g);
			// Fill between the two thumbs.
			int cy = trackRect.y + trackRect.height / 2;
			int x1 = thumbRect.x + thumbRect.width / 2;
			int x2 = upperThumbRect.x + upperThumbRect.width / 2;
			Color c = slider.isEnabled() ? slider.getForeground() : Color.GRAY;
			g.setColor(c);
			g.fillRect(x1, cy - 2, Math.max(0, x2 - x1), 4);
		}

		@Override
		public void paintThumb(Graphics g) {
			paintOneThumb(g, thumbRect);
			paintOneThumb(g, upperThumbRect);
		}

		@Override
		public void paint(Graphics g, javax.swing.JComponent c) {
			super.paint(g, c);
			// BasicSliderUI paints the thumb only when its own (lower) rectangle is in the clip.
			Rectangle clip = g.getClipBounds();
			if (clip != null && !clip.intersects(thumbRect) && clip.intersects(upperThumbRect)) {
				paintOneThumb(g, upperThumbRect);
			}
		}

		private void paintOneThumb(Graphics g, Rectangle r) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(slider.isEnabled() ? slider.getBackground().brighter() : Color.LIGHT_GRAY);
			g2.fillRoundRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, 4, 4);
			g2.setColor(slider.isEnabled() ? Color.DARK_GRAY : Color.GRAY);
			g2.drawRoundRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3, 4, 4);
			g2.dispose();
		}

		@Override
		public void scrollByBlock(int direction) {
			moveBy(direction * Math.max(1, (slider.getMaximum() - slider.getMinimum()) / 10));
		}

		@Override
		public void scrollByUnit(int direction) {
			moveBy(direction);
		}

		/**
		 * The keyboard moves the thumb that was dragged last (the lower one at first).
		 */
		private void moveBy(int delta) {
			if (dragUpper) {
				range().setUpperValue(range().getUpperValue() + delta);
			} else {
				range().setValue(range().getValue() + delta);
			}
		}

		private class RangeTrackListener extends TrackListener {

			@Override
			public void mousePressed(MouseEvent e) {
				if (!slider.isEnabled()) {
					return;
				}
				currentMouseX = e.getX();
				currentMouseY = e.getY();
				if (slider.isRequestFocusEnabled()) {
					slider.requestFocus();
				}
				// When both thumbs sit on the same spot, the upper one is taken if the lower one
				// is at the minimum, so the pair can always be pulled apart.
				boolean inLower = thumbRect.contains(currentMouseX, currentMouseY);
				boolean inUpper = upperThumbRect.contains(currentMouseX, currentMouseY);
				if (inLower && inUpper) {
					inLower = range().getValue() > slider.getMinimum();
					inUpper = !inLower;
				}
				dragLower = inLower;
				dragUpper = !inLower && inUpper;
				if (dragLower) {
					offset = currentMouseX - thumbRect.x;
				} else if (dragUpper) {
					offset = currentMouseX - upperThumbRect.x;
				} else {
					// A press on the track moves the nearer thumb there.
					int value = valueForXPosition(currentMouseX);
					if (Math.abs(value - range().getValue()) <= Math.abs(value - range().getUpperValue())) {
						range().setValue(value);
					} else {
						range().setUpperValue(value);
					}
					return;
				}
				slider.setValueIsAdjusting(true);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!slider.isEnabled() || (!dragLower && !dragUpper)) {
					return;
				}
				currentMouseX = e.getX();
				int thumbMiddle = currentMouseX - offset + thumbRect.width / 2;
				int value = valueForXPosition(thumbMiddle);
				if (dragLower) {
					range().setValue(value);
				} else {
					range().setUpperValue(value);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragLower || dragUpper) {
					slider.setValueIsAdjusting(false);
				}
				dragLower = false;
				slider.repaint();
			}

			@Override
			public boolean shouldScroll(int direction) {
				return false;
			}
		}
	}
}
