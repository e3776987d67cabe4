/*
 * Runs one shared capture session for the whole program. Camera frames enter through frameAcquired
 * and pass through the selected filters. While a capture is running and not paused, each frame
 * goes to the settings' processor to be written by the current Worker, may be summed into a
 * FrameStack, and is checked against the Limit. startCapture sets up the file type, dimensions,
 * stack and a new worker; stopCapture finishes the stack, tells the worker no more work is coming
 * and notifies capture listeners on the Swing event thread. Workers report back through
 * workerFinished or workerFailed, and a Swing timer pushes statistics to frame listeners whether
 * or not a capture runs.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFrameListener;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.image.Blob;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.preprocessing.BrightObjectFilter;
import de.lanlenix.firecapture.preprocessing.ColorSaturationHelper;
import de.lanlenix.firecapture.preprocessing.ContrastHelper;
import de.lanlenix.firecapture.preprocessing.IPreviewFilter;
import de.lanlenix.firecapture.preprocessing.MosaicHelper;
import de.lanlenix.firecapture.preprocessing.MovingObjectFilterDay;
import de.lanlenix.firecapture.preprocessing.MovingObjectFilterNight;
import de.lanlenix.firecapture.preprocessing.PlanetaryMaskFilter;
import de.lanlenix.firecapture.preprocessing.PluginLoader;
import de.lanlenix.firecapture.preprocessing.Stacker;
import de.lanlenix.firecapture.preprocessing.Summer;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Beep;
import de.lanlenix.firecapture.util.Ephemerides;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.StringUtil;

import ij.ImagePlus;
import ij.plugin.PNG_Writer;
import ij.process.ByteProcessor;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Capture {

	/**
	 * Holds the error behind a failed capture; addCaptureData and workerFailed set it, and
	 * stopCapture clears it and shows a warning dialog when it is non-null.
	 */
	public static Throwable LAST_ERROR;
	
	/**
	 * Must stay declared above INSTANCE: static fields initialise in text order, so the
	 * constructor below would otherwise read a null SETTINGS.
	 */
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	
	private static final Capture INSTANCE = new Capture();
	
	private Set<ICaptureListener> captureListeners;
	
	private Set<IFrameListener> frameListeners;
	
	private List<Date> timestamps;
	
	/**
	 * Built-in filters followed by any plugins loaded by PluginLoader.
	 */
	private List<IFilter> allFilters;
	// filters that are activated
	private List<IFilter> selectedFilters = new CopyOnWriteArrayList<IFilter>();
	// the visible filter in the GUI
	public IFilter visibleFilter;
	// a selected filter decides when the preview is updated (IPreviewFilter)
	public boolean previewFilterSelected = false;
	
	
	
	private CaptureStatistics statistics;
	
	private boolean autoAlign = false;
	private boolean showAlignmentBox = false;
	
	public boolean captureStarted = false;
	public boolean captureCancelled = false;
	
	public boolean capturePaused = false;
	public boolean useColor = false;
	
	/**
	 * When null, checkLimit never stops a capture and prepareImageStack creates no stack.
	 */
	private Limit limit = null;
	
	private CaptureInfo latestCapture;
	
	public String filename;
	public Rectangle dimensions;
	/**
	 * frameCounter, time, rgbSequenceCounter and datePrefix are only exposed here, never updated
	 * by this class.
	 */
	public long frameCounter = 0;
	public long time = 0;
	
	/**
	 * Every worker that is still writing, including ones from captures that have already been
	 * stopped; entries are removed in workerFinished and workerFailed.
	 */
	List<Worker> workers = new ArrayList<Worker>();
	/**
	 * Worker of the running capture; it stays set after stopCapture until that worker reports back
	 * through workerFinished.
	 */
	Worker currentWorker;
	
	private FileType fileType;
	
	private Timer timer;
	
	public int rgbSequenceCounter = 1;
	public int captureCounter = 1;
	// number of the running capture; file names made before a start take captureCounter
	public int memorizedCaptureCounter = 1;
	
	private int autoRunDelay;
	
	/**
	 * Failed addData calls since the last startCapture; a success does not reset it.
	 */
	private int errorCount = 0;
	
	/**
	 * Most recent frame from frameAcquired, read later by computeCurrentBlob.
	 */
	public ImageData currentData;
	
	public Blob currentBlob;
	
	/**
	 * Non-null only when prepareImageStack decided to stack; otherwise stackImage and
	 * finishImageStack do nothing.
	 */
	FrameStack stack;
	public String datePrefix;
	
	private Capture() {
		statistics = new CaptureStatistics(this);
		captureListeners = new HashSet<ICaptureListener>();
		frameListeners = new HashSet<IFrameListener>();
		initFilters();
		initEdgeDetector();
		// The timer must exist before it is started on the next line, so initFPSTimer has to run
		// first.
		initFPSTimer();
		
		timer.start();
		
		captureCounter = SETTINGS.getInititalCaptureCounter();			
	}
	
	/**
	 * Matches the comma-separated class names in preFilter against the fully qualified class names
	 * of all filters. Names are compared exactly, with no trimming of spaces. Each match is added
	 * straight to selectedFilters, skipping the activated and filterChanged calls that
	 * addSelectedFilter makes. The last match in allFilters order becomes the visible filter.
	 */
	private void initFilters() {
		allFilters = new ArrayList<IFilter>();
		allFilters.add(new ContrastHelper());
		allFilters.add(new Stacker());
		allFilters.add(new Summer());
		allFilters.add(new MosaicHelper());
		allFilters.add(new ColorSaturationHelper());
		allFilters.add(new BrightObjectFilter());
		allFilters.add(new MovingObjectFilterDay());
		allFilters.add(new MovingObjectFilterNight());
		allFilters.add(new PlanetaryMaskFilter());
		allFilters.addAll(PluginLoader.getPlugins());
		
		SETTINGS.isMaster();
		
		if(StringUtil.isEmpty(SETTINGS.preFilter))
			return;
		
		List<String> preFilters = Arrays.asList(SETTINGS.preFilter.split(","));
		
		for(IFilter f : allFilters) {
			if(preFilters.contains(f.getClass().getName())) {
				selectedFilters.add(f);
				visibleFilter = f;
			}
		}
	}
	
	
	/**
	 * Returns a read-only view; the constructor has already filled the list, so the lazy init is a
	 * guard only.
	 */
	public List<IFilter> getAllFilters() {
		if(allFilters == null)
			initFilters();
		
		return Collections.unmodifiableList(allFilters);
	}
	
	
	/**
	 * A filter is offered when it supports the current mode: mono filters in mono mode, colour
	 * filters in colour mode.
	 */
	public boolean isFilterAvailable(IFilter f) {
		if ((!SETTINGS.useColor() && f.supportsMono())
				|| (SETTINGS.useColor() && f.supportsColor())) 
			return true;
		return false;
	}
	
	
	public static Capture getInstance() {
		return INSTANCE;
	}
	
	private void initFPSTimer() {
		// A Swing timer fires on the event thread, so frame listeners get statistics there;
		// currentWorker may be null when no capture runs.
		timer = new Timer(SETTINGS.dataRefreshRate, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				for(IFrameListener c : frameListeners)
					c.frameCaptured(statistics, currentWorker);
			}
		});		
	}

	
	public void handleOutOfDiscSpace() {
		if(currentWorker != null)
			currentWorker.terminateAfterError(null, true);

		JOptionPane.showMessageDialog(GuiUtil.getRoot(), "You're running out of disc space or the drive is disconnected ! \nCapture has been stopped.");
		System.gc();
	}

	
	/**
	 * Processing order per frame: first the non-early filters, which see the frame after
	 * processFilterAndPlugins ran the early ones. The filters can change the capture vote in
	 * shouldCapture, which comes next. The limit is checked on every frame while capturing, even
	 * when writing failed. Frames that are not captured go to the RingBuffer only when emergency
	 * snapshots are on.
	 */
	public void frameAcquired(IFireCam cam, ImageData data) {
		currentData = data;
		
		statistics.frameAcquired();
		
		for(Iterator<IFilter> iterator = selectedFilters.iterator(); iterator.hasNext();) {
			IFilter filter = iterator.next();

			if(filter.processEarly()) continue;

			if(SETTINGS.useColor()) {
				filter.computeColor(data.rgbPixels, data.box, data.camInfo);		
			} else {		
				filter.computeMono(data.bytePixels, data.box, data.camInfo);
			}
		}
		
		if(shouldCapture()) {
			if(addCaptureData(data)) {
				statistics.frameCaptured();
				stackImage(data);
				if(SETTINGS.printTimestamps()) addTimestamp(data.captureTime);
			}
			checkLimit(cam);
		} else if(SETTINGS.useEmergencySnapshot) {
			RingBuffer.buffer(data);
		}
	}
	
	
	/**
	 * Early filters are computed here, before the frame is calibrated; the others run in
	 * frameAcquired. Returns true when a selected preview filter asks for this frame to be shown.
	 */
	public boolean processFilterAndPlugins(ImageData data, boolean early) {
		// preview collects the vote of all preview filters, and previewFilter records whether any
		// preview filter is selected at all.
		boolean preview = false;
		boolean previewFilter = false;
		
		for(Iterator<IFilter> iterator = selectedFilters.iterator(); iterator.hasNext();) {
			IFilter filter = iterator.next();
			
			// Before debayering only a colour camera without raw data has colour pixels.
			if(early && filter.processEarly()) {
				if(SETTINGS.isColorNoRaw()) {
					filter.computeColor(data.rgbPixels, data.box, data.camInfo);
				} else {
					filter.computeMono(data.bytePixels, data.box, data.camInfo);
				}
			}
			
			if(filter instanceof IPreviewFilter) {
				previewFilter = true;
				// Any single preview filter answering true is enough to show the frame.
				preview |= ((IPreviewFilter) filter).preview();
			}
		}
		
		previewFilterSelected = previewFilter;
		return preview;
	}
	
	
	private void stackImage(ImageData data) {
		// Runs after statistics.frameCaptured, so framesCaptured already counts this frame. With
		// start 450 and stackFramesCount 100, frames 450 to 549 are summed.
		if(stack == null) return;
		
		try{
			if(statistics.framesCaptured >= stack.start && stack.count < SETTINGS.stackFramesCount) {
				// The processor adds this frame into the int sums; count grows only when it
				// reports success, so finishStack divides by the frames actually added.
				boolean d = SETTINGS.getProcessor().stackImage(data, stack.stackedImage);
				if(d)
					stack.count++;
			}
		} catch(Exception ex) {
			Log.logInfo("Could no stack image: "+ex.getMessage());
		}
	}

	
	public void frameCaptured(ImageData data) {
	}

	
	/**
	 * Returns true only when the processor accepted the frame. An exception counts as one error;
	 * on the third error since startCapture the capture is stopped as failed and the exception is
	 * kept for the warning.
	 */
	private boolean addCaptureData(ImageData data) {
		try {
			return SETTINGS.getProcessor().addData(currentWorker, data, fileType, dimensions);
		} catch (Exception e) {
			Log.logError("Capture->addCaptureData", e);
			errorCount++;
			
			if(errorCount >= 3){
				LAST_ERROR = e;
				stopCapture(CamWorker.getCam(), true);				
			}
		}
		return false;
	}
	
	
	private void checkLimit(IFireCam cam) {
		if(limit != null && limit.hasLimitReached(statistics)) {			
			stopCapture(cam, false);
		}
	}
	
	
	public boolean shouldAlignImage() {		
		// DSO alignment starts without a blob from the processor. The other modes need one.
		if (autoAlign && ((getAlignment() == AutoAlign.DSO || SETTINGS.getProcessor().getBlob() != null))){			
			return true;
		}
		return false;
	}
	

	public Blob computeCurrentBlob() {
		return SETTINGS.getProcessor().computeBlob(currentData, SETTINGS.getCurrentSize());
	}
	
	
	/**
	 * Computes the blob only when needsBlobInfo says the current mode uses it, and otherwise
	 * clears currentBlob so stale positions are not reused.
	 */
	public Blob computeBlob(ImageData data) {
		if(needsBlobInfo())
			currentBlob = SETTINGS.getProcessor().computeBlob(data, SETTINGS.getCurrentSize());
		else
			currentBlob = null;
		
		return currentBlob;
	}
	
	
	/**
	 * Says whether the current alignment mode needs the blob of each frame.
	 */
	private boolean needsBlobInfo() {
		switch(getAlignment()){
		case Star:
			// Star mode depends only on the processor having a star tracker box, not on the
			// autoAlign or box-display flags.
			if(SETTINGS.getProcessor() != null && SETTINGS.getProcessor().getStarTrackerBox() != null)
				return true;
			return false;		
		case Surface:
		case DSO:
			if(autoAlign || showAlignmentBox)
				return true;
			return false;	
		case Planet:
			// Planet mode also needs the blob for cutout tracking and the remote mask, even
			// without alignment.
			if(autoAlign || showAlignmentBox || SETTINGS.trackCutoutRectangle() || SETTINGS.useRemoteMask) 
				return true;
			return false;
		}
		
		return false;
	}

  	
  	private AutoAlign getAlignment() {
  		return SETTINGS.getCurrentProfile().getAlignment();
  	}
  	
  	
	/**
	 * currentWorker is checked because it becomes null when a worker fails or finishes while the
	 * flags may still be set.
	 */
	public boolean shouldCapture() {
		if(captureStarted && !capturePaused && currentWorker != null && shouldFilterCapture()) return true;
		
		return false;
	}
	

	/**
	 * Early filters cast no vote. With no non-early filter selected every frame is captured;
	 * otherwise any non-early filter voting capture() is enough.
	 */
	private boolean shouldFilterCapture() {
		// With no filter selected, every frame is captured.
		if(selectedFilters.isEmpty()) return true;
		
		boolean voted = false;
		
		for(IFilter filter : selectedFilters) {
			if(filter.processEarly()) continue;
			
			if(filter.capture())
				return true;
			voted = true;
		}
		
		// voted is still false when all selected filters are early ones; then the frame is
		// captured.
		return !voted;
	}
	
	
	/**
	 * When a capture is paused, this call only resumes it and keeps the existing worker, stack and
	 * timestamps. Otherwise it sets up a new capture and raises captureCounter, keeping the number
	 * of this capture in memorizedCaptureCounter.
	 */
	public void startCapture(IFireCam cam) {
		errorCount = 0;
		
		if(capturePaused) {
			capturePaused = false;
			return;
		}
		
		timestamps = new ArrayList<Date>();
		
		if(getEphemerides() != null)
			addCaptureListener(getEphemerides());
		
		fileType = SETTINGS.currentFileType;
    	useColor = GuiUtil.useColor();
		
		Rectangle clip = CamHelper.getClip(cam, true);
		// Frames are written at the profile's cutout box when cutout is on, else at the camera
		// clip; the stack always uses the clip.
		dimensions = SETTINGS.cutoutImage() ? SETTINGS.getCurrentProfile().getCutoutBox() : clip;
		
		// Called before statistics.captureStarted, so the frame count comes from the frame rate
		// measured so far.
		prepareImageStack(clip, cam.getShutterInMs());
		
		captureStarted = true;
		memorizedCaptureCounter = captureCounter;
		captureCounter++;
		
		statistics.captureStarted(cam);
		
		// The worker is created and started before listeners are told, so they always receive a
		// live worker.
		currentWorker = createWorker();
		currentWorker.start();
		
		if(SETTINGS.beep) Beep.shortBeepLow();
		
		for(ICaptureListener c : captureListeners)
			c.captureStarted(cam, currentWorker);
		
		// In long-exposure mode the first frame is requested at once instead of waiting for the
		// next exposure.
		if (cam.isLongExposure() && SETTINGS.captureFirstFrameInLXMode) {
			CamWorker.INSTANCE.forceFrameAcquisition();
		}
	}
	

	private void prepareImageStack(Rectangle clip, float exposureInMS) {
		// Stacking needs a non-zero stack size, a limit to know the capture length, and a planet
		// profile.
		if(SETTINGS.stackFramesCount == 0 || getLimit() == null || !SETTINGS.getCurrentProfile().isPlanet()) {
			stack = null;
			return;
		}
		
		int frameCount = getLimit().getFrameCount((float)statistics.getCurrentFPS());
		// A frame count of 1000 with 100 frames to stack gives start 1000/2 - 100/2 = 450,
		// centring the stack in the capture. With a frame count of 0 or below the stack size,
		// nothing is stacked.
		if(frameCount != 0 && frameCount >= SETTINGS.stackFramesCount) {
			// stack the frames centred around the middle of the capture
			stack = new FrameStack(clip, (frameCount/2)-(SETTINGS.stackFramesCount/2));
		} else {
			stack = null;
		}
	}
	
	
	/**
	 * Writes two PNG files next to the latest capture, both named with the configured stack size:
	 * the averaged stack, and the same image sharpened with a 9x9 Mexican hat kernel. The stack is
	 * cleared only when writing succeeds; errors are logged as warnings.
	 */
	private void finishImageStack() {
		if(stack == null || stack.count <= 0) return;
		
		try {
			byte[] b = stack.finishStack();
			ByteProcessor bp = new ByteProcessor(new BufferedImage(stack.size.width, stack.size.height, BufferedImage.TYPE_BYTE_GRAY));
			bp.setPixels(b);
			bp.resetRoi();
			// The ImagePlus shares bp, so the convolution below changes the image written the
			// second time.
			ImagePlus imp = new ImagePlus("", bp);
			
			PNG_Writer w = new PNG_Writer();
			String pathWithoutExtension = FileUtil.getPathWithoutExtension(new File(getLatestFilename()));
			w.writeImage(imp, new StringBuilder(String.valueOf(pathWithoutExtension)).append("_").append(SETTINGS.stackFramesCount).append("Frames_stacked.png").toString(), -1);
			bp.convolve(ImageUtil.MEXICAN_HAT_9X9, 9, 9);
			w.writeImage(imp, new StringBuilder(String.valueOf(pathWithoutExtension)).append("_").append(SETTINGS.stackFramesCount).append("Frames_stacked_sharpen.png").toString(), -1);
			stack = null;
		}catch(Exception e) {
			Log.logWarning("Error during stack creation", e);
		}
	}
	
	
	private Worker createWorker() {
		// Each new worker is tracked in workers until it reports back.
		Worker w = SETTINGS.useBufferedWorker() ? new BufferedWorker(this) : new Worker(this);		
		workers.add(w);
		return w;
	}
	

	/**
	 * Clears the flags first so frames arriving meanwhile are no longer captured. Then the stack
	 * is written, statistics and the filter run counter are updated, and the worker is told no
	 * more work is coming; the worker itself may keep writing. Listeners are always notified on
	 * the event thread, and the call waits for them when made from another thread.
	 */
	public void stopCapture(final IFireCam cam, final boolean failed) {
		captureStarted = false;
		capturePaused = false;

		finishImageStack();
		
		statistics.captureStoped(cam);
		
		SETTINGS.currentFilter.run++; 
		
		if(currentWorker != null) {
			// Optionally raises the worker's thread priority so queued frames are written faster
			// once capturing stops.
			if(SETTINGS.maxSaveThreadPrioAfterCaptureFinished)
				currentWorker.setPriority(Thread.MAX_PRIORITY);
			
			currentWorker.noMoreWork();
		}
			
		if(EventQueue.isDispatchThread()) {
			for(ICaptureListener c : captureListeners)
				c.captureStoped(cam, currentWorker, failed);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
		    		public void run() {
		    			for(ICaptureListener c : captureListeners)
							c.captureStoped(cam, currentWorker, failed);
		    		}
		    	});
			} catch(Exception e) { e.printStackTrace(); }
		}
		
		if(getEphemerides() != null)
			removeCaptureListener(getEphemerides());
		
		if(SETTINGS.beep) Beep.shortBeepHigh();
		
		System.gc();
		
		// Shows the warning once and clears the error, so a later normal stop stays silent.
		if(LAST_ERROR != null) {
			LAST_ERROR = null;
			GuiUtil.showWarning("An error occurred during capture.\nPlease check the logfile for details.");
		}
	}
	
	
	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addCaptureListener(ICaptureListener frameListener) {
		if(!captureListeners.contains(frameListener))
			captureListeners.add(frameListener);		
	}
	
	
	public void removeCaptureListener(ICaptureListener frameListener) {
		captureListeners.remove(frameListener);		
	}
	
	
	public void addFrameListener(IFrameListener frameListener) {
		if(!frameListeners.contains(frameListener))
			frameListeners.add(frameListener);		
	}
	
	
	public void removeFrameListener(IFrameListener frameListener) {
		frameListeners.remove(frameListener);
	}	
	
	
	public CaptureStatistics getStatistics() {
		return statistics;
	}
	
	
	/**
	 * Frames are skipped while paused, and the worker stays alive; startCapture resumes.
	 */
	public void pauseCapture(IFireCam cam) {
		capturePaused = true;
		
		for(ICaptureListener c : captureListeners)
			c.capturePaused(cam, currentWorker);
	}
	
	
	/**
	 * Sets the flag without notifying capture listeners, unlike pauseCapture.
	 */
	public void setPauseCapture(boolean pauseCapture) {
		this.capturePaused = pauseCapture;
	}
	
	
	public Rectangle getDimensions() {
		return dimensions;
	}
	
	
	public int getActiveRecordings() {
		return workers.size();
	}
	
	
	/**
	 * Only the current worker's end resets the capture flags; an older worker finishing after a
	 * new start leaves the new capture running.
	 */
	public void workerFinished(Worker theWorker) {
		if(theWorker == currentWorker){
			currentWorker = null;
			captureStarted = false;
			capturePaused = false;
		}
		
		workers.remove(theWorker);		
		getStatistics().workerFinished();
		System.gc();
		
		for(IFrameListener c : frameListeners)
			c.captureFinished(theWorker);
	}
	
	
	/**
	 * currentWorker is cleared before stopCapture, so listeners get a null worker and noMoreWork
	 * is skipped; LAST_ERROR makes stopCapture show the warning.
	 */
	public void workerFailed(Worker worker, Throwable t) {
		LAST_ERROR = t;
		getStatistics().workerFinished();
		workers.remove(worker);
		currentWorker = null;
		
		stopCapture(CamWorker.getCam(), true);
	}

	
	public void filterChanged() {
		if(currentWorker != null)
			currentWorker.filterChanged();
	}
	
	
	/**
	 * Resets the processor's blob so tracking starts over; skipped when there is no processor.
	 */
	public void initEdgeDetector() {
		if(SETTINGS.getProcessor() != null)
			SETTINGS.getProcessor().resetBlob();
	}
	
	
	public IFilter getVisibleFilter() {
		return visibleFilter;
	}


	public void setVisibleFilter(IFilter filter) {
		this.visibleFilter = filter;
	}


	public List<IFilter> getSelectedFilters() {
		return selectedFilters;
	}
	
	
	/**
	 * Releases every selected filter before clearing them.
	 */
	public void resetSelectedFilters() {
		for(IFilter filter : selectedFilters) {
			filter.release();
		}
		selectedFilters.clear();
		visibleFilter = null;
	}
	
	public synchronized void resetSelectedFilter(IFilter filter) {
		resetSelectedFilters();
		addSelectedFilter(filter);
	}
	
	/**
	 * Null and duplicate filters are not added. The first filter added while none is visible
	 * becomes visible; a null argument leaves visibleFilter null.
	 */
	public synchronized void addSelectedFilter(IFilter filter) {
		if(filter != null && !selectedFilters.contains(filter)) {
	 		selectedFilters.add(filter);
	 		filter.activated();
	 		filter.filterChanged(SETTINGS.currentFilter.getName(), SETTINGS.currentFilter.getName());
		}
		
		if(visibleFilter == null) {
			visibleFilter = filter;
		}
	}
	
	
	/**
	 * When the visible filter is removed, the first remaining filter becomes visible, or none if
	 * the list is empty.
	 */
	public synchronized void removeSelectedFilter(IFilter filter) {
		if(filter != null) {
			filter.release();
			selectedFilters.remove(filter);
		}
		
		if(visibleFilter == filter) {
			visibleFilter = selectedFilters.isEmpty() ? null : selectedFilters.iterator().next();
		}
	}

	
	private Ephemerides getEphemerides() {
		return SETTINGS.getEphemerides();
	}

		
	/**
	 * Reports whether alignment actually applies now, not just the autoAlign flag.
	 */
	public boolean useStabilizer() {
		return shouldAlignImage();
	}
	
	
	public void setUseStabilizer(boolean align) {
		this.autoAlign = align;
		
		// Switching the stabiliser in Surface mode discards the old blob so tracking restarts.
		if(SETTINGS.getAlignment() == AutoAlign.Surface)
			SETTINGS.getProcessor().resetBlob();
	}
	
	
	public boolean autoAlign() {
		return autoAlign;
	}
	
	
	public boolean showAlignmentBox() {
		return showAlignmentBox;
	}
	
	
	public void setShowAlignmentBox(boolean showAlignmentBox) {
		this.showAlignmentBox = showAlignmentBox;
	}
	
	
	public boolean useFilter() {
		return !getSelectedFilters().isEmpty();
	}
	
	
	public void imageSizeChanged() {		
		for(IFilter filter : getSelectedFilters()) {
			filter.imageSizeChanged();
		}
	}
	
	
	public void setFilename(String name) {
		this.filename = name;
	}
	
	
	public void setLatestCapture(CaptureInfo info) {
		this.latestCapture = info;
	}
	
	
	public String getFilename() {
		return filename;
	}
	

	public CaptureInfo getLatestCapture() {
		return latestCapture;
	}
	
	
	public String getLatestFilename() {
		return latestCapture != null ? latestCapture.fullFilename : null;
	}
	
	
	public void setLimit(Limit newLimit) {
		this.limit = newLimit;
	}
	
	
	public Limit getLimit() {
		return limit;
	}
	
	
	public boolean isCapturePaused() {
		return capturePaused;
	}
	
	
	public boolean isCaptureStarted() {
		return captureStarted;
	}
	
	
	/**
	 * Stays true after stopCapture until every worker has finished writing.
	 */
	public boolean isCaptureStartedOrPending() {
		if(captureStarted || !workers.isEmpty()) 
			return true;
		
		return false;
	}
	
	
	public void workerThreadPrioChanged(int prio) {	
		// Only live workers are changed, so finished ones left in the list are ignored.
		for(Worker w : workers) {
			if(w != null && w.isAlive()) {
				w.setPriority(prio);
			}
		}
	}


	public void timebaseChanged(Timebase timebase) {
		getStatistics().timebaseChanged(timebase);		
	}


	public void setDataRefreshRate(int refreshRate) {
		timer.setDelay(refreshRate);		
	}


	public void setAutoRunDelay(int delay) {
		this.autoRunDelay = delay;
	}


	public int getAutoRunDelay() {
		return autoRunDelay;
	}

	
	public void addTimestamp(Date d) {
		if(timestamps == null) timestamps = new ArrayList<Date>();
		timestamps.add(d);
	}

	
	public List<Date> getTimestamps() {
		// The empty list returned when none exists is not stored, so adding to it is lost.
		return timestamps == null ? new ArrayList<Date>() : timestamps;
	}

	
	/**
	 * Centres box on the blob and changes box in place. Example: centre (321, 240) and a 100x80
	 * box give x=271, y=200, and x=272 with raw Bayer data. The box moves only when it fits fully
	 * inside the current image size; otherwise it keeps its old position. The written dimensions
	 * follow the same move.
	 */
	public Rectangle updateCutOutBox(Rectangle box, Blob blob) {
		int x = blob.getCentreX() - (box.width/2);
		int y = blob.getCentreY() - (box.height/2);
		
		// keep the box on even coordinates so the bayer pattern is preserved
		if(SETTINGS.isRawBayer) {
			if(x % 2 != 0) x += 1;
			if(y % 2 != 0) y += 1;
		}
		
		if(SETTINGS.getCurrentSize().contains(x, y, box.width, box.height)) {
			box.x = x;
			box.y = y;
			
			if(dimensions != null) {
				dimensions.x = box.x;
				dimensions.y = box.y;
			}
		}
		
		return box;
	} 

	
	public String getDatePrefix() {
		return datePrefix;
	}
	
	public void stopPendingCaptures() {
		if(workers == null || workers.isEmpty())
			return;
		
		// Iterates over a copy because finishing workers are removed from workers.
		List<Worker> list = new ArrayList<Worker>(workers);
		
		for(Worker w : list)
			if(w != null && w.capture != null)
				w.finishWork();
	}
	
	
	
	/**
	 * Per-pixel int sums of stacked frames; size is the camera clip at capture start, start is the
	 * framesCaptured value from which stacking begins, and count is the number of frames added.
	 */
	public class FrameStack {

		Rectangle size;
		int[] stackedImage;
		int start = 0;
		int count = 0;
		
		public FrameStack(Rectangle clip, int start) {
			this.size = clip;
			this.start = start;
			stackedImage = new int[clip.width*clip.height];
		}
		
		/**
		 * Averages each sum by count, which must be above zero; finishImageStack checks this. The
		 * byte cast keeps 128 to 255 as the same bit pattern, which the gray image reads as
		 * unsigned.
		 */
		protected byte[] finishStack() {
			byte[] stack = new byte[stackedImage.length];
			
			for(int i=0; i<stackedImage.length;i++)
				stack[i] = (byte)(stackedImage[i]/count);
			
			return stack;
		}
	}
}
