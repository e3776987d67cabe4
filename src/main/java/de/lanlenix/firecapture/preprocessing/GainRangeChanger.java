/*
 * Acts as a filter that, on every processed frame, sets the camera's gain or shutter to the next
 * value of a user-chosen range and wraps back to the lower bound after passing the upper one. The
 * Setup button opens a settings frame whose radio buttons and sliders choose the mode and write
 * the bounds and increments the loop reads. captureStarted resets the loop and starts a per-frame
 * log, captureStoped stops logging, and appendToLogfile stores the log in the capture properties.
 * The settings UI is rebuilt when the camera's timebase changes.
 */
package de.lanlenix.firecapture.preprocessing;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.widgets.RangeSlider;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.plugin.IFilterListener;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GainRangeChanger
		extends AbstractFilter
		implements IFilter {

	private IFilterListener listener;
	private JButton button;
	private JPanel settingsPanel;
	private int gain;
	private int gainMin;
	private int gainMax;
	/**
	 * Default increment of ten gain units; the step slider is moved to it when the panel is built.
	 */
	private int gainStep = 10;
	private int exp;
	private int expMin;
	private int expMax;
	private int expStep = 10;
	private JFrame frame;
	private boolean recording;
	private int counter = 0;
	/**
	 * Per-frame log of the applied gain or exposure, filled only while recording and replaced at
	 * each capture start.
	 */
	private StringBuffer sb = new StringBuffer();
	/**
	 * Selects the loop: true steps gain, false steps the shutter value.
	 */
	private boolean useGain = true;
	private RangeSlider gainRangeSlider;
	private JSlider gainStepSlider;
	/**
	 * Camera timebase seen when the panel was built; getSettingsFrame compares against it to tell
	 * whether the UI must be rebuilt.
	 */
	private Timebase timebase;
	
	public GainRangeChanger() {
	}

	@Override
	public String getName() {
		return "Gain/exposure loop";
	}

	@Override
	public String getDescription() {
		return "Experimental algorithm that allows defining a min/max gain or exposure setting and number of steps and loops through that range while recording.\n"+
				"Maybe helpful for creating HDR ISS images.";
	}
	
	@Override
	public String getMaxValueLabel() {
		return null;
	}
	
	@Override
	public String getCurrentValueLabel() {
		return null;
	}
	
	@Override
	public String getStringUsage(int percent) {
		return "";
	}

	/**
	 * The filter exposes no slider or value fields; it is set up only through its Setup button.
	 */
	@Override
	public boolean useValueFields() {
		return false;
	}

	@Override
	public boolean useSlider() {
		return false;
	}

	@Override
	public String getMaxValue() {
		return null;
	}

	
	@Override
	public String getCurrentValue() {
		return null;
	}

	@Override
	public void sliderValueChanged(int value) {
	}

	@Override
	public int getInitialSliderValue() {
		return 0;
	}

	@Override
	public void imageSizeChanged() {
	}

	@Override
	public void filterChanged(String prevFilter, String filter) {
	}

	@Override
	public void activated() {
	}

	@Override
	public void release() {
		// getSettingsFrame builds the frame if none exists; the references are then dropped so the
		// next Setup creates a fresh UI.
		getSettingsFrame().setVisible(false);
		settingsPanel = null;
		frame = null;
	}
	
	@Override
	public boolean capture() {
		return true;
	}
	
	@Override
	public void computeMono(byte[] bytePixels, Rectangle imageSize, CamInfo info) {
		// Pixels are left untouched; each frame only moves the loop one step, the same as in
		// computeColor.
		if (useGain)
			doGain();
		else
			doExposure();
	}	
	
	@Override
	public void computeColor(int[] rgbPixels, Rectangle imageSize, CamInfo info) {
		if (useGain)
			doGain();
		else
			doExposure();
	}	

	/**
	 * Applies the current gain before advancing it; e.g. range 100–200 with step 30 applies 100,
	 * 130, 160 and 190, then 220 exceeds 200 and the next frame gets 100 again, so the upper bound
	 * is applied only when it lies on the step grid.
	 */
	private void doGain() {
		// The log line is written before the camera call, and the post-increment makes the first
		// logged frame number 0.
		if (recording)
			sb.append(System.lineSeparator()+String.format("   Frame: %d  Gain: %d", counter++, gain));
		
		CamWorker.getCam().setGain(gain);

		gain += gainStep;
		
		if (gain > gainMax)
			gain = gainMin;
		
		// Called after every step, so registerFilterListener must have run before the first frame.
		listener.filterDone(this);		
	}
	
	private void doExposure() {
		// Same walk as doGain over raw shutter values; the log converts each to milliseconds with
		// getShutterInMs.
		if (recording)
			sb.append(System.lineSeparator()+String.format("   Frame: %d  Exposure: %.2fms", counter++, CamWorker.getCam().getShutterInMs(exp)));
		
		CamWorker.getCam().setShutter(exp);

		exp += expStep;
		
		if (exp > expMax)
			exp = expMin;
		
		listener.filterDone(this);				
	}
		
	@Override
	public void captureStoped() {
		recording = false;
	}
	
	@Override
	public void captureStarted() {
		// Starts each recording at the lower bounds of both ranges with an empty log and frame
		// counter 0.
		sb = new StringBuffer();
		counter = 0;
		gain = gainMin;
		exp = expMin;
		recording = true;
	}
	
	@Override
	public boolean isNullFilter() {
		return false;
	}

	@Override
	public boolean processEarly() {
		return true;
	}
	
	@Override
	public boolean supportsColor() {
		return true;
	}

	@Override
	public boolean supportsMono() {
		return true;
	}

	@Override
	public void registerFilterListener(IFilterListener listener) {
		this.listener = listener;
	}
	
	@Override
	public JButton getButton() {
		// One button is created lazily; each click goes through getSettingsFrame, which may
		// rebuild the UI first.
		if (button == null) {
			button = new JButton("Setup");
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getSettingsFrame().setIconImage(Images.FIRECAPTURE.getImage());
					getSettingsFrame().setLocationRelativeTo(null);
					getSettingsFrame().setVisible(true);
				}
			});
		}
		return button;
	}

	private JFrame getSettingsFrame() {
		// Reference comparison: when the camera reports a different timebase object, panel and
		// frame are discarded so slider bounds and millisecond labels are rebuilt for it.
		if (CamWorker.getCam().getTimebase() != timebase) {
			settingsPanel = null;	
			frame = null;
		}
		
		if (frame == null) {
			frame = new JFrame("Gain/exposure loop (experimental !)");
			frame.getContentPane().add(getSettingsPanel());
			frame.setPreferredSize(new Dimension(400, 300));
			frame.pack();
		}
		
		return frame;
	}
	
	private JPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new JPanel();

			IFireCam cam = CamWorker.getCam();
			// Building the panel always returns to gain mode and records the timebase it was built
			// for.
			useGain = true;	
			timebase = cam.getTimebase();
			
			settingsPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
			// Components sit in the odd rows 1 to 11, so the even row specs set below only size
			// the gaps between them, and column 5 takes the extra width.
			FormLayout layout = GuiUtil.createFormLayout(3,6);
			layout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
	        layout.setRowSpec(2, RowSpec.decode("20dlu"));
	        layout.setRowSpec(6, RowSpec.decode("20dlu"));
	        layout.setRowSpec(10, RowSpec.decode("20dlu"));
	        layout.setRowSpec(4, FormFactory.RELATED_GAP_ROWSPEC);
	        layout.setRowSpec(8, FormFactory.RELATED_GAP_ROWSPEC);
			settingsPanel.setLayout(layout);	
			
			final JLabel infoLabel = new JLabel();
			
			ButtonGroup group = new ButtonGroup();
			final JRadioButton gainMode = new JRadioButton("Gain mode");
			final JRadioButton expMode = new JRadioButton("Exposure mode");
			group.add(gainMode);
			group.add(expMode);
			gainMode.setSelected(useGain);
			
			// *********** GAIN ****************
			int min = cam.getGainMin();
			int max = cam.getGainMax();
			// Default range is 100 units wide around half the camera maximum, clipped to its
			// limits; e.g. min 0, max 400 gives 150–250, while max 60 gives 0–60.
			gainMin = Math.max(min, (max/2)-50);
			gainMax = Math.min(max, (max/2)+50);
			final JLabel gainRangeLabel = new JLabel(String.format("Range: %d - %d", gainMin, gainMax));
			gainRangeLabel.setVisible(useGain);
			gainRangeSlider = new RangeSlider(min, max);
			gainRangeSlider.setValue(gainMin);
			gainRangeSlider.setVisible(useGain);
			gainRangeSlider.setUpperValue(gainMax);
			gainRangeSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Slider moves write straight into the bounds doGain uses, so a running loop
					// wraps by the new values from its next step.
					gainMin = gainRangeSlider.getValue();
					gainMax = gainRangeSlider.getUpperValue();
					gainRangeLabel.setText(String.format("Range: %d - %d", gainMin, gainMax));
					updateInfoLabel(infoLabel);
				}
			});
			
			final JLabel gainStepLabel = new JLabel(String.format("Increment: %d", gainStep));
			gainStepSlider = new JSlider(1, 100, 5);
			gainStepSlider.setValue(gainStep);
			gainStepSlider.setFocusable(false);
			gainStepSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					gainStep = gainStepSlider.getValue();
					gainStepLabel.setText(String.format("Increment: %d", gainStep));
					updateInfoLabel(infoLabel);
				}			
			});
			// ************ END GAIN ********************
			
			// ************ EXPOSURE *******************
			int shutterMax = cam.getShutterMax();
			int shutterMin = cam.getShutterMin();
			// Default range reaches a tenth of the shutter span on each side of half that span;
			// e.g. min 0, max 1000 gives 400–600, with the half taken by integer division and the
			// result truncated by the cast.
			expMin = (int) (((shutterMax-shutterMin)/2) - ((shutterMax-shutterMin)*0.1));
			expMax = (int) (((shutterMax-shutterMin)/2) + ((shutterMax-shutterMin)*0.1));
			
			final JLabel expRangeLabel = new JLabel(String.format("Range: %.2f - %.2fms", CamWorker.getCam().getShutterInMs(expMin), CamWorker.getCam().getShutterInMs(expMax)));
			expRangeLabel.setVisible(!useGain);
			final RangeSlider expRangeSlider = new RangeSlider(shutterMin, shutterMax);
			expRangeSlider.setValue(expMin);
			expRangeSlider.setUpperValue(expMax);
			expRangeSlider.setVisible(!useGain);
			expRangeSlider.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					expMin = expRangeSlider.getValue();
					expMax = expRangeSlider.getUpperValue();
					expRangeLabel.setText(String.format("Range: %.2f - %.2fms", CamWorker.getCam().getShutterInMs(expMin), CamWorker.getCam().getShutterInMs(expMax)));
					updateInfoLabel(infoLabel);
				}
			});
			
			final JLabel expStepLabel = new JLabel(String.format("Increment: %.2fms", CamWorker.getCam().getShutterInMs(expStep)));
			expStepLabel.setVisible(!useGain);
			// Exposure increments range from 1 up to the camera's shutter maximum.
			final JSlider expStepSlider = new JSlider(1, shutterMax, 10);
			expStepSlider.setValue(expStep);
			expStepSlider.setFocusable(false);
			expStepSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					expStep = expStepSlider.getValue();
					expStepLabel.setText(String.format(String.format("Increment: %.2fms", CamWorker.getCam().getShutterInMs(expStep))));				
					updateInfoLabel(infoLabel);
				}			
			});			
			// ************ EXPOSURE END ******************
			
			settingsPanel.add(gainMode, new CellConstraints(1,1));
			settingsPanel.add(expMode, new CellConstraints(3,1));


			// Gain and exposure widgets share the same cells; the mode listeners make only one set
			// visible at a time.
			settingsPanel.add(gainRangeLabel, new CellConstraints(1,3,5,1));
			settingsPanel.add(expRangeLabel, new CellConstraints(1,3,5,1));
			settingsPanel.add(gainRangeSlider, new CellConstraints(1,5,5,1));
			settingsPanel.add(expRangeSlider, new CellConstraints(1,5,5,1));
			settingsPanel.add(gainStepLabel, new CellConstraints(1,7,5,1));
			settingsPanel.add(expStepLabel, new CellConstraints(1,7,5,1));
			settingsPanel.add(gainStepSlider, new CellConstraints(1,9,5,1));
			settingsPanel.add(expStepSlider, new CellConstraints(1,9,5,1));
			
			settingsPanel.add(infoLabel, new CellConstraints(1,11,5,1));
						
			gainMode.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					useGain = gainMode.isSelected();
					gainRangeLabel.setVisible(useGain);
					gainRangeSlider.setVisible(useGain);
					gainStepLabel.setVisible(useGain);
					gainStepSlider.setVisible(useGain);
					expRangeSlider.setVisible(!useGain);
					expRangeLabel.setVisible(!useGain);
					expStepLabel.setVisible(!useGain);
					expStepSlider.setVisible(!useGain);
					updateInfoLabel(infoLabel);
				}
			});

			expMode.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					useGain = !expMode.isSelected();
					gainRangeLabel.setVisible(useGain);
					gainRangeSlider.setVisible(useGain);
					gainStepLabel.setVisible(useGain);
					gainStepSlider.setVisible(useGain);
					expRangeSlider.setVisible(!useGain);
					expRangeLabel.setVisible(!useGain);
					expStepLabel.setVisible(!useGain);
					expStepSlider.setVisible(!useGain);
					updateInfoLabel(infoLabel);
				}
			});
			
			// doClick selects gain mode and runs its listener, so widget visibility matches the
			// mode before the panel is first shown.
			gainMode.doClick();
			updateInfoLabel(infoLabel);
		}
		return settingsPanel;
	}
	
	/**
	 * Walks the same values the loop applies, from min while not above max; e.g. 100–200 step 30
	 * reports 4 steps: 100, 130, 160, 190. Only the first five are listed, followed by "...", and
	 * when min exceeds max no step is counted and INVALID LOOP is shown.
	 */
	private void updateInfoLabel(JLabel label) {
		String info = "<html><i>Loop contains %d steps with following values:<br>%s</i></html>";
		int min = useGain ? gainMin : expMin;
		int max = useGain ? gainMax : expMax;
		int step = useGain ? gainStep : expStep;
		int count = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = min; i <= max; i += step) {
			++count;
			// Exposure values are listed in milliseconds, gain values as raw numbers.
			if (count <= 5)
				sb.append((useGain==true?i:String.format("%.2f", CamWorker.getCam().getShutterInMs(i)))+"   ");	
		}
		if (count > 5)
			sb.append("...");
		label.setText((count > 0 ? String.format(info, count, sb.toString()) : "INVALID LOOP"));		
	}
	
	protected void openSettings() {
		JOptionPane.showMessageDialog(FireCapture.INSTANCE, getSettingsPanel());
	}
	@Override
	public String getInterfaceVersion() {
		return "1.1";
	}
	
	@Override
	public String getFilenameAppendix() {
		return null;
	}

	@Override
	public void appendToLogfile(Properties properties) {
		// putIfAbsent leaves an existing entry under this key unchanged, so the log is added only
		// when the properties lack it.
		properties.putIfAbsent("Gain/exposure loop values", sb.toString());		
	}
	
	@Override
	public int getMax() {
		return 0;
	}
	
	@Override
	public int getActualValue() {
		return 0;
	}
	
	/**
	 * Only the panel reference is cleared; frame keeps its content, and getSettingsFrame rebuilds
	 * both only when frame is null or the timebase has changed.
	 */
	@Override
	public void reset() {
		settingsPanel = null;
	}
}
