package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.capture.WorkerStatistics;
import de.lanlenix.firecapture.gui.DataPanel.Status;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.pushingpixels.trident.api.Timeline;
import org.pushingpixels.trident.api.swing.SwingComponentTimeline;
import org.pushingpixels.trident.api.swing.SwingRepaintCallback;

/**
 * A CapturedPanel is the visual representation of the current status of a
 * Worker in the {@link DataPanel}. It consists of a grid of various labels
 * refreshed by a timer. It receives updated data from its Worker and
 * visualizes it.
 * 
 * Each Worker gets its own CapturedPanel housing its statistical data.
 * 
 */
public class CapturedPanel extends JPanel {

	private static final int TEN_GB = 1024*10;

	/**
	 * Holds the updatable data of this CapturedPanel - combined to keep things
	 * clean.
	 */
	private class CapturedPanelData {
		public Worker worker;
		public WorkerStatistics statistics;
		public HashMap<JPanel, JLabel> map;
		public JPanel framesCaptured;
		public JPanel framesSaved;
		public JPanel time;
		public JPanel fps;
		public JPanel amount;
		public JPanel rate;
		public JProgressBar progress;
		public JProgressBar progressPie;
		public boolean showProgress;
		public Limit limit;
		public String recording;
		public Timer refreshTimer;
		public Status status;
		public JLabel progressLabel;
		
		/**
		 * @param map
		 * @param status
		 */
		public CapturedPanelData(HashMap<JPanel, JLabel> map, Status status) {
			this.map = map;
			this.status = status;
		}
	}

	JButton blendingButton = new JButton();

	/**
	 * Every panel starts in Working; updateStatus moves it on.
	 */
	CapturedPanelData data = new CapturedPanelData(new HashMap<JPanel, JLabel>(), Status.Working);
	DataPanel owner;
	private float alpha = 1f;
	
