/*
 * A one-row camera control strip: a combo box picks one of the camera's additional controls, and a
 * slider, a spinner, an on/off checkbox and a read-only text field edit or show that control's
 * value. Slider moves made by the user are sent to the camera through CamWorker and reported to
 * the owning CameraPanel. Spinner changes move the slider, which then forwards them. The shared
 * internalEdit flag marks updates made by code so they are not echoed back to the camera.
 * controlChanged and updateSliderValue reload range, value and on/off state from the camera for
 * the current control.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.SliderToolTips;
import de.lanlenix.firecapture.gui.widgets.dropdown.DropDownControlComboBox;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderComboPanel extends JPanel {

	public static final int WIDTH = 275;

	private IFireCam cam;

	private IFireCam.Control currentControl;
	private Slider slider;
	private TextField textField;

	private CameraPanel owner;

	/**
	 * While true, sliderChanged ignores slider events, so range and value resets done by code
	 * neither write to the camera nor notify the owner.
	 */
	private boolean internalEdit = false;

	private DropDownControlComboBox controlCombo;
	private JCheckBox sliderCheckbox;

	private JSpinner spinner;
	private JSpinner.DefaultEditor spinnerEditor;

	private SpinnerNumberModel spinnerModel;

	public SliderComboPanel(CameraPanel owner, IFireCam cam) {
		this.cam = cam;
		this.owner = owner;

		if (cam == null || cam.getAdditionalControls().isEmpty())
			return;

		// The first additional control is shown until the combo box selects another one.
		currentControl = (IFireCam.Control) cam.getAdditionalControls().get(0);

		// Slider events fired during setup are ignored; the finally block clears the flag even if
		// building the widgets throws.
		internalEdit = true;
		setLayout(null);
		setBounds(0, 0, WIDTH, 50);
		try {
			initSlider();
			slider.setBounds(122, 0, 103, 25);

			slider.setFocusable(false);
			slider.setForeground(SystemColor.desktop);
			slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					sliderChanged(evt);
				}
			});
			add(slider);

			sliderCheckbox = new JCheckBox();
			sliderCheckbox.setFont(new Font("Arial", Font.PLAIN, 11));
			sliderCheckbox.setBounds(100, 3, 18, 18);
			sliderCheckbox.setFocusable(false);
			sliderCheckbox.setVisible(useCheckbox());
			sliderCheckbox.setSelected(cam != null
					&& cam.isEnabled(currentControl));

			sliderCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					checkboxChanged(sliderCheckbox.isSelected());
				}
			});

			controlCombo = new DropDownControlComboBox(owner);
			controlCombo.setFont(new Font("Arial", Font.PLAIN, 11));
			controlCombo.setBounds(0, 3, 80, 18);

			controlCombo.getWidget().addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						currentControl = (IFireCam.Control) controlCombo
								.getWidget().getSelectedItem();
						controlChanged();
					}
				}
			});

			add(controlCombo);
			add(sliderCheckbox);

			final JButton button = new Button("");
			button.setIcon(Images.SETTINGS);
			button.setBounds(81, 4, 18, 18);
			button.setFocusPainted(false);
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setToolTipText("Open camera controls");
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					controlCombo.showPopup(button, button.getX(),
							button.getY());
				}
			});
			add(button);

			// add spinnerpanel
			spinner = new JSpinner(spinnerModel);
			spinnerEditor = new JSpinner.NumberEditor(spinner);
			spinner.setEditor(spinnerEditor);

			spinner.setFont(new Font("Arial", Font.PLAIN, 11));

			// Shutter and FPS values cannot be typed into the spinner; for those, the formatted
			// text field overlays it.
			spinnerEditor
					.getTextField()
					.setEditable(
							currentControl != IFireCam.Control.Shutter
									&& currentControl != IFireCam.Control.FPS);

			spinner.setBounds(225, 2, 58, 18);
			// Spinner edits reach the camera indirectly: the new value moves the slider, and
			// sliderChanged forwards it unless internalEdit is set.
			spinnerModel.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					slider.setValue((Integer) spinnerModel.getValue());
					updateLabel();
				}
			});
			add(spinner);

			// add formatted label
			textField = new TextField();
			textField.setHorizontalAlignment(SwingConstants.RIGHT);
			textField.setFont(new Font("Arial", Font.PLAIN, 11));
			textField.setVisible(currentControl == IFireCam.Control.Shutter
					|| currentControl == IFireCam.Control.FPS);
			textField.setEditable(false);
			textField.setBounds(225, 2, 40, 18);

			add(textField);
			// The text field sits at the same x as the spinner, so it is moved to the front to
			// draw over it.
			setComponentZOrder(textField, 0);

		} finally {
			internalEdit = false;
		}

		// initialize the controls
		updateLabel();

		slider.setEnabled(sliderCheckbox.isSelected());
		spinner.setEnabled(sliderCheckbox.isSelected());

		updateTooltip();
	}

	public void controlChanged() {

		// initialize the controls
		boolean useCheckbox = useCheckbox();

		sliderCheckbox.setVisible(useCheckbox);
		sliderCheckbox.setEnabled(useCheckbox);
		sliderCheckbox.setSelected(cam != null
				&& cam.isEnabled(currentControl));
		updateVisibility();

		final int max = getMaxValue();
		final int min = getMinValue();
		final int cur = getInitialValueChecked();

		internalEdit = true;

		// The range is collapsed to the old minimum before the new maximum, minimum and value are
		// set, so the slider ends at min..max with cur whatever the previous control's range was.
		slider.setMaximum(slider.getMinimum());
		slider.setValue(slider.getMinimum());
		slider.setMaximum(max);
		slider.setMinimum(min);
		slider.setValue(cur);

		// Without a checkbox the slider widens left into the checkbox slot, from x 100 to 224.
		if (useCheckbox)
			slider.setBounds(122, 0, 103, 25);
		else
			slider.setBounds(100, 0, 124, 25);

		slider.repaint();

		// The spinner bounds are reset to 0..0 and then replaced, and the value is assigned again
		// after the new bounds; its listener moves the slider while internalEdit is still true.
		spinnerModel.setMaximum(0);
		spinnerModel.setMinimum(0);
		spinnerModel.setValue(cur);
		spinnerModel.setMaximum(max);
		spinnerModel.setMinimum(min);
		spinnerModel.setValue(cur);
		// One arrow click steps FPS by 10 and every other control by 1.
		spinnerModel.setStepSize(currentControl == IFireCam.Control.FPS ? 10
				: 1);

		internalEdit = false;
	}

	private void updateVisibility() {

		// enable slider and spinner with checkbox
		boolean enabled = !currentControl.isSwitchOnly() &&
				(!useCheckbox() || sliderCheckbox.isSelected());

		textField.setVisible(currentControl == IFireCam.Control.FPS);
		spinner.setVisible(!currentControl.isSwitchOnly());
		slider.setVisible(!currentControl.isSwitchOnly());
		spinnerEditor.getTextField().setVisible(!textField.isVisible());

		slider.setEnabled(enabled);
		spinner.setEnabled(enabled);
		textField.setEditable(enabled);
		textField.setEnabled(enabled);

		// With the text field shown, the spinner shrinks to its 18-pixel arrows at x 265, beside
		// the 40-pixel field at x 225, and its own text is hidden.
		if (textField.isVisible())
			spinner.setBounds(265, 2, 18, 18);
		else
			spinner.setBounds(225, 2, 58, 18);

		updateTooltip();
	}

	protected void checkboxChanged(boolean enabled) {

		if (cam != null) {
			cam.setEnabled(currentControl, enabled);

			// special behavior for FPS
			if (enabled && currentControl == IFireCam.Control.FPS) {
				setValue(slider.getValue());
			}
		}

		updateVisibility();
		owner.controlEnabled(currentControl, enabled);
	}

	/**
	 * The checkbox is used only when the camera reports on/off support for the current control.
	 */
	private boolean useCheckbox() {
		return cam != null
				&& cam.isOnOffSupported(currentControl);
	}

	private int getInitialValueChecked() {
		int min = getMinValue();
		int max = getMaxValue();
		int value = getInitialValue();

		// fall back to the middle of the range if the value is out of range
		if (value < min || value > max) {
			Log.logInfo("Invalid Slider range: " + currentControl.toString()
					+ " -> " + " min: " + min + " value: " + value + " max: "
					+ max);
			value = min + (max - min) / 2;
		}

		return value;
	}

	private void initSlider() {

		final int min = getMinValue();
		final int max = getMaxValue();
		final int cur = getInitialValueChecked();
	
		// Both constructors throw IllegalArgumentException when cur is not within min..max, which
		// can still happen if the camera reports min above max (min 10, max 5 gives 8); the
		// widgets then fall back to a fixed 0..0 range.
		try {

			spinnerModel = new SpinnerNumberModel(cur, min, max, 1);
			slider = new Slider(Slider.HORIZONTAL, min, max, cur);
			SliderToolTips.enableSliderToolTips(this);
		
		} catch (IllegalArgumentException e) {

			Log.logError("Invalid Slider range: " + currentControl.toString()
					+ " -> " + " min: " + min + " value: "
					+ cur + " max: " + max, e);

			slider = new Slider(Slider.HORIZONTAL, 0, 0, 0);
			spinnerModel = new SpinnerNumberModel(0, 0, 0, 1);
		}
	}

	private int getMinValue() {
		return cam.getMinValue(currentControl);
	}

	private int getMaxValue() {
		return cam.getMaxValue(currentControl);

	}

	private int getInitialValue() {
		return cam.getValue(currentControl);
	}

	/**
	 * Does nothing without a camera.
	 */
	private void setValue(int v) {
		if (cam != null)
			CamWorker.INSTANCE.setValue(currentControl, v);
	}

	private void sliderChanged(javax.swing.event.ChangeEvent evt) {
		// Only user-driven changes are forwarded; with no owner the slider moves without reaching
		// the camera.
		if (!internalEdit && owner != null) {
			setValue(slider.getValue());
			// The spinner listener sets the slider back to the same value, so this does not start
			// a loop.
			spinnerModel.setValue(slider.getValue());
			updateLabel();
			owner.controlChanged(currentControl, slider.getValue());
		}
	}

	public String getValueString() {
		return GuiUtil.getValueString(cam, currentControl, slider.getValue());
	}

	private void updateLabel() {

		String valueStr = getValueString();

		slider.setToolTipText(valueStr);
		if (textField != null) {
			textField.setText(valueStr);
		}
	}

	/**
	 * The clamped move fires a slider event, so the new value goes through sliderChanged to the
	 * camera and owner.
	 */
	public void sliderUp() {
		slider.setValue(Math.min(slider.getMaximum(), slider.getValue() + 1));
	}

	public void sliderDown() {
		slider.setValue(Math.max(slider.getMinimum(), slider.getValue() - 1));

	}

	public JSlider getSlider() {
		return slider;
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		slider.setEnabled(b);
	}

	/**
	 * An in-range filter value is applied through the slider; out-of-range values leave it where
	 * it is. controlChanged then rereads range, value and on/off state from the camera.
	 */
	public void setValueFromFilter(Filter filter) {
		final int val = filter.getValue(currentControl);

		if (val >= getMinValue() && val <= getMaxValue()) {
			slider.setValue(val);
		} else {
			slider.setValue(slider.getValue());
		}

		controlChanged();
	}

	public void updateBackgroundColor(Color bg) {
		setBackground(bg);

		spinnerEditor.getTextField().setForeground(GuiUtil.getTextForegroundColor());
		spinnerEditor.getTextField().setBackground(GuiUtil.getTextBackgroundColor());
	}

	/**
	 * True only while the spinner's text field has keyboard focus.
	 */
	public boolean hasInputFocus() {
		if (spinnerEditor != null
				&& spinnerEditor.getTextField().hasFocus()) {
			return true;
		}

		return false;
	}

	/**
	 * Refreshes the widgets from the camera without sending anything back; the checkbox state is
	 * reread only while it is visible.
	 */
	public void updateSliderValue() {

		if (sliderCheckbox.isVisible()) {
			sliderCheckbox.setSelected(cam != null
					&& cam.isEnabled(currentControl));
		}

		updateVisibility();

		final int cur = getInitialValueChecked();

		internalEdit = true;

		slider.setMaximum(getMaxValue());
		slider.setMinimum(getMinValue());
		slider.setValue(cur);

		spinnerModel.setValue(slider.getValue());
		spinnerModel.setMaximum(slider.getMaximum());
		spinnerModel.setMinimum(slider.getMinimum());

		internalEdit = false;

		updateLabel();
		slider.repaint();

	}

	public IFireCam.Control getCurrentControl() {
		return currentControl;
	}

	/**
	 * Without on/off support the checkbox tooltip is left unchanged.
	 */
	private void updateTooltip() {
		if (useCheckbox()) {
			sliderCheckbox
					.setToolTipText(GuiUtil
							.getToolTipText(
									currentControl.toString(),
									sliderCheckbox.isSelected() ? "on" : "off",
									null));
		}
	}
}
