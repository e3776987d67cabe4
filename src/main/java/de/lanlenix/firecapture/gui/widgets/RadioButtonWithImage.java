/*
 * Puts a radio button at the left and an image beside it in one panel. The panel hands the button
 * to ButtonGroups and takes its action listeners. A click on the image goes through doClick, so it
 * reaches the same listeners as a click on the button.
 */
package de.lanlenix.firecapture.gui.widgets;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Radio button followed by an image. A click on the image selects the radio button as well.
 */
public class RadioButtonWithImage extends JPanel {

	private final JRadioButton radioButton = new JRadioButton();
	private final JLabel imageLabel;

	public RadioButtonWithImage(ImageIcon image) {
		super(new BorderLayout());
		// Not opaque, so the parent's background shows through.
		setOpaque(false);
		radioButton.setOpaque(false);
		imageLabel = new JLabel(image);
		imageLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Skipped when disabled or already selected, so a click on the image never fires
				// an action without a change.
				if (radioButton.isEnabled() && !radioButton.isSelected()) {
					radioButton.doClick();
				}
			}
		});
		add(radioButton, BorderLayout.WEST);
		add(imageLabel, BorderLayout.CENTER);
	}

	public void addToButtonGroup(ButtonGroup group) {
		group.add(radioButton);
	}

	public void addActionListener(ActionListener l) {
		radioButton.addActionListener(l);
	}

	public boolean isSelected() {
		return radioButton.isSelected();
	}

	public void setSelected(boolean selected) {
		radioButton.setSelected(selected);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// Set on both children so the text shows over whichever part the pointer is on.
		radioButton.setToolTipText(text);
		imageLabel.setToolTipText(text);
	}
}
