/*
 * Models a capture stop condition as a type plus an integer value. The object can be saved as text
 * and parsed back, checked against running IStatistics, converted to a frame count or a duration,
 * and shown as localized strings and icons. getUserOrDefaultLimits merges the user's custom limits
 * with the built-in defaults to offer choices of one type.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

public class Limit {

	/**
	 * Built-in choices grouped by type; getUserOrDefaultLimits takes from these when the custom
	 * limits leave a list short.
	 */
	public static final Limit[] DEFAULT_LIMITS = //
			new Limit[] { new Limit(Type.SECONDS, 30), new Limit(Type.SECONDS, 60), //
					new Limit(Type.SECONDS, 90), new Limit(Type.SECONDS, 120), //
					new Limit(Type.SECONDS, 180), new Limit(Type.SECONDS, 240), //
					new Limit(Type.SECONDS, 300), new Limit(Type.SECONDS, 600), //
					new Limit(Type.MINUTES, 1), new Limit(Type.MINUTES, 2), //
					new Limit(Type.MINUTES, 3), new Limit(Type.MINUTES, 5), //
					new Limit(Type.MINUTES, 10), new Limit(Type.MINUTES, 15), //
					new Limit(Type.MINUTES, 20), new Limit(Type.MINUTES, 30), //
					new Limit(Type.FRAMES, 100), new Limit(Type.FRAMES, 500), //
					new Limit(Type.FRAMES, 1000), new Limit(Type.FRAMES, 2000), //
					new Limit(Type.FRAMES, 3000), new Limit(Type.FRAMES, 4000), //
					new Limit(Type.FRAMES, 5000), new Limit(Type.FRAMES, 10000), //
					new Limit(Type.MB, 1000), new Limit(Type.MB, 2000), //
					new Limit(Type.MB, 3000), new Limit(Type.MB, 5000), //
					new Limit(Type.MB, 10000), new Limit(Type.MB, 20000), //
					new Limit(Type.MB, 30000), new Limit(Type.MB, 50000), //
			}; //

	/**
	 * toString gives localized text, and fromString matches against that same text, so a parsed
	 * name depends on the active resource strings.
	 */
	public enum Type {
		FRAMES, SECONDS, MINUTES, MB;

		@Override
		public String toString() {
			switch (this) {
			case FRAMES:
				return Resource.getString("Limit.Frames");
			case SECONDS:
				return Resource.getString("Limit.Seconds");
			case MINUTES:
				return Resource.getString("Limit.Minutes");
			case MB:
				return Resource.getString("Limit.MBytes");
			}
			return "?";
		}

		/**
		 * Only FRAMES is localized here; the other types return fixed English words.
		 */
		public String getSmallString() {
			switch (this) {
			case FRAMES:
				return Resource.getString("Limit.Frames");
			case SECONDS:
				return "Seconds";
			case MINUTES:
				return "Minutes";
			case MB:
				return "MB";
			}
			return "?";
		}

		public Icon getBigIcon() {
			switch (this) {
			case FRAMES:
				return Images.LIMIT_FRAMES_BIG;
			case SECONDS:
				return Images.LIMIT_SECONDS_BIG;
			case MINUTES:
				return Images.LIMIT_SECONDS_BIG;
			case MB:
				return Images.LIMIT_MB_BIG;
			}
			return null;
		}

		public Icon getIcon() {
			switch (this) {
			case FRAMES:
				return Images.LIMIT_FRAMES;
			case SECONDS:
				return Images.LIMIT_SECONDS;
			case MINUTES:
				return Images.LIMIT_MINUTES;
			case MB:
				return Images.LIMIT_MB;
			}
			return null;
		}

		/**
		 * Returns null when no type's localized name equals text.
		 */
		public static Type fromString(String text) {
			for (Type t : Type.values())
				if (t.toString().equals(text))
					return t;
			return null;
		}
	}

	/**
	 * Separates the type name from the value in the saved form, for example "SECONDS_30".
	 */
	private static final String SEP = "_";

	int value = 0;

	Type type = null;

	public Limit(Type type, int value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Inverse of toString: "MINUTES_5" gives MINUTES with value 5. A wrong number of parts returns
	 * null, and so does an unknown name or a bad number, because the exception is caught.
	 */
	public static Limit parse(String text) {

		String[] split = text.split(SEP);
		if (split.length != 2)
			return null;

		try {
			return new Limit(Limit.Type.valueOf(split[0]), Integer.parseInt(split[1]));
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The last character gives the unit and the rest is the number: "90s" gives 90 seconds, "5M"
	 * gives 5 minutes and "100f" gives 100 frames. There is no MB suffix, so "10b" returns null.
	 * An empty string makes substring(0, -1) throw, which is caught and returns null.
	 */
	public static Limit parseShort(String text) {

		try {

			Integer value = Integer.parseInt(text.substring(0, text.length() - 1));
			char c = text.charAt(text.length() - 1);

			if (c == 's' || c == 'S')
				return new Limit(Limit.Type.SECONDS, value);

			if (c == 'm' || c == 'M')
				return new Limit(Limit.Type.MINUTES, value);

			if (c == 'f' || c == 'F')
				return new Limit(Limit.Type.FRAMES, value);

			return null;

		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * MINUTES uses integer division of the elapsed seconds, so a 2-minute limit is reached at 120
	 * s and not at 119 s (119 / 60 = 1). MB compares getFileSize with value as given.
	 */
	public boolean hasLimitReached(IStatistics statistics) {
		switch (type) {
		case FRAMES:
			if (statistics.getFramesCaptured() >= value)
				return true;

			break;

		case SECONDS:
			if (statistics.getElapsedSeconds() >= value)
				return true;

			break;

		case MINUTES:
			if (statistics.getElapsedSeconds() / 60 >= value)
				return true;

			break;

		case MB:
			if (statistics.getFileSize() >= value)
				return true;

			break;
		}

		return false;
	}

	/**
	 * The result is truncated by the int cast; for example, 30 seconds at 25 fps gives 750 frames,
	 * and 2 minutes at 25 fps gives 3000. MB has no frame equivalent and gives 0.
	 */
	public int getFrameCount(float fps) {
		switch (type) {
		case FRAMES:
			return value;

		case SECONDS:
			return (int) (value * fps);

		case MINUTES:
			return (int) (value * 60 * fps);

		case MB:
			return 0;
		}

		return 0;
	}

	/**
	 * FRAMES multiplies the shutter time by the frame count, so a 10 ms shutter and 1000 frames
	 * give 10000 ms. The time types convert straight to milliseconds, and MB gives 0.
	 */
	public int getDurationInMS(IFireCam cam) {

		switch (type) {

		case FRAMES:
			return (int) (cam.getShutterInMs() * value);

		case SECONDS:
			return value * 1000;

		case MINUTES:
			return value * 60 * 1000;

		case MB:
			return 0;
		}

		return 0;
	}

	/**
	 * The saved form that parse reads back.
	 */
	@Override
	public String toString() {
		return type.name() + SEP + value;
	}

	public String getLimitString() {
		switch (type) {
		case FRAMES:
			return Resource.getString("Limit.limitFrames", String.valueOf(getValue()));
		case SECONDS:
			return Resource.getString("Limit.limitSeconds", String.valueOf(getValue()));
		case MINUTES:
			return Resource.getString("Limit.limitMinutes", String.valueOf(getValue()));
		case MB:
			return Resource.getString("Limit.limitMBytes", String.valueOf(getValue()));
		}
		return "?";
	}

	public Icon getBigIcon() {
		return type.getBigIcon();
	}

	public String getDisplayString() {
		return value + " " + type.toString();
	}

	public int getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Two limits are equal when type and value match; for any other object it falls back to
	 * identity. The contains check in getUserOrDefaultLimits relies on this.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof Limit) {
			if (value == ((Limit) obj).value && type == ((Limit) obj).type)
				return true;
			else
				return false;
		}

		return super.equals(obj);
	}

	/**
	 * True for every type except MB.
	 */
	public boolean isTimedOrFramed() {

		switch (type) {
		case FRAMES:
		case SECONDS:
		case MINUTES:
			return true;
		}
		return false;
	}

	/**
	 * Frames for FRAMES, and seconds for both time types: a 2-minute limit after 45 s leaves 75.
	 * The result goes negative once the limit is passed, and MB gives 0.
	 */
	public int getRemaining(IStatistics statistics) {

		switch (type) {
		case FRAMES:
			return getValue() - statistics.getFramesCaptured();

		case SECONDS:
			return getValue() - statistics.getElapsedSeconds();

		case MINUTES:
			return (getValue() * 60) - statistics.getElapsedSeconds();
		}

		return 0;
	}

	/**
	 * MINUTES is also shown in seconds with an "s" suffix. A time limit that has been passed gives
	 * an empty string, a frame count may show a negative number, and MB gives null.
	 */
	public String getRemainingString(IStatistics statistics) {

		switch (type) {
		case FRAMES:
			return Resource.getString("Limit.Remaining", String.valueOf(getValue() - statistics.getFramesCaptured()), " " + Resource.getString("Limit.Frames"));

		case SECONDS:
			int sec = getValue() - statistics.getElapsedSeconds();
			return sec >= 0 ? Resource.getString("Limit.Remaining", String.valueOf(sec), "s") : "";

		case MINUTES:
			int min = (getValue() * 60) - statistics.getElapsedSeconds();
			return min >= 0 ? Resource.getString("Limit.Remaining", String.valueOf(min), "s") : "";
		}

		return null;
	}

	/**
	 * Uses the same unit as getRemaining, so a 3-minute limit gives 180 seconds of progress.
	 */
	public int getProgressMaxValue() {
		return (getType() == Type.MINUTES ? 60 : 1) * getValue();
	}

	/**
	 * Custom limits of the type come first, up to maxSize, and defaults not already present fill
	 * the rest. The list is then sorted by value. With maxSize 4 and one custom 7-minute limit,
	 * the result is 1, 2, 3, 7 minutes.
	 */
	public static List<Limit> getUserOrDefaultLimits(Type type, int maxSize) {

		List<Limit> limits = SystemSettings.getCurrent().getCustomLimits().stream() //
				.filter(l -> l.getType() == type) //
				.limit(maxSize) //
				.collect(Collectors.toList());

		if (limits.size() < maxSize)
			limits.addAll( //
					Arrays.asList(DEFAULT_LIMITS).stream() //
							.filter(l -> l.getType() == type && !limits.contains(l)) //
							.limit(maxSize - limits.size()) //
							.collect(Collectors.toList()));

		Collections.sort(limits, new Comparator<Limit>() {
			@Override
			public int compare(Limit o1, Limit o2) {
				return Integer.valueOf(o1.getValue()).compareTo(Integer.valueOf(o2.getValue()));
			}
		});

		return limits;
	}

	/**
	 * Setters change a limit in place, so callers copy before they edit a shared instance.
	 */
	public Limit copy() {
		return new Limit(type, value);
	}
}
