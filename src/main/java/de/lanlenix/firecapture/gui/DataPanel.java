/*
 * Shows live capture status in a status task pane: the current frame rate, a counter of lost
 * frames, a RAM and disc panel, and one row per running or recent capture. The constructor
 * registers the panel with the capture singleton, so frame and capture events drive the display. A
 * capture row is added when a capture starts, marked finished when it stops, and marked done when
 * it finishes or fails; it is then hidden after a delay or removed at once. The rows are kept in a
 * list and re-placed below the fixed rows whenever that list changes.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFrameListener;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.CaptureStatistics;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

public class DataPanel extends FirePanel implements ICaptureListener, IFrameListener {

    FireCapture owner;

    public enum Status {
	Working, Finished, Done
    }

    /**
     * Rows in start order; getCapturedPanel finds a row by the identity of its worker.
     */
    private final List<CapturedPanel> capturePanels = new ArrayList<CapturedPanel>();

    private TaskPane taskPane;

    private JLabel currentFps;
    private JLabel lblCurrentFps;

    private RAMStatusPanel ramStatusPanel;

    private JLabel lost;
    private JLabel lostLbl;

    private int capturePanelRowOffset;

    private int colWidths;

    private int maxCapturePanels;

    public DataPanel(FireCapture owner) {
	this.owner = owner;

	taskPane = new TaskPane(TaskPane.PaneType.Status, this);
	taskPane.setLayout(new FormLayout(

		new ColumnSpec[] { ColumnSpec.decode("fill:default:grow(1.0)"), ColumnSpec.decode("20dlu"),
			ColumnSpec.decode("15dlu"), // fps stuff
			ColumnSpec.decode("pref:grow"), ColumnSpec.decode("5px") },
		new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, FormFactory.NARROW_LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
			FormFactory.NARROW_LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
			FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
			FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
			FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC }));

	// Rows 1 and 3 hold the FPS and lost-frame labels, so capture rows start at row 5; the 14
	// declared rows leave exactly 10 rows for capture panels, which matches maxCapturePanels.
	capturePanelRowOffset = 4;
	maxCapturePanels = 10;
	// Each capture row spans all five layout columns.
	colWidths = 5;

	capture.addCaptureListener(this);
	capture.addFrameListener(this);

	// current FPS
	lblCurrentFps = new JLabel("FPS");
	currentFps = new JLabel();
	currentFps.setHorizontalAlignment(JLabel.RIGHT);

	// lost frames
	lostLbl = new JLabel(Resource.getString("DataPanel.lost"));
	lostLbl.setToolTipText(Resource.getString("DataPanel.lostTooltip"));
	lostLbl.setFocusable(false);
	lost = new JLabel();
	lost.setHorizontalAlignment(JLabel.RIGHT);
	lost.setToolTipText(Resource.getString("DataPanel.lostTooltip"));
	lost.setFocusable(false);
	lost.addMouseListener(new MouseListener() {

	    @Override
	    public void mouseReleased(MouseEvent e) {
	    }

	    @Override
	    public void mousePressed(MouseEvent e) {
	    }

	    @Override
	    public void mouseExited(MouseEvent e) {
	    }

	    @Override
	    public void mouseEntered(MouseEvent e) {
	    }

	    @Override
	    public void mouseClicked(MouseEvent e) {
		// reset counter on double-click
		if (e.getClickCount() == 2 && !e.isConsumed()) {
		    // The counter is static on CamWorker, so the reset affects every reader of it, not
		    // just this label.
		    CamWorker.ERROR_COUNT_ONE_MINUTE = 0;
		    updateLostCounter();
		}
	    }
	});

	taskPane.add(lblCurrentFps, new CellConstraints(3, 1));
	taskPane.add(currentFps, new CellConstraints(4, 1));

	taskPane.add(lostLbl, new CellConstraints(3, 3));
	taskPane.add(lost, new CellConstraints(4, 3));

	ramStatusPanel = new RAMStatusPanel(owner);
	taskPane.add(ramStatusPanel, new CellConstraints(1, 1, 1, 3));

	// register at gui
	owner.registerTaskPane(taskPane);

	// add tooltip (disc + fps)
	updateTooltip();
    }

    @Override
    public void frameCaptured(CaptureStatistics statistics, Worker source) {
	currentFps.setText(GuiUtil.getDisplayString(statistics.getCurrentFPS()));
	// Refreshed on each frame so the lost count follows the worker's counter without its own
	// timer.
	updateLostCounter();
    }

    public void updateLostCounter() {
	// The display is capped at 99, so a count of 150 shows as "99".
	lost.setText("" + Math.min(99, CamWorker.ERROR_COUNT_ONE_MINUTE));
	if (CamWorker.ERROR_COUNT_ONE_MINUTE > 5) {
	    // The icon check means the warning and its tooltip are set once when the count passes 5,
	    // not on every frame.
	    if (lost.getIcon() == null) {
		lost.setIcon(Images.WARNING_ANIMATED);
		// The advice in the tooltip depends on the camera type the cam reports.
		if (owner.getCam().isASI() || owner.getCam().isQHY())
		    lost.setToolTipText("Multiple missed frames - please check USBTraffic setting !");
		else
		    lost.setToolTipText("Multiple missed frames - please check camera connection !");
	    }
	} else {
	    // Only restores the default tooltip when a warning was showing.
	    if (lost.getIcon() != null) {
		lost.setIcon(null);
		lost.setToolTipText(Resource.getString("DataPanel.lostTooltip"));
	    }
	}
    }

    private CapturedPanel getCapturedPanel(Worker source) {
	for (CapturedPanel capturePanel : capturePanels) {
	    if (capturePanel.getWorker() == source)
		return capturePanel;
	}
	return null;
    }

    void removeCapturedPanel(CapturedPanel capturePanel) {
	// The panel is detached and destroyed before the remaining rows are laid out again, so no gap
	// is left where it was.
	taskPane.remove(capturePanel);
	capturePanels.remove(capturePanel);
	capturePanel.destroy();
	updateCapturePanels();
	repaint();
    }

    @Override
    public void captureStarted(IFireCam cam, Worker source) {
	// Starts beyond ten, or with no worker, get no row; their later events find no panel and are
	// ignored.
	if (capturePanels.size() >= maxCapturePanels || source == null) {
	    return;
	}
	CapturedPanel capturePanel = new CapturedPanel(source, this);
	capturePanels.add(capturePanel);
	updateCapturePanels();
    }

    private synchronized void updateCapturePanels() {
	// All rows are removed first and then re-added in list order, so row numbers stay contiguous:
	// with three panels they occupy rows 5, 6 and 7.
	for (CapturedPanel capturePanel : capturePanels) {
	    taskPane.remove(capturePanel);
	}
	int row = capturePanelRowOffset + 1;
	for (CapturedPanel capturePanel : capturePanels) {
	    taskPane.add(capturePanel, new CellConstraints(1, row, colWidths, 1));
	    row += 1;
	}
	taskPane.invalidate();
    }

    @Override
    public void captureStoped(IFireCam cam, Worker source, boolean aborted) {
	CapturedPanel capturePanel = getCapturedPanel(source);
	if (capturePanel != null) {
	    capturePanel.updateStatus(Status.Finished);
	}
	// Memory use changes once a capture ends, so the RAM panel is refreshed here.
	updateRAM();
    }

    @Override
    public void framesSaved() {
    }

    @Override
    public void captureFinished(Worker source) {
	finish(source);
    }

    @Override
    public void captureFailed(Worker worker) {
	finish(worker);
    }

    private void finish(Worker source) {
	final CapturedPanel capturePanel = getCapturedPanel(source);
	if (capturePanel == null) {
	    return;
	}
	// Status changes and removal touch Swing components, so they run on the event dispatch thread.
	GuiUtil.runOnEDT(new Runnable() {
	    @Override
	    public void run() {
		capturePanel.updateStatus(Status.Done);
		// A setting of 5 seconds hides the row after 5000 ms; 0 or less removes it immediately.
		if (settings.captureDetailsHideAfterSeconds > 0)
		    capturePanel.setInvisibleAfter(settings.captureDetailsHideAfterSeconds * 1000);
		else
		    removeCapturedPanel(capturePanel);
	    }
	});
    }

    @Override
    public void capturePaused(IFireCam cam, Worker source) {
    }

    @Override
    public void captureContinued(IFireCam cam, Worker source) {
    }

    public void updateRAM() {
	ramStatusPanel.updateRAM();
    }

    public void ramBufferChanged() {
	ramStatusPanel.ramBufferChanged();
    }

    /**
     * Refreshes the RAM label (buffer or plain RAM) after the RAM buffer setting changed.
     */
    public void updateLabel() {
	ramStatusPanel.ramBufferChanged();
    }

    public void updateDisc() {
	ramStatusPanel.updateDisc();
	// The tooltip includes the remaining disc time, so it is rebuilt after the disc figures
	// change.
	updateTooltip();
    }

    public void updateTooltip() {
	// The first value is the frame rate the exposure alone allows: 20 ms gives 1000 / 20 = 50.0.
	String tip = Resource.getString("DataPanel.fpsCurrentTooltip",
		"<b><span style=\"color:blue\">" + GuiUtil.DEC_FORMAT_1D.format(1000f / (CamWorker.getCam().getShutterInMs()))
			+ "</span></b>",
		computeRemainingDiscTime());
	lblCurrentFps.setToolTipText(tip);
	currentFps.setToolTipText(tip);
    }

    private String computeRemainingDiscTime() {
	try {
	    Rectangle frame = settings.getCurrentSize();
	    // Bytes per pixel: 2 for 16-bit mono, otherwise 1.
	    int colors = settings.isMono16() ? 2 : 1;
	    CaptureStatistics stats = Capture.getInstance().getStatistics();
	    double mbPerFrame = (frame.width * frame.height * colors) / 1024.0 / 1024.0;

	    // A rate below 1 fps counts as 1, so the divisor is never zero while capture is idle.
	    // Example: 640x480 at 1 byte is 307200 / 1048576 ≈ 0.293 MB per frame, so about 29.3 MB/s
	    // at 100 fps.
	    double mbPerSec = mbPerFrame * Math.max(1.0, stats.getCurrentFPS());

	    // With 10000 MB free at 29.3 MB/s this is about 341 seconds, shown as "05:41" min:sec.
	    double secsLeft = ramStatusPanel.getCurrentFreeSpaceMB() / mbPerSec;

	    Duration duration = Duration.ofSeconds((long) secsLeft);

	    if (duration.toHours() > 0) {
		return String.format("<b><span style=\"color:blue\">%02d:%02d:%02d</span></b> hh:min:sec",
			duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart());
	    } else
		return String.format("<b><span style=\"color:blue\">%02d:%02d</span></b> min:sec",
			duration.toMinutesPart(), duration.toSecondsPart());

	} catch (Exception e) {
	    // Any failure while gathering sizes, statistics or free space gives this placeholder
	    // instead of a time.
	    return "*unknown*";
	}
    }

    public void updateBackgroundColor(Color bg) {
	this.setBackground(bg);
	for (CapturedPanel cp : this.capturePanels) {
	    cp.updateBackgroundColor(bg);
	}
	// Capture rows and the RAM panel set their own backgrounds, so each is updated along with this
	// panel.
	ramStatusPanel.updateBackgroundColor(bg);
    }

    @Override
    public boolean isVisible() {
	// Visibility follows the task pane that holds the content, not this panel itself.
	if (this.taskPane != null && this.taskPane.isVisible())
	    return true;

	return false;
    }
}
