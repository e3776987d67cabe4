package de.lanlenix.firecapture.data.ser.zst;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * this class provides a shared ThreadPool, to not create a new ThreadPool each
 * time
 */
public class ParallelZSTEnvironment {

	/**
	 * The pool is built once, on the first call to getSharedThreadPool, by class initialization.
	 * Idle threads are reused.
	 */
	private static class ThreadPoolHolder {
		private static final ExecutorService EXECUTOR = Executors
				.newCachedThreadPool();
	}

	public static ExecutorService getSharedThreadPool() {
		return ThreadPoolHolder.EXECUTOR;
	}
}
