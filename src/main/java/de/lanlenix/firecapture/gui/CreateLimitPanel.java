/*
 * A row of controls for entering a capture limit: a number field, a unit choice of seconds,
 * minutes, frames or MB, an OK button and an optional all-RGB checkbox. Each key release parses
 * the text again and enables OK only when it yields a Limit. OK hides the given popup menu, builds
 * the Limit again and passes it to the owner with update true, or shows an error dialog.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.Limit.Type;
import de.lanlenix.firecapture.gui.widgets.TextField;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

public class CreateLimitPanel extends JPanel {

	/**
	 * Kept as a field so isRGBSelected can read it after construction.
	 */
	final JCheckBox rgb = new JCheckBox(Resource.getString("CreateLimitPanel.setForAllRGB"));
	
	public CreateLimitPanel(final ILimitListener owner,
							final JPopupMenu menu,
							boolean showRGB) {

		setLayout(GuiUtil.createFormLayout(10,1));
		setBorder(BorderFactory.createEmptyBorder(15, 5, 5, 5));
		
		JLabel lblLimit = new JLabel(Resource.getString("CreateLimitPanel.enterNewLimit"));
		
		add(lblLimit, 
				new CellConstraints(1,1, CellConstraints.RIGHT, CellConstraints.CENTER));
		
		final TextField limitTextField = new TextField();
		limitTextField.setColumns(5);
		add(limitTextField,
				new CellConstraints(3,1));
		
		
		final JRadioButton bSec = new JRadioButton(Resource.getString("CreateLimitPanel.Seconds"), true);
		final JRadioButton bMin = new JRadioButton(Resource.getString("CreateLimitPanel.Minutes"));
		final JRadioButton bFrames = new JRadioButton(Resource.getString("CreateLimitPanel.Frames"));
		final JRadioButton bMB = new JRadioButton(Resource.getString("CreateLimitPanel.MB"));

		ButtonGroup g = new ButtonGroup();
		 
		g.add(bSec);
		g.add(bMin);
		g.add(bFrames);
		g.add(bMB);
		
		add(bSec, new CellConstraints(5,1));
		add(bMin, new CellConstraints(7,1));
		add(bFrames, new CellConstraints(9,1));
		add(bMB, new CellConstraints(11,1));

		add(new JLabel("    "), new CellConstraints(13,1));
		
		final JButton okButton = new JButton(Resource.getString("CreateLimitPanel.OK"));
		// Disabled at first because the empty field never parses.
		okButton.setEnabled(false);
		
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The menu is hidden before validation, so an invalid entry closes it too.
				menu.setVisible(false);
				
				// MB is the fallback when none of the other three buttons is selected.
				Type type = 
					bSec.isSelected() ? Type.SECONDS : 
						bFrames.isSelected() ? Type.FRAMES : 
							bMin.isSelected() ? Type.MINUTES:
									Type.MB;
				
				Limit limit = createLimit(limitTextField.getText(), type);

				if (limit != null)
					owner.setNewLimit(limit, rgb.isSelected(), true);
				else
					JOptionPane.showMessageDialog(GuiUtil.getRoot(), Resource.getString("CreateLimitPanel.invalidLimit"));
			}
		});
		
		add(okButton, new CellConstraints(15,1));

		// Shown only if the caller asks and the current settings use an RGB sequence with an RGB
		// filter.
		rgb.setVisible(showRGB && SystemSettings.getCurrent().useRgbSequence && SystemSettings.getCurrent().currentFilter.isRGB());
		add(rgb, 
				new CellConstraints(17,1, CellConstraints.RIGHT, CellConstraints.CENTER));		
		
		limitTextField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {}

			@Override
			public void keyReleased(KeyEvent e) {
				Type type = 
					bSec.isSelected() ? Type.SECONDS : 
						bFrames.isSelected() ? Type.FRAMES : 
							bMin.isSelected() ? Type.MINUTES:
									Type.MB;
				okButton.setEnabled(createLimit(limitTextField.getText(), type) != null);
				
			}

			@Override
			public void keyPressed(KeyEvent e) {}
		});
		
	}

	public boolean isRGBSelected() {
		return rgb.isSelected();
	}
	
	/**
	 * Any exception from parsing or from the Limit constructor gives null. For example, "12" gives
	 * a limit of 12, while "", "1.5" or "12a" give null.
	 */
	private Limit createLimit(String limit, Type type) {
		try {
			return new Limit(type, Integer.parseInt(limit));
		} 
		catch (Throwable e) {
			return null;
		}
	}

}
