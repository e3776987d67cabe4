package de.lanlenix.firecapture.util;

/**
 * Two values handed back together, e.g. a file and its content.
 */
public class Pair<A, B> {

	public final A fst;
	public final B snd;

	public Pair(A fst, B snd) {
		this.fst = fst;
		this.snd = snd;
	}

	/**
	 * True when both values are set.
	 */
	public boolean isFilled() {
		return fst != null && snd != null;
	}
}
