/*
 * Runs the camera on its own thread. run() starts acquisition and then loops: each pass grabs one
 * frame, then runs at most one queued command. Public setters, called from other threads, store
 * their arguments in fields and queue a Command value. A handler usually stops acquisition,
 * changes the camera, reports through ICamListener callbacks on the Swing event thread, and starts
 * acquisition again. Lost frames are counted, and past the camera's limit the camera is closed,
 * the loop ends and the application is asked to restart the camera.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecam.FireCamException;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.RingBuffer;
import de.lanlenix.firecapture.common.PreviewRate;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.preprocessing.IPreviewFilter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CamWorker extends Thread {

    /**
     * Assigned at the end of the constructor, so it refers to the most recently built worker;
     * getCam reads it.
     */
    public static CamWorker INSTANCE;
    public static final Object NO_MORE_WORK = new Object();
    /**
     * Counts consecutive lost frames. It returns to 0 on every good frame and after every command
     * that doCommand finishes, and checkErrorLimit compares it with MAX_ERRORS.
     */
    public static int ERROR_COUNT = 0;
    // Lost frames since the last minute mark, shown in the status pane.
    public static int ERROR_COUNT_ONE_MINUTE = 0;
    private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
    /**
     * Replaced in the constructor by the camera's own limit. The check is strictly greater, so
     * with a limit of 100 the 101st consecutive lost frame closes the camera.
     */
    private static int MAX_ERRORS = 100;
    private static int LONG_TASK_MS;

    static {
        // Read once when the class loads, so later changes to longTaskSeconds do not apply; for
        // example, 5 seconds gives 5000 ms.
        LONG_TASK_MS = (SETTINGS.longTaskSeconds * 1000);
    }

    /**
     * Ends the loop in run(). It is set by finishAndRestart and doTerminate and checked once per
     * pass.
     */
    boolean finish = false;
    /**
     * Recomputed by timer() on each good frame and forced to true on a lost frame; it is also
     * passed to preprocessing.
     */
    private boolean updatePreview = true;
    /**
     * Set by startGrabbing and cleared after the next good frame, which sends FIRST_FRAME to
     * listeners.
     */
    private boolean firstFrame = false;

    private CamImageSource imgSrc;
    private ImageData imgData;

    IFireCam cam;

    private Set<ICamListener> camListeners;

    /**
     * timing control
     */
    private long currentTime = System.currentTimeMillis();
    /**
     * Times of the last preview refresh and of the last periodic task, compared against
     * currentTime.
     */
    private long previewTime = System.currentTimeMillis();
    private long longTermTime = System.currentTimeMillis();

    /**
     * Minimum milliseconds between preview refreshes; 0 refreshes on every good frame. Set by
     * setPreviewRate.
     */
    private int rate = 0;

    // commands from EDT
    private Rectangle newSize;
    private int shutter;
    private int binning = 1;
    private Timebase timebase;
    private boolean use16Bit = false;
    private int fps = 0;
    /**
     * Used as a FIFO read from index 0. Since addCommand checks contains under the list's lock, it
     * holds at most one entry of each Command.
     */
    private List<Command> commands = Collections.synchronizedList(new ArrayList<CamWorker.Command>());
    /**
     * The pending control and its value, written by setValue and read and cleared by doSetControl,
     * always under the commands lock so the pair stays consistent.
     */
    private IFireCam.Control control;
    private int value;
    private int packSize;
    private Capture capture;
    private IAutoguider.Direction guideDirection;
    private int guideTime;
    private Runnable run;
    private boolean binningMaxSize;
    /**
     * Number of periodic runs since the last one-minute mark.
     */
    private int longTermCounter;

    public CamWorker(IFireCam cam) {
        this.cam = cam;
        // Makes the lost-frame limit follow the camera passed in, and starts the count from zero.
        MAX_ERRORS = cam.getMaxLostFramesCount();
        ERROR_COUNT = 0;

        capture = Capture.getInstance();

        camListeners = new HashSet<ICamListener>();
        setPriority(SystemSettings.getCurrent().camThreadPrio);

        // setDefaultUncaughtExceptionHandler is static on Thread, so this handler covers every
        // thread without a handler of its own, not just this one. It logs the error, then sends it
        // to the listeners and shows an error dialog.
        setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                Log.logError("UNCAUGHT EXCEPTION !", ex);
                handleError(ex);
            }
        });
        setName("CamWorker-Thread");

        INSTANCE = this;
    }

    public void setImageSource(CamImageSource src) {
        imgSrc = src;
    }

    @Override
    public void run() {

        // Acquisition starts once before the loop; after that, command handlers stop and restart
        // it themselves.
        startGrabbing();

        while (!finish) {
            // Commands run only between frames, one per pass, so a slow acquireImage call delays
            // them.
            grabImage();

            // command from EDT
            if (!commands.isEmpty()) {
                doCommand();
            }
        }

        Log.logInfo("CamWorker terminated");
    }


    public void addCamListener(ICamListener camListener) {
        // The listener set is replaced by an empty one when the camera closes, so listeners
        // registered earlier stop receiving calls.
        if (!camListeners.contains(camListener)) {
            camListeners.add(camListener);
        }
    }

    public void removeCamListener(ICamListener camListener) {
        camListeners.remove(camListener);
    }

    public void prepareGrab() throws FireCamException {
        // startGrabbing calls this on every restart, so listeners get a new ImageData object in
        // grabStarted.
        imgData = new ImageData(cam);
    }

    /**
     * this method is called once per frame, keep it lean !
     */
    synchronized void grabImage() {

        try {

            // While acquisition is stopped this returns at once, so run() keeps looping and still
            // drains the command queue.
            if (!cam.isImageAcquisitionStarted()) {
                return;
            }

            imgData.captureTime = new Date();

            // A return of 0 means a good frame in both pixel arrays; any other value counts as a
            // lost frame.
            int dataSize = cam.acquireImage(imgData.rgbPixels, imgData.bytePixels);

            if (dataSize == 0) {

                ERROR_COUNT = 0; // reset

                // Refreshes currentTime and decides, from the preview rate, whether this frame
                // should reach the preview.
                timer();

                SETTINGS.getProcessor().doPreProcessing(cam, imgData, updatePreview);

                // Capture receives every good frame, whatever the preview decision.
                capture.frameAcquired(cam, imgData);

                // A selected preview filter can override the rate decision that timer() made.
                if (shouldUpdatePreview()) {
                    updatePreview();
                }

                if (firstFrame) {
                    informDone(Command.FIRST_FRAME);
                    firstFrame = false;
                }

                // periodic long running tasks
                if ((currentTime - longTermTime) > LONG_TASK_MS) {
                    // For example, with LONG_TASK_MS at 5000 this runs on the first good frame
                    // more than 5000 ms after the last run.
                    updateLongTerm();
                }

            } else {

                // lost frame
                ERROR_COUNT++;
                ERROR_COUNT_ONE_MINUTE++;
                // Can close the camera and set finish, so this may be the last frame of this
                // worker.
                checkErrorLimit();

                // After a lost frame the preview is refreshed regardless of rate. currentTime is
                // not updated here, so previewTime takes the time of the last good frame.
                updatePreview = true;
                updatePreview();
            }

        } catch (OutOfMemoryError ex) {
            // Stops a running capture and asks for garbage collection instead of letting the error
            // end the thread.
            handleOutOfMemory();
        } catch (Exception e) {
            Log.logError("grabImage", e);
            e.printStackTrace();
            // grabImage holds this object's monitor, so notifyAll can wake threads waiting on the
            // worker after a failed frame.
            notifyAll();
        }
    }

    private boolean shouldUpdatePreview() {

        // Only the first selected filter that is an IPreviewFilter decides, and its answer is
        // returned directly. Without one, the rate-based flag applies.
        for (IFilter filter : capture.getSelectedFilters()) {
            if (filter instanceof IPreviewFilter) {
                IPreviewFilter previewFilter = (IPreviewFilter) filter;

                return previewFilter.preview();
            }
        }

        return updatePreview;
    }

    private void timer() {
        currentTime = System.currentTimeMillis();
        // No image source means no preview. Otherwise a rate of 0 refreshes every frame; with a
        // rate of 40 it refreshes only when more than 40 ms have passed since previewTime.
        updatePreview = (imgSrc != null && (rate == 0 || (currentTime - previewTime) > rate));
    }

    private void updateLongTerm() {

        longTermCounter++;
        // Resetting here makes the next run wait another full LONG_TASK_MS from this frame.
        longTermTime = currentTime;

        if (SETTINGS.autoComputeThreshold && SETTINGS.getProcessor() != null) {
            SETTINGS.getProcessor().recomputeThreshold();
        }

        if (cam.supportsTemperature()) {
            cam.readTemperature();
        }

        if (SETTINGS.getEphemerides() != null) {
            SETTINGS.getEphemerides().estimateDiameter(imgData);
        }

        if (SETTINGS.autoCenterROIOnPlanet()) {
            SETTINGS.getProcessor().setCalculateROICenter(true);
        }

        // Posted with invokeLater, so the grab thread does not wait for listeners on this periodic
        // path.
        informDoneLater(Command.LONGRUN);

        // every 60s ...
        if ((longTermCounter * LONG_TASK_MS) > 60000) {
            updateVeryLongTerm();
        }

    }

    private void updateVeryLongTerm() {
        // Restarts both the minute count of runs and the lost-frame count that the status pane
        // shows.
        longTermCounter = 0;
        ERROR_COUNT_ONE_MINUTE = 0;
        informDoneLater(Command.VERYLONGRUN);
    }

    private void updatePreview() {

        previewTime = currentTime;

        if (SETTINGS.isMono16()) {
            // For 16-bit mono the frame is converted before the image source is told of new
            // pixels.
            imgData.convert16Bit();
        }

        if (imgSrc != null) {
            imgSrc.newPixels();
        }
    }

    //--------------------------------------------------..
    //    cmd from EDT
    //--------------------------------------------------..
    private void doCommand() {

        if (commands.isEmpty()) {
            return;
        }

        Command command = commands.get(0);

        switch (command) {
        case ROI:
            doSetROI();
            break;

        case ROI_MOVE:
            doMoveROI();
            break;

        case TIMEBASE:
            doSetTimebase();
            break;

        case BINNING:
            doSetBinning();
            break;

        case MODE:
            doSetMode();
            break;

        case PACKET:
            doSetPacket();
            break;

        case DEBAYER:
            doSetDebayer();
            break;

        case FPS:
            doSetFPS();
            break;

        case Control:
            doSetControl();
            ERROR_COUNT = 0;
            // doSetControl already removed Control under the lock. Returning here keeps a Control
            // request queued meanwhile from being removed without being applied.
            return;

        case GUIDING:
            doSetGuiding();
            break;

        case AUTOGUIDING:
            doSetAutoGuiding();
            break;

        case PREPARE_DARK:
            doPrepareDark();
            // PREPARE_DARK and PREPARE_FLAT remove themselves only when preparation succeeds.
            // Otherwise they stay at the head and run again after the next frame, sending their
            // notice each time.
            return;

        case DARK:
            doSetDark();
            break;

        case PREPARE_FLAT:
            doPrepareFlat();
            return;

        case EXPOSURE:
            // Applies the stored shutter value without clearing it, unlike doSetTimebase.
            cam.setShutter(shutter);
            informDone(command);
            break;

        case FLAT:
            doSetFlat();
            break;

        case SNAPSHOT:
            RingBuffer.snapshot();
            informDone(Command.SNAPSHOT);
            break;

        case RUN:
            doRun();
            break;

        case CENTER_ROI:
            // Only reports to listeners; the camera is not touched here.
            informDone(command);
            break;

        case TERMINATE:
            // Sets finish, so the loop ends after this pass.
            doTerminate();
            break;

        default:
            break;
        }

        // A command that changes the camera can cause lost frames, so the consecutive count starts
        // over.
        ERROR_COUNT = 0;

        // The command leaves the queue only after its handler returns. While it runs (except
        // Control), isCommandRunning stays true and addCommand drops a new request of the same kind.
        commands.remove(command);
    }

    private void doRun() {
        // The runnable executes on the camera thread between frames; with none stored, nothing
        // runs and no notice is sent.
        if (run != null) {
            run.run();
            informDone(Command.RUN);
            run = null;
        }

    }

    private void doSetPacket() {
        try {
            // Packet size is set while stopped and the current mode is applied again before
            // restarting. On FireCamException the restart is skipped, acquisition stays stopped,
            // and the error goes to listeners and a dialog.
            stopGrabbing();
            cam.setPacketSize(packSize);
            cam.setMode(SETTINGS.getCurrentMode());
            SystemSettings.getCurrent().packSize = packSize;
            informDone(Command.PACKET);
            startGrabbing();
        } catch (FireCamException e) {
            Log.logWarning(CamWorker.class.getName() + ": could not set packet size", e);
            handleError(e);
        }
    }

    private void doSetDark() {
        informDone(Command.DARK);
    }

    private void doPrepareDark() {

        Rectangle max = cam.getMaxSize();
        Rectangle roi = SystemSettings.getCurrent().getCurrentSize();
        // Master means the ROI covers the whole sensor: with a 1920x1080 sensor, a 1920x1080 ROI
        // gives true and 640x480 gives false.
        boolean isMaster = (max.width == roi.width && max.height == roi.height);

        if (SystemSettings.getCurrent().getProcessor().prepareDarkFrame(imgData, isMaster)) {
            // Removed here because doCommand returns without removing it; DARK is appended behind
            // any commands already queued.
            commands.remove(Command.PREPARE_DARK);
            addCommand(Command.DARK);
        } else {
            informDone(Command.PREPARE_DARK);
        }
    }

    private void doPrepareFlat() {

        Rectangle max = cam.getMaxSize();
        Rectangle roi = SystemSettings.getCurrent().getCurrentSize();
        // Same master test as for darks: the ROI must match the full sensor size.
        boolean isMaster = (max.width == roi.width && max.height == roi.height);

        if (SystemSettings.getCurrent().getProcessor().prepareFlatField(imgData, isMaster)) {
            commands.remove(Command.PREPARE_FLAT);
            addCommand(Command.FLAT);
        } else {
            informDone(Command.PREPARE_FLAT);
        }

    }

    private void doSetFlat() {
        informDone(Command.FLAT);
    }

    private void doSetDebayer() {
        // Only listeners go through stopped, DEBAYER and started; the camera keeps acquiring, yet
        // a new ImageData is still built and firstFrame set.
        stopGrabbing(false);
        informDone(Command.DEBAYER);
        startGrabbing(false);
    }

    private void doSetMode() {

        try {

            stopGrabbing();

            // mode 2 for 16 bit, mode 0 otherwise
            int mode = (use16Bit ? IFireCam.MONO_16 : IFireCam.MONO_8);
            // The mode is saved to the settings only after the camera accepts it.
            cam.setMode(mode);
            SETTINGS.setCurrentMode(mode);
            informDone(Command.MODE);

            startGrabbing();

        } catch (FireCamException e) {
            Log.logWarning(CamWorker.class.getName() + ": could not set video mode", e);
            handleError(e);
            return;
        }
    }

    private void doSetControl() {

        IFireCam.Control c;
        int v;
        // setValue writes control, value and the queue entry under the same lock, so the pair read
        // here always belongs together.
        synchronized (commands) {
            c = control;
            v = value;
            // Cleared and dequeued before applying, so a request made meanwhile is queued again.
            control = null;
            commands.remove(Command.Control);
        }
        // With no control pending there is nothing to apply and no notice is sent.
        if (c != null) {
            cam.setValue(v, c);
            informDone(Command.Control);
        }
    }

    private void doSetFPS() {
        cam.setFPS(fps);
        informDone(Command.FPS);
    }

    private void doSetGuiding() {
        // GUIDING and AUTOGUIDING share guideDirection and guideTime. Whichever runs first
        // consumes them, and the other then returns here without notice.
        if (guideDirection == null) {
            return;
        }

        cam.pulseGuide(guideDirection, guideTime);

        informDone(Command.GUIDING);
        // Cleared after the pulse so a later GUIDING without new values does nothing.
        guideDirection = null;
        guideTime = 0;
    }

    private void doSetAutoGuiding() {
        if (guideDirection == null || guideTime == 0 || SETTINGS.autoguider == null) {
            return;
        }

        SETTINGS.autoguider.informCorrectionStarted(guideDirection);

        SETTINGS.autoguider.slew(guideDirection, guideTime, false);

        try {
            // Thread.sleep takes milliseconds and blocks the camera thread, so no frames are
            // grabbed meanwhile; for example, 200 plus a 50 delay pauses grabbing for 250 ms.
            Thread.sleep(guideTime + SETTINGS.axisBetweenFramesDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SETTINGS.autoguider.informCorrectionEnded(guideDirection);

        guideDirection = null;
        guideTime = 0;
    }

    private void doSetTimebase() {

        try {

            // The camera decides whether this change needs a stop and restart; without one, the
            // timebase changes while frames keep coming.
            boolean restart = cam.stopCaptureOnTimebaseChange(timebase);

            if (restart) {
                stopGrabbing();
            }

            cam.setTimebase(timebase);

            SETTINGS.longExposureMode = (timebase == Timebase.LONG_EXPOSURE);

            if (restart) {
                // The current mode is applied again only on the restart path.
                cam.setMode(SETTINGS.getCurrentMode());
            }

            // A shutter value of 0 means none is pending. setShutter with fireCommand false stores
            // a value that is applied here and then cleared.
            if (shutter != 0) {
                cam.setShutter(shutter);
                shutter = 0;
            }

            if (restart) {
                startGrabbing();
            }

            informDone(Command.TIMEBASE);

        } catch (FireCamException e) {
            Log.logWarning(CamWorker.class.getName() + ": could not set timebase", e);
            handleError(e);
            return;
        }
    }

    private void doSetBinning() {
        try {
            stopGrabbing();
            cam.setBinning(binning);

            if (cam.isPGR() || cam.isTIS()) {
                // These cameras get either the full sensor or their current ROI, checked against
                // sensor bounds by privSetROI.
                privSetROI(binningMaxSize ? cam.getMaxSize() : cam.getROI());
            } else if (cam.isUEye() || cam.isQHY() || cam.isNova()) {
                // cam handles that
                SETTINGS.setCurrentSize(cam.getROI());

            } else {
                // other cams fall back to the max size
                privSetROI(cam.getMaxSize());
            }

            informDone(Command.BINNING);
            startGrabbing();

        } catch (FireCamException e) {
            Log.logWarning(CamWorker.class.getName() + ": could not set binning", e);
            handleError(e);
            return;
        }
    }

    private void doSetROI() {

        try {

            stopGrabbing();
            privSetROI(newSize);
            // Stores the ROI the camera reports after the change, which may differ from the one
            // requested.
            SETTINGS.setCurrentSize(cam.getROI());
            informDone(Command.ROI);

            // Acquisition stays stopped if the ROI change throws, because the restart is skipped.
            startGrabbing();

        } catch (FireCamException e) {
            Log.logError(CamWorker.class.getName() + ": could not set clip ", e);
            handleError(e);
        }
    }

    private void doMoveROI() {

        try {

            Rectangle roi = cam.getROI();
            Rectangle maxSize = cam.getMaxSize();

            // newSize carries the offset here: moveBy builds it with Rectangle(width, height), so
            // width is dx and height is dy.
            int newX = cam.getX() + newSize.width;
            // The new origin is kept on the sensor: with x at 100, dx 1300, ROI width 640 and
            // sensor width 1920, 1400 + 640 exceeds 1920, so x becomes 1280; dx of -150 gives -50,
            // so x becomes 0.
            if (newX < 0) {
                newX = 0;
            } else if ((newX + roi.width) > maxSize.width) {
                newX = maxSize.width - roi.width;
            }

            int newY = cam.getY() + newSize.height;
            if (newY < 0) {
                newY = 0;
            } else if ((newY + roi.height) > maxSize.height) {
                newY = maxSize.height - roi.height;
            }

            roi.x = newX;
            roi.y = newY;

            try {
                cam.moveROI(roi);
            } finally {
                // Most cameras stop acquisition for the move; after a failed one it is started
                // again, so frames keep coming at the old position.
                if (!cam.isImageAcquisitionStarted()) {
                    cam.startAcquisition();
                }
            }
            // The profile stores the clamped position, not the requested one.
            SETTINGS.getCurrentProfile().updateXY(newX, newY);
            informDone(Command.ROI_MOVE);

        } catch (FireCamException e) {
            Log.logError(CamWorker.class.getName() + ": could not move clip ", e);
            handleError(e);
        }
    }

    private void privSetROI(Rectangle roi) throws FireCamException {
        Rectangle maxSize = cam.getMaxSize();

        // An ROI larger than the sensor on either axis is replaced by the whole sensor.
        if (roi.width > maxSize.width || roi.height > maxSize.height) {
            roi = maxSize;
        }

        // Only an axis that runs past the sensor is recentred: width 800 at x 1300 on a 1920
        // sensor ends at 2100, so x becomes (1920 - 800) / 2 = 560.
        if ((roi.x + roi.width) > maxSize.width) {
            roi.x = (maxSize.width - roi.width) / 2;
        }

        if ((roi.y + roi.height) > maxSize.height) {
            roi.y = (maxSize.height - roi.height) / 2;
        }

        cam.setROI(roi);

        SETTINGS.setCurrentSize(cam.getROI());
    }

    private void stopGrabbing() {
        stopGrabbing(true);
    }

    /**
     * With stopCam false only listeners are told; the debayer path uses this to keep the camera
     * running.
     */
    private void stopGrabbing(boolean stopCam) {
        try {
            // stop capturing
            if (stopCam) {
                cam.stopAcquisition();
            }

            // must run in EDT
            informGrabStoped();

        } catch (final FireCamException e) {
            Log.logWarning(CamWorker.class.getName() + ": could not stop acquisition", e);
            // If stopping fails, listeners are not told of the stop; they get the error instead.
            handleError(e);
            return;
        }
    }

    private void informGrabStoped() {
        // inform app that grab stoped
        // must run in EDT

        try {
            // invokeAndWait makes the camera thread wait until every listener has handled the stop
            // before the handler changes the camera.
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    for (ICamListener camListener : camListeners) {
                        camListener.grabStoped();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void informDone(final Command cmd) {
        try {
            // Waits for listeners, so a handler starts grabbing again only after they have seen
            // the result. A listener exception arrives wrapped and is printed.
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    for (Iterator<ICamListener> iterator = camListeners.iterator(); iterator.hasNext();) {
                        ICamListener iCamListener = iterator.next();
                        iCamListener.commandDone(cmd);
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void informDoneLater(final Command cmd) {
        try {
            // Does not wait, so periodic notices never hold up frame grabbing.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    for (Iterator<ICamListener> iterator = camListeners.iterator(); iterator.hasNext();) {
                        ICamListener iCamListener = iterator.next();
                        iCamListener.commandDone(cmd);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void informGrabStarted() {
        // inform app that grab is starting
        // must run in EDT
        try {
            // Posted without waiting; imgData is read when the runnable runs, so listeners get
            // whatever ImageData is current then.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    for (ICamListener camListener : camListeners) {
                        camListener.grabStarted(imgData);
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void informError(final Throwable ex) {
        // inform app about the error
        // must run in EDT

        if (EventQueue.isDispatchThread()) {
            for (ICamListener camListener : camListeners) {
                camListener.captureError(ex);
            }
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        for (ICamListener camListener : camListeners) {
                            camListener.captureError(ex);
                        }
                    }

                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void startGrabbing() {
        startGrabbing(true);
    }

    private void startGrabbing(boolean startCam) {
        try {

            // The new ImageData exists before acquisition starts, so the first acquireImage writes
            // into it.
            prepareGrab();

            // start capturing
            if (startCam) {
                cam.startAcquisition();
            }

            // must run in EDT
            informGrabStarted();

            // Set last, so FIRST_FRAME is reported only when startup succeeded.
            firstFrame = (true);

        } catch (final FireCamException e) {
            Log.logWarning(CamWorker.class.getName() + ": could not start acquisition", e);
            handleError(e);

        } catch (OutOfMemoryError e) {
            handleOutOfMemory();
        }
    }

    private void handleOutOfMemory() {

        // The message appears only when a capture was running and has been stopped; garbage
        // collection is requested either way.
        if (Capture.getInstance().isCaptureStarted()) {
            Capture.getInstance().stopCapture(cam, true);

            if (EventQueue.isDispatchThread()) {
                JOptionPane.showMessageDialog(GuiUtil.getRoot(),
                        "Capture has been stopped (OutOfMemory) !\nPlease wait until all data has been written to disc");
            } else {

                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(GuiUtil.getRoot(),
                                    "Capture has been stopped (OutOfMemory) !\nPlease wait until all data has been written to disc");
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        System.gc();
    }

    private void checkErrorLimit() {
        if (ERROR_COUNT > MAX_ERRORS) {
            try {
                cam.stopAcquisition();
                cam.closeCam();
                // The listener set is replaced, so old listeners get no further calls from this
                // worker.
                camListeners = new HashSet<ICamListener>();
            } catch (Exception e) {
                Log.logError("checkErrorLimit", e);
                e.printStackTrace();
            } finally {
                // In finally, so the loop ends and a restart is requested even if closing the
                // camera throws.
                finishAndRestart();
            }
        }

    }

    private void finishAndRestart() {
        // The restart runs later on the event thread; finish stops this loop after the current
        // pass.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (FireCapture.INSTANCE != null) {
                    FireCapture.INSTANCE.restartCamAfterError();
                }
            }
        });

        finish = true;
    }

    private void handleError(Throwable e) {
        // Listeners hear of the error first, then a dialog is shown; off the event thread both
        // steps wait for it.
        informError(e);
        showError(e);
    }

    private void showError(final Throwable e) {
        if (EventQueue.isDispatchThread()) {
            GuiUtil.showErrorDialog(e);
        } else {

            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                    GuiUtil.showErrorDialog(e);
                }});

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    //---------------------------------------------------------------------------..
    // called from other threads
    //---------------------------------------------------------------------------..

    public void setPreviewRate(PreviewRate rate) {
        // MAX means every frame; otherwise the interval is 1000 divided by the FPS in integer ms,
        // so 25 gives 40 and 30 gives 33.
        this.rate = (rate == PreviewRate.MAX ? 0 : 1000 / rate.getFPS());
    }

    public void terminate() {
        
        // With long exposure the camera is closed right away on the calling thread instead of
        // waiting in the queue.
        if (cam.isLongExposure()) {
            doTerminate();
        } else {
            addCommand(Command.TERMINATE);
        }
    }

    private void doTerminate() {
        try {
            // finish is set before and again in finally, so the loop ends even if closing the
            // camera throws.
            finish = (true);
            if (cam.isLongExposure() && (cam.isASI() || cam.isQHY())) {
                cam.setShutter(5 * 1000);
            }
            cam.stopAcquisition();
            cam.closeCam();
            camListeners = new HashSet<ICamListener>();
            Log.logInfo(CamWorker.class.getName() + ": camera has been closed");
        } catch (FireCamException e) {
            Log.logError(CamWorker.class.getName() + ": could not close camera ", e);
        } finally {
            finish = (true);
        }
    }

    public void setROI(Rectangle roi) {
        int oldShutter = cam.getShutter();
        // On these cameras in long exposure the shutter changes at once from the caller. The old
        // value is then queued as a Control request, which runs after ROI unless a Control entry
        // is already pending and simply takes the new value.
        boolean toggleShutter = (cam.isASI() || cam.isQHY()) && cam.isLongExposure();

        if (toggleShutter) {
            cam.setShutter(5 * 1000);
        }

        newSize = (roi);
        addCommand(Command.ROI);

        if (toggleShutter) {
            setValue(IFireCam.Control.Shutter, oldShutter);
        }
    }

    public void moveBy(int x, int y) {
        // Rectangle(width, height) carries the offset in x and y; doMoveROI reads it back that
        // way.
        newSize = (new Rectangle(x, y));
        addCommand(Command.ROI_MOVE);
    }

    public void setFPS(int fps) {
        this.fps = fps;
        addCommand(Command.FPS);
    }

    public void setShutter(int s, boolean fireCommand) {
        this.shutter = (s);
        // With fireCommand false the value waits for the next timebase change, which applies and
        // clears it.
        if (fireCommand) {
            addCommand(Command.EXPOSURE);
        }
    }

    public void snapshot() {
        addCommand(Command.SNAPSHOT);
    }

    public void setBinning(int bin, boolean useMaxSize) {
        int oldShutter = cam.getShutter();
        // Same temporary shutter change and queued restore as in setROI.
        boolean toggleShutter = (cam.isASI() || cam.isQHY()) && cam.isLongExposure();

        if (toggleShutter) {
            cam.setShutter(5 * 1000);
        }

        this.binning = bin;
        this.binningMaxSize = useMaxSize;
        addCommand(Command.BINNING);

        if (toggleShutter) {
            setValue(IFireCam.Control.Shutter, oldShutter);
        }

    }

    private void addCommand(Command command) {
        synchronized (commands) {
            // A duplicate is dropped, but handlers read their parameters from fields. So
            // setFPS(10) then setFPS(30) before the command runs applies 30 once.
            if (!commands.contains(command)) {
                commands.add(command);
            }
        }
    }

    public void setTimebase(Timebase timebase) {

        // When the camera is in long exposure, work happens on the calling thread before queuing.
        // Errors there are only logged, and the command is queued anyway.
        if (cam.getTimebase() == Timebase.LONG_EXPOSURE) {
            try {
                if (cam.isASI() || cam.isQHY()) {
                    cam.setShutter(5 * 1000);
                } else {
                    boolean restart = cam.stopCaptureOnTimebaseChange(timebase);

                    if (restart) {
                        cam.stopAcquisition();
                    }
                }
            } catch (FireCamException e) {
                Log.logError("setTimebase - stopping capture", e);
            }
        }

        this.timebase = (timebase);
        addCommand(Command.TIMEBASE);

    }

    public void setVideoMode(boolean use16Bit) {

        int oldShutter = cam.getShutter();
        // Same temporary shutter change and queued restore as in setROI.
        boolean toggleShutter = (cam.isASI() || cam.isQHY()) && cam.isLongExposure();

        if (toggleShutter) {
            cam.setShutter(5 * 1000);
        }

        this.use16Bit = use16Bit;
        addCommand(Command.MODE);

        if (toggleShutter) {
            setValue(IFireCam.Control.Shutter, oldShutter);
        }
    }

    public void forceFrameAcquisition() {
        // Sends the current frame buffer to capture from the calling thread, outside grabImage's
        // lock.
        capture.frameAcquired(cam, imgData);
    }

    public void setGain(int gain) {
        setValue(IFireCam.Control.Gain, gain);
    }

    public void setValue(IFireCam.Control c, int value) {
        // Only one control can be pending. setGain followed by setValue for Shutter before the
        // command runs applies only the Shutter value.
        synchronized (commands) {
            this.control = (c);
            this.value = (value);
            addCommand(Command.Control);
        }
    }

    public void run(Runnable run) {
        // Only one runnable is kept; a second call before RUN executes replaces the first.
        this.run = run;
        addCommand(Command.RUN);
    }

    public void setPacketSize(int packSize) {
        this.packSize = (packSize);
        addCommand(Command.PACKET);
    }

    public static enum Command {
        /**
         * LONGRUN, VERYLONGRUN and FIRST_FRAME are only sent to listeners by this class, never
         * queued by it.
         */
        ROI, ROI_MOVE, TIMEBASE, BINNING, MODE, PACKET, DEBAYER, FPS, Control, GUIDING, AUTOGUIDING, PREPARE_DARK, DARK, PREPARE_FLAT, EXPOSURE, FLAT, SNAPSHOT, RUN, LONGRUN, VERYLONGRUN, FIRST_FRAME, CENTER_ROI, TERMINATE;
    }

    public void setDarkFrame() {
        addCommand(Command.PREPARE_DARK);
    }

    public void setFlatField() {
        addCommand(Command.PREPARE_FLAT);
    }

    public void setCenterROI() {
        addCommand(Command.CENTER_ROI);
    }

    public void setDebayer(boolean debayer) {
        addCommand(Command.DEBAYER);
    }

    public boolean isBinning() {
        return (cam != null && cam.isBinning() ? true : false);
    }

    /**
     * start guiding pulse command.
     */
    public void setGuiding(IAutoguider.Direction d, int slewTime) {
        // A null direction is ignored. The direction and time go into fields shared with
        // setAutoGuiding.
        if (d == null) {
            return;
        }

        guideDirection = d;
        guideTime = slewTime;
        addCommand(Command.GUIDING);
    }

    /**
     * start autoguider pulse command.
     */
    public void setAutoGuiding(IAutoguider.Direction d, int slewTime) {
        // A zero slew time is also ignored, matching the check in doSetAutoGuiding.
        if (d == null || slewTime == 0) {
            return;
        }

        guideDirection = d;
        guideTime = slewTime;
        addCommand(Command.AUTOGUIDING);
    }

    public static IFireCam getCam() {
        // Returns null before any worker has been constructed.
        return (INSTANCE != null) ? INSTANCE.cam : null;
    }


	public boolean isCommandRunning() {
		return !commands.isEmpty();
	}

}
