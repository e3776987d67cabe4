/*
 * Runs an autoguider calibration: a modal OK/Cancel dialog lets the user pick the RA or DEC axis
 * and adjust a duration in milliseconds. Meanwhile a background thread keeps moving the mount one
 * way and then the other along the chosen axis for that duration. The panel and the worker share
 * the RA radio button and both spinners, so a change in the dialog applies from the worker's next
 * cycle. Closing the dialog stops the loop by emptying a shared list, and choosing Cancel restores
 * the spinner values read before the dialog opened.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

public class CalibrateAutoguiderDialog {
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	/**
	 * Builds the calibration form; r is created by the caller so the worker thread can read which
	 * axis is selected.
	 */
	private static JPanel createPanel(final JSpinner raSpinner, final JSpinner decSpinner, final JRadioButton r) {
		JPanel calibratePanel = new JPanel();
		calibratePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		FormLayout l = GuiUtil.createFormLayout(4, 3);

		l.setColumnSpec(3, ColumnSpec.decode("70dlu"));
		l.setColumnSpec(4, ColumnSpec.decode("30dlu"));
		l.setColumnSpec(5, ColumnSpec.decode("80dlu"));
		l.setColumnSpec(7, ColumnSpec.decode("80dlu"));

		l.setRowSpec(1, RowSpec.decode("50dlu"));
		l.setRowSpec(2, RowSpec.decode("20dlu"));
		l.setRowSpec(6, RowSpec.decode("20dlu"));

		calibratePanel.setLayout(l);
		JLabel label = new JLabel(Images.INFO_BIG);
		calibratePanel.add(label, new CellConstraints(1, 1, CellConstraints.LEFT, CellConstraints.TOP));

		JTextArea textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		textArea.setText(Resource.getString("OptionsDialog.guiderCalibrateInfo"));
		calibratePanel.add(textArea, new CellConstraints(3, 1, 6, 1, CellConstraints.FILL, CellConstraints.FILL));

		ButtonGroup bg = new ButtonGroup();

		final String ra = "RA     (%sms)";
		final String dec = "DEC   (%sms)";

		// Labels show the spinner value, e.g. 300 gives "RA     (300ms)"; they are refreshed only
		// by the plus and minus buttons.
		r.setText(String.format(ra, raSpinner.getValue()+""));
		final JRadioButton d = new JRadioButton(String.format(dec, decSpinner.getValue()+""), false);

		r.setFont(r.getFont().deriveFont(14f));
		d.setFont(r.getFont().deriveFont(14f));

		bg.add(r);
		bg.add(d);

		calibratePanel.add(r, new CellConstraints(3, 3));
		calibratePanel.add(d, new CellConstraints(3, 5));

		JButton plus = new JButton(Images.PLUS);
		plus.setToolTipText("Hold down CTRL key to increase in bigger steps");
		JButton minus = new JButton(Images.MINUS);
		minus.setToolTipText("Hold down CTRL key to decrease in bigger steps");

		plus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Both buttons act only on the spinner of the selected axis.
				JSpinner spinner = r.isSelected() ? raSpinner : decSpinner;
				SpinnerNumberModel model = ((SpinnerNumberModel)spinner.getModel());
				// getNextValue yields null past the maximum, which skips the update; with CTRL the
				// value becomes current plus 50 and is then checked against the maximum, e.g. 980
				// with maximum 1000 gives 1030 and is rejected, not clamped.
				Integer value = (Integer)model.getNextValue();

				if((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
					value = ((Integer)spinner.getModel().getValue()) + 50;
				}

				if(value != null && value <= (Integer)model.getMaximum()) {
					spinner.setValue(value);
					(r.isSelected() ? r : d).setText(String.format(r.isSelected() ? ra : dec, value+""));
				}
			}
		});

		minus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JSpinner spinner = r.isSelected() ? raSpinner : decSpinner;
				SpinnerNumberModel model = ((SpinnerNumberModel)spinner.getModel());
				Integer value = (Integer)model.getPreviousValue();

				if((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
					value = ((Integer)spinner.getModel().getValue()) - 50;
				}

				// Only results above zero are accepted, e.g. 40 with CTRL gives -10 and nothing
				// changes; the model's minimum is not consulted here.
				if(value != null && value > 0) {
					spinner.setValue(value);
					(r.isSelected() ? r : d).setText(String.format(r.isSelected() ? ra : dec, value+""));
				}
			}
		});

		calibratePanel.add(plus, new CellConstraints(5, 3, 1, 3));
		calibratePanel.add(minus, new CellConstraints(7, 3, 1, 3));

		return calibratePanel;
	}

	/**
	 * Requires an initialized autoguider and blocks the caller until the dialog is closed.
	 */
	public static void calibrate(OptionsDialog optionsDialog, JSpinner raSpinner, JSpinner decSpinner) {
		if(SETTINGS.autoguider == null) {
			GuiUtil.showInformation("You need to initialize the telescope interface first");
			return;
		}

		final JRadioButton r = new JRadioButton("", true);

		JPanel calibratePanel = createPanel(raSpinner, decSpinner, r);

		Number originalValueRA = (Number)raSpinner.getValue();
		Number originalValueDEC = (Number)decSpinner.getValue();

		// Serves as the stop flag for the worker: a non-empty list means keep cycling.
		final List<String> run = new ArrayList<String>();
		run.add("run");

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while(!run.isEmpty()) {
					try {
						// Axis and duration are re-read each cycle; RA starts EAST, DEC starts
						// NORTH, and the second move uses the direction returned by swap().
						IAutoguider.Direction d = r.isSelected() ? IAutoguider.Direction.EAST : IAutoguider.Direction.NORTH;
						Integer slewTime = (Integer)(r.isSelected() ? raSpinner.getValue() : decSpinner.getValue());

						SETTINGS.autoguider.informCorrectionStarted(d);
						// In pulse mode the thread sleeps for the pulse length so the next move
						// waits for it; otherwise the axis moves at the guider slew rate for
						// slewTime and is then stopped.
						if(SETTINGS.autoguiderUsePulseGuide) {
							SETTINGS.autoguider.pulseGuide(d, slewTime);
							Thread.sleep(slewTime);
						} else {
							SETTINGS.autoguider.moveAxis(d, SETTINGS.autoguider.getAutoguiderSlewRate(d));
							Thread.sleep(slewTime);
							SETTINGS.autoguider.stopSlewing(d);
						}
						SETTINGS.autoguider.informCorrectionEnded(d);

						// Pauses 500 ms between the two moves and between cycles.
						Thread.sleep(500);

						d = d.swap();

						SETTINGS.autoguider.informCorrectionStarted(d);
						if(SETTINGS.autoguiderUsePulseGuide) {
							SETTINGS.autoguider.pulseGuide(d, slewTime);
							Thread.sleep(slewTime);
						} else {
							SETTINGS.autoguider.moveAxis(d, SETTINGS.autoguider.getAutoguiderSlewRate(d));
							Thread.sleep(slewTime);
							SETTINGS.autoguider.stopSlewing(d);
						}
						SETTINGS.autoguider.informCorrectionEnded(d);

						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.start();

		if(JOptionPane.showConfirmDialog(optionsDialog, calibratePanel,
				"Autoguider calibration", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) ==
					JOptionPane.CANCEL_OPTION) {
			// Only Cancel restores the values; OK or closing the window keeps the adjusted
			// durations.
			raSpinner.setValue(originalValueRA);
			decSpinner.setValue(originalValueDEC);
		}

		// The worker sees the empty list only after finishing its current cycle; it is not joined,
		// so moves may still run after this returns.
		run.clear();
	}
}
