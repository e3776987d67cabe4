/*
 * Builds the pre-processing task pane. In it the user picks the capture's visible filter, tunes it
 * with a 0 to 100 usage slider and reads its maximum and current values. The constructor lays out
 * the pane and registers the panel as a capture listener and as a listener on every filter from
 * Capture.getInstance(). It then calls filterChanged once so the widgets match the current
 * selection. filterChanged is the central refresh: it swaps in the filter's own button, resizes
 * the panel, toggles which widgets show, resets the slider and labels, and tells the owner.
 * Capture start and stop go to the visible filter, while start, snapshot and stop requests from
 * filters go to the owner's camera panel.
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
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.gui.widgets.TextField;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.plugin.IFilterListener;
import de.lanlenix.firecapture.preprocessing.AbstractSharpenFilter;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreProcessingPanel extends FirePanel implements ICaptureListener,
		IFilterListener {
	/**
	 * Base height that getHeight reports when a filter is visible; 30 is added when that filter
	 * supplies a button, giving 150.
	 */
	protected static final int HEIGHT = 120;
	private TextField maxQualityField;
	private JTextField currentQualityField;
	private JLabel lblQuality;
	private JLabel lblCurrQual;
	private Slider usageSlider;
	private JLabel lblUse;
	private FireCapture owner;
	private TaskPane taskPane;
	private SharpeningSubPanel sharpeningPanel;
	private JButton leftButton;
	private JButton rightButton;
	private JButton filterButton;

	public TaskPane getTaskPane() {
		return taskPane;
	}

	List<JComponent> items = new ArrayList<JComponent>();
	private JSplitButton pluginButton;
	/**
	 * Created on the first toggle and reused for every later toggle.
	 */
	PreprocessingUI preprocessingUI;
	private JPanel sliderPanel;
	private JButton removeFilterButton;
	private JPanel pluginPanel;

	public PreProcessingPanel(final FireCapture owner) {
		this.owner = owner;
		capture.addCaptureListener(this);
		taskPane = new TaskPane(TaskPane.PaneType.PreProcessing, this);
		// Four columns hold a label, a gap, a growing field and a minimal column. Content goes
		// only in the odd rows: the plugin row is 1, the usage label 3, the slider 5, the maximum
		// value 7, the current value 9 and the filter's button 11.
		this.taskPane.setLayout(new FormLayout(

				new ColumnSpec[] { ColumnSpec.decode("default:none"),
						FormFactory.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("fill:default:grow"),
						FormFactory.MIN_COLSPEC,

				},

				new RowSpec[] { RowSpec.decode("default"),
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						RowSpec.decode("default"),
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						RowSpec.decode("default"),
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						RowSpec.decode("default"),
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						RowSpec.decode("default"),
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						RowSpec.decode("default"),
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						RowSpec.decode("default"),
						FormFactory.NARROW_LINE_GAP_ROWSPEC, }));

		this.pluginButton = new JSplitButton(getFilterName(), null);
		this.pluginButton.setToolTipText(Resource
				.getString("Settings.PreProcessing"));
		this.pluginButton.setAlwaysDropDown(true);
		this.pluginButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				togglePreprocessingDialog();
			}
		});
		pluginPanel = new JPanel(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("fill:default:grow"), FormFactory.DEFAULT_COLSPEC,
				FormFactory.MIN_COLSPEC, }, new RowSpec[] {
				FormFactory.DEFAULT_ROWSPEC, }));
		pluginPanel.setBackground(GuiUtil.getBackgroundColor());
		removeFilterButton = new JButton(Images.CANCEL);
		removeFilterButton.setFocusable(false);
		removeFilterButton.setContentAreaFilled(true);
		removeFilterButton.setToolTipText(Resource
				.getString("NoPreProcessingFilter.resetAll"));
		removeFilterButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the selection alone would leave stale button text and widgets, so the
				// full refresh runs right after it.
				capture.resetSelectedFilters();
				filterChanged();
			}
		});

		pluginPanel.add(pluginButton, new CellConstraints(1, 1));
		pluginPanel.add(removeFilterButton, new CellConstraints(3, 1));
		taskPane.add(pluginPanel, new CellConstraints(1, 1, 4, 1));
		lblUse = new JLabel(Resource.getString("PreProcessingPanel.useage"));
		lblUse.setVisible(false);
		addItem(lblUse, new CellConstraints(1, 3, 4, 1));

		sliderPanel = new JPanel();
		sliderPanel.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("fill:default:grow"),
				FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC, },
				new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, }));
		leftButton = new JButton(Images.FOCUS_LEFT2);
		leftButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Stops the decrement at 0; each accepted step changes the value, which the change
				// listener forwards through usePercentageChanged.
				if (usageSlider.getValue() > 0)
					usageSlider.setValue(usageSlider.getValue() - 1);

			}
		});
		sliderPanel.add(leftButton, new CellConstraints(1, 1));
		usageSlider = new Slider();
		usageSlider.setMaximum(100);
		// Only a starting value: filterChanged replaces it with the filter's initial value
		// whenever the visible filter uses the slider.
		usageSlider.setValue(70);
		usageSlider.setFocusable(false);
		usageSlider.setVisible(false);
		usageSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				usePercentageChanged();
			}
		});
		sliderPanel.add(usageSlider, new CellConstraints(3, 1));

		rightButton = new JButton(Images.FOCUS_RIGHT2);

		rightButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Stops the increment at the slider maximum of 100.
				if (usageSlider.getValue() < usageSlider.getMaximum())
					usageSlider.setValue(usageSlider.getValue() + 1);

			}
		});
		sliderPanel.add(rightButton, new CellConstraints(5, 1));
		this.addItem(sliderPanel, new CellConstraints(1, 5, 4, 1));

		lblQuality = new JLabel(
				Resource.getString("PreProcessingPanel.qualityMax"));

		addItem(lblQuality, new CellConstraints(1, 7));
		maxQualityField = new TextField();
		maxQualityField.setHorizontalAlignment(JTextField.RIGHT);
		maxQualityField.setColumns(10);
		// Read-only; its text is written only by filterDone.
		maxQualityField.setEditable(false);
		addItem(maxQualityField, new CellConstraints(3, 7));
		lblCurrQual = new JLabel(
				Resource.getString("PreProcessingPanel.qualityCurrent"));
		addItem(lblCurrQual, new CellConstraints(1, 9));
		currentQualityField = new JTextField();
		currentQualityField.setHorizontalAlignment(JTextField.RIGHT);
		currentQualityField.setEditable(false);
		currentQualityField.setColumns(10);
		addItem(currentQualityField, new CellConstraints(3, 9));

		// Every filter gets this listener, not just the visible one, so filterDone can arrive for
		// any of them.
		for (IFilter f : Capture.getInstance().getAllFilters()) {
			f.registerFilterListener(this);
		}
		// Syncs the label, widgets and height with whatever filter is already selected.
		filterChanged();
		owner.registerTaskPane(taskPane);
	}

	/**
	 * Three cases apply: a missing or hidden dialog is shown, a visible normal dialog is hidden,
	 * and a visible iconified dialog is restored.
	 */
	public void togglePreprocessingDialog() {
		if (this.preprocessingUI == null)
			this.preprocessingUI = new PreprocessingUI(
					this);
		// a visible but iconified dialog is restored instead of hidden
		if (!this.preprocessingUI.isVisible()
				|| this.preprocessingUI.getState() != Frame.ICONIFIED)
			this.preprocessingUI
					.setVisible(!this.preprocessingUI.isVisible());
		else
			this.preprocessingUI.setState(Frame.NORMAL);
	}

	public Slider getUsageSlider() {
		return usageSlider;
	}

	private void addItem(JComponent c, CellConstraints cc) {
		taskPane.add(c, cc);
	}

	/**
	 * Asks the capture on every call instead of caching, so each method sees the selection current
	 * at that moment.
	 */
	private IFilter getFilter() {
		return capture.getVisibleFilter();
	}

	private String getFilterName() {
		return getFilter() == null ? Resource
				.getString("NoPreProcessingFilter.none") : getFilter()
				.getName();
	}

	/**
	 * Nothing is forwarded while no filter is visible; otherwise the filter gets the raw slider
	 * value and the usage label is refreshed.
	 */
	protected void usePercentageChanged() {
		if (getFilter() != null) {
			getFilter().sliderValueChanged(usageSlider.getValue());
			refreshLblUsage();
		}
	}

	/**
	 * The label wording comes from the filter, computed from the current slider value.
	 */
	private void refreshLblUsage() {
		if ((getFilter() != null) && (getFilter().useSlider()))
			lblUse.setText(getFilter().getStringUsage(usageSlider.getValue()));
	}

	private void refreshLblQuality() {
		if (getFilter() != null && getFilter().useValueFields()) {
			lblQuality.setText(getFilter().getMaxValueLabel());
			lblCurrQual.setText(getFilter().getCurrentValueLabel());
		}
	}

	/**
	 * Both flags are false without a filter, so every value field and slider widget is hidden.
	 */
	private void updateVisibility() {

		boolean noNullFilter = getFilter() != null;
		boolean useFields = noNullFilter && getFilter().useValueFields();
		boolean useSlider = noNullFilter && getFilter().useSlider();
		lblQuality.setVisible(useFields);
		maxQualityField.setVisible(useFields);
		lblCurrQual.setVisible(useFields);
		currentQualityField.setVisible(useFields);
		lblUse.setVisible(useSlider);
		usageSlider.setVisible(useSlider);
		leftButton.setVisible(useSlider);
		rightButton.setVisible(useSlider);
		if (this.filterButton != null)
			this.filterButton.setVisible(noNullFilter);
		
		// The panel is emptied and refilled so the reset button appears only when a filter is
		// visible. Without one, the plugin button alone spans columns 1 to 2.
		this.pluginPanel.removeAll();
		if (getFilter() == null) {
			this.pluginPanel.add(pluginButton, new CellConstraints(1, 1,2,1));
		} else {
			
			this.pluginPanel.add(removeFilterButton, new CellConstraints(3, 1));
			this.pluginPanel.add(pluginButton, new CellConstraints(1, 1));
			this.pluginButton.grabFocus();
			this.pluginPanel.repaint();
		}
		// The sharpening sub-panel is built once, when a sharpen filter is first visible, and is
		// then only shown or hidden. It shares row 9 with the current-value field.
		if (getFilter() instanceof AbstractSharpenFilter) {
			if (sharpeningPanel == null) {
				sharpeningPanel = new SharpeningSubPanel();
				this.sharpeningPanel.setBackground(GuiUtil.getBackgroundColor());
				addItem(sharpeningPanel, new CellConstraints(1, 9, 4, 1));
			}
			sharpeningPanel.setVisible(true);
		} else {
			if (sharpeningPanel != null) {
				sharpeningPanel.setVisible(false);
			}
		}

	}

	@Override
	public void filterDone(IFilter filter) {
		// Filters without value fields leave the readouts untouched.
		if (!filter.useValueFields())
			return;
		this.maxQualityField.setText(filter.getMaxValue());
		this.currentQualityField.setText(filter.getCurrentValue());
		// The text comes from the reporting filter, but the colour comes from the visible filter:
		// green when its capture() is true, red otherwise or when none is visible.
		if (getFilter() != null && getFilter().capture())
			this.currentQualityField.setBackground(Color.GREEN);
		else
			this.currentQualityField.setBackground(Color.RED);
	}

	/**
	 * The order matters. updateButton must run before setSize because getHeight depends on
	 * filterButton. updateVisibility must follow so the new button's visibility is set. The owner
	 * is notified only after all widgets are current.
	 */
	public void filterChanged() {
		this.pluginButton.setText(getFilterName());
		updateButton();
		// The width is fixed at 165. The height follows getHeight: 30 with no filter, 120 with a
		// filter and no button, 150 with a button.
		setSize(165, getHeight());
		updateVisibility();
		if (getFilter() != null && getFilter().useSlider())
			usageSlider.setValue(getFilter().getInitialSliderValue());
		
		refreshLblQuality();
		refreshLblUsage();
		owner.optionsChanged();
	}

	/**
	 * The previous filter's button is removed first; otherwise it would stay in row 11 after the
	 * selection changes.
	 */
	private void updateButton() {
		if (this.filterButton != null)
			taskPane.remove(this.filterButton);
		this.filterButton = getFilter() != null ? getFilter().getButton() : null;
		if (this.filterButton != null)
			addItem(this.filterButton, new CellConstraints(1, 11, 4, 1));
	}

	public void resetFilter() {
		filterChanged();
	}

	@Override
	public void captureStoped(IFireCam cam, Worker worker, boolean failed) {
		if (getFilter() != null) {
			getFilter().captureStoped();
		}
	}

	@Override
	public void captureStarted(IFireCam cam, Worker currentWorker) {
		if (getFilter() != null) {
			getFilter().captureStarted();
		}

	}

	/**
	 * Without a filter only the plugin row shows, hence 30. With one, the result is HEIGHT plus 30
	 * more when the filter added a button.
	 */
	@Override
	public int getHeight() {
		if (getFilter() == null)
			return 30;
		return this.filterButton == null ? HEIGHT : (HEIGHT + 30);
	}

	@Override
	public void capturePaused(IFireCam cam, Worker w) {
		// Nothing to do

	}

	@Override
	public void captureContinued(IFireCam cam, Worker w) {
		// Nothing to do

	}

	/**
	 * Filter-triggered start, snapshot and stop requests are carried out by the owner's camera
	 * panel.
	 */
	@Override
	public void startCapture() {
		owner.getCamPanel().forceStartCapture();

	}

	@Override
	public void startSnapshot() {
		owner.getCamPanel().forceSnapshot();

	}

	@Override
	public void stopCapture() {
		owner.getCamPanel().forceStopCapture();

	}

	/**
	 * The null checks cover sub-panels that are not built yet, most notably the lazily created
	 * sharpening panel.
	 */
	public void updateBackgroundColor(Color bg) {
		this.setBackground(bg);
		if (this.sliderPanel != null)
			sliderPanel.setBackground(bg);

		if (this.sharpeningPanel != null)
			this.sharpeningPanel.setBackground(bg);
		if (this.pluginPanel != null)
			this.pluginPanel.setBackground(bg);
	}

	/**
	 * Image info only matters to the sharpening panel, so nothing happens until it exists.
	 */
	public void imageInfoChanged()
	{
		if (this.sharpeningPanel != null)
		this.sharpeningPanel.sharpeningChanged();
	}
}
