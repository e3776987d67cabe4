/*
 * Runs one parsed script line against the camera panel, settings and autoguider, then reports
 * completion through IScriptActionListener.actionDone so the caller can move on to the next line.
 * Most commands report before process returns. Wait, WaitTime and Guide report from a background
 * thread after a sleep, and StartCapture reports after a short delay; in both cases the report is
 * made back on the Swing event thread. SetDark and SetProfile may finish only when the camera
 * worker later passes DARK or FIRST_FRAME to commandDone, so the caller must forward those events
 * to the action in progress. ExitFC never reports.
 */
package de.lanlenix.firecapture.gui.script;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.preprocessing.TimeLapsFilter;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SoundUtils;
import de.lanlenix.firecapture.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;

public class ScriptAction {

	public ScriptCommand command;
	/**
	 * The runtime type of this parsed argument depends on command: Boolean for on/off commands, or
	 * Integer, Float, Limit, Filter, CaptureProfile, FileType, GuideCommand or String. process
	 * casts it without checking.
	 */
	public Object arg;
	public int row;
	public int loop;

	public ScriptAction(ScriptCommand command, Object arg, int row) {
		this.command = command;
		this.arg = arg;
		this.row = row;
	}

	public String toString() {
		return new StringBuilder(command.name()).append(" ")
				.append(arg != null ? arg.toString() : "").toString();
	}
	
	/**
	 * The copy shares arg but does not carry loop over, so loop starts at 0.
	 */
	public ScriptAction clone() {
		return new ScriptAction(command, arg, row);
	}

	public void process(final IScriptActionListener listener) {
		switch (command) {
		case AutoAlign: {
			toggle(getCamPanel().getOptionsPanel().chckbxStabilizer);
			listener.actionDone(this);
			break;
		}
		case Autoguide: {
			toggle(getCamPanel().getOptionsPanel().chckbxAutoguide);
			listener.actionDone(this);
			break;
		}
		case Guide: {
			if (getSettings().autoguider != null) {
				getSettings().autoguider
						.pulseGuide((IAutoguider.GuideCommand) arg);
			}
			// The script waits slewTime milliseconds whether or not an autoguider is configured.
			informDelayed(listener, ((IAutoguider.GuideCommand) arg).slewTime);
			break;
		}
		case StartCapture: {
			startCapture(listener);
			break;
		}
		case SetGain: {
			getCamPanel().getPanelGain().getSlider().setValue((int) arg);
			listener.actionDone(this);
			break;
		}
		case SetExposure: {
			getCamPanel().setShutterInMS((float) arg);
			listener.actionDone(this);
			break;
		}
		case SetFilter: {
			// The change, the filter's camera values included, is done when filterChanged returns;
			// it need not restart the camera, so no first frame follows it.
			getCamPanel().filterChanged((Filter) arg, true);
			listener.actionDone(this);
			break;
		}
		case SetProfile: {
			// If the profile is already current, the action finishes now; otherwise completion
			// waits for the FIRST_FRAME event passed to commandDone.
			if ((CaptureProfile) arg == getSettings().getCurrentProfile()) {
				listener.actionDone(this);
			}
			getCamPanel().setProfile((CaptureProfile) arg);
			break;
		}
		case SetFiletype: {
			getCamPanel().setFileType((FileType) arg);
			listener.actionDone(this);
			break;
		}
		case SetTimelapseDelay: {
			// A value of 0 clears the selected filters; any other value installs a new
			// TimeLapsFilter set to that delay.
			if ((int) arg == 0) {
				Capture.getInstance().resetSelectedFilters();
			} else {
				TimeLapsFilter filter = new TimeLapsFilter();
				Capture.getInstance().resetSelectedFilter(filter);
				filter.sliderValueChanged((Integer) arg);
			}
			listener.actionDone(this);
			break;
		}
		case SetDark: {
			toggle(getCamPanel().getOptionsPanel().chckbxDarkframe);
			// The action is done at once when switching off or when a dark frame already exists;
			// otherwise it waits for DARK in commandDone.
			if (!isOn()
					|| getSettings().getProcessor().hasDarkFrame()) {
				listener.actionDone(this);
			}
			break;
		}
		case Wait: {
			informDelayed(listener, (int) arg);
			break;
		}
		case WaitTime: {
			informDelayed(listener, computeWaitTime((String) arg));
			break;
		}
		case RunScript: {
			GuiUtil.runScript((String) arg, false);
			listener.actionDone(this);
			break;
		}
		case ParkScope: {
			if (getSettings().autoguider != null) {
				getSettings().autoguider.park();
			}
			listener.actionDone(this);
			break;
		}
		case DoBeep: {
			SoundUtils.tone(1000, 300);
			listener.actionDone(this);
			break;
		}
		case ExitFC: {
			// No actionDone follows, so the script goes no further.
			FireCapture.INSTANCE.dispose();
			break;
		}
		default: {
			listener.actionDone(this);
		}
		}
	}

