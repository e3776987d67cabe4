/*
 * Builds a read-only, fixed-size dialog that shows the recorded settings of one capture held in a
 * CaptureInfo. The constructor formats the local and UT start times once, then places every label,
 * text field and check box by absolute coordinates on a null layout. All fields are non-editable
 * and all check boxes disabled, so the dialog only displays values. The info reference is kept so
 * that the "save as" button can later write the capture's info text file into a directory the user
 * picks, while the close button hides and disposes the dialog.
 */
package de.lanlenix.firecapture.gui.sessionbrowser;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class SessionInfoDialog extends JDialog
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Shared font for the centred size and histogram fields, so those values render in the same
	 * face and size.
	 */
	private static final Font	FONT_11				= new Font("Arial", 0, 11);
	/**
	 * The displayed record; the constructor may fill in its file name, and the save-as listener
	 * reads info.file from it after construction.
	 */
	private CaptureInfo			info;
	private JTextField			size;
	private JTextField			histoMin;
	private JTextField			profileField;
	private JTextField			filename;
	private JTextField			date;
	private JLabel				lblTime;
	private JTextField			time;
	private JLabel				lblFiletype;
	private JTextField			fileTypeField;
	private JTextField			cam;
	private JLabel				lblShutter;
	private JTextField			shutter;
	private JLabel				lblGain;
	private JTextField			gain;
	private JTextField			gamma;
	private JTextField			duration;
	private JTextField			frames;
	private JTextField			fps;
	private JTextField			filter;
	private JTextField			limit;
	private JTextField			histoMax;
	private JTextField			diaField;
	private JTextField			magField;
	private JLabel				lblMagnitude;
	private JTextField			resField;
	private JTextField			flField;
	private JTextField			cmField;
	private JLabel				lblDateut;
	private JTextField			dateUTField;
	private JTextField			timeUTField;
	private JLabel				lblTimeut;

	public SessionInfoDialog(CaptureInfo cInfo)
	{
		// The cast selects the JDialog(Frame) constructor among the overloaded null-accepting
		// ones, giving a dialog without an owner frame.
		super((Frame) null);
		info = cInfo;
		// a record read from session.dat holds the full file name only
		if (info.file == null && info.fullFilename != null) {
			info.setFilename(info.fullFilename);
		}

		// A missing start time yields empty strings instead of a formatting failure, which leaves
		// the date and time fields blank.
		String sDate = info.timespan.start != null ? CaptureInfo.DAY.format(info.timespan.start) : "";
		String sTime = info.timespan.start != null ? CaptureInfo.FULL_TIME.format(info.timespan.start) : "";

		// Same handling for the UT start, which is formatted with the same day and time patterns
		// as the local start.
		String sDateUT = info.timespan.startUT != null ? CaptureInfo.DAY.format(info.timespan.startUT) : "";
		String sTimeUT = info.timespan.startUT != null ? CaptureInfo.FULL_TIME.format(info.timespan.startUT) : "";
		
		// Date and time are appended after the localized prefix, separated by " - ", with a
		// closing parenthesis added at the end.
		setTitle(Resource.getString("SessionInfoDialog.titleValue") + sDate + " - " + sTime + ")");
		setResizable(false);
		// With resizing off and a null layout, every component below must get explicit bounds
		// inside this 464 by 572 area, or it will not appear.
		setBounds(400, 300, 464, 572);
		getContentPane().setLayout(null);

		JLabel lblProfile = new JLabel(Resource.getString("SessionInfoDialog.profile"));
		lblProfile.setFont(new Font("Tahoma", 0, 11));
		lblProfile.setBounds(10, 86, 60, 14);
		getContentPane().add(lblProfile);

		profileField = new JTextField();
		profileField.setBounds(70, 83, 120, 18);
		profileField.setEditable(false);
		profileField.setText(info.profile);
		getContentPane().add(profileField);
		profileField.setColumns(10);

		JLabel lblBoxSize = new JLabel(Resource.getString("SessionInfoDialog.size"));
		lblBoxSize.setBounds(10, 236, 55, 14);
		getContentPane().add(lblBoxSize);
		lblBoxSize.setFont(new Font("Tahoma", 0, 11));

		size = new JTextField();
		size.setEditable(false);
		size.setBounds(70, 233, 70, 18);
		getContentPane().add(size);
		size.setHorizontalAlignment(SwingConstants.CENTER);
		size.setFont(FONT_11);
		// Width and height are joined with an "x", so a 640 by 480 capture shows as "640x480".
		size.setText(info.width + "x" + info.height);
		size.setColumns(4);

		JLabel lblHistoMin = new JLabel(Resource.getString("SessionInfoDialog.histoMin"));
		lblHistoMin.setBounds(162, 236, 50, 14);
		getContentPane().add(lblHistoMin);
		lblHistoMin.setFont(FONT_11);

		histoMin = new JTextField();
		histoMin.setEditable(false);
		// Concatenating with an empty string turns the numeric value into its text form.
		histoMin.setText("" + info.histoMin);
		histoMin.setBounds(212, 233, 70, 18);
		getContentPane().add(histoMin);
		histoMin.setColumns(4);
		histoMin.setHorizontalAlignment(SwingConstants.CENTER);
		histoMin.setFont(FONT_11);

		JLabel lblDate = new JLabel(Resource.getString("SessionInfoDialog.date"));
		lblDate.setBounds(10, 20, 50, 14);
		getContentPane().add(lblDate);

		filename = new JTextField();
		filename.setEditable(false);
		// Shows info.file, which may have been filled from fullFilename at the top of the
		// constructor.
		filename.setText(info.file);
		filename.setColumns(10);
		filename.setBounds(70, 143, 211, 18);
		getContentPane().add(filename);

		JLabel lblFile = new JLabel(Resource.getString("SessionInfoDialog.file"));
		lblFile.setBounds(10, 146, 64, 14);
		getContentPane().add(lblFile);

		date = new JTextField();
		date.setEditable(false);
		date.setText(sDate);
		date.setBounds(70, 17, 120, 18);
		getContentPane().add(date);
		date.setColumns(10);

		lblTime = new JLabel(Resource.getString("SessionInfoDialog.time"));
		lblTime.setBounds(230, 20, 40, 14);
		getContentPane().add(lblTime);

		time = new JTextField();
		time.setEditable(false);
		time.setText(sTime);
		time.setBounds(303, 18, 90, 18);
		getContentPane().add(time);
		time.setColumns(10);

		lblFiletype = new JLabel(Resource.getString("SessionInfoDialog.type"));
		lblFiletype.setBounds(315, 146, 48, 14);
		getContentPane().add(lblFiletype);

		fileTypeField = new JTextField();
		fileTypeField.setEditable(false);
		fileTypeField.setText(info.filetype);
		fileTypeField.setBounds(364, 143, 70, 18);
		getContentPane().add(fileTypeField);
		fileTypeField.setColumns(10);

		cam = new JTextField();
		cam.setEditable(false);
		cam.setText(info.cam);
		cam.setColumns(10);
		cam.setBounds(70, 113, 211, 18);
		getContentPane().add(cam);

		JLabel lblCamera = new JLabel(Resource.getString("SessionInfoDialog.camera"));
		lblCamera.setBounds(10, 116, 50, 14);
		getContentPane().add(lblCamera);

		lblShutter = new JLabel(Resource.getString("SessionInfoDialog.shutter"));
		lblShutter.setBounds(10, 206, 46, 14);
		getContentPane().add(lblShutter);

		shutter = new JTextField();
		shutter.setHorizontalAlignment(SwingConstants.CENTER);
		shutter.setEditable(false);
		shutter.setText(info.shutter);
		shutter.setColumns(4);
		shutter.setBounds(70, 203, 70, 18);
		getContentPane().add(shutter);

		lblGain = new JLabel(Resource.getString("SessionInfoDialog.gain"));
		lblGain.setBounds(162, 206, 46, 14);
		getContentPane().add(lblGain);

		gain = new JTextField();
		gain.setHorizontalAlignment(SwingConstants.CENTER);
		gain.setEditable(false);
		// Numeric gain is converted to text by concatenation, the same pattern used for gamma,
		// frames, fps and histoMax.
		gain.setText(info.gain + "");
		gain.setColumns(4);
		gain.setBounds(212, 204, 70, 18);
		getContentPane().add(gain);

		JCheckBox chckbxAutoAlignment = new JCheckBox(Resource.getString("SessionInfoDialog.align")); //$NON-NLS-$
		// Disabled check boxes show the recorded flag without letting the user toggle it; the same
		// applies to every check box in this dialog.
		chckbxAutoAlignment.setEnabled(false);
		chckbxAutoAlignment.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxAutoAlignment.setBounds(212, 264, 113, 18);
		chckbxAutoAlignment.setSelected(info.autoAlign);
		getContentPane().add(chckbxAutoAlignment);

		JCheckBox chckbxPrefilter = new JCheckBox(Resource.getString("SessionInfoDialog.prefilter")); //$NON-NLS-$
		chckbxPrefilter.setEnabled(false);
		chckbxPrefilter.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxPrefilter.setBounds(328, 264, 97, 18);
		chckbxPrefilter.setSelected(info.usesPreFilter);
		getContentPane().add(chckbxPrefilter);

		JLabel lblGamma = new JLabel(Resource.getString("SessionInfoDialog.gamma")); //$NON-NLS-$
		lblGamma.setBounds(309, 206, 54, 14);
		getContentPane().add(lblGamma);

		gamma = new JTextField();
		gamma.setHorizontalAlignment(SwingConstants.CENTER);
		gamma.setEditable(false);
		gamma.setText(info.gamma + ""); //$NON-NLS-$
		gamma.setColumns(4);
		gamma.setBounds(364, 204, 70, 18);
		getContentPane().add(gamma);

		// Unlabelled box placed just right of the gamma field; it shows whether gamma was enabled
		// for this capture.
		JCheckBox chckbxGammaEnabled = new JCheckBox(""); //$NON-NLS-$
		chckbxGammaEnabled.setEnabled(false);
		chckbxGammaEnabled.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxGammaEnabled.setBounds(432, 203, 20, 18);
		chckbxGammaEnabled.setSelected(info.gammaEnabled);
		getContentPane().add(chckbxGammaEnabled);

		JLabel lblDuration = new JLabel(Resource.getString("SessionInfoDialog.duration"));
		lblDuration.setBounds(10, 176, 59, 14);
		getContentPane().add(lblDuration);

		duration = new JTextField();
		duration.setHorizontalAlignment(SwingConstants.CENTER);
		duration.setEditable(false);
		duration.setColumns(10);
		// The number is followed by a localized seconds suffix taken from the resource bundle.
		duration.setText(info.duration + Resource.getString("SessionInfoDialog.sec"));
		duration.setBounds(70, 173, 70, 18);
		getContentPane().add(duration);

		JLabel lblFramesCaptured = new JLabel(Resource.getString("SessionInfoDialog.frames"));
		lblFramesCaptured.setBounds(162, 176, 50, 14);
		getContentPane().add(lblFramesCaptured);

		frames = new JTextField();
		frames.setEditable(false);
		frames.setHorizontalAlignment(SwingConstants.CENTER);
		frames.setText(info.frames + "");
		frames.setColumns(10);
		frames.setBounds(212, 173, 70, 18);
		getContentPane().add(frames);

		JLabel lblFps = new JLabel(Resource.getString("SessionInfoDialog.fps")); //$NON-NLS-$
		lblFps.setBounds(317, 176, 46, 14);
		getContentPane().add(lblFps);

		fps = new JTextField();
		fps.setEditable(false);
		fps.setHorizontalAlignment(SwingConstants.CENTER);
		fps.setText(info.fps + "");
		fps.setColumns(10);
		fps.setBounds(364, 173, 70, 18);
		getContentPane().add(fps);

		JLabel lblFilter = new JLabel(Resource.getString("SessionInfoDialog.filter")); //$NON-NLS-$
		lblFilter.setBounds(315, 115, 46, 14);
		getContentPane().add(lblFilter);

		filter = new JTextField();
		filter.setEditable(false);
		filter.setText(info.filter);
		filter.setColumns(10);
		filter.setBounds(364, 113, 70, 18);
		getContentPane().add(filter);

		JLabel lblLimit = new JLabel(Resource.getString("SessionInfoDialog.limit")); //$NON-NLS-$
		lblLimit.setBounds(10, 266, 46, 14);
		getContentPane().add(lblLimit);

		limit = new JTextField();
		limit.setHorizontalAlignment(SwingConstants.CENTER);
		limit.setEditable(false);
		limit.setText(info.limit);
		limit.setColumns(4);
		limit.setBounds(70, 263, 70, 18);
		getContentPane().add(limit);

		// Unlabelled box beside the limit field; it shows whether that limit was in use.
		JCheckBox checkBoxLimit = new JCheckBox(""); //$NON-NLS-$
		checkBoxLimit.setEnabled(false);
		checkBoxLimit.setSelected(info.limitUsed);
		checkBoxLimit.setBounds(142, 263, 20, 18);
		getContentPane().add(checkBoxLimit);

		JLabel lblHistomax = new JLabel(Resource.getString("SessionInfoDialog.histoMax")); //$NON-NLS-$
		lblHistomax.setBounds(300, 236, 63, 14);
		getContentPane().add(lblHistomax);

		histoMax = new JTextField();
		histoMax.setHorizontalAlignment(SwingConstants.CENTER);
		histoMax.setEditable(false);
		histoMax.setText(info.histoMax + "");
		histoMax.setColumns(4);
		histoMax.setBounds(364, 233, 70, 18);
		getContentPane().add(histoMax);

		// Saves the capture's info as a text file under a directory the user chooses, reusing the
		// capture file's base name.
		JButton btnSaveAs = new JButton(Resource.getString("SessionInfoDialog.saveAs"));
		btnSaveAs.setBounds(116, 513, 100, 23);
		btnSaveAs.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The chooser opens at the capture root directory from the current system settings
				// and accepts directories only.
				JFileChooser chooser = new JFileChooser(SystemSettings.getCurrent().getCaptureRootDir());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// No parent component is given; the write happens only on approval with a selected
				// directory, so cancelling or closing the chooser does nothing.
				int result = chooser.showOpenDialog(null);
				if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null)
				{
					String dir = chooser.getSelectedFile().getAbsolutePath();
					// Drops the last three characters, so "jupiter.ser" becomes "jupiter." and the
					// ".txt" file written beside it is "jupiter.txt".
					String file = info.file.substring(0, info.file.length() - 3); // cut away filetype
					info.writeInfoFile(dir + File.separator + file + "txt"); //$NON-NLS-$
				}
			}
		});

		getContentPane().add(btnSaveAs);

		JButton btnCancel = new JButton(Resource.getString("SessionInfoDialog.close"));
		btnCancel.setBounds(236, 513, 100, 23);
		btnCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Hiding and then disposing frees the dialog's native window resources once the
				// user closes it.
				setVisible(false);
				dispose();
			}
		});

		getContentPane().add(btnCancel);

		// The panel has its own null layout, so the detail fields inside it are positioned
		// relative to the panel, not the dialog.
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, Resource.getString("SessionInfoDialog.details"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setLayout(null);
		panel.setBounds(9, 361, 445, 120);
		getContentPane().add(panel);

		diaField = new JTextField();
		diaField.setBounds(100, 25, 70, 18);
		panel.add(diaField);
		// A value of 0 is treated as "not set" and shown blank, so 0 displays as "" while 42
		// displays as "42"; magnitude, resolution and focal length follow the same rule.
		diaField.setText(info.dia == 0 ? "" : (info.dia + "")); //$NON-NLS-$
		diaField.setHorizontalAlignment(SwingConstants.CENTER);
		diaField.setEditable(false);
		diaField.setColumns(4);

		JLabel lblDiameter = new JLabel(Resource.getString("SessionInfoDialog.diam")); //$NON-NLS-$
		lblDiameter.setBounds(21, 27, 81, 18);
		panel.add(lblDiameter);

		lblMagnitude = new JLabel(Resource.getString("SessionInfoDialog.mag")); //$NON-NLS-$
		lblMagnitude.setBounds(267, 27, 75, 18);
		panel.add(lblMagnitude);

		magField = new JTextField();
		magField.setBounds(351, 25, 70, 18);
		panel.add(magField);
		magField.setText(info.mag == 0 ? "" : (info.mag + "")); //$NON-NLS-$
		magField.setHorizontalAlignment(SwingConstants.CENTER);
		magField.setEditable(false);
		magField.setColumns(4);

		resField = new JTextField();
		resField.setBounds(351, 54, 70, 18);
		panel.add(resField);
		resField.setText(info.res == 0 ? "" : (info.res + "")); //$NON-NLS-$
		resField.setHorizontalAlignment(SwingConstants.CENTER);
		resField.setEditable(false);
		resField.setColumns(4);

		JLabel lblResolution = new JLabel(Resource.getString("SessionInfoDialog.res")); //$NON-NLS-$
		lblResolution.setBounds(267, 55, 76, 18);
		panel.add(lblResolution);

		JLabel lblFocalLength = new JLabel(Resource.getString("SessionInfoDialog.focalLength")); //$NON-NLS-$
		lblFocalLength.setBounds(20, 55, 82, 18);
		panel.add(lblFocalLength);

		flField = new JTextField();
		flField.setText(info.fl == 0 ? "" : (info.fl + "")); //$NON-NLS-$
		flField.setHorizontalAlignment(SwingConstants.CENTER);
		flField.setEditable(false);
		flField.setColumns(4);
		flField.setBounds(100, 53, 70, 18);
		panel.add(flField);

		cmField = new JTextField();
		// Shown as stored, with no zero-to-blank rule, because this value is text.
		cmField.setText(info.cm);
		cmField.setHorizontalAlignment(SwingConstants.CENTER);
		cmField.setEditable(false);
		cmField.setColumns(4);
		cmField.setBounds(100, 80, 321, 18);
		panel.add(cmField);

		JLabel lblCm = new JLabel(Resource.getString("SessionInfoDialog.cm")); //$NON-NLS-$
		lblCm.setBounds(20, 82, 70, 14);
		panel.add(lblCm);

		
		// The UT date and time form a second row at y 50, under the local date and time row at y
		// 17, using the same x positions.
		lblDateut = new JLabel(Resource.getString("SessionInfoDialog.dateUT")); //$NON-NLS-$
		lblDateut.setBounds(10, 52, 60, 14);
		getContentPane().add(lblDateut);

		dateUTField = new JTextField();
		dateUTField.setText(sDateUT);
		dateUTField.setEditable(false);
		dateUTField.setColumns(10);
		dateUTField.setBounds(70, 50, 120, 18);
		getContentPane().add(dateUTField);

		
		timeUTField = new JTextField();
		timeUTField.setText(sTimeUT);
		timeUTField.setEditable(false);
		timeUTField.setColumns(10);
		timeUTField.setBounds(303, 50, 90, 18);
		getContentPane().add(timeUTField);

		lblTimeut = new JLabel(Resource.getString("SessionInfoDialog.timeUT")); //$NON-NLS-$
		lblTimeut.setBounds(230, 52, 79, 14);
		getContentPane().add(lblTimeut);
		
		JLabel lblComment = new JLabel(Resource.getString("SessionInfoDialog.comment")); //$NON-NLS-$
		lblComment.setBounds(10, 295, 60, 14);
		getContentPane().add(lblComment);
		
		// The comment text wraps at word boundaries. There is no scroll pane, so only what fits in
		// its 355 by 55 bounds is visible, and the line border supplies the visible outline.
		JTextArea textArea = new JTextArea(info.comment);
		textArea.setBorder(new LineBorder(new Color(0, 0, 0)));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setBounds(70, 291, 355, 55);
		getContentPane().add(textArea);
		textArea.setEditable(false);
		textArea.setEnabled(false);

	}

}
