package de.lanlenix.firecapture.gui.autorun;

import de.lanlenix.firecapture.capture.CaptureStatistics;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.capture.WorkerStatistics;
import de.lanlenix.firecapture.common.Filter;

import java.awt.Color;

import javax.swing.JProgressBar;

/**
 * One row of the autorun table: capture run number, filter, delay before the capture in seconds
 * and the capture limit, together with the row's state while the autorun works through the
 * table (waiting, counting down the delay, capturing, done or cancelled).
 */
public class AutorunWorker {

	/**
	 * Countdown value that stands for "waiting for the filter wheel" instead of a second.
	 */
	private static final int WAIT_FOR_WHEEL = -333;

	private static final String SEP = ";";

	public enum Status {
		WAITING, COUNTDOWN, WORKING, DONE, CANCELLED;

		/**
		 * True while the row is being worked on, i.e. counting down or capturing.
		 */
		public boolean isPending() {
			return this == COUNTDOWN || this == WORKING;
		}
	}

	public Filter filter;
	public int run;
	public Integer delay;
	public Limit limit;
	public Status status = Status.WAITING;

	/**
	 * Shows the capture progress of the row while it is WORKING.
	 */
	public final JProgressBar progressBar = new JProgressBar();

	private final AutorunUI owner;
	private int countdown;
	private String statistics = "";

	public AutorunWorker(AutorunUI owner, Filter filter, int run, Integer delay, Limit limit) {
		this.owner = owner;
		this.filter = filter;
		this.run = run;
		this.delay = delay;
		this.limit = limit;
		progressBar.setStringPainted(true);
		progressBar.setBorderPainted(false);
	}

	/**
	 * Reads a row written by toFileString. Returns null for a line that is not a row, e.g. one
	 * naming a filter that does not exist.
	 */
	public static AutorunWorker create(AutorunUI owner, String line) {
		if (line == null) {
			return null;
		}
		String[] parts = line.trim().split(SEP);
		if (parts.length != 4) {
			return null;
		}
		try {
			int run = Integer.parseInt(parts[0].trim());
			Filter filter = Filter.find(parts[1].trim());
			Limit limit = Limit.parse(parts[2].trim());
			int delay = Integer.parseInt(parts[3].trim());
			if (filter == null || limit == null) {
				return null;
			}
			return new AutorunWorker(owner, filter, run, Math.max(0, delay), limit);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * One line of an autorun script, e.g. "1;R;SECONDS_60;10".
	 */
	public String toFileString() {
		return run + SEP + filter.getName() + SEP + limit + SEP + delay;
	}

	public void startCountdown() {
		status = Status.COUNTDOWN;
		countdown = 0;
	}

	/**
	 * secondsDone counts the seconds of the delay already waited, or is -333 while waiting for
	 * the filter wheel.
	 */
	public void updateCountdown(int secondsDone) {
		countdown = secondsDone;
	}

	public String getCountdownString() {
		if (countdown == WAIT_FOR_WHEEL) {
			return "Waiting for filter wheel...";
		}
		return String.format("Start in %d s", Math.max(0, (delay == null ? 0 : delay) - countdown));
	}

	public void startWorking() {
		status = Status.WORKING;
		progressBar.setMaximum(limit.getProgressMaxValue());
		progressBar.setValue(0);
		progressBar.setString(limit.getDisplayString());
		Color c = filter.getColor();
		if (c != null) {
			progressBar.setForeground(c);
		}
	}

	public void frameCaptured(CaptureStatistics statistics) {
		if (status != Status.WORKING || limit == null) {
			return;
		}
		if (limit.isTimedOrFramed()) {
			progressBar.setValue(limit.getProgressMaxValue() - limit.getRemaining(statistics));
			progressBar.setString(limit.getRemainingString(statistics));
		} else {
			progressBar.setValue(statistics.getFileSize());
			progressBar.setString(statistics.getFileSize() + " MB");
		}
	}

	public void captureFinished(Worker worker) {
		status = Status.DONE;
		if (worker != null && worker.getStatistics() != null) {
			WorkerStatistics s = worker.getStatistics();
			statistics = String.format("(%d frames, %d s, %.1f fps)", s.getFramesSaved(), s.getTotalSeconds(), s.getAvgFPS());
		}
	}

	/**
	 * Short summary of the finished capture, shown after "Done".
	 */
	public String getStatistics() {
		return statistics;
	}
}
