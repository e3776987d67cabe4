package de.lanlenix.firecapture.util;

import java.util.Stack;

/**
 * A stack holding at most maxSize elements; pushing onto a full stack drops the oldest one.
 */
public class SizedStack<T> extends Stack<T> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public SizedStack(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public synchronized T push(T item) {
		while (size() >= maxSize) {
			remove(0);
		}
		return super.push(item);
	}
}
