/*
 * Builds the titled options box: a two-column grid of checkboxes inside a TaskPane. Each checkbox
 * listener writes its state into settings, the capture object or the image processor, and every
 * one of them finishes by calling owner.optionsChanged(). The dark-frame and flat-field boxes go
 * through setDarkframe and setFlatField. These either reuse an existing calibration frame or ask
 * for a frame count and start a capture on the cam worker, showing a wait dialog that commandDone
 * closes when the DARK or FLAT command finishes. Capture start and stop callbacks lock and unlock
 * the cutout and debayer boxes, and the toggle methods let other code flip options from outside.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.image.DarkFrame;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Beep;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Options pane. Checkboxes to enable/disable some options.
 */
public class OptionsPanel extends FirePanel implements ICaptureListener {

    public static final int HEIGHT = 150;

    /**
     * Main window this panel reports to: it receives optionsChanged and autoguiderChanged,
     * supplies the cam panel and live views, and takes the task pane at the end of the
     * constructor.
     */
    private FireCapture owner;
    /**
     * Only the histogram, object info, alignment box, stabilizer and debayer boxes start from
     * stored state. The others are created unselected and are changed later only by clicks or by
     * the methods below.
     */
    public JCheckBox chckbxShowHistogramm;
    public JCheckBox chckbxAlignmentBox;
    public JCheckBox chckbxStabilizer;
    public JCheckBox chckbxShowObjectInfo;
    public JCheckBox chckbxCrosshairs;
    public JCheckBox chckbxDarkframe;
    public JCheckBox chckbxFocushelp;
    public JCheckBox chckbxCutout;
    public JCheckBox chckbxAutoguide;
    public JCheckBox chckbxDebayer;
    public JCheckBox chckbxFlatField;
    public JCheckBox chckbxFlipX;
    public JCheckBox chckbxFlipY;
    public JCheckBox invertCheckBox;
    /**
     * Container that holds every checkbox. It is laid out with a FormLayout and handed to
     * owner.registerTaskPane once all boxes are added.
     */
    private TaskPane taskPane;


