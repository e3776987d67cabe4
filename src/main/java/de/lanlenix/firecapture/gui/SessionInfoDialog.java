/*
 * Builds a fixed-size, non-resizable dialog that shows one capture's recorded settings as
 * read-only fields, all filled once in the constructor from the passed CaptureInfo. Every
 * component is placed by absolute coordinates on a null layout. The object details (diameter,
 * magnitude, resolution, focal length, central meridian) sit inside their own bordered panel with
 * its own coordinate system. Two buttons act on the same CaptureInfo: one writes its info file
 * into a directory the user picks, the other hides and disposes the dialog.
 */
package de.lanlenix.firecapture.gui;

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

public class SessionInfoDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Font FONT_11 = new Font("Arial", Font.PLAIN, 11);
	/**
	 * The capture being shown; the constructor reads every field from it, and the save button's
	 * listener later reads its file name and calls its writeInfoFile.
	 */
	private CaptureInfo info;
	private JTextField size;
	private JTextField histoMin;
	private JTextField profileField;
	private JTextField filename;
	private JTextField date;
	private JLabel lblTime;
	private JTextField time;
	private JLabel lblFiletype;
	private JTextField fileTypeField;
	private JTextField cam;
	private JLabel lblShutter;
	private JTextField shutter;
	private JLabel lblGain;
	private JTextField gain;
	private JTextField gamma;
	private JTextField duration;
	private JTextField frames;
	private JTextField fps;
	private JTextField filter;
	private JTextField limit;
	private JTextField histoMax;

	private JTextField diaField;
	private JTextField magField;
	private JLabel lblMagnitude;
	private JTextField resField;
	private JTextField flField;
	private JTextField cmField;
	private JLabel lblDateut;
	private JTextField dateUTField;
	private JTextField timeUTField;
	private JLabel lblTimeut;
	
	/**
	 * Create the dialog.
	 */
	public SessionInfoDialog(CaptureInfo cInfo) {
		// The cast to Frame picks one JDialog constructor, because a bare null matches the Frame,
		// Dialog and Window overloads equally; the dialog gets no owner window.
		super((Frame)null);
		info = cInfo;
		// A missing local start time gives empty date and time strings instead of a formatting
		// failure, so the title then reads "Session Details ( - )".
		String sDate = info.timespan.start != null ? CaptureInfo.DAY.format(info.timespan.start) : "";
		String sTime = info.timespan.start != null ? CaptureInfo.FULL_TIME.format(info.timespan.start) : "";
		
		// The UT start is checked separately from the local start, so either pair of fields can be
		// empty while the other is filled.
		String sDateUT = info.timespan.startUT != null ? CaptureInfo.DAY.format(info.timespan.startUT) : "";
		String sTimeUT = info.timespan.startUT != null ? CaptureInfo.FULL_TIME.format(info.timespan.startUT) : "";
		
		setTitle("Session Details (" + sDate + " - " + sTime + ")");
		setResizable(false);
		// Position 400,300 and size 464x572 are fixed, and the null layout below means no layout
		// manager moves anything; every child must get its own setBounds, and the dialog is kept
		// non-resizable so the hand-placed rows stay where they were put.
		setBounds(400, 300, 464, 572);
		getContentPane().setLayout(null);

		{
			JLabel lblProfile = new JLabel("Profile:");
			lblProfile.setFont(new Font("Tahoma", Font.PLAIN, 11));
			lblProfile.setBounds(10, 86, 60, 14);
			getContentPane().add(lblProfile);
		}
		{
			profileField = new JTextField();
			profileField.setBounds(70, 83, 120, 18);
			profileField.setEditable(false);
			profileField.setText(info.profile);
			getContentPane().add(profileField);
			profileField.setColumns(10);
		}
		{
			JLabel lblBoxSize = new JLabel("Size:");
			lblBoxSize.setBounds(10, 236, 55, 14);
			getContentPane().add(lblBoxSize);
			lblBoxSize.setFont(new Font("Tahoma", Font.PLAIN, 11));
		}
		{
			size = new JTextField();
			size.setEditable(false);
			size.setBounds(70, 233, 70, 18);
			getContentPane().add(size);
			size.setHorizontalAlignment(SwingConstants.CENTER);
			size.setFont(FONT_11);
			// Width and height are joined with an "x", so a 640 by 480 capture shows as "640x480".
			size.setText(info.width + "x" + info.height);
			size.setColumns(4);
		}
		{
			JLabel lblHistoMin = new JLabel("HistoMin:");
			lblHistoMin.setBounds(162, 236, 50, 14);
			getContentPane().add(lblHistoMin);
			lblHistoMin.setFont(FONT_11);
		}
		{
			histoMin = new JTextField();
			histoMin.setEditable(false);
			// Appending "" turns the numeric value into its text form for the field.
			histoMin.setText(info.histoMin + "");
			histoMin.setBounds(212, 233, 70, 18);
			getContentPane().add(histoMin);
			histoMin.setColumns(4);
			histoMin.setHorizontalAlignment(SwingConstants.CENTER);
			histoMin.setFont(FONT_11);
		}

		JLabel lblDate = new JLabel("Date:");
		lblDate.setBounds(10, 20, 50, 14);
		getContentPane().add(lblDate);
		
		filename = new JTextField();
		filename.setEditable(false);
		filename.setText(info.file);
		filename.setColumns(10);
		filename.setBounds(70, 143, 211, 18);
		getContentPane().add(filename);
		
		JLabel lblFile = new JLabel("Filename:");
		lblFile.setBounds(10, 146, 64, 14);
		getContentPane().add(lblFile);
		
		date = new JTextField();
		date.setEditable(false);
		date.setText(sDate);
		date.setBounds(70, 17, 120, 18);
		getContentPane().add(date);
		date.setColumns(10);
		
		lblTime = new JLabel("Time:");
		lblTime.setBounds(230, 20, 40, 14);
		getContentPane().add(lblTime);
		
		time = new JTextField();
		time.setEditable(false);
		time.setText(sTime);
		time.setBounds(303, 18, 90, 18);
		getContentPane().add(time);
		time.setColumns(10);
		
		lblFiletype = new JLabel("Type:");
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
		
		JLabel lblCamera = new JLabel("Camera:");
		lblCamera.setBounds(10, 116, 50, 14);
		getContentPane().add(lblCamera);
		
		lblShutter = new JLabel("Shutter:");
		lblShutter.setBounds(10, 206, 46, 14);
		getContentPane().add(lblShutter);
		
		shutter = new JTextField();
		shutter.setHorizontalAlignment(SwingConstants.CENTER);
		shutter.setEditable(false);
		shutter.setText(info.shutter);
		shutter.setColumns(4);
		shutter.setBounds(70, 203, 70, 18);
		getContentPane().add(shutter);
		
		lblGain = new JLabel("Gain:");
		lblGain.setBounds(162, 206, 46, 14);
		getContentPane().add(lblGain);
		
		gain = new JTextField();
		gain.setHorizontalAlignment(SwingConstants.CENTER);
		gain.setEditable(false);
		gain.setText(info.gain + "");
		gain.setColumns(4);
		gain.setBounds(212, 204, 70, 18);
		getContentPane().add(gain);
		
		// Each check box in this dialog is disabled, so it shows the recorded on/off state but the
		// user cannot toggle it.
		JCheckBox chckbxAutoAlignment = new JCheckBox("AutoAlign");
		chckbxAutoAlignment.setEnabled(false);
		chckbxAutoAlignment.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxAutoAlignment.setBounds(212, 264, 113, 18);
		chckbxAutoAlignment.setSelected(info.autoAlign);
		getContentPane().add(chckbxAutoAlignment);
		
		JCheckBox chckbxPrefilter = new JCheckBox("PreFilter");
		chckbxPrefilter.setEnabled(false);
		chckbxPrefilter.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxPrefilter.setBounds(328, 264, 97, 18);
		chckbxPrefilter.setSelected(info.usesPreFilter);
		getContentPane().add(chckbxPrefilter);
		
		JLabel lblGamma = new JLabel("Gamma:");
		lblGamma.setBounds(309, 206, 54, 14);
		getContentPane().add(lblGamma);
		
		gamma = new JTextField();
		gamma.setHorizontalAlignment(SwingConstants.CENTER);
		gamma.setEditable(false);
		gamma.setText(info.gamma + "");
		gamma.setColumns(4);
		gamma.setBounds(364, 204, 70, 18);
		getContentPane().add(gamma);
		
		JCheckBox chckbxGammaEnabled = new JCheckBox("");
		chckbxGammaEnabled.setEnabled(false);
		chckbxGammaEnabled.setHorizontalAlignment(SwingConstants.LEFT);
		// The gamma check box has no label and sits just right of the gamma field at x 432,
		// marking whether gamma was enabled for the capture.
		chckbxGammaEnabled.setBounds(432, 203, 20, 18);
		chckbxGammaEnabled.setSelected(info.gammaEnabled);
		getContentPane().add(chckbxGammaEnabled);
		
		JLabel lblDuration = new JLabel("Duration:");
		lblDuration.setBounds(10, 176, 59, 14);
		getContentPane().add(lblDuration);
		
		duration = new JTextField();
		duration.setHorizontalAlignment(SwingConstants.CENTER);
		duration.setEditable(false);
		duration.setColumns(10);
		// The duration is shown with a unit suffix, so a value of 12 appears as "12 sec.".
		duration.setText(info.duration + " sec.");
		duration.setBounds(70, 173, 70, 18);
		getContentPane().add(duration);
		
		JLabel lblFramesCaptured = new JLabel("Frames:");
		lblFramesCaptured.setBounds(162, 176, 50, 14);
		getContentPane().add(lblFramesCaptured);
		
		frames = new JTextField();
		frames.setEditable(false);
		frames.setHorizontalAlignment(SwingConstants.CENTER);
		frames.setText(info.frames + "");
		frames.setColumns(10);
		frames.setBounds(212, 173, 70, 18);
		getContentPane().add(frames);
		
		JLabel lblFps = new JLabel("FPS:");
		lblFps.setBounds(317, 176, 46, 14);
		getContentPane().add(lblFps);
		
		fps = new JTextField();
		fps.setEditable(false);
		fps.setHorizontalAlignment(SwingConstants.CENTER);
		fps.setText(info.fps + "");
		fps.setColumns(10);
		fps.setBounds(364, 173, 70, 18);
		getContentPane().add(fps);
		
		JLabel lblFilter = new JLabel("Filter:");
		lblFilter.setBounds(315, 115, 46, 14);
		getContentPane().add(lblFilter);
		
		filter = new JTextField();
		filter.setEditable(false);
		filter.setText(info.filter);
		filter.setColumns(10);
		filter.setBounds(364, 113, 70, 18);
		getContentPane().add(filter);
		
		JLabel lblLimit = new JLabel("Limit:");
		lblLimit.setBounds(10, 266, 46, 14);
		getContentPane().add(lblLimit);
		
		limit = new JTextField();
		limit.setHorizontalAlignment(SwingConstants.CENTER);
		limit.setEditable(false);
		limit.setText(info.limit);
		limit.setColumns(4);
		limit.setBounds(70, 263, 70, 18);
		getContentPane().add(limit);
		
		// This unlabeled box beside the limit field shows whether the limit was actually used,
		// separately from the limit value itself.
		JCheckBox checkBoxLimit = new JCheckBox("");
		checkBoxLimit.setEnabled(false);
		checkBoxLimit.setSelected(info.limitUsed);
		checkBoxLimit.setBounds(142, 263, 20, 18);
		getContentPane().add(checkBoxLimit);
		
		JLabel lblHistomax = new JLabel("HistoMax:");
		lblHistomax.setBounds(300, 236, 63, 14);
		getContentPane().add(lblHistomax);
		
		histoMax = new JTextField();
		histoMax.setHorizontalAlignment(SwingConstants.CENTER);
		histoMax.setEditable(false);
		histoMax.setText(info.histoMax + "");
		histoMax.setColumns(4);
		histoMax.setBounds(364, 233, 70, 18);
		getContentPane().add(histoMax);
		
		JButton btnSaveAs = new JButton("Save as *txt");
		btnSaveAs.setBounds(116, 513, 100, 23);
		btnSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens in the capture root directory from the current system settings
				// and accepts only directories. The user picks a folder, and the file name is
				// taken from the capture itself.
				JFileChooser chooser = new JFileChooser(SystemSettings.getCurrent().getCaptureRootDir());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// showOpenDialog is modal and returns only once the user approves or cancels.
				int result = chooser.showOpenDialog(null);
				// A cancelled dialog or a null selection means no directory was chosen, and then nothing is written.
				if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
					String dir = chooser.getSelectedFile().getAbsolutePath();
					// replace the three-letter extension with "txt"
					String file = info.file.substring(0, info.file.length() - 3);
					// The directory and file name are joined with the platform's separator. For
					// example, on Windows directory C:\cap and file
					// "jup.avi" give C:\cap\jup.txt.
					info.writeInfoFile(dir + File.separator + file + "txt");
				}
			}
		});
		getContentPane().add(btnSaveAs);
		
		JButton btnCancel = new JButton("Close");
		btnCancel.setBounds(236, 513, 100, 23);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Hiding the window first and then disposing it releases its native window
				// resources. The dialog is not kept anywhere for reuse here.
				setVisible(false);
				dispose();
			}
		});
		getContentPane().add(btnCancel);
		
		// The panel has its own null layout, so the bounds of the fields added to it are measured
		// from the panel's corner, not from the dialog's.
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "Object details", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setLayout(null);
		panel.setBounds(9, 361, 445, 120);
		getContentPane().add(panel);
		
		diaField = new JTextField();
		diaField.setBounds(100, 25, 70, 18);
		panel.add(diaField);
		// A value of zero is taken to mean "not recorded" and shows as an empty field, while any
		// other value shows as its text. The same rule is used for magnitude, resolution and focal
		// length below.
		diaField.setText(info.dia ==0 ? "" : info.dia + "");
		diaField.setHorizontalAlignment(SwingConstants.CENTER);
		diaField.setEditable(false);
		diaField.setColumns(4);
		
		JLabel lblDiameter = new JLabel("Diameter:");
		lblDiameter.setBounds(21, 27, 81, 18);
		panel.add(lblDiameter);
		
		lblMagnitude = new JLabel("Magnitude:");
		lblMagnitude.setBounds(267, 27, 75, 18);
		panel.add(lblMagnitude);
		
		magField = new JTextField();
		magField.setBounds(351, 25, 70, 18);
		panel.add(magField);
		magField.setText(info.mag ==0 ? "" : info.mag + "");
		magField.setHorizontalAlignment(SwingConstants.CENTER);
		magField.setEditable(false);
		magField.setColumns(4);
		
		resField = new JTextField();
		resField.setBounds(351, 54, 70, 18);
		panel.add(resField);
		resField.setText(info.res ==0 ? "" : info.res + "");
		resField.setHorizontalAlignment(SwingConstants.CENTER);
		resField.setEditable(false);
		resField.setColumns(4);
		
		JLabel lblResolution = new JLabel("Resolution:");
		lblResolution.setBounds(267, 55, 76, 18);
		panel.add(lblResolution);
		
		JLabel lblFocalLength = new JLabel("Focal length:");
		lblFocalLength.setBounds(20, 55, 82, 18);
		panel.add(lblFocalLength);
		
		flField = new JTextField();
		flField.setText(info.fl ==0 ? "" : info.fl + "");
		flField.setHorizontalAlignment(SwingConstants.CENTER);
		flField.setEditable(false);
		flField.setColumns(4);
		flField.setBounds(100, 53, 70, 18);
		panel.add(flField);
		
		cmField = new JTextField();
		// The central meridian is shown as its stored text, with no zero-to-empty rule like the
		// numeric fields above.
		cmField.setText(info.cm);
		cmField.setHorizontalAlignment(SwingConstants.CENTER);
		cmField.setEditable(false);
		cmField.setColumns(4);
		cmField.setBounds(100, 80, 321, 18);
		panel.add(cmField);
		
		JLabel lblCm = new JLabel("CM:");
		lblCm.setBounds(20, 82, 70, 14);
		panel.add(lblCm);
		
		lblDateut = new JLabel("Date (UT):");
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

		lblTimeut = new JLabel("Time (UT):");
		lblTimeut.setBounds(230, 52, 79, 14);
		getContentPane().add(lblTimeut);
		
		JLabel lblComment = new JLabel("Comment:");
		lblComment.setBounds(10, 295, 60, 14);
		getContentPane().add(lblComment);
		
		// The comment is shown wrapped at word boundaries inside a fixed 355x55 box with no scroll
		// pane, so a long comment is cut off at the bottom edge. Making it both non-editable and
		// disabled keeps the user from changing or focusing it.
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
