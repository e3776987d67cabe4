/*
 * Keeps one shared borderless, always-on-top frame that shows a short wait message while slow work
 * runs. The static initializer builds it once, and each public method then reuses it and changes
 * only its label, countdown timer or progress bar. show displays the message, the countdown
 * variant adds a timer that updates the seconds every second, and hide undoes both.
 * allocateRAMBuffer wraps the buffer setup in the message and then reports the result.
 * prepareProgress and updateProgress drive the bar beneath the text.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.capture.BufferedWorker;
import de.lanlenix.firecapture.gui.widgets.WaitDialogProgressBarUI;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class WaitDialog
{
	/**
	 * The single frame shared by every call; it is built before any static method runs, so callers
	 * never see it as null.
	 */
	private static JFrame INSTANCE;
	private static JLabel label;
	/**
	 * Only set while a countdown is running; hide stops it and resets it to null.
	 */
	private static Timer timer;
	private static JPanel panel;
	private static JProgressBar progressBar;

	static
	{
		createInstance();
	}

	private static void createInstance()
	{
		INSTANCE = new JFrame();
		int width = 350;
		INSTANCE.setSize(new Dimension(width, 50));
		INSTANCE.setUndecorated(true);
		INSTANCE.setAlwaysOnTop(true);

		// With a null layout every child is placed by its own setBounds call, so the label, the
		// close button and the bar keep fixed pixel positions within the 350 by 50 frame.
		WaitDialog.panel = new WaitPanel(null);

		panel.setBackground(Color.white);

		label = new JLabel("       Waiting for exposure to finish", Images.WAIT_ANIMATED, JLabel.TRAILING);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.CENTER);
		label.setBounds(0, 5, width, 40);
		label.setFont(new Font("System", 0, 13));
		panel.add(label);

		final JButton closeButton = new JButton(Images.CANCEL_12);
		closeButton.setBorderPainted(false);
		closeButton.setFocusable(false);
		closeButton.setContentAreaFilled(false);
		// Puts the 12-pixel button in the top right corner, 13 pixels in from the right edge.
		closeButton.setBounds(width - 13, 1, 12, 12);
		closeButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				hide();
			}
		});
		panel.add(closeButton);

		// Shown below the text only while a progress is prepared.
		progressBar = new JProgressBar();
		progressBar.setUI(new WaitDialogProgressBarUI());
		progressBar.setBounds(10, 38, width - 20, 9);
		progressBar.setBorderPainted(false);
		progressBar.setVisible(false);
		panel.add(progressBar);

		INSTANCE.add(panel);
		INSTANCE.setLocationRelativeTo(null);
	}

	public static void show(final java.awt.Component c, final String lbl)
	{
		GuiUtil.runOnEDT(new Runnable()
		{
			public void run()
			{
				label.setText("   "
						+ lbl);

				// A non-opaque panel lets the parts outside WaitPanel's rounded box stay unpainted
				// by Swing.
				panel.setOpaque(false);

				INSTANCE.setLocationRelativeTo(c);
				INSTANCE.setVisible(true);
			}
		});
	}

	/**
	 * Starts a one-second countdown after the text, such as "Starting 5s", then "Starting 4s"
	 * after the first tick.
	 */
	public static void show(java.awt.Component c, String lbl, int countdown)
	{
		// If a message is already showing, this call does nothing, so it neither replaces a
		// running message nor starts a second timer.
		if (INSTANCE.isVisible()) return;

		label.setText(lbl);

		INSTANCE.setLocationRelativeTo(c);

		timer = new Timer(1000, new java.awt.event.ActionListener()
		{
			// Each timer keeps its own counter, copied from countdown when the timer is created.
			int time = countdown;

			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				this.time--;
				label.setText(lbl
						+ " "
						+ this.time
						+ "s");
			}
		});

		label.setText(lbl
				+ " "
				+ countdown
				+ "s");
		timer.start();

		GuiUtil.runOnEDT(new Runnable()
		{
			public void run()
			{
				INSTANCE.setVisible(true);
			}
		});
	}

	public static void hide()
	{
		GuiUtil.runOnEDT(new Runnable()
		{
			public void run()
			{
				// The bar is hidden too, so prepareProgress must run again before the next message
				// can show progress.
				INSTANCE.setVisible(false);
				progressBar.setVisible(false);

				if (timer != null)
				{
					timer.stop();
					timer = null;
				}
			}
		});
	}

	public static void allocateRAMBuffer(Component c, DataPanel p, final boolean showMessage)
	{
		try
		{
			final java.awt.Component c2 = c;
			final DataPanel p2 = p;
			// The allocation runs on its own thread so the event dispatch thread stays free to
			// paint the message meanwhile.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// invokeAndWait holds this thread until the show call has run on the event
						// dispatch thread, so the message is handed over before the allocation
						// starts.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								show(c2, "Allocating RAM buffer - please wait...");
							}
						});
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					catch (InvocationTargetException e) { e.printStackTrace();
					}

					BufferedWorker.initBuffer();
					// The result is read before hide, so the report below does not depend on the
					// frame.
					final boolean result = BufferedWorker.initialized();
					hide();

					// If waiting for the event dispatch thread fails, the stack trace is printed
					// and the thread goes on with the next step.
					if (showMessage)
					{
						try
						{
							SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									if (result)
										JOptionPane.showMessageDialog(c2, "RAM size is ok: " + BufferedWorker.FREE_BUFFERS + " frame buffers allocated");
									else
										JOptionPane.showMessageDialog(c2, "Could not allocate - please reduce RAM size");
								} } );
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						catch (InvocationTargetException e) { e.printStackTrace();
						}
					}

					try
					{
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								// The data panel is optional; when it is null the refresh is
								// skipped.
								if (p2 != null)
									p2.ramBufferChanged();
							}
						});
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					catch (InvocationTargetException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		finally
		{
			hide();
		}
	}

	/**
	 * Sets up the progress bar for a task of max steps; the bar shows once the dialog is shown.
	 */
	public static void prepareProgress(final int max)
	{
		GuiUtil.runOnEDT(new Runnable()
		{
			public void run()
			{
				// The value is reset to 0 and the text is cleared, so nothing from an earlier task
				// is left over.
				progressBar.setMaximum(max);
				progressBar.setValue(0);
				progressBar.setString("");
				progressBar.setStringPainted(true);
				progressBar.setVisible(true);
			}
		});
	}

	public static void updateProgress(final int value, final String text)
	{
		GuiUtil.runOnEDT(new Runnable()
		{
			public void run()
			{
				// value is read against the maximum set in prepareProgress.
				progressBar.setValue(value);
				progressBar.setString(text);
			}
		});
	}

	/**
	 * Panel of the wait frame: a rounded box in the background colour with a grey outline.
	 */
	static class WaitPanel extends JPanel
	{
		WaitPanel(LayoutManager layout)
		{
			super(layout);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			g.setColor(getBackground());
			// Both shapes use width and height minus one so the outline stays inside the bounds;
			// the corners use an arc of 10 pixels.
			g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
			g.setColor(Color.GRAY);
			g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
		}
	}

	/**
	 * Shows the message with no owner component, so the frame is centred on the screen.
	 */
	public static void main(String[] args)
	{
		show(null, "Ein kleiner Test");
	}
}
