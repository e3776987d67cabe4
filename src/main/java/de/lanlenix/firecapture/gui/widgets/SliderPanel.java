/*
 * Binds one camera control to a row of Swing widgets: a slider, a spinner, an optional on/off
 * checkbox, an optional text field for typed values and an optional checkbox that adds the control
 * to the control pane. The slider holds the value: spinner changes move the slider, and the
 * slider's change listener writes the camera, syncs the spinner, refreshes the label and notifies
 * the CameraPanel. The internalEdit flag stops that write-back while the code itself moves the
 * slider. The shutter control also handles typed milliseconds or seconds, timebase switches
 * through the camera worker, and a seconds picker for long exposures.
 */
package de.lanlenix.firecapture.gui.widgets;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.FirePanel;
import de.lanlenix.firecapture.gui.SkipDialog;
import de.lanlenix.firecapture.gui.SliderToolTips;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.LimitPicker;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class SliderPanel extends FirePanel {
    private IFireCam cam;
    public Control control;
    private Slider slider;
    private TextField textField;
    private CameraPanel listener;
    /**
     * While true, sliderChanged ignores slider events, so moving the slider from code neither
     * writes to the camera nor notifies the listener.
     */
    private boolean internalEdit = false;
    /**
     * Set only by setEnabled; when false, isSliderEnabled returns false whatever the camera
     * reports.
     */
    private boolean sliderEnabled = true;
    /**
     * Set to true after each applied slider change; nothing in this class resets it.
     */
    public boolean valueChanged = true;
    private JLabel sliderLabel;
    private JCheckBox sliderCheckbox;
    public boolean showVisibleCheckbox = false;
    private JCheckBox visibleCheckbox;
    private JSpinner spinner;
    private DefaultEditor spinnerEditor;
    private SpinnerNumberModel spinnerModel;
    /**
     * Created only for a Shutter control that allows manual control.
     */
    private JButton lxButton;

    /**
     * The wide panels are the ones in the drop-down list of further controls; they carry the
     * checkbox that shows a control in the control pane.
     */
    public SliderPanel(final CameraPanel listener, final IFireCam camera,
	    final Control ctrl, final boolean makeWide) {
	this(listener, camera, ctrl, makeWide, makeWide);
    }

    public SliderPanel(final CameraPanel listener, final IFireCam camera,
	    final Control ctrl, final boolean makeWide,
	    final boolean showVisibleCheckbox) {
	cam = camera;
	this.listener = listener;

	// Set before any widget exists so that change events fired while building are not sent to the
	// camera; the finally block clears it even if construction throws.
	internalEdit = true;
	control = ctrl;
	this.showVisibleCheckbox = showVisibleCheckbox;
	// Columns: 1 label, 3 on/off checkbox, 4 seconds button, 5 slider, 7 text field, 8 spinner;
	// with the visible checkbox, 9 is a gap, 10 the eye icon and 11 the checkbox.
	final List<ColumnSpec> colSpecs = new ArrayList<ColumnSpec>(
		Arrays.asList(
			ColumnSpec.decode(makeWide ? "45dlu" : "35dlu"),
			ColumnSpec.decode("1px"), FormFactory.DEFAULT_COLSPEC,
			FormFactory.MIN_COLSPEC,
			ColumnSpec.decode("fill:default:grow(1.0)"),
			ctrl == Control.Shutter ? FormFactory.PREF_COLSPEC
				: FormFactory.MIN_COLSPEC,
			ColumnSpec.decode("27dlu"),
			ColumnSpec.decode("right:10dlu")));
	if (showVisibleCheckbox) {
	    colSpecs.add(ColumnSpec.decode("10dlu"));
	    colSpecs.add(FormFactory.DEFAULT_COLSPEC);
	    colSpecs.add(FormFactory.DEFAULT_COLSPEC);
	}
	setLayout(new FormLayout(colSpecs
		.toArray(new ColumnSpec[colSpecs.size()]), new RowSpec[] { FormFactory.DEFAULT_ROWSPEC }));

	try {
	    boolean useCheckbox = useCheckbox();
	    boolean enable = isSliderEnabled();
	    int gridX = 3;
	    int gridWidth = 3;
	    sliderLabel = new JLabel();
	    sliderLabel.setText(getSliderName());
	    sliderLabel.setToolTipText(camera.getTooltip(ctrl));

	    add(sliderLabel, new CellConstraints(1, 1, CellConstraints.CENTER,
		    CellConstraints.CENTER));
	    if (useCheckbox) {
		sliderCheckbox = new JCheckBox();
		sliderCheckbox.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent e) {
			checkboxChanged(sliderCheckbox.isSelected());
		    }
		});
		// For Shutter the checkbox shows auto exposure; other controls show the enabled state from
		// CamHelper.
		sliderCheckbox
			.setSelected(ctrl == Control.Shutter ? cam
				.isAutoExposureEnabled() : CamHelper.isEnabled(
				cam, ctrl));
		// The label is set again because getSliderName reads the checkbox state for USBTraffic,
		// and the checkbox was still null when the text was first set.
		if (sliderLabel != null)
		    sliderLabel.setText(getSliderName());
		add(sliderCheckbox, new CellConstraints(3, 1));
		// With a checkbox the slider moves to column 5 only; without it the slider spans columns 3
		// to 5.
		gridWidth = 1;
		gridX = 5;
	    }

	    // initSlider creates both the slider and spinnerModel, so it must run before the spinner
	    // is built from that model.
	    initSlider();
	    slider.setEnabled(enable);
	    slider.setVisible(!ctrl.isSwitchOnly());
	    slider.setFocusable(false);
	    slider.addChangeListener(new ChangeListener() {
		@Override
		public void stateChanged(final ChangeEvent evt) {
		    sliderChanged(evt);
		}
	    });
	    add(slider, new CellConstraints(gridX, 1, gridWidth, 1));

	    spinner = new JSpinner(spinnerModel);
	    spinnerEditor = new JSpinner.NumberEditor(spinner, "#");
	    spinner.setEditor(spinnerEditor);
	    spinner.setEnabled(enable);
	    spinner.setVisible(!ctrl.isSwitchOnly());
	    spinnerEditor
		    .getTextField()
		    .setEditable(
			    (ctrl != Control.Shutter && ctrl != Control.FPS));
	    // A spinner change moves the slider, and sliderChanged then sets the same value back on
	    // the model; a model given an equal value fires no event, so the loop stops.
	    spinnerModel.addChangeListener(new ChangeListener() {
		@Override
		public void stateChanged(final ChangeEvent e) {
		    slider.setValue((int) spinnerModel.getValue());
		    updateLabel();

		}
	    });
	    // With manual control the spinner sits in narrow column 8 and its own text field is
	    // hidden, leaving the arrows; otherwise it spans columns 7 and 8.
	    gridX = ctrl.allowsManualControl() ? 8 : 7;
	    gridWidth = ctrl.allowsManualControl() ? 1 : 2;
	    add(spinner, new CellConstraints(gridX, 1, gridWidth, 1));

	    if (ctrl.allowsManualControl()) {
		textField = new TextField();
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		textField.setFocusable(ctrl == Control.Shutter
			|| ctrl == Control.FPS);
		spinnerEditor.getTextField().setFocusable(false);
		spinnerEditor.getTextField().setVisible(false);
		// Shutter typing is always allowed; FPS typing only while CamHelper reports FPS enabled.
		textField
			.setEditable(ctrl == Control.Shutter
				|| (ctrl == Control.FPS && CamHelper.isEnabled(
					cam, ctrl)));
		textField
			.setEnabled(ctrl == Control.Shutter
				|| (ctrl == Control.FPS && CamHelper.isEnabled(
					cam, ctrl)));
		textField.addKeyListener(new KeyListener() {

		    @Override
		    public void keyTyped(final KeyEvent e) {
			// Enter commits the typed text; losing focus also commits it.
			if (e.getKeyChar() == '\n') {
			    if (control == Control.Shutter)
				setShutterInMS(textField.getText());
			    else if (control == Control.FPS)
				setFPS(textField.getText());
			}
		    }

		    @Override
		    public void keyReleased(final KeyEvent e) {
		    }

		    @Override
		    public void keyPressed(final KeyEvent e) {
		    }
		});

		textField.addFocusListener(new FocusListener() {

		    @Override
		    public void focusLost(final FocusEvent e) {
			if (control == Control.Shutter)
			    setShutterInMS(textField.getText());
			else if (control == Control.FPS)
			    setFPS(textField.getText());

		    }

		    @Override
		    public void focusGained(final FocusEvent e) {
		    }
		});
		add(textField, new CellConstraints(7, 1));

		if (ctrl == Control.Shutter) {
		    lxButton = new JButton(Images.LIMIT_MINUTES);
		    lxButton.setVisible(camera.isLongExposure());
		    lxButton.setToolTipText("Click to set exposure in seconds");
		    lxButton.setFocusable(false);
		    // The picker starts at the current exposure truncated to whole seconds, so 2500 ms
		    // opens at 2 s; the picked seconds are multiplied by 1000 to give milliseconds.
		    lxButton.addActionListener(event -> {
			Limit limit = LimitPicker
				.pickLimit(
					Resource.getString("CameraPanel.chooseExposure"), new Limit(Limit.Type.SECONDS, (int)(cam.getShutterInMs()/1000f)), false, null); //$NON-NLS-1$
			if (limit != LimitPicker.NONE)
			    setShutterInMS(limit.getValue() * 1000f);
		    });
		    add(lxButton, new CellConstraints(4, 1));
		}
	    }

	    if (showVisibleCheckbox) {
		String tooltip = Resource.getString("CameraPanel.visibleTooltip"); //$NON-NLS-1$
		visibleCheckbox = new JCheckBox();
		visibleCheckbox.setToolTipText(tooltip);
		// The settings object comes from FirePanel; the box starts checked when the control is
		// already among the additional controls.
		visibleCheckbox
			.setSelected(settings.getAdditionalControls().contains(
				ctrl));
		visibleCheckbox.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent e) {
			visibleCheckboxChanged(visibleCheckbox.isSelected());
		    }
		});
		JLabel visibleLabel = new JLabel(Images.EYE);
		visibleLabel.setToolTipText(tooltip);
		add(visibleLabel, new CellConstraints(10, 1));
		add(visibleCheckbox, new CellConstraints(11, 1));
	    }

	} finally {
	    internalEdit = false;
	}

	/* Gain = Double click to set unity gain */
	if (ctrl == Control.Gain && cam.getUnityGain() != -1) {
	    slider.addMouseListener(new MouseListener() {

		@Override
		public void mouseClicked(final MouseEvent e) {
		    if (cam.getUnityGain() > 0 && e.getClickCount() == 2
			    && slider.getUI().contains(slider, e.getX(), e.getY())) {
			slider.setValue(cam.getUnityGain());
		    }
		}

		@Override
		public void mouseEntered(final MouseEvent e) {
		}

		@Override
		public void mouseExited(final MouseEvent e) {
		}

		@Override
		public void mousePressed(final MouseEvent e) {
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
		}
	    });
	}

	// Runs after internalEdit is cleared, so the label and tooltips show the starting value.
	updateLabel();
	updateTooltip();
    }

    protected void setShutterInMS(String s) {
	try {
	    // Every non-digit becomes '.', so a decimal comma parses: "2,5" gives 2.5. Text with
	    // several non-digits does not parse; the catch drops the input and restores the shown value.
	    final String msString = s.replaceAll("[^0-9]", ".");
	    Float ms = Float.parseFloat(msString);
	    // In long-exposure mode with a maximum above one second, typed text counts as seconds: "3"
	    // becomes 3000 ms.
	    if (cam.isLongExposure()
		    && cam.getShutterInMsMax(cam.getTimebase()) > 1000f) {
		ms *= 1000;
	    }
	    setShutterInMS(ms);
	} catch (Exception e) {
	    updateLabel();
	}
    }

    /**
     * Parses typed frames per second in the same way; the slider counts tenths, so "12,5" becomes
     * 12.5 and then slider value 125, with any further fraction truncated. Unparsable text
     * restores the shown value.
     */
    protected void setFPS(String s) {
	try {
	    final String fpsString = s.replaceAll("[^0-9]", ".");
	    Float fps = Float.parseFloat(fpsString);
	    slider.setValue((int) (fps * 10));
	} catch (Exception e) {
	    updateLabel();
	}
    }

    /**
     * When the exposure fits the current timebase, only the slider moves, and sliderChanged writes
     * it; otherwise the camera worker gets the shutter value for the new timebase first and then
     * the timebase itself. Any exception is dropped.
     */
    public void setShutterInMS(final Float ms) {
	try {
	    Timebase tb = cam.getTimebase(ms);
	    if (tb != null && tb == cam.getTimebase())
		slider.setValue(cam.getShutterValue(ms));
	    else {
		getCamWorker().setShutter(cam.getShutterValue(ms), false);
		getCamWorker().setTimebase(tb);
	    }
	} catch (Exception e) {
	}
    }

    /**
     * Makes the shutter widgets match the camera's present exposure, choosing between a slider
     * move and a timebase switch as above; internalEdit keeps the slider move from being written
     * back.
     */
    public void updateShutter() {
	if (control != Control.Shutter)
	    return;

	internalEdit = true;
	float shutterInMS = cam.getShutterInMs();
	Timebase tb = cam.getTimebase(shutterInMS);
	if (tb != null && tb == cam.getTimebase())
	    slider.setValue(cam.getShutterValue(shutterInMS));
	else {
	    getCamWorker().setShutter(cam.getShutterValue(shutterInMS), false);
	    getCamWorker().setTimebase(tb);
	}
	updateLabel();
	internalEdit = false;
    }

    /**
     * Gamma is switched through enableGamma, other controls through CamHelper, and GainBoost shows
     * an info dialog when turned on. The listener is then told of the new state and the current
     * slider value.
     */
    protected void checkboxChanged(final boolean selected) {
	if (control == Control.Gamma)
	    cam.enableGamma(selected);
	else {
	    if (control == Control.GainBoost && selected) {
		SkipDialog.show(getParent(), SkipDialog.GAINBOOST_INFO);
	    }
	    CamHelper.setEnabled(cam, control, selected);
	}

	// For USBTraffic when cam.isASI() is true, the name depends on the checkbox, so it is
	// refreshed.
	if (control == Control.USBTraffic && cam.isASI() && sliderLabel != null)
	    sliderLabel.setText(getSliderName());

	updateVisibility();
	if (listener != null) {
	    listener.controlEnabled(control, selected);
	    listener.controlChanged(control, slider.getValue());
	}
    }

    /**
     * Stores the choice in the settings and has the listener rebuild the additional controls; this
     * needs a non-null listener.
     */
    protected void visibleCheckboxChanged(final boolean selected) {
	if (selected)
	    settings.addAdditionalControl(control);
	else
	    settings.removeAdditionalControl(control);
	listener.initAdditionalControls();

    }

    private boolean useCheckbox() {
	return (CamHelper.isOnOffSupported(cam, control));

    }

    /**
     * Recomputes the enabled state; the spinner's own text field is shown only when no visible
     * text field replaces it.
     */
    public void updateVisibility() {
	boolean enable = isSliderEnabled();
	if (textField != null) {
	    textField.setVisible(control.allowsManualControl());
	    textField.setEditable(enable);
	    textField.setEnabled(enable);
	}
	spinner.setVisible(!control.isSwitchOnly());
	slider.setVisible(!control.isSwitchOnly());
	spinnerEditor.getTextField().setVisible(
		(textField != null && textField.isVisible() == true) ? false
			: true);
	slider.setEnabled(enable);
	spinner.setEnabled(enable);
	updateTooltip();
    }

    /**
     * In long-exposure mode the shutter slider is hidden and the seconds button shown; other
     * timebases swap them back.
     */
    public void timebaseChanged(final Timebase timebase) {
	if (control != Control.Shutter)
	    return;
	lxButton.setVisible(timebase == Timebase.LONG_EXPOSURE);
	slider.setVisible(timebase != Timebase.LONG_EXPOSURE);
    }

    private void updateTooltip() {
	sliderLabel.setToolTipText(cam.getTooltip(control));
	if (useCheckbox()) {
	    // Here a checked box means manual traffic, so the on/off words are swapped and a checked
	    // box reads as automatic off.
	    if (control == Control.USBTraffic && cam.isASI())
		sliderCheckbox.setToolTipText(GuiUtil.getToolTipText(
			"Automatic USBTraffic", sliderCheckbox.isSelected() ? Resource.getString("SliderPanel.off")
				: Resource.getString("SliderPanel.on"), null));
	    else
		sliderCheckbox.setToolTipText(GuiUtil.getToolTipText(control
			.toString(), sliderCheckbox.isSelected() ? Resource.getString("SliderPanel.on")
			: Resource.getString("SliderPanel.off"), null));
	}
    }

    /**
     * A switch-only control never has a live slider, a panel disabled through setEnabled stays
     * disabled, and a control without on/off support is always live.
     */
    private boolean isSliderEnabled() {
	if (control.isSwitchOnly())
	    return false;
	if (!sliderEnabled)
	    return false;
	if (!useCheckbox())
	    return true;

	return CamHelper.isEnabled(cam, control);
    }

    /**
     * An out-of-range camera value is replaced by the midpoint: min 0, max 100, value 150 gives
     * 50, using integer division.
     */
    private int getInitialValueChecked() {
	int min = getMinValue();
	int max = getMaxValue();

	int current = getInitialValue();

	if (current < min || current > max)
	    current = min + (max - min) / 2;
	return current;
    }

    /**
     * If the range is rejected, for example min 10 above max 0, where the midpoint 5 lies outside
     * both, the widgets fall back to a zero range without slider tooltips.
     */
    private void initSlider() {
	int min = getMinValue();
	int max = getMaxValue();

	int current = getInitialValueChecked();

	try {
	    spinnerModel = new SpinnerNumberModel(current, min, max,
		    getStepSize());
	    slider = new Slider(min, max, current);

	    ToolTipManager.sharedInstance().registerComponent(slider);
	    SliderToolTips.enableSliderToolTips(control, cam, slider);
	} catch (IllegalArgumentException ex) {
	    slider = new Slider(0, 0, 0, 0);
	    spinnerModel = new SpinnerNumberModel(0, 0, 0, 1);
	}
    }

    /**
     * Only Shutter uses a camera-defined step; every other control, FPS included, steps by 1.
     */
    private int getStepSize() {
	if (control == Control.FPS) {
	    return 1;
	}
	if (control == Control.Shutter && cam != null) {
	    return cam.getShutterStepSize();
	}
	return 1;
    }

    public void initSliderValues() {
	this.initSliderValues(null);
    }

    /**
     * Reloads range and value from the camera under internalEdit, so nothing is written back; a
     * given value replaces the range-checked camera value. The checkbox is then re-read and
     * checkboxChanged writes the enabled state and notifies the listener.
     */
    public void initSliderValues(Integer value) {
	internalEdit = true;
	slider.setMaximum(getMaxValue());
	slider.setMinimum(getMinValue());
	int initialValueChecked = (null == value) ? getInitialValueChecked() : value;
	slider.setValue(initialValueChecked);

	spinnerModel.setMinimum(getMinValue());
	spinnerModel.setMaximum(getMaxValue());
	spinnerModel.setValue(initialValueChecked);
	spinnerModel.setStepSize(getStepSize());
	internalEdit = false;

	slider.repaint();
	spinner.repaint();
	updateLabel();

	if (useCheckbox()) {
	    sliderCheckbox.setSelected(CamHelper.isEnabled(cam, control));
	    checkboxChanged(sliderCheckbox.isSelected());
	}
    }

    /**
     * For USBTraffic with cam.isASI() true and the checkbox unchecked, the name marks automatic
     * mode; Brightness is shown as Offset when cam.isASI() or cam.isPlayerOne() is true.
     */
    private String getSliderName() {
	if (control == Control.USBTraffic && cam.isASI()
		&& sliderCheckbox != null && !sliderCheckbox.isSelected())
	    return "USBTraffic (Auto)";
	if (control == Control.Brightness && (cam.isASI() || cam.isPlayerOne()))
	    return "Offset";
	switch (control) {
	case Shutter:
	    return Resource.getString("SliderPanel.exposure");
	default:
	    return control.getShortName(cam);
	}
    }

    /**
     * Without a camera the range collapses to 0; Gain, Shutter and Gamma have their own getters,
     * and every other control goes through CamHelper.
     */
    private int getMinValue() {
	if (cam == null)
	    return 0;

	switch (control) {
	case Gain:
	    return cam.getGainMin();
	case Shutter:
	    return cam.getShutterMin();
	case Gamma:
	    return cam.getGammaMin();
	default:
	    return CamHelper.getMinValue(cam, control);
	}
    }

    private int getMaxValue() {
	if (cam == null)
	    return 0;

	switch (control) {
	case Gain:
	    return cam.getGainMax();
	case Shutter:
	    return cam.getShutterMax();
	case Gamma:
	    return cam.getGammaMax();
	default:
	    return CamHelper.getMaxValue(cam, control);
	}
    }

    private int getInitialValue() {
	if (cam == null)
	    return 0;

	switch (control) {
	case Gain:
	    return cam.getGain();
	case Shutter:
	    return cam.getShutter();
	case Gamma:
	    return cam.getGamma();
	default:
	    return CamHelper.getValue(cam, control);
	}
    }

    /**
     * Gain on a long-exposing camera with cam.isASI() true is also sent to the camera worker.
     */
    private void setValue(final int value) {
	if (cam == null)
	    return;

	switch (control) {
	case Gain:
	    cam.setGain(value);
	    if (cam.isASI() && cam.isLongExposure()) {
		getCamWorker().setGain(value);
	    }
	    break;
	case Shutter:
	    cam.setShutter(value);
	    break;
	case Gamma:
	    cam.setGamma(value);
	    break;
	default:
	    CamHelper.setValue(cam, control, value);
	    break;
	}
    }

    /**
     * For a long exposure, dragging only shows the exposure in seconds as a tooltip, for example
     * 2500 ms as 2.50 s; the value is applied when the drag ends. Otherwise the camera, spinner,
     * label and listener are all updated.
     */
    private void sliderChanged(final ChangeEvent evt) {
	if (!internalEdit) {
	    if (control == Control.Shutter
		    && cam.getTimebase() == Timebase.LONG_EXPOSURE) {
		float exposureInSec = cam.getShutterInMs(slider.getValue()) / 1000f;
		if (slider.getValueIsAdjusting()) {
		    slider.setToolTipText(GuiUtil.DEC_FORMAT_2D
			    .format(exposureInSec)
			    + "s");
		    return;
		}
	    }
	    setValue(slider.getValue());
	    spinnerModel.setValue(slider.getValue());
	    updateLabel();
	    if (listener != null)
		listener.controlChanged(control, slider.getValue());
	    valueChanged = true;
	}
    }

    /**
     * The same formatted text serves as the slider tooltip and the text field content.
     */
    private void updateLabel() {
	String s = GuiUtil.getValueString(cam, control, slider.getValue());
	slider.setToolTipText(s);
	if (textField != null)
	    textField.setText(s);
	updateTooltip();
    }

    /**
     * Clamped at the maximum: step 5 at two below the maximum lands on the maximum. The slider
     * change reaches the camera unless internalEdit is set.
     */
    public void sliderUp() {
	slider.setValue(Math.min(slider.getMaximum(), slider.getValue()
		+ getStepSize()));
	updateLabel();
    }

    public void sliderDown() {
	slider.setValue(Math.max(slider.getMinimum(), slider.getValue()
		- getStepSize()));
	updateLabel();
    }

    public Slider getSlider() {
	return slider;
    }

    /**
     * The final setValue restores the start when clamping breaks the pair: at min 0 with step 1,
     * down stays 0, up gives 1, and setValue returns to 0.
     */
    @Override
    public void setEnabled(final boolean enabled) {
	sliderEnabled = enabled;
	slider.setEnabled(enabled);
	if (enabled) {
	    // step down and back up to re-apply the current value
	    final int value = slider.getValue();
	    sliderDown();
	    sliderUp();
	    slider.setValue(value);
	}
	updateVisibility();
    }

    /**
     * Sets the panel background; the spinner text colours come from GuiUtil, not from the given
     * colour.
     */
    public void updateBackgroundColor(final Color bg) {
	setBackground(bg);
	spinnerEditor.getTextField().setForeground(
		GuiUtil.getTextForegroundColor());
	spinnerEditor.getTextField().setBackground(
		GuiUtil.getTextBackgroundColor());
    }

    /**
     * Sets the colours again after a UI refresh of the component tree reset those of the text
     * field.
     */
    public void postUpdateBackground() {
	updateBackgroundColor(getBackground());
    }

    /**
     * True when the slider, the spinner's text field or the typed-value field has keyboard focus.
     */
    public boolean hasInputFocus() {
	if (slider.hasFocus() || (spinnerEditor != null && spinnerEditor.getTextField().hasFocus())
		|| (textField != null && textField.hasFocus()))
	    return true;
	return false;
    }

    public Control getControl() {
	return control;
    }

    public JLabel getSliderLabel() {
	return sliderLabel;
    }

    /**
     * Calls each change listener on the slider directly, sliderChanged included, so the current
     * value is applied again unless internalEdit is set.
     */
    public void fireChangeEvent() {
	ChangeEvent ce = new ChangeEvent(getSlider());
	for (ChangeListener cl : getSlider().getChangeListeners())
	    cl.stateChanged(ce);
    }
}
