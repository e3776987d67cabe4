package de.lanlenix.firecapture.util;

import java.util.HashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private int poolSize;
	private ExecutorService pool;
	private ExecutorCompletionService<?> ecs;
	private HashMap<Integer, Integer[][]> slices = new HashMap<Integer, Integer[][]>();
	private int pending;
	
	/**
	 * Create a thread pool sized to the available processors, but at least 2.
	 */
	public ThreadPool() {
		// At least 2 threads, even on a single-processor machine.
		this(Math.max(2, SystemInfo.getProcessorsCount()));
	}
	
	public ThreadPool(int poolSize) {
		this.poolSize = poolSize;
		pool = Executors.newFixedThreadPool(poolSize);
		ecs = new ExecutorCompletionService<Object>(pool);
	}
	
	/**
	 * Prepare for submitting slices
	 */
	public void prepare() {
	}
	
	/**
	 * Submit task to pool
	 * 
	 * @param task
	 */
	public Future submit(Runnable task) {
		// Tasks go through the completion service so waitUntilFinished can poll for their
		// completion.
		Future future = ecs.submit(task, null);
		pending++;
		return future;
	}
	
	public void waitUntilFinished() {
		 // make sure to wait until all tasks are processed
        try {
			// Waits for the completion of every task submitted so far.
			while (pending > 0) {
				ecs.take();
				pending--;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}		
	}
	
	public Integer[][] getYSlices(int height) {
		return createSlices(height);
	}
	
	/**
	 * Get precalculated slices
	 */
	public Integer[][] getSlices(Integer arraySize) {
		// Slices are cached per size, and every caller gets the same array instance.
		Integer[][] slice = slices.get(arraySize);
		if (slice == null) {
			slice = createSlices(arraySize);
			slices.put(arraySize, slice);
		}
		return slice;
	}
	
	private Integer[][] createSlices(Integer arraySize) {
		Integer[][] slices = new Integer[poolSize][2];
		// Step is rounded up to even so every slice starts on an even index. The last slice always
		// ends at arraySize. For example, size 11 with 3 threads gives step 4 and slices [0,4],
		// [4,8], [8,11].
		int step = arraySize / poolSize;
		if (step % 2 != 0)		// for RGB
			step++;
		
		int start = 0;
		for (int i = 0; i < slices.length; i++) {
			slices[i][0] = Math.min(start, arraySize);
			slices[i][1] = (i == slices.length-1 ? arraySize : Math.min(start + step, arraySize));
			start += step;
		}
		return slices;
	}
	
	public ExecutorService getPool() {
		return pool;
	}
	
	public int getPoolSize() {
		return poolSize;
	}
	
	public void shutdown() {
		pool.shutdownNow();
	}
}