	/**
	 * Creates a new CapturedPanel with default values and lets it observe the
	 * given Worker. The panel will control its own visibility and lifetime
	 * using callback methods to the given owner {@link DataPanel}. The labels
	 * on this panel get updated at the refresh rate of the Worker's statistics.
	 * 
	 * @param worker
	 *            the Worker to observe
	 * @param owner
	 *            the owner DataPanel of this CapturedPanel
	 */
	public CapturedPanel(Worker worker, DataPanel owner) {
		setOpaque(false);
		
		// member initialization
		this.owner = owner;
		this.data.worker = worker;
		this.data.statistics = worker.getStatistics();
		this.data.limit = Capture.getInstance().getLimit();
		this.data.recording = Resource.getString("DataPanel.recording", Capture.getInstance().memorizedCaptureCounter);
		// showProgress implies limit is non-null, so the else branch below may dereference limit.
		this.data.showProgress = SystemSettings.getCurrent().showVisualGimmick && data.limit != null &&
								 data.limit.isTimedOrFramed();
		
		// layout
		setLayout(new FormLayout(
				new ColumnSpec[] {
						ColumnSpec.decode("fill:default:grow(0.2)"),
						ColumnSpec.decode("fill:default:grow(0.2)"),
						ColumnSpec.decode("fill:default:grow(0.2)"),
						ColumnSpec.decode("fill:default:grow(0.2)"),
						ColumnSpec.decode("fill:default:grow(0.2)"),
						ColumnSpec.decode("fill:default:grow(0.2)"),},
				new RowSpec[] {
						RowSpec.decode("11dlu"),
						FormFactory.DEFAULT_ROWSPEC,}));
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5,0,5,0), 
				BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(EtchedBorder.RAISED), null, TitledBorder.CENTER,
				TitledBorder.BELOW_TOP, new JLabel().getFont().deriveFont(Font.ITALIC))));
		// Only one of these exists at a time: progressLabel when showProgress is false, progress
		// and progressPie when it is true. Later code picks between them by the same flag.
		if (!data.showProgress) {
			data.progressLabel = new JLabel(data.recording);
			data.progressLabel.setFocusable(false);
			data.progressLabel.setForeground(data.progressLabel.getForeground().brighter());
			add(data.progressLabel, new CellConstraints(1, 1, 6, 1, CellConstraints.CENTER, CellConstraints.CENTER));
		} else {
			data.progress = GuiUtil.createProgressBar();
			data.progress.setFocusable(false);
			data.progress.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 2));
			data.progress.setMaximum(data.limit.getProgressMaxValue());
			data.progress.setBackground(SystemSettings.getCurrent().currentFilter.getColor());
			data.progress.putClientProperty("substancelaf.internal.colorizationFactor", Double.valueOf(0.7D));
			data.progress.setEnabled(true);
			
			data.progressPie = GuiUtil.createProgressBar();
			data.progressPie.setUI(new PieProgressBarUI());
			data.progressPie.setFocusable(false);
			data.progressPie.setOpaque(false);
			data.progressPie.setMaximum(data.limit.getProgressMaxValue());
			data.progressPie.setForeground(SystemSettings.getCurrent().currentFilter.getColor());
			data.progressPie.setBackground(null);
			data.progressPie.setEnabled(true);
			
			// Added before the bar, the pie sits above it in the z-order. It is drawn
			// right-aligned over the bar's last column.
			add(data.progressPie, new CellConstraints(6,1,1,1,CellConstraints.RIGHT,CellConstraints.CENTER));
			add(data.progress, new CellConstraints(1, 1, 6, 1));
		}

		data.framesCaptured = createPanel(Resource.getString("Limit.Frames"));
		data.framesSaved = createPanel("Saved");
		data.time = createPanel(Resource.getString("DataPanel.time"));
		data.fps = createPanel("FPS");
		data.amount = createPanel("MB");
		data.rate = createPanel("MB/s");
		
		int y = 2;
		add(data.framesCaptured, new CellConstraints(1, y));
		add(data.framesSaved, new CellConstraints(2, y));
		add(data.time, new CellConstraints(3, y));
		add(data.amount, new CellConstraints(4, y));
		add(data.fps, new CellConstraints(5, y));
		add(data.rate, new CellConstraints(6, y));

		// blending button init
		blendingButton.setOpaque(true);
		blendingButton.setContentAreaFilled(false);
		blendingButton.setBorderPainted(false);
		blendingButton.setFocusable(false);
		add(blendingButton, new CellConstraints(1, 1, 6, 2));
		// Z-order 0 puts the transparent, borderless button above every other component, covering
		// both rows.
		setComponentZOrder(blendingButton, 0);

		// add refresh timer
		data.refreshTimer = new Timer(data.statistics.getRefreshRate(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hidden panels skip the refresh but keep the timer running. Repeats use the
				// statistics' refresh rate.
				if (isVisible()) 
					refresh();
			}
			
		});
		data.refreshTimer.setInitialDelay(0); // first refresh happens right after start
		data.refreshTimer.start();
		setBackground(GuiUtil.getBackgroundColor());
	}

	/**
	 * Creates a new label JPanel (similar to a tooltip, but not really) with
	 * the given desc text to display a status value for a Worker.
	 * 
	 * @param desc
	 *            the text that will be displayed above the status value label
	 *            on the resulting JPanel
	 */
	private JPanel createPanel(String desc) {
		JPanel p = new JPanel(new FormLayout(new ColumnSpec[]{
				ColumnSpec.decode("fill:default:grow(1.0)")},
				new RowSpec[]{
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC
				}));
		p.setBackground(null);
		p.setOpaque(false);
		JLabel l = new JLabel(desc);
		l.setForeground(l.getForeground().brighter());
		l.setHorizontalAlignment(JLabel.CENTER);
		p.add(l, new CellConstraints(1,1,CellConstraints.CENTER,CellConstraints.CENTER));
		JLabel l2 = new JLabel();
		p.add(l2, new CellConstraints(1,2,CellConstraints.CENTER,CellConstraints.CENTER));
		// Only panels registered here are updated. update() ignores any panel missing from the
		// map.
		data.map.put(p, l2);
		return p;
	}

	/**
	 * Updates a status JPanel with a new value. Used by the refresh timer.
	 * 
	 * @param p
	 *            the JPanel to update
	 * @param s
	 *            the text value to update the panels ValueLabel with
	 */
	private void update(JPanel p, String s) {
		JLabel label = data.map.get(p);
		if (label != null) 
			label.setText(s);
	}
	
	/**
	 * Method to get the title string of this {@link CapturedPanel}, descending on
	 * it's status. The title displays the recording text plus some status information.
	 * This method does not check if a certain status makes a change or is valid.
	 * 
	 *  @return the title string
	 */
	private String getProgressString() {
		switch (data.status) {
		case Working:
			return data.limit != null ? data.recording +  "   " + data.limit.getRemainingString(data.statistics) : data.recording;
		case Finished:
			return data.recording + "   " + Resource.getString("DataPanel.finishing");
		case Done:
			return data.recording + "   " + Resource.getString("DataPanel.done");
		}
		// Any status other than the three handled yields null.
		return null;
	}

	/**
	 * Same as {@link #getProgressString()}, this method only returns a maximum
	 * value for the integrated progress bar. This is only valid when working
	 * or finished.
	 * 
	 *  @return the maximum progress amount
	 */
	private int getProgressMaxValue() {
		switch (data.status) {
		case Working:
			return data.limit != null ? data.limit.getProgressMaxValue() : 0;
		case Finished:
			// In Finished, max and value both start at the remaining frame count, fixed when the
			// status changes. With 300 frames remaining the bar starts full and drains to 0 as the
			// count falls.
			return data.statistics.getFramesRemaining();
		}
		return 0;
	}

	/**
	 * Same as {@link #getProgressString()}, this method only returns a  value for the 
	 * integrated progress bar. This is usually only valid when working
	 * or finished.
	 * 
	 *  @return the progress amount
	 */
	private int getProgressValue() {
		switch(data.status) {
		case Working:
			return data.limit != null ? data.limit.getRemaining(data.statistics) : 0;
		case Finished:
			return data.statistics.getFramesRemaining();
		}
		return 0;
	}

	/**
	 * Updates the animation status of the panel. This method updates the progressbar,
	 * refreshes the labels once and changes texts and font styles on certain labels, depending 
	 * on the current status. This method does not check for following status order!
	 * 
	 * @param s The new status.
	 */
	void updateStatus(Status s) {
		data.status = s;
		final boolean done = data.status == Status.Done;
		if (data.showProgress) {
			int max = getProgressMaxValue();
			// The value is zeroed before the maximum changes. The closing refresh() then sets the
			// real value for the new status.
			data.progress.setValue(0);
			data.progress.setMaximum(max);
			data.progress.setString(getProgressString());
			data.progressPie.setValue(0);
			data.progressPie.setMaximum(max);
		} else {
			data.progressLabel.setText(getProgressString());
		}
		// In Done, the FPS and rate cells show averages, so their captions gain the diameter sign
		// and turn bold.
		getFpsLabel().setText(done ? "\u2300 FPS" : "FPS");
		getRateLabel().setText(done ? "\u2300 MB/s" : "MB/s");
		getFpsLabel().setFont(getFpsLabel().getFont().deriveFont(done ? Font.BOLD : Font.PLAIN));
		getRateLabel().setFont(getFpsLabel().getFont().deriveFont(done ? Font.BOLD : Font.PLAIN));
		
		refresh();
	}

	private void refresh() {
		if (data.showProgress) {
			int progress = getProgressValue();
			data.progress.setString(getProgressString());
			data.progress.setValue(progress);
			data.progressPie.setValue(progress);
		}
		update(data.framesCaptured, String.valueOf(data.statistics.getFramesCaptured()));
		update(data.framesSaved, String.valueOf(data.statistics.getFramesSaved()));
		// Elapsed time is only updated while Working, so it freezes at its last value once
		// finishing starts.
		if (data.status == Status.Working) {
			update(data.time, GuiUtil.getElapsedSecondsFormatted(data.statistics.getStartTime()));
		}
		int fileSize = data.statistics.getFileSize();
		// fileSize is compared in the units shown under "MB", so TEN_GB is 10240 of them. Above it
		// the value is shown in GB: 15360 / 1024.0 = 15.0 "GB". At or below it the raw number is
		// shown with the label "MB".
		if (fileSize > TEN_GB) {
			getSizeLabel().setText("GB");
			update(data.amount, String.valueOf(GuiUtil.getDisplayString((fileSize/1024.0f), 1000d, 100d)));
		} else {
			getSizeLabel().setText("MB");
			update(data.amount, String.valueOf(fileSize));
		}
		// Averages are shown only in Done. Other statuses show the current rates.
		if (data.status == Status.Done) {
			update(data.fps, GuiUtil.getDisplayString(data.statistics.getAvgFPS(), 1d, 0.1d));
			update(data.rate, GuiUtil.getDisplayString(data.statistics.getAvgDataRate(), 1d, 0.1d));
		} else {
			update(data.fps, GuiUtil.getDisplayString(data.statistics.getCurrentFPS(), 1d, 0.1d));
			update(data.rate, GuiUtil.getDisplayString(data.statistics.getDataRate(), 1d, 0.1d));
		}
	}

	/**
	 * Index 0 is the description label, because createPanel adds it before the value label.
	 * Reordering those adds would make these getters return the value label instead.
	 */
	private JLabel getRateLabel() {
		return ((JLabel) data.rate.getComponents()[0]);
	}

	private JLabel getFpsLabel() {
		return ((JLabel) data.fps.getComponents()[0]);
	}

	private JLabel getSizeLabel() {
		return ((JLabel) data.amount.getComponents()[0]);
	}
	
	/**
	 * Fades this panel to non-visible status and removes it from it's parent {@link DataPanel}
	 * after the fading is done.
	 */
	void setInvisibleAfter(int ms) {
		// Trident interpolates "alpha" through getAlpha/setAlpha, so those accessors must keep
		// their names and stay public.
		@SuppressWarnings("unchecked")
		final Timeline rolloverTimeline = SwingComponentTimeline.componentBuilder(this)
				.addPropertyToInterpolate("alpha", 1f, 0.2f)
				.addCallback(new SwingRepaintCallback(CapturedPanel.this))
				.setDuration(ms-100).build();
		final Timer timer = new Timer(ms, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				owner.removeCapturedPanel(CapturedPanel.this);
			}			
		});
		timer.setRepeats(false);
		timer.start();
		rolloverTimeline.play();
	}

	/**
	 * Cleans up the object by first removing all its components and then stopping it's refresh timer.
	 * Lastly, the {@link CapturedPanelData} is deallocated (actually just references set to null).
	 */
	public void destroy() {
		// After destroy, data is null, so getWorker, refresh and updateBackgroundColor would
		// throw. This must be the last call on the panel.
		removeAll(); // remove all components for cleanup
		owner = null;
		setVisible(false);
		data.worker = null;
		data.statistics = null;
		// The timer is stopped here, so no further refresh runs against the nulled statistics.
		data.refreshTimer.stop();
		data.refreshTimer = null;
		data = null;
	}

	protected Worker getWorker() {
		return data.worker;
	}

	public void updateBackgroundColor(Color bg) {
		// Only the six status panels are recoloured, not this panel or the progress bars.
		for (JPanel p: data.map.keySet())
			p.setBackground(bg);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// The composite is set after this panel's own painting, so it applies to what is painted
		// afterwards with this Graphics, such as the child components.
		g2d.setComposite(AlphaComposite.SrcOver.derive(alpha));
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
}
