/*
 * Shows JVM heap use in a progress bar, with a small button beside it that asks the runtime to
 * collect garbage. The constructor builds both widgets, then starts a low-priority daemon thread
 * running MemoryUpdater. Every three seconds that thread reads the Runtime figures in megabytes
 * and hands them to the Swing event thread, which updates the bar.
 */
package de.lanlenix.firecapture.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A panel displaying the memory usage as progress bar with a button to trigger
 * garbage collection.
 */

public class MemoryUsageBar extends JPanel {

	/**
	 * Filled in order with used, total and max megabytes, e.g. "120 of 256M (max 1024M)".
	 */
	public static final String MESSAGE = "{0} of {1}M (max {2}M)";
	private static final int UPDATE_INTERVAL = 3000;

	/**
	 * Create the panel.
	 */
	public MemoryUsageBar() {
		super(new BorderLayout());
		usageBar.setStringPainted(true);
		this.add(usageBar, BorderLayout.CENTER);
		JButton gcButton = new JButton();
		gcButton.setPreferredSize(new Dimension(20, 20));
		gcButton.setToolTipText("Garbage collect");
		gcButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				Runtime.getRuntime().gc();

			}
		});
		this.add(gcButton, BorderLayout.EAST);
		MemoryUpdater updater = new MemoryUpdater();
		Thread updaterThread = new Thread(updater);
		updaterThread.setPriority(Thread.MIN_PRIORITY);
		// As a daemon, this endless loop does not keep the JVM alive at exit.
		updaterThread.setDaemon(true);
		updaterThread.start();
	}

	private JProgressBar usageBar = new JProgressBar();

	/**
	 * Worker to update the progress bar.
	 */
	private class MemoryUpdater implements Runnable {

		public void run() {
			Runtime runtime = Runtime.getRuntime();
			// runtime is never null, so the loop runs for the life of the process.
			while (runtime != null) {
				try {
					Thread.sleep(UPDATE_INTERVAL);
				} catch (InterruptedException e) {
					// just continue
				}

				// Integer division truncates to whole megabytes, e.g. 3,500,000 bytes gives 3.
				final int total = (int) (runtime.totalMemory() / (1024 * 1024));
				final int max = (int) (runtime.maxMemory() / (1024 * 1024));
				final int free = (int) (runtime.freeMemory() / (1024 * 1024));
				final int used = total - free;
				try {
					// Waits until the bar is updated, so updates never pile up on the event queue.
					SwingUtilities.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							// The bar's maximum is the heap already reserved, not max.
							usageBar.setMaximum(total);
							usageBar.setValue(used);
							usageBar.setString(MessageFormat.format(MESSAGE, used, total, max));

						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}

		}

	}

}
