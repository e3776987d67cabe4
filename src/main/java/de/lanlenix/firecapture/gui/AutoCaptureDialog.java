/*
 * Modal dialog that asks for a number of runs and a delay in seconds between runs. The Done button
 * hides it, parses both text fields into the runs and delay fields, and disposes it. Callers read
 * the results through getRuns and getDelay.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.gui.widgets.Button;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AutoCaptureDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Font FONT_11 = new Font("Arial", Font.PLAIN, 11);
	
	private JLabel runsLabel;
	private JTextField runsField;
	private JLabel lblDelayBetweenRuns;
	private JTextField delayField;

	/**
	 * Defaults kept if the dialog closes without Done, such as through the window close button.
	 * They match the fields' initial text.
	 */
	private int runs = 1;
	private int delay = 0;

	
	
	/**
	 * Constructor
	 * 
	 */
	public AutoCaptureDialog() {
		super((Frame)null);
		setTitle("Configure Auto-Capture");
		setResizable(false);
		// Being modal, setVisible(true) blocks the caller until Done hides the dialog, so the
		// getters hold the entered values once it returns.
		setModal(true);				
		
		
		setBounds(400, 300, 300, 160);
		// With no layout manager, each component is placed only by the absolute setBounds
		// coordinates below.
		getContentPane().setLayout(null);
		
		final JButton btnDone = new Button("Done");
		btnDone.setBounds(110, 100, 80, 23);
		btnDone.setFont(FONT_11);
		btnDone.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
				
				// Text is read only here. Input such as "abc", "2.5" or an empty field becomes 0,
				// while "-3" passes through unchanged as -3.
				runs = getInt(runsField);
				delay = getInt(delayField);

				dispose();
			}
		});
		getContentPane().add(btnDone);
		
		runsField = new JTextField("1");
		runsField.setFont(new Font("Arial", Font.PLAIN, 10));
		runsField.setBounds(140, 19, 50, 18);
		getContentPane().add(runsField);
		
		runsLabel = new JLabel("Number of runs:");
		runsLabel.setBounds(20, 21, 110, 14);
		getContentPane().add(runsLabel);
		
		lblDelayBetweenRuns = new JLabel("Delay between runs:");
		lblDelayBetweenRuns.setBounds(20, 60, 110, 14);
		getContentPane().add(lblDelayBetweenRuns);
		
		delayField = new JTextField("0");
		delayField.setBounds(140, 58, 50, 18);
		getContentPane().add(delayField);
		delayField.setColumns(10);
		
		JLabel lblSec = new JLabel("sec.");
		lblSec.setBounds(195, 60, 30, 14);
		getContentPane().add(lblSec);
		
	}

	private int getInt(final JTextField field) {
		try {
			return Integer.parseInt(field.getText());
		} catch (final NumberFormatException ex) {
			return 0;
		}
	}
	
	
	public int getDelay() {		
		return delay;
	}



	public int getRuns() {
		return runs;
	}

}