	/**
	 * Finishes actions that wait on the camera worker: SetDark on DARK, and SetProfile on
	 * FIRST_FRAME. Other pairs are ignored.
	 */
	public void commandDone(CamWorker.Command cmd, IScriptActionListener listener) {
		if (command == ScriptCommand.SetDark && cmd == CamWorker.Command.DARK) {
			listener.actionDone(this);
		} else if (cmd == CamWorker.Command.FIRST_FRAME
				&& command == ScriptCommand.SetProfile) {
			listener.actionDone(this);
		}
	}

	/**
	 * Returns the milliseconds to wait for a REGEXP_TIME argument. Any parse or arithmetic failure
	 * yields 0, so the action then finishes immediately.
	 */
	private long computeWaitTime(String waitTime) {
		try {
			if (waitTime.contains("X")) {
				// X positions count as 0, so "XX:15:00" becomes a period of 15 minutes (900000
				// ms).
				String[] s = waitTime.replace("X", "0").split(":");

				int hour = StringUtil.isEmpty(s[0]) ? 0 : Integer
						.parseInt(s[0]);
				int min = StringUtil.isEmpty(s[1]) ? 0 : Integer
						.parseInt(s[1]);
				int sec = StringUtil.isEmpty(s[2]) ? 0 : Integer
						.parseInt(s[2]);

				long time = (hour * 3600 * 1000) + (min * 60 * 1000)
						+ (sec * 1000);
				// wait until the current time is a multiple of the given period
				Date d = new Date();
				long f = 0;
				// Counts up to the next instant whose epoch milliseconds are a multiple of the
				// period; at 10:07:00 UTC with a 15-minute period, that gives 480000 ms. A zero
				// period throws on the modulo, and the catch returns 0.
				while ((d.getTime() + f) % time != 0) {
					f++;
				}

				return f;
			} else {
				// Without X the argument is a clock time today. A time already past today moves
				// to tomorrow.
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				Calendar calNew = Calendar.getInstance();

				Date newDate = df.parse(waitTime);
				calNew.set(Calendar.HOUR_OF_DAY, newDate.getHours());
				calNew.set(Calendar.MINUTE, newDate.getMinutes());
				calNew.set(Calendar.SECOND, newDate.getSeconds());
				calNew.set(Calendar.MILLISECOND, 0);

				// For example, "22:30:00" asked at 23:00 lands tomorrow, 23.5 hours away.
				if (calNew.before(cal)) {
					calNew.add(Calendar.DAY_OF_YEAR, 1);
				}

				long timeDiff = calNew.getTimeInMillis()
						- cal.getTimeInMillis();
				return timeDiff > 0 ? timeDiff : 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * In mono16 mode, a file type without 16-bit support is replaced by SER before the capture
	 * starts.
	 */
	private void ensureValidFileType() {
		FileType t = SystemSettings.getCurrent().currentFileType;
		// Switch to a 16 bit capable file type for mono16
		if (SystemSettings.getCurrent().isMono16()) {
			if (!t.supports16Bit()) {
				getCamPanel().setFileType(
						SystemSettings.getCurrent().isMono16() ? FileType.SER
								: FileType.AVI);
			}
		}

	}

	/**
	 * Sleeps on a new thread so the event thread stays free, then calls the listener on the event
	 * thread. The finally block still reports when the sleep is interrupted, so the script does
	 * not stall.
	 */
	private void informDelayed(final IScriptActionListener listener,
			final long delay) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				} finally {
					GuiUtil.runOnEDT(new Runnable() {

						@Override
						public void run() {
							listener.actionDone(ScriptAction.this);
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Waits 500 ms off the event thread, then on it applies the Limit, fixes the file type and
	 * starts the capture, in that order, before reporting done.
	 */
	private void startCapture(final IScriptActionListener listener) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// short delay before the capture is started
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				GuiUtil.runOnEDT(new Runnable() {
					@Override
					public void run() {
						getCamPanel().setLimit((Limit) arg);
						ensureValidFileType();
						getCamPanel()
								.privStartCapture();
						listener.actionDone(ScriptAction.this);
					}
				});

			}
		});
		t.start();
	}

	/**
	 * doClick goes through the same listeners as a user click.
	 */
	private void toggle(JCheckBox box) {
		// Special: toggling only if not in desired state
		if ((isOn() && !box.isSelected()) || (!isOn() && box.isSelected()))
			box.doClick();
	}

	/**
	 * arg must be a Boolean here; it is unboxed directly.
	 */
	private boolean isOn() {
		if ((boolean) arg)
			return true;
		else
			return false;
	}

	private SystemSettings getSettings() {
		return SystemSettings.getCurrent();
	}

	private CameraPanel getCamPanel() {
		return FireCapture.INSTANCE.getCamPanel();
	}

	/**
	 * True only for Commment actions, which process finishes at once through its default case.
	 */
	public boolean isComment() {
		if(command == ScriptCommand.Commment){
			return true;
		} else {
			return false;
		}
	}
}