    /**
     * Creates and places each checkbox, wires its listener and registers this panel for capture
     * events. The inherited capture and settings objects must already be usable here, because
     * several boxes read their initial state from them.
     */
    public OptionsPanel(FireCapture owner) {
	this.owner = owner;

        setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED,
                                                    null, null),
                                   Resource.getString("OptionsPanel.options"),
                      TitledBorder.LEADING,
                      TitledBorder.TOP,
                                   GuiUtil.FONT_TITLE,
                                   new Color(0,0,0)));

        // Registers for capture events so that captureStarted and captureStoped can lock and
        // unlock the cutout and debayer boxes.
        capture.addCaptureListener(this);

	taskPane = new TaskPane(TaskPane.PaneType.Options, this);
	// Columns 1 and 3 share the extra width equally, with a related gap in column 2. Rows
	// alternate between default-height rows (1, 3, ..., 17) that hold checkboxes and
	// minimum-height spacer rows between them.
	taskPane.setLayout(new FormLayout(new ColumnSpec[] {
		    ColumnSpec.decode("fill:default:grow(0.5)"),
		    FormFactory.RELATED_GAP_COLSPEC,
		    ColumnSpec.decode("fill:default:grow(0.5)"),},
		new RowSpec[] {
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,
		    FormFactory.DEFAULT_ROWSPEC,
		    FormFactory.MIN_ROWSPEC,}));
        chckbxShowHistogramm = new JCheckBox(Resource.getString("OptionsPanel.histogram"));
        chckbxShowHistogramm.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    showHistogramm(chckbxShowHistogramm.isSelected());
                    owner.optionsChanged();
                }
            });
	// The selection is set after the listener is attached, but setSelected fires no ActionEvent,
	// so start-up neither writes settings nor calls optionsChanged.
	chckbxShowHistogramm.setSelected(settings.showHistogram);
	taskPane.add(chckbxShowHistogramm, new CellConstraints(1, 1));

        chckbxShowObjectInfo = new JCheckBox(Resource.getString("OptionsPanel.ephems"));
        chckbxShowObjectInfo.setSelected(settings.showObjectInfo);
        chckbxShowObjectInfo.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    showObjectInfo(chckbxShowObjectInfo.isSelected());
                    owner.optionsChanged();
                }
            });
	taskPane.add(chckbxShowObjectInfo, new CellConstraints(3, 1));

        chckbxAlignmentBox = new JCheckBox(Resource.getString("OptionsPanel.alignBox"));
        // The alignment box and the stabilizer box read their start state from the capture object,
        // not from settings.
        chckbxAlignmentBox.setSelected(capture.showAlignmentBox());
        chckbxAlignmentBox.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    capture.setShowAlignmentBox(chckbxAlignmentBox.isSelected());
                    owner.optionsChanged();
                }
            });
	taskPane.add(chckbxAlignmentBox, new CellConstraints(3, 3));

        chckbxStabilizer = new JCheckBox(Resource.getString("OptionsPanel.autoAlign"));
        chckbxStabilizer.setSelected(capture.useStabilizer());
        chckbxStabilizer.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    capture.setUseStabilizer(chckbxStabilizer.isSelected());
                    owner.optionsChanged();
                }
            });
	taskPane.add(chckbxStabilizer, new CellConstraints(1, 3));

        chckbxCrosshairs = new JCheckBox(Resource.getString("OptionsPanel.reticle"));
        // The listener ignores the box's new state. toggleReticle flips
        // SystemSettings.SHOW_RETICLE and then sets the box from that flag, so the flag decides
        // what the box shows.
        chckbxCrosshairs.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    toggleReticle();
                    owner.optionsChanged();
                }
            });
	taskPane.add(chckbxCrosshairs, new CellConstraints(1, 5));

        chckbxFocushelp = new JCheckBox(Resource.getString("OptionsPanel.focusHelp"));
        chckbxFocushelp.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    toggleFocusHelp();
                    owner.optionsChanged();
                }
            });

	taskPane.add(chckbxFocushelp, new CellConstraints(3, 5));

        chckbxCutout = new JCheckBox(Resource.getString("OptionsPanel.cutout"));
        chckbxCutout.setToolTipText(Resource.getString("OptionsPanel.clickDragMouse"));
        chckbxCutout.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The cutout flag is stored first, so the RAM buffer rebuilt just below sees
                    // the new value.
                    settings.setCutoutImage(chckbxCutout.isSelected());

                    // The buffer is rebuilt only when a RAM buffer is in use. Otherwise only the
                    // setting changes.
                    if (settings.useRAMBuffer()) {
                        owner.getCamPanel().initRAMBuffer();
                    }
                    // show cutout info dialog
                    if (chckbxCutout.isSelected())
                        SkipDialog.show(owner, SkipDialog.CUTOUT_INFO);

                    owner.optionsChanged();
                }

            });

	taskPane.add(chckbxCutout, new CellConstraints(1, 7));


        chckbxAutoguide = new JCheckBox(Resource.getString("OptionsPanel.autoguide"));
        // There are three outcomes. No autoguider gives a reset box and an "initialize scope"
        // message. A non-Windows system with surface alignment gets a refusal. Anything else
        // stores the state and notifies the owner.
        chckbxAutoguide.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The autoguider is created lazily here when it is wanted but the hardware was
                    // not set up at start-up. The next check then sees whether initHardware
                    // produced one.
                    if (settings.useAutoguider && settings.autoguider == null &&
                        !settings.initHardwareOnStartup) {
                        // initialize hardware on enabling autoguide.
                        owner.getCamPanel().initHardware();
                    }

                    if(settings.useAutoguider && settings.autoguider != null) {
                        // Only turning the box on is refused, and only when alignment is
                        // AutoAlign.Surface on a non-Windows system. The early return skips
                        // settings.setAutoguide, so the stored state stays unchanged.
                        if (!SystemInfo.IS_OS_WINDOWS && chckbxAutoguide.isSelected() &&
                            settings.getAlignment() == AutoAlign.Surface) {
                            chckbxAutoguide.setSelected(false);
                            JOptionPane.showMessageDialog(GuiUtil.getRoot(), "Sorry but surface guiding isn't supported yet under Mac/Linux");
                            owner.optionsChanged();
                            return;
                        }

                        settings.setAutoguide(chckbxAutoguide.isSelected());
                        owner.autoguiderChanged();
                        Log.logInfo("Autoguiding " + (chckbxAutoguide.isSelected() ? "started" : "stoped"));
                        owner.optionsChanged();
                    }
                    else {
                        // Reached when autoguiding is not enabled in settings or no autoguider
                        // exists even after the init attempt. The box is forced back off.
                        chckbxAutoguide.setSelected(false);
                        JOptionPane.showMessageDialog(GuiUtil.getRoot(), Resource.getString("OptionsPanel.initializeScopeMsg"));
                        owner.optionsChanged();
                    }
                }

            });
	taskPane.add(chckbxAutoguide, new CellConstraints(3, 7));

        chckbxDarkframe = new JCheckBox(Resource.getString("OptionsPanel.darkframe"));
        chckbxDarkframe.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The processor flag is written through SystemSettings.getCurrent() before
                    // setDarkframe runs. If the user confirms the capture dialog, this is the
                    // value that remains in force.
                    SystemSettings.getCurrent().getProcessor().setUseDarkFrame(chckbxDarkframe.isSelected());
                    setDarkframe(chckbxDarkframe.isSelected());
                    owner.optionsChanged();
                }
            });
	taskPane.add(chckbxDarkframe, new CellConstraints(1, 9));

        chckbxFlatField = new JCheckBox(Resource.getString("OptionsPanel.flatfield"));
        // Enabled state is decided once, here, from settings.isColorNoRaw(). Nothing else in this
        // class changes it.
        chckbxFlatField.setEnabled(!settings.isColorNoRaw());
        chckbxFlatField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SystemSettings.getCurrent().getProcessor().setUseFlatField(chckbxFlatField.isSelected());
                    setFlatField(chckbxFlatField.isSelected());
                    owner.optionsChanged();
                }
            });
	taskPane.add(chckbxFlatField, new CellConstraints(3, 9));

        chckbxFlipX = new JCheckBox(Resource.getString("OptionsPanel.flipX"));
        chckbxFlipX.setToolTipText(Resource.getString("OptionsPanel.flipH"));
        chckbxFlipX.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Both flip boxes and the invert box only set a public field in settings and
                    // notify the owner. They do no other processing.
                    settings.flipX = chckbxFlipX.isSelected();
                    owner.optionsChanged();
                }
            });
	taskPane.add(chckbxFlipX, new CellConstraints(1, 11));

        chckbxFlipY = new JCheckBox(Resource.getString("OptionsPanel.flipY"));
        chckbxFlipY.setToolTipText(Resource.getString("OptionsPanel.flipV"));
        chckbxFlipY.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    settings.flipY = chckbxFlipY.isSelected();
                    owner.optionsChanged();
                }
            });
	taskPane.add(chckbxFlipY, new CellConstraints(3, 11));

        invertCheckBox = new JCheckBox(Resource.getString("OptionsPanel.invert"));
        invertCheckBox.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    settings.invertImage = invertCheckBox.isSelected();
                    owner.optionsChanged();
                }
            });
	// Row 13 is left free for the debayer box, which is placed only for raw Bayer cameras.
	taskPane.add(invertCheckBox, new CellConstraints(1, 15));


        chckbxDebayer = new JCheckBox(Resource.getString("OptionsPanel.debayer"), settings.isDebayer());
        chckbxDebayer.setToolTipText(Resource.getString("OptionsPanel.debayerRaw"));
        // The box is always created, even when it is hidden and never added to the pane. This
        // keeps toggleDebayer and the capture callbacks from hitting a null field.
        chckbxDebayer.setVisible(settings.isRawBayer);
        chckbxDebayer.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    OptionsDialog.updateDebayer(chckbxDebayer.isSelected());
                    owner.optionsChanged();
                }
            });
        if (settings.isRawBayer)
            taskPane.add(chckbxDebayer, new CellConstraints(1, 13));

	owner.registerTaskPane(taskPane);
    }

    /**
     * Builds the body of the dark- or flat-frame confirm dialog. It holds a message, a spinner for
     * the number of frames to average and, for darks only, a choice between the two combination
     * methods.
     */
    private JPanel getAveragePanel(final boolean dark) {
        // The spinner starts from the stored count, settings.darkFrames for darks and
        // settings.flatfields for flats.
        final int value = dark ? settings.darkFrames : settings.flatfields;

        JPanel panel = new JPanel();

        FormLayout layout = GuiUtil.createFormLayout
	    (3, dark ? 3 : 2);
        layout.setRowSpec(1, RowSpec.decode("20dlu"));
	layout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));

        panel.setLayout(layout);

        JLabel label = new JLabel(Resource.getString(dark ? "OptionsPanel.capScope" : "OptionsPanel.setupFlatMessage"));
        // The message label spans six columns from column 1, so it runs across the whole width
        // above the spinner row.
        panel.add(label, new CellConstraints(1, 1, 6, 1));
        panel.add(new JLabel(Resource.getString("PreviewToolsPanel.FocusHelpAverage") + ": "), new CellConstraints(1, 3));
        // The range is 1 to 10000 in steps of 1. SpinnerNumberModel throws
        // IllegalArgumentException if the stored count lies outside that range, for example 0.
        final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(value, 1, 10000, 1);
        spinnerModel.addChangeListener(new ChangeListener() {
                // Each spinner change is written to settings at once. A count edited and then
                // cancelled in the dialog therefore stays stored.
                public void stateChanged(ChangeEvent e) {
                    if (dark)
                        settings.darkFrames = spinnerModel.getNumber().intValue();
                    else
                        settings.flatfields = spinnerModel.getNumber().intValue();
                }
            });

        panel.add(new JSpinner(spinnerModel), new CellConstraints(3, 3));
        panel.add(new JLabel(Resource.getString("Limit.Frames")),
                  new CellConstraints(5, 3, CellConstraints.LEFT, CellConstraints.CENTER));

        if (dark) {
            ButtonGroup group = new ButtonGroup();
            // The button labelled Median sets DarkFrame.USE_MEAN to true when selected. The
            // Maximum button sets the same flag to false.
            final JRadioButton meanButton = new JRadioButton("Median");
            meanButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        DarkFrame.USE_MEAN = meanButton.isSelected();
                    }
                });

            final JRadioButton max = new JRadioButton("Maximum");
            max.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        DarkFrame.USE_MEAN = !max.isSelected();
                    }
                });

            group.add(meanButton);
            group.add(max);
            // setSelected fires no ActionEvent, so this initial sync only mirrors USE_MEAN into
            // the buttons and never writes it back. The ButtonGroup keeps exactly one of the two
            // selected.
            meanButton.setSelected(DarkFrame.USE_MEAN);
            max.setSelected(!DarkFrame.USE_MEAN);

            panel.add(new JLabel(Resource.getString("DeBayer.algorithm")), new CellConstraints(1, 5));
            panel.add(meanButton, new CellConstraints(3, 5));
            panel.add(max, new CellConstraints(5, 5));
        }
        return panel;
    }

    /**
     * Called from the dark-frame listener after the box has already toggled, with useDark equal to
     * its new state. Turning it on reuses a stored dark frame if the processor has one; otherwise
     * the user confirms a capture. Turning it off asks whether to keep or discard the frame.
     */
    protected void setDarkframe(boolean useDark) {
        chckbxDarkframe.setSelected(useDark);
        if (useDark) {
            if (settings.getProcessor().hasDarkFrame()) {
                settings.getProcessor().setUseDarkFrame(true);
            }
            else {
                // On cancel, the box, the processor flag and the owner are all rolled back. On OK,
                // capturing starts and the wait dialog stays up until commandDone receives DARK.
                if (JOptionPane.showConfirmDialog(GuiUtil.getRoot(),
                                                  getAveragePanel(true),
                                                  Resource.getString("OptionsPanel.setDark"),
                                                  JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    chckbxDarkframe.setSelected(false);
                    settings.getProcessor().setUseDarkFrame(false);
                    owner.optionsChanged();
                    return;
                }

                // The capture itself runs on the cam worker. The frame count and method chosen in
                // the dialog have already been written by its controls.
                getCamWorker().setDarkFrame();
                WaitDialog.show(GuiUtil.getRoot(), Resource.getString("OptionsPanel.takingDark"));
            }
        } else {
            // showOptionDialog returns 0 or 1 for the two buttons, or -1 when the dialog is
            // closed, so adding 1 maps these to 1, 2 and 0. Only 1 keeps the frame. Closing the
            // dialog (0) resets it, just like choosing the second button (2).
            int res = JOptionPane.showOptionDialog(
                                                   GuiUtil.getRoot(),
                                                   Resource.getString("OptionsPanel.keepDarkMessage"),
                                                   Resource.getString("OptionsPanel.question"),
                          JOptionPane.YES_NO_CANCEL_OPTION,
                          JOptionPane.QUESTION_MESSAGE,
                          null,
                                                   new Object[] {Resource.getString("OptionsPanel.keepDark"),
                                                                 Resource.getString("OptionsPanel.resetDark")}, null)+1;

            // 1 = first option (keep dark frame)
            if (res == 1) {
                settings.getProcessor().setUseDarkFrame(false);
            } else {
                settings.getProcessor().resetDarkFrame();
            }
        }
    }

    /**
     * Mirrors setDarkframe for flat fields, including the cancel rollback, the wait dialog that
     * commandDone closes on FLAT, and the keep-or-reset prompt when turning off.
     */
    protected void setFlatField(boolean useFlatField) {
        chckbxFlatField.setSelected(useFlatField);
        if (useFlatField) {
            if (settings.getProcessor().hasFlatField()) {
                settings.getProcessor().setUseFlatField(true);
            }
            else {
                if (JOptionPane.showConfirmDialog(GuiUtil.getRoot(),
                                                  getAveragePanel(false),
                                                  Resource.getString("OptionsPanel.setFlat"),
                                                  JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    chckbxFlatField.setSelected(false);
                    settings.getProcessor().setUseFlatField(false);
                    owner.optionsChanged();
                    return;
                }

                getCamWorker().setFlatField();
                WaitDialog.show(GuiUtil.getRoot(), Resource.getString("OptionsPanel.takingFlat"));
            }
        } else {
            int res = JOptionPane.showOptionDialog(
                                                   GuiUtil.getRoot(),
                                                   Resource.getString("OptionsPanel.keepFlatMessage"),
                                                   Resource.getString("OptionsPanel.question"),
                          JOptionPane.YES_NO_CANCEL_OPTION,
                          JOptionPane.QUESTION_MESSAGE,
                          null,
                                                   new Object[] {Resource.getString("OptionsPanel.keepFlat"),
                                                                 Resource.getString("OptionsPanel.resetFlat")}, null)+1;

            // 1 = first option (keep flat field)
            if (res == 1)
                settings.getProcessor().setUseFlatField(false);
            else
                settings.getProcessor().resetFlatField();
        }
    }

    /**
     * Discards the stored dark frame whether or not the box was on. Only when the box was on does
     * it inform the user and uncheck the box, without firing its listener, and refresh the live
     * view.
     */
    public void resetDark() {
        if (chckbxDarkframe.isSelected()) {
            JOptionPane.showMessageDialog(GuiUtil.getRoot(),
                                          Resource.getString("OptionsPanel.darkFrameResetMessage"),
                                          Resource.getString("OptionsPanel.info"),
                                          JOptionPane.INFORMATION_MESSAGE);
            chckbxDarkframe.setSelected(false);
            owner.getLiveView().optionsChanged();
        }
        settings.getProcessor().resetDarkFrame();
    }

    /**
     * Flat-field counterpart of resetDark. The processor's flat field is reset in every case,
     * while the message and uncheck happen only if the box was selected.
     */
    public void resetFlatField() {
        if (chckbxFlatField.isSelected()) {
            JOptionPane.showMessageDialog(GuiUtil.getRoot(),
                                          Resource.getString("OptionsPanel.flatFieldResetMessage"),
                                          Resource.getString("OptionsPanel.info"),
                                          JOptionPane.INFORMATION_MESSAGE);
            chckbxFlatField.setSelected(false);
            owner.getLiveView().optionsChanged();
        }
        settings.getProcessor().resetFlatField();
    }

    /**
     * Also called from the crosshair listener. There Swing has already flipped the box, and this
     * line then resets the box to match the flipped static flag.
     */
    public void toggleReticle() {
        SystemSettings.SHOW_RETICLE = !SystemSettings.SHOW_RETICLE;
        chckbxCrosshairs.setSelected(SystemSettings.SHOW_RETICLE);
    }

    /**
     * Besides flipping the flag and syncing the box, this tells the live view panel to switch its
     * focus-help display.
     */
    public void toggleFocusHelp() {
        SystemSettings.SHOW_FOCUSHELP = !SystemSettings.SHOW_FOCUSHELP;
        chckbxFocushelp.setSelected(SystemSettings.SHOW_FOCUSHELP);
        owner.getPanelLiveView().toggleFocusHelp();
    }

    /**
     * Passes the value straight to the capture object. The alignment checkbox is left as it is.
     */
    protected void setShowAlignmentBox(boolean selected) {
        capture.setShowAlignmentBox(selected);
    }

    /**
     * Writes only the setting. The caller decides whether to update the checkbox or notify the
     * owner.
     */
    protected void showHistogramm(boolean selected) {
        settings.showHistogram = selected;
    }

    protected void showObjectInfo(boolean selected) {
        settings.showObjectInfo = selected;
    }

    /**
     * toggle object info display
     */
    public void toggleObjectInfo() {
        // toggle checkbox
        chckbxShowObjectInfo.setSelected(!chckbxShowObjectInfo.isSelected());
        // apply to settings
        showObjectInfo(chckbxShowObjectInfo.isSelected());
    }

    /**
     * doClick runs the full listener, including the owner notification. On a disabled button, for
     * example while a capture runs, doClick does nothing.
     */
    public void toggleDebayer() {
	chckbxDebayer.doClick();
    }

    /**
     * During a capture with cutout on, the box is disabled, so this toggle then has no effect.
     */
    public void toggleCutout() {
	chckbxCutout.doClick();
    }

    /**
     * Unlike the doClick toggles, this flips the box and the setting directly and does not call
     * owner.optionsChanged().
     */
    public void toggleHistogramm() {
	chckbxShowHistogramm.setSelected(!chckbxShowHistogramm.isSelected());
	showHistogramm(chckbxShowHistogramm.isSelected());
    }

    public void toggleAutoAlign() {
	chckbxStabilizer.doClick();
    }

    /**
     * Goes through the dark-frame listener, so it can open the capture or keep-or-reset dialogs.
     */
    public void toggleDark() {
        chckbxDarkframe.doClick();
    }

    /**
     * Has no effect while the flat-field box is disabled for non-raw colour cameras.
     */
    public void toggleFlat() {
        chckbxFlatField.doClick();
    }

    /**
     * Undoes captureStarted. The cutout box is re-enabled only when it is selected, since that is
     * the only case in which it was disabled. Debayer is re-enabled according to whether the
     * camera delivers raw Bayer data.
     */
    public void captureStoped(IFireCam cam, boolean failed) {
        if (chckbxCutout.isSelected())
            chckbxCutout.setEnabled(true);
        chckbxDebayer.setEnabled(cam.isRawBayer());
    }

    /**
     * A pause leaves every checkbox state as it is.
     */
    public void capturePaused(IFireCam cam) {
    }

    /**
     * While capturing, an active cutout cannot be turned off and debayering cannot be switched in
     * either direction.
     */
    public void captureStarted(IFireCam cam) {
        if (chckbxCutout.isSelected())
            chckbxCutout.setEnabled(false);
        chckbxDebayer.setEnabled(false);
    }

    /**
     * Aligns the OptionsDialog timestamp box with the new profile. It clicks only when the two
     * differ, so the box's listener runs once and a box that already matches is not flipped.
     * Object info is then switched off.
     */
    public void profileChanged() {
        if (OptionsDialog.getInstance().getChckbxTimestamp().isSelected() !=
            settings.getCurrentProfile().useTimestamp())
            OptionsDialog.getInstance().getChckbxTimestamp().doClick();

        chckbxShowObjectInfo.setSelected(false);
        showObjectInfo(false);
    }

    public JCheckBox getChckbxStabilizer() {
        return chckbxStabilizer;
    }

    /**
     * Unchecks the box only. settings.showHistogram is not written here.
     */
    public void unsetHistogram() {
        if (chckbxShowHistogramm.isSelected())
            chckbxShowHistogramm.setSelected(false);
    }

    /**
     * Without an autoguider, the box is unchecked and disabled. When one exists, the box is
     * enabled but its selection is left unchanged.
     */
    public void autoguiderChanged() {
        if (settings.autoguider == null)
            chckbxAutoguide.setSelected(false);
        chckbxAutoguide.setEnabled(settings.autoguider != null);
    }

    /**
     * MODE and BINNING re-check whether debayering is allowed. DARK and FLAT close the wait dialog
     * opened by setDarkframe or setFlatField and give a short beep. Other commands are ignored.
     */
    public void commandDone(CamWorker.Command command) {
       if (command == CamWorker.Command.MODE) {
            chckbxDebayer.setEnabled(settings.isDebayerAllowed());
            owner.optionsChanged();
       } else if (command == CamWorker.Command.BINNING) {
            chckbxDebayer.setEnabled(settings.isDebayerAllowed());
            owner.optionsChanged();
        } else if (command == CamWorker.Command.DARK || command == CamWorker.Command.FLAT) {
            WaitDialog.hide();
            Beep.shortBeep();
        }
    }

    /**
     * Syncs the box from settings without firing its listener, so OptionsDialog.updateDebayer is
     * not called again.
     */
    public void debayerChanged() {
        chckbxDebayer.setSelected(settings.isDebayer());
    }

    public JCheckBox getChckbxFlipY() {
        return chckbxFlipY;
    }

    public JCheckBox getChckbxFlipX() {
        return chckbxFlipX;
    }


}
