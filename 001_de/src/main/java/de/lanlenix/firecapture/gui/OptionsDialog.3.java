package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.update.Updater;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Options dialog whose panels are each built once, on the first call of their getter. Every
 * control writes into the shared SystemSettings as soon as it changes.
 */
@SuppressWarnings("serial")
public class OptionsDialog extends JDialog {

	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20,20,20,20);
	/**
	 * Read once when the class loads, and used by every panel.
	 */
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	// button label and link, separated by '!'
	private static String TUTORIAL_PATTERN = "<html><center>%s</center></html>!%s";
	private FireCapture owner;
	private JTextPane errorLogPane;
	private JPanel histogramPanel;
	private JCheckBox chkbxExtendedAVI;
	private JPanel updatePanel;
	private JPanel aviPanel;
	private JCheckBox chkbxCompressAVI;
	private JPanel tutorialsPanel;
	private JCheckBox chckbxCalculateRGBCentres;

	/**
	 * Histogram options. Each checkbox mirrors one SystemSettings flag. The style and rate
	 * controls are laid out on rows 13 and 15 below the checkboxes.
	 */
	private JPanel getHistogramPanel() {
		if (histogramPanel == null) {
			histogramPanel = new JPanel();
			histogramPanel.setBorder(EMPTY_BORDER);
			FormLayout fl_histogramPanel = GuiUtil.createFormLayout(4,9);
			fl_histogramPanel.setColumnSpec(1, ColumnSpec.decode("80dlu"));
			histogramPanel.setLayout(fl_histogramPanel);

			JCheckBox chckbxUseSeparateWindow = new JCheckBox(Resource.getString("OptionsDialog.showHistoInPreview"));
			chckbxUseSeparateWindow.setSelected(SETTINGS.showHistoInPreview);
			chckbxUseSeparateWindow.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.showHistoInPreview = chckbxUseSeparateWindow.isSelected();
				}
			});
			
			JCheckBox chckbxShowNoise = new JCheckBox(Resource.getString("OptionsDialog.showHistoNoise"));
			chckbxShowNoise.setSelected(SETTINGS.useHistoNoise);
			chckbxShowNoise.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useHistoNoise = chckbxShowNoise.isSelected();
				}
			});
			
			JButton noiseButton = new JButton(Images.HELP_16);
			noiseButton.setBorderPainted(false);
			noiseButton.setContentAreaFilled(false);
			noiseButton.setFocusable(false);
			noiseButton.setToolTipText(Resource.getString("OptionsDialog.seeNoiseResearch"));
			noiseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Without desktop support the click does nothing.
					if(Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(URI.create("http://www.cloudynights.com/ubbthreads/showflat.php/Cat/0/Number/4641714"));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
			
			JCheckBox chckbxHide = new JCheckBox(Resource.getString("OptionsDialog.hideHisto"));
			chckbxHide.setSelected(SETTINGS.hideHisto);
			chckbxHide.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.hideHisto = chckbxHide.isSelected();
				}
			});

			JCheckBox chckbxTurnOn = new JCheckBox(Resource.getString("OptionsDialog.showHisto"));
			chckbxTurnOn.setSelected(SETTINGS.turnOnHisto);
			chckbxTurnOn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.turnOnHisto = chckbxTurnOn.isSelected();
				}
			});
			
			JLabel histoModeLabel = new JLabel(Resource.getString("OptionsDialog.histoStyle"));
			histogramPanel.add(histoModeLabel, new CellConstraints(1, 13));

			final JRadioButton modeFull = new JRadioButton(Resource.getString("OptionsDialog.fillLogScaled"));
			modeFull.setFocusPainted(false);
			modeFull.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Fires only when this button is clicked, so isSelected() is true here and the
					// histogram is set to full mode.
					getSettings().showFullHistogram = modeFull.isSelected();
				}
			});
			histogramPanel.add(modeFull, new CellConstraints(3, 13));

			final JRadioButton modeBar = new JRadioButton(Resource.getString("OptionsDialog.histoBar"));
			modeBar.setFocusPainted(false);
			modeBar.setSelected(!getSettings().showFullHistogram);
			modeBar.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getSettings().showFullHistogram = !modeBar.isSelected();
				}
			});
			histogramPanel.add(modeBar, new CellConstraints(5, 13));
			
			// Both buttons are selected again after they join the group, so exactly one is on and
			// it matches showFullHistogram.
			final ButtonGroup group = new ButtonGroup();
			group.add(modeFull);
			group.add(modeBar);
			modeBar.setSelected(!getSettings().showFullHistogram);
			modeFull.setSelected(getSettings().showFullHistogram);

			JLabel calculationLabel = new JLabel(Resource.getString("OptionsDialog.calculationRate"));
			histogramPanel.add(calculationLabel, new CellConstraints(1, 15));
			// A histoRate of -1 stands for the "max" entry. Any other value is shown as a frame
			// rate.
			final JSplitButton calcButton = new JSplitButton(SETTINGS.histoRate == -1 ?
					Resource.getString("OptionsDialog.max") : Resource.getString("OptionsDialog.fpsValue", SETTINGS.histoRate), null);
			calcButton.setAlwaysDropDown(true);
			calcButton.setPopupCallback(new PopupCallback() {
	
				@Override
				public void createPopup(JPopupMenu menu) {
					PopupGroup panelFPS = new PopupGroup(Resource.getString("OptionsDialog.histoCalcRate"), menu);
					// -1 adds the "max" choice and is stored in histoRate unchanged, next to the
					// fixed rates.
					for(int rate : new int[] {-1, 2, 5, 10, 15, 20, 30, 60}) {
						final int fps = rate;
						final String s = (fps == -1 ? Resource.getString("OptionsDialog.max") : Resource.getString("OptionsDialog.fpsValue", fps));
						final JButton b = new JButton(s, Images.FPS);
						b.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								calcButton.setText(s);
								SETTINGS.histoRate = fps;
							}
						});
						panelFPS.addButton(b);
					}
					panelFPS.addToMenu(menu);
				}
			});
			histogramPanel.add(calcButton, new CellConstraints(3, 15));

			chckbxCalculateRGBCentres = new JCheckBox(Resource.getString("OptionsDialog.showRGBChannelCentres"));
			chckbxCalculateRGBCentres.setSelected(SETTINGS.adcTuning);
			chckbxCalculateRGBCentres.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// ADC tuning needs a colour camera outside 16-bit mono mode. Otherwise the box
					// is unticked again and the owner is told, so the camera panel is never
					// toggled.
					if(chckbxCalculateRGBCentres.isSelected() && (!SETTINGS.isColorCam || SETTINGS.isMono16())) {
						JOptionPane.showMessageDialog(OptionsDialog.this, "ADC tuning is only supported for color cams in 8bit mode");
						chckbxCalculateRGBCentres.setSelected(false);
						owner.optionsChanged();
					}
					else {
						owner.getCamPanel().toggleCalculateRGBCentres(chckbxCalculateRGBCentres.isSelected());
					}
				}
			});
			
			JCheckBox chckbxShowFullRGB = new JCheckBox(Resource.getString("OptionsDialog.showHistoFullRGB"));
			chckbxShowFullRGB.setSelected(SETTINGS.showHistoFullRGB);
			chckbxShowFullRGB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.showHistoFullRGB = chckbxShowFullRGB.isSelected();
				}
			});

			histogramPanel.add(chckbxUseSeparateWindow, new CellConstraints(1, 1, 5, 1));
			histogramPanel.add(chckbxShowNoise, new CellConstraints(1, 3, 5, 1));
			histogramPanel.add(chckbxTurnOn, new CellConstraints(1, 5, 5, 1));
			histogramPanel.add(chckbxHide, new CellConstraints(1, 7, 5, 1));
			histogramPanel.add(chckbxCalculateRGBCentres, new CellConstraints(1, 9, 7, 1));
			histogramPanel.add(chckbxShowFullRGB, new CellConstraints(1, 11, 7, 1));
			histogramPanel.add(noiseButton, new CellConstraints(7, 3));
		}
		return histogramPanel;
	}

	/**
	 * Options for AVI recording and JPG quality.
	 */
	private JPanel getAviPanel() {
		if (aviPanel == null) {
			aviPanel = new JPanel();
			aviPanel.setBorder(EMPTY_BORDER);
			FormLayout fl_aviPanel = GuiUtil.createFormLayout(3,5);
			fl_aviPanel.setRowSpec(4, RowSpec.decode("20dlu"));
			aviPanel.setLayout(fl_aviPanel);
			
			chkbxExtendedAVI = new JCheckBox(Resource.getString("OptionsDialog.extendedAVIMode"));
			aviPanel.add(chkbxExtendedAVI, new CellConstraints(1, 1, 3, 1));
			chkbxExtendedAVI.setSelected(SETTINGS.extendedAviMode);
			chkbxExtendedAVI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Extended AVI mode is refused off Windows and the box is reset.
					// SETTINGS.extendedAviMode is then left as it was.
					if(!SystemInfo.IS_OS_WINDOWS && chkbxExtendedAVI.isSelected()) {
						JOptionPane.showMessageDialog(OptionsDialog.this,
								"Sorry but extended mode isn't available for Mac/Linux.\n" +
								"You better use SER instead");
						chkbxExtendedAVI.setSelected(false);
					}
					else {
						SETTINGS.extendedAviMode = chkbxExtendedAVI.isSelected();
						if(chkbxExtendedAVI.isSelected()) {
							SkipDialog.show(OptionsDialog.this, SkipDialog.EXTENDED_AVI_INFO);
						}
						// Compression can only be chosen while extended mode is on.
						chkbxCompressAVI.setEnabled(chkbxExtendedAVI.isSelected());
					}
				}
			});

			chkbxCompressAVI = new JCheckBox(Resource.getString("OptionsDialog.compressAVI"));
			aviPanel.add(chkbxCompressAVI, new CellConstraints(1, 3, 3, 1));
			chkbxCompressAVI.setSelected(SETTINGS.compressAvi);
			// Starts enabled only if extended mode was already on when the panel was built.
			chkbxCompressAVI.setEnabled(chkbxExtendedAVI.isSelected());
			// The compression box is created and wired but kept hidden.
			chkbxCompressAVI.setVisible(false);
			chkbxCompressAVI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.compressAvi = chkbxCompressAVI.isSelected();
					if(chkbxCompressAVI.isSelected()) {
						SkipDialog.show(OptionsDialog.this, SkipDialog.COMPRESSED_AVI_INFO);
					}
				}
			});

			final JLabel jpgLabel = new JLabel(Resource.getString("OptionsDialog.jpgCompression", SETTINGS.jpgQuality));
			// Quality ranges from 0 to 100 and starts at the stored value. Every slider change is
			// written to the settings and shown in the label.
			final Slider jpgQualitySlider = new Slider(0,100,SETTINGS.jpgQuality);
			jpgQualitySlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					int q = jpgQualitySlider.getValue();
					SETTINGS.jpgQuality = q;
					jpgLabel.setText(Resource.getString("OptionsDialog.jpgCompression", SETTINGS.jpgQuality));
				}
			});
			aviPanel.add(jpgLabel, new CellConstraints(1,5));
			aviPanel.add(jpgQualitySlider, new CellConstraints(3,5));
		}
		return aviPanel;
	}
	
	/**
	 * 3x3 grid of buttons, each opening a tutorial video in the browser.
	 */
	private JPanel getTutorialsPanel() {
		if(tutorialsPanel == null) {
			tutorialsPanel = new JPanel();
			tutorialsPanel.setBorder(EMPTY_BORDER);
			tutorialsPanel.setLayout(new FormLayout(new ColumnSpec[] {
					ColumnSpec.decode("fill:default:grow(1.0)"),
					ColumnSpec.decode("fill:default:grow(1.0)"),
					ColumnSpec.decode("fill:default:grow(1.0)"),},
				new RowSpec[] {
					RowSpec.decode("fill:default:grow(1.0)"),
					RowSpec.decode("fill:default:grow(1.0)"),
					RowSpec.decode("fill:default:grow(1.0)"),}));
			
			final List<String> tutorials = new ArrayList<>();
			tutorials.add(String.format(TUTORIAL_PATTERN, "Installation &<br>Troubleshooting",
			"https://www.youtube.com/watch?v=CKSHKb2pv8E"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "First Steps", "https://www.youtube.com/watch?v=DJ1SpbCmM9U"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Layout & GUI", "https://www.youtube.com/watch?v=QIf4QHl7ewE"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Telescope &<br>Autoguider",
			"https://www.youtube.com/watch?v=hoNJq_YmEtk"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Filter wheel &<br>Focuser", "http://youtu.be/CeOQoQ4wgpI"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Capture Tools", "https://www.youtube.com/watch?v=CVx_RaXiSlI"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Plugin Interface",
			"https://www.youtube.com/watch?v=361cMtyVVDQ"));
			int gridX = 1, gridY = 1;

			// Always creates nine buttons to fill the 3x3 grid. Entries past the tutorial list
			// stay blank, so with seven tutorials, i = 7 and 8 become empty buttons at columns 2
			// and 3 of row 3.
			for(int i=0; i<9; i++) {
				JButton b = new JButton();
				b.setFont(b.getFont().deriveFont(Font.BOLD).deriveFont(14f));
				b.setVerticalTextPosition(SwingConstants.BOTTOM);
				b.setHorizontalTextPosition(SwingConstants.CENTER);
				if(i < tutorials.size()) {
					// Labels and links must not contain '!', or the split puts part of the text
					// into the link. A tutorial label or link with '!' would open a wrong address.
					final String[] parts = tutorials.get(i).split("!");
					b.setText(parts[0]);
					b.setIcon(Images.TUTORIAL);
					b.setToolTipText(parts[1]);
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Without desktop support the click does nothing. A failed browse only
							// prints the stack trace.
							if(Desktop.isDesktopSupported()) {
								try {
									Desktop.getDesktop().browse(URI.create(parts[1]));
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}
					});
				}
				tutorialsPanel.add(b, new CellConstraints(gridX++, gridY));
				// Wraps to the next row after column 3. For example, the fourth button goes to
				// (1,2).
				if(gridX > 3) {
					gridX = 1;
					if(++gridY > 3) gridX++;
				}
			}
		}
		return tutorialsPanel;
	}
	
	/**
	 * Update options: a startup check flag, a button that checks and starts updates, and a history
	 * view.
	 */
	private JPanel getUpdatePanel() {
		if (updatePanel == null) {
			updatePanel = new JPanel();
			updatePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
			FormLayout fl_aviPanel = GuiUtil.createFormLayout(1,3);
			fl_aviPanel.setRowSpec(3, RowSpec.decode("fill:30dlu"));
			fl_aviPanel.setRowSpec(5, RowSpec.decode("fill:300dlu"));
			fl_aviPanel.setColumnSpec(1, ColumnSpec.decode("fill:300dlu"));
			updatePanel.setLayout(fl_aviPanel);
						
			final JCheckBox updateOnStartup = new JCheckBox(Resource.getString("OptionsDialog.checkForUpdates"));
			updateOnStartup.setSelected(SETTINGS.checkForUpdates);
			updateOnStartup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.checkForUpdates = updateOnStartup.isSelected();
				}
			});
			updatePanel.add(updateOnStartup, new CellConstraints(1, 1));
			
			final JScrollPane scrollPane = new JScrollPane();
			// Stays hidden until the update button has loaded some history.
			scrollPane.setVisible(false);
			updatePanel.add(scrollPane, new CellConstraints(1, 5));
			
			final JTextPane newsText = new JTextPane();
			scrollPane.setViewportView(newsText);

			final JButton startUpdate = new JButton("");
			startUpdate.setText(Updater.getInfo());
			startUpdate.setFont(startUpdate.getFont().deriveFont(Font.BOLD));
			startUpdate.setBackground(Updater.getColor());
			updatePanel.add(startUpdate, new CellConstraints(1, 3));
			startUpdate.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean checked = Updater.needsUpdate();
					String info = Updater.getHistory();
					if(info != null) {
						newsText.setText(info);
						// Puts the caret at the start so the scroll pane shows the top of the
						// history rather than its end.
						newsText.select(0, 0);
						scrollPane.setVisible(true);
					}
					Updater.computeStatus(false);
					startUpdate.setText(Updater.getInfo());
					startUpdate.setBackground(Updater.getColor());
					// checked was read before computeStatus refreshed the state. The update starts
					// only if one was needed both before and after the refresh and isUpdateOK
					// reports false.
					if (checked && Updater.needsUpdate() && !Updater.isUpdateOK()) {
						Updater.prepareUpdate();
						startUpdate.setText(Updater.getInfo());
						startUpdate.setBackground(Updater.getColor());
						// Runs after the current event has finished, so the text and colour set by
						// prepareUpdate can be painted before startUpdate holds the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								GuiUtil.startWaitCursor(OptionsDialog.this);
								Updater.startUpdate();
								startUpdate.setText(Updater.getInfo());
								startUpdate.setBackground(Updater.getColor());
								GuiUtil.stopWaitCursor(OptionsDialog.this);
							}
						});
					}
				}
			});
		}
		return updatePanel;
	}

	/**
	 * Text that is empty or not an integer gives 0.
	 */
	private int getInt(JTextField f) {
		try {
			return Integer.parseInt(f.getText());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	
	/**
	 * Loads log.txt into the error log pane on the event thread.
	 */
	private void updateErrorLogText() {
		try {
			@SuppressWarnings("resource")
			final Scanner scanner = new Scanner(new File("log.txt")).useDelimiter("\\Z");
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					try {
						// An empty log file has no token and ends up in the NoSuchElementException
						// branch. A missing file throws when the Scanner is built and is dropped
						// by the outer catch, leaving the pane unchanged.
						errorLogPane.setText(scanner.next());
					}
					catch (NoSuchElementException ex1) {
						Log.logError("updateErrorLogText", ex1);
					}
					catch (IllegalStateException ex2) {
						Log.logError("updateErrorLogText", ex2);
					}
				}
			});
		} catch (Throwable e) {}
	}
}
