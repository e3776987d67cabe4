/*
 * Runs one background thread that takes captured frames from a FIFO queue and passes each to a
 * data converter for writing. Producers call addWork, which queues a frame and counts it as
 * captured. noMoreWork stops the converter and queues a sentinel. When the run loop reaches the
 * sentinel, it waits until the converter has reported every handed-over frame through
 * workFinished, then calls finishWork to finish the converter, record final statistics and notify
 * the capture. start must run first so that converter.init happens before any write. Start or
 * finish failures, or five write failures, go through terminateAfterError.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.util.HashSet;
import java.util.LinkedList;

public class Worker extends Thread {
    /**
     * Sentinel that run compares by identity; it marks the end of the stream and is never cast to
     * Work.
     */
    public static final Object NO_MORE_WORK = new Object();
    public static boolean BUFFERED = false;

    private WorkQueue q;
    /**
     * Frames handed to the converter whose completion has not yet been reported. Only workFinished
     * or a failed write removes an entry, and run waits for this set to empty before finishing.
     */
    HashSet<Work> pending = new HashSet<Work>();

    protected Capture capture;
    protected IDataConverter converter;
    private SystemSettings settings;
    /**
     * Index the converter turns into the next filename; filterChanged resets it to zero.
     */
    int fileCounter = 0;
    int errorCount = 0;
    private boolean error = false;
    protected WorkerStatistics statistics;
    private boolean isMarkedAsFinished;

    /**
     * Monitor-guarded FIFO. getWork blocks in wait until an item exists, and addWork wakes one
     * waiter with notify, which is enough because only the worker thread takes items.
     */
    private class WorkQueue {
        LinkedList<Object> queue = new LinkedList<Object>();

        public synchronized void addWork(Object w) {
            queue.addLast(w);
            notify();
        }

        public synchronized Object getWork() throws InterruptedException {
            while (queue.isEmpty()) {
                wait();
            }
            return queue.removeFirst();
        }

        /**
         * Releases the data of every queued Work without removing it from the queue; the
         * NO_MORE_WORK sentinel is skipped by the instanceof check.
         */
        protected synchronized void releaseData() {
            for (Object o : queue) {
                if (o instanceof Work) {
                    Work w = (Work) o;
                    w.releaseData();
                }
            }
        }

    }

    /**
     * The converter is built from the current settings and given a back-reference so it can report
     * finished frames through workFinished.
     */
    Worker(Capture capture) {
        q = new WorkQueue();
        setPriority(Thread.MAX_PRIORITY);
        this.capture = capture;
        settings = SystemSettings.getCurrent();
        converter = settings.createNewDataConverter();
        converter.setWorker(this);
        statistics = new WorkerStatistics();
        setName("Capture-Thread (Worker)");
    }

    @Override
    public void run() {
        try {
            // terminateAfterError sets the flag. Because getNextWork blocks, the loop sees the
            // flag only after the next item arrives.
            while (!error) {
                Object o = getNextWork();

                if (o == NO_MORE_WORK) {
                    // Polls in 1 ms steps until every frame given to the converter has been
                    // confirmed, so finishWork never closes output that is still being written.
                    while (!pending.isEmpty()) {
                        Thread.sleep(1);
                    }
                    finishWork();
                    return;
                } else {
                    Work w = (Work) o;
                    try {
                        // Added before writeData so that a workFinished call made during writeData
                        // finds the entry and removes it.
                        pending.add(w);
                        converter.writeData(w);
                    } catch (Throwable e) {
                        // The failed frame is dropped from pending so the drain loop cannot wait
                        // on it forever. errorCount is never reset, so the fifth failure in total
                        // ends the worker and finishes the converter.
                        pending.remove(w);
                        errorCount++;
                        Log.logError(getClass().getName() + " ->could not write data ", e);
                        if (errorCount >= 5) {
                            terminateAfterError(e, true);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during wait or sleep ends the thread without finishWork or
            // terminateAfterError.
            return;
        }

    }

    /**
     * Updates the capture-wide and per-worker statistics and releases the frame data. It removes
     * the frame from pending last, so run cannot leave its drain loop before the statistics
     * include this frame.
     */
    public synchronized void workFinished(Work w) {
        capture.getStatistics().frameSaved(w);
        workDone(w);
        pending.remove(w);
    }

    protected void workDone(Work w) {
        statistics.frameSaved(w);
        w.releaseData();
        w = null;
    }

    protected Object getNextWork() throws InterruptedException {
        return q.getWork();
    }

    /**
     * The converter is finished before the statistics are closed and the capture is told. The
     * queue and capture references are then nulled, so a later addWork is only logged. Any
     * exception here leads to terminateAfterError without a second converter.finish.
     */
    protected void finishWork() {
        try {
            converter.finish();
            statistics.workerFinished();
            capture.workerFinished(this);

            // let GC cleanup
            capture = null;
            q = null;
            pending = null;
            converter = null;

            Log.logInfo("Worker finished: " + hashCode());

            // only for non-buffered workers
            if (!settings.useBufferedWorker())
                System.gc();

            settings = null;

        } catch (Throwable e) {
            Log.logError(getClass().getName() + " ->could not finish worker", e);
            terminateAfterError(e, false);
        }

    }

    /**
     * converter.init runs before super.start, so the thread never writes to an uninitialised
     * converter. If init fails, the thread is never started and the capture learns of it through
     * workerFailed.
     */
    @Override
    public synchronized void start() {
        try {
            converter.init(capture);
            capture.setLatestCapture(converter.getInfo());
            super.start();
        } catch (Throwable e) {
            Log.logError(getClass().getName() + " ->could not start worker", e);
            terminateAfterError(e, false);
        }
    }

    /**
     * Setting error stops the run loop. Nulling capture and q makes later addWork calls log and
     * drop their data. finishConverter is false from start and finishWork, where the converter is
     * not yet initialised or its finish has already been tried.
     */
    public void terminateAfterError(Throwable t, boolean finishConverter) {
        error = true;
        try {
            capture.workerFailed(this, t);
            if (finishConverter) {
                try {
                    converter.finish();
                } catch (Throwable th) {
                    Log.logInfo("terminate worker: finishing converter failed");
                }
            }

            capture = null;
            q = null;
        } catch (Throwable e) {
            Log.logError(getClass().getName() + " ->could not terminate worker", e);
        }
    }

    public WorkQueue getQueue() {
        return q;
    }

    /**
     * Synchronized so queueing and counting happen together. Only real frames count as captured,
     * so the sentinel does not change getFramesRemaining.
     */
    private synchronized void privAddWork(Object o, boolean realFrame) {
        if (q != null) {
            q.addWork(o);
            if (realFrame)
                statistics.frameCaptured();
        } else {
            Log.logInfo("queue null: could not add data (Worker -> addWork)" + o.toString());
        }
    }

    /**
     * Null work is refused. fileCounter advances once for each accepted frame.
     */
    public boolean addWork(Work w) {
        if (w == null)
            return false;

        fileCounter++;
        privAddWork(w, true);
        return true;
    }

    /**
     * The converter is stopped before the sentinel is queued. Frames already queued still come out
     * before the sentinel because the queue is FIFO.
     */
    public void noMoreWork() {
        converter.stop();
        privAddWork(NO_MORE_WORK, false);
        isMarkedAsFinished = true;
    }

    public void filterChanged() {
        fileCounter = 0;
    }

    /**
     * This class reports the capture's elapsed seconds here, not a buffer size; isBuffered is
     * false for it.
     */
    public int getElapsedOrBufferSize() {
        return capture.getStatistics().getElapsedSeconds();
    }

    public boolean canAddData(ImageData data) {
        if (data == null) {
            return false;
        }

        // leave at least 75 MB free
        Runtime rt = Runtime.getRuntime();
        // Headroom is max minus used, where used is total minus free. Example: max 1024 MB, total
        // 600 MB, free 100 MB gives 500 MB used and 524 MB headroom. A frame is refused only when
        // headroom is below LOW_RAM_CAPTURE_LIMIT.
        if (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) < SystemSettings.LOW_RAM_CAPTURE_LIMIT) {
            return false;
        }

        return true;
    }

    public boolean isBuffered() {
        return false;
    }

    public Work createNextWork(FileType ftype, ImageData imageData) {
        // Stream file types get no filename. Otherwise the converter derives one from the current
        // fileCounter, and the processor then prefills the work from the current box.
        Work work = new Work(imageData, ftype.isStream() ? null : converter.computeFilename(fileCounter));

        settings.getProcessor().prefillData(work, ftype, settings.getCurrentBox());
        return work;
    }

    public void prepareWork(Work work, FileType ftype, ImageData imageData) {
        // Reuses an existing Work by resetting its filename, filter and capture time; the filename
        // follows the same stream rule as createNextWork.
        work.setFilename(ftype.isStream() ? null : converter.computeFilename(fileCounter));
        work.setFilter(settings.currentFilter);
        work.setCaptureTime(imageData.captureTime);
    }

    public WorkerStatistics getStatistics() {
        return statistics;
    }

    public boolean isMarkedAsFinished() {
        return isMarkedAsFinished;
    }
}
