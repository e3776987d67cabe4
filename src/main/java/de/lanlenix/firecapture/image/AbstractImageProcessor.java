/*
 * Turns raw camera frames into processed frames and hands copies to capture workers.
 * doPreProcessing runs the per-frame pipeline in a fixed order: gain, hotpixels, filters, ROI
 * centring, calibration, histogram, blob detection, alignment, debayering and flipping. Subclasses
 * supply the pixel-format-specific steps through the abstract methods. Dark-frame and flat-field
 * state sits in static fields, so every processor instance shares it. Histograms can run on a
 * dedicated single-thread pool, which terminate shuts down.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Work;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.hpc.HPC;
import de.lanlenix.firecapture.hpc.Hotpixel;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.preprocessing.ColorSaturationHelper;
import de.lanlenix.firecapture.preprocessing.FWHMFocusEstimator;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.ThreadPool;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractImageProcessor implements ImageProcessor {

    /**
     * Both references are read once, when the object is built, so a later change of the current
     * settings object is not seen here.
     */
    protected SystemSettings settings = SystemSettings.getCurrent();
    protected Capture capture = Capture.getInstance();
    /**
     * Static, so a dark frame set or prepared through one processor applies to every instance,
     * even though the setters write it through this.
     */
    protected static boolean useDarkFrame;
    protected static DarkFrame darkFrame;
    /**
     * Subtraction needs both the use flag and this flag, so a dark that is still collecting frames
     * is never applied.
     */
    private static boolean darkFrameFinished;
    private static boolean useFlatField;
    protected static FlatField flatField;
    private static boolean flatFieldFinished;
    protected int histoStepSize;
    /**
     * Time of the last finished histogram, used by computeHistogram to limit its rate.
     */
    private long histoTime;
    protected Blob blob;  
    
    protected int threshold;
    protected double stdDev;
    /**
     * Starts true so the first frame computes a threshold; after that it only becomes true again
     * through recomputeThreshold.
     */
    private boolean computeThreshold = true;    
    /**
     * One-shot request: set by setCalculateROICenter and cleared after a single calculateROICenter
     * pass.
     */
    private boolean calculateROICenter = false;
    /**
     * Surface-alignment anchor, created on the first surface COG call and cleared by resetBlob.
     */
    private IAutoguider.SurfaceTarget surfaceTarget;
    private Rectangle setSurfaceAnchorBox;

    private Rectangle starTrackerBox;
    
    protected ThreadPool threadPool;
    /**
     * Single thread, so at most one background histogram runs at a time.
     */
    private ThreadPool histoThread;
    /**
     * Pending background histogram; a new one is submitted only once this is null or done.
     */
    private Future histoResult;
    
    public abstract void flipX(ImageData outData);
    public abstract void flipY(ImageData outData);
    public abstract void flipXY(ImageData outData);
    protected abstract void substractDark(ImageData data);
    protected abstract void substractFlatField(ImageData data);
    public abstract int getBitDepth();
    protected abstract void correctHotpixel(ImageData data, int index, List<Integer> indexList);
      
    protected abstract void alignImageShifted(ImageData data, Blob blob);
    protected abstract void alignImageCentered(ImageData data, Blob blob);
    protected abstract void insertTimestamp(ImageData data, Rectangle cutOut);
    
    public AbstractImageProcessor() {
        this.histoStepSize = SystemSettings.getCurrent().getHistoMode().getStep();

        this.threadPool = new ThreadPool();        
        this.histoThread = new ThreadPool(1);
    }
    
    @Override
    public boolean addData(Worker worker, ImageData src, FileType pngMode, 
            Rectangle cutOut) {
        // Each step can refuse the frame: an empty or null result at any point returns false, and
        // the work is queued only after cloneData copies the pixels.
        if (!worker.canAddData(src)) return false;
        
        Work newData = worker.createNextWork(pngMode, src);
        if (newData == null) return false;
        
        worker.prepareWork(newData, pngMode, src);
        if (!cloneData(newData, src, pngMode, cutOut)) return false;
        
        return worker.addWork(newData);
    }
    
    protected abstract boolean cloneData(Work dest, ImageData src, 
            FileType pngMode, Rectangle cutOut);
    
    /**
     * Returns null when dst is null; otherwise dst must hold at least src.length bytes, or
     * arraycopy throws.
     */
    protected byte[] cloneData(byte[] src, byte[] dst) {
        if (dst == null) return null;
        
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }
    
    @Override
    public boolean doPreProcessing(IFireCam cam, ImageData data, boolean updatePreview) {
        // Gain is applied first, so every later step, including hotpixel correction and the
        // histogram, sees the scaled values.
        if (CamHelper.isEnabled(cam, IFireCam.Control.SoftwareGain)) {  
            applySoftwareGain(data, cam.getSoftwareGainFactor());
        }
            
        if (settings.useHPC) 
            correctHotpixels(data, cam);
        
        // First filter and plugin pass; its result is the starting preview flag for the return
        // value.
        boolean preview = capture.processFilterAndPlugins(data, true);
        
        if (calculateROICenter) 
            calculateROICenter(data);
        
        if (SystemSettings.SHOW_FOCUSHELP) {
            FWHMFocusEstimator.getInstance().computeFocus(data);
        }
        
        if (settings.invertImage) invert(data);
        
        // Dark subtraction runs before flat fielding, and each needs its frame to be completely
        // prepared.
        if (useDarkFrame && darkFrameFinished) {
            substractDark(data);
        }
        
        if (useFlatField && flatFieldFinished) {
            substractFlatField(data);
        }
        
        if (settings.alwaysCaptureMono) convertRawToMono(data);
        
        Rectangle cutOut = settings.getCurrentBox();
        // May be skipped or run on the histogram thread; see computeHistogram.
        computeHistogram(data);

        if (settings.adcTuning) computeADC(data);
        // Done on one frame only, then kept until recomputeThreshold sets the flag again.
        if (computeThreshold) {
            computeThreshold(data);        
            computeThreshold = false;
        }
        
        Blob blob = capture.computeBlob(data);
        // The cut-out box follows the blob only while alignment is off and tracking is enabled.
        if (blob != null && !capture.shouldAlignImage() && settings.trackCutoutRectangle()) {
            cutOut = capture.updateCutOutBox(cutOut, blob);
        }
        
        if (capture.shouldAlignImage()) {
            alignImage(data, blob);
        } 
        
        // When the visible filter is a ColorSaturationHelper, the second filter pass runs after
        // debayering instead of here.
        boolean colorProcessed = capture.getVisibleFilter() instanceof ColorSaturationHelper;                
        
        if (!colorProcessed) {
            if (capture.processFilterAndPlugins(data, false)) {
                preview = true;
                // Filters changed the pixels, so the histogram is computed again to match them.
                computeHistogram(data);
            }
        }
        
        if (settings.timestamp) insertTimestamp(data, settings.getCurrentBox());        
        
        if (settings.isColorCam) {
            // Since && binds tighter than ||, this means alwaysCaptureColor, or debayering is
            // enabled and a preview update is requested.
            boolean debayer = settings.alwaysCaptureColor || settings.isDebayer() && updatePreview;            
                        
            if (debayer || updatePreview && capture.previewFilterSelected) {      
                Debayer.debayer(data, settings.getCurrentSize());
                
                if (colorProcessed) {
                    if (capture.processFilterAndPlugins(data, false)) {
                        preview = true;
                    }
                }                
            }
        }
        
        // Flipping is the last step, so alignment, the histogram and the timestamp all work in
        // unflipped coordinates.
        if (settings.flipX || settings.flipY) flip(data);
        
        // With a preview filter selected, the result says whether any filter pass produced a
        // preview; otherwise the caller's request is passed back.
        return (capture.previewFilterSelected) ? preview : updatePreview;
    }  

    /**
     * Runs once per request and uses one of three modes. Offset mode moves by the blob's distance
     * from the image centre, for example dx -30 and dy 12 give a drift of 30 px. Border mode
     * re-centres when the planet comes too close to an edge. Lock mode moves back to the stored
     * settings.currentCOG position.
     */
    private void calculateROICenter(ImageData data) {
        if (settings.autoCenterROIOnPlanet()) {
            if (settings.autoCenterROIOnPlanetUseOffsetFromCentre) {
                Blob cog = computeBlob(data, settings.getCurrentSize());
                if (cog != null) {
                    final int currentDrift = Math.max(Math.abs(cog.getDeltaX()), Math.abs(cog.getDeltaY()));
                    Log.logInfo("Drift from center: " + currentDrift + "px");
                    if (currentDrift > settings.autoCenterROIOnPlanetOffset) {
                        CamWorker.INSTANCE.moveBy(cog.getDeltaX(), cog.getDeltaY());
                    }
                }
            } else {    
                int planetDistance = ImageUtil.getMinBorderDistance(data, true);
                // A fixed minimum of 20 applies when autoCentreROI is set; otherwise the
                // configured border distance is used.
                int minBorderDistance = settings.autoCentreROI ?
                    20 : 
                    settings.autoCenterROIBorderDistance;                
                
                Log.logInfo("Min border distance in percent: " + minBorderDistance);
                if (planetDistance < minBorderDistance) {
                    CamWorker.INSTANCE.setCenterROI();
                }
            }
        } else if (settings.autoLockROIOnPlanet()) {
            Blob cog = computeBlob(data, settings.getCurrentSize());
            if (cog != null && settings.currentCOG != null) {
                // Offset of the current centre from the locked one; a move happens only if either
                // axis exceeds the lock distance.
                int x = cog.getCentreX() - settings.currentCOG.getCentreX();
                int y = cog.getCentreY() - settings.currentCOG.getCentreY();
              
                if (Math.abs(x) > settings.autoLockROIOnPlanetDistance || Math.abs(y) > settings.autoLockROIOnPlanetDistance) {
                    CamWorker.INSTANCE.moveBy(x, y);
                }
            }
        }
        
        // Cleared on every path, including when no blob was found, so a new request is needed for
        // another pass.
        calculateROICenter = false;
    }
    
    protected abstract int computeAutoHistoTargetDiff(ImageData data, int target);
    
    /**
     * Steps the camera gain toward the target histogram level. Nothing changes when the difference
     * is at most 5. Otherwise steps = max(1, |diff % 5|), and each step sends the gain command
     * three times. For example, diff 12 gives 2 steps and 6 gain-plus commands, while diff 10
     * gives 0, raised to 1 step.
     */
    private void applyAutoHisto(ImageData data, int target) {
        if (!settings.showHistogram || data == null || data.histograms.length == 0) return;
        
        int diff = computeAutoHistoTargetDiff(data, target);
        
        if (Math.abs(diff) > 5) { 
            int steps = Math.max(1, Math.abs(diff % 5));
            for (int i = 0; i < steps; i++) {
                Action a = Action.getAction(diff > 0 ? Action.Command.GAIN_PLUS : Action.Command.GAIN_MINUS);
                if (a != null) {
                    a.processCommand(null);
                    a.processCommand(null);
                    a.processCommand(null);
                }
            }
        }        
    }    
   
    
    /**
     * Picks the combined flip when both axes are set; the else branch assumes the caller checked
     * that at least one flag is set.
     */
    protected void flip(ImageData data) {
        if (settings.flipX && settings.flipY) {
            flipXY(data);            
        } else if (settings.flipX) {
            flipX(data);
        } else {
            flipY(data);
        }
    }    
    
    protected abstract void computeHisto(ImageData data);
    protected abstract void invert(ImageData data);

    /**
     * A histoRate of -1 means no rate limit; otherwise the minimum gap is 1000 / histoRate ms, for
     * example 200 ms at rate 5. In threaded mode, a frame that arrives while the previous job is
     * still running gets no histogram. RejectedExecutionException is ignored, which covers
     * submissions after terminate has shut the pool down.
     */
    public void computeHistogram(final ImageData data) {
        if (settings.histoRate == -1 || (System.currentTimeMillis() - histoTime > 1000 / settings.histoRate)) {
            try {
            	if (!settings.histoCalculateThreaded) {
                    privComputeHisto(data);
            	} else {
            	    if (histoResult == null || histoResult.isDone()) {
                        histoResult = histoThread.submit(new Runnable() {
                            @Override
                            public void run() {
                                privComputeHisto(data);
                            }
                        });
            	    }
            	}
            } catch (RejectedExecutionException e) {
            	// ignore this
            } catch (Exception e) {
            	Log.logError("compute histo", e);
            }
        }
    }
    
    /**
     * May run on the histogram thread, so histoTime and data.updateHistogram are written from that
     * thread in threaded mode.
     */
    private void privComputeHisto(ImageData data) {        
        computeHisto(data);
        
        // Automatic gain only acts while the camera worker reports no errors.
        if (IFireCam.Control.AutoHisto.enabled && CamWorker.ERROR_COUNT == 0) {
            applyAutoHisto(data, IFireCam.Control.AutoHisto.value);
        }
        
        data.updateHistogram = true;
        // Each histogram is finished only after any auto-histo gain change has been issued.
        for (Histogram h : data.histograms) {
            h.finish();
        }                                    
        
        histoTime = System.currentTimeMillis();
    }
        
    private boolean alignShifted() {
        if (settings.getAlignment() == AutoAlign.Surface) return true; 
        
        return false;
    }
    
    @Override
    public void setCalculateROICenter(boolean calculateROICenter) {
        this.calculateROICenter = calculateROICenter;        
    }
    
    @Override
    public void alignImage(ImageData data, Blob blob) {
        if (alignShifted()) {
            alignImageShifted(data, blob);
        } else {
            alignImageCentered(data, blob);
        }        
    }
    
    protected void convertRawToMono(ImageData data) {
    }
    
    public abstract void computeThreshold(ImageData data);
    
    protected abstract void applySoftwareGain(ImageData data, float factor);
  
    public void correctHotpixels(ImageData data, IFireCam cam) {
        try {
            // Each visible hotpixel is corrected using the neighbour indexes it reports for this
            // camera.
            for (Hotpixel hotpixel : HPC.getVisibleHotpixels(cam)) {
                correctHotpixel(data, hotpixel.getIndex(cam), hotpixel.getNeighborIndexes(cam));
            }                         
        } catch (Throwable t) {
            Log.logError("HPC failed", t);
        }
    }

    @Override
    public void setHistoStepSize(int histoStepSize) {
        this.histoStepSize = histoStepSize;
    }
    
    @Override
    public void setUseDarkFrame(boolean useDarkFrame) {
        this.useDarkFrame = useDarkFrame;
    }
    
    @Override
    public void setDarkFrame(DarkFrame darkFrame) {
        // A null argument is ignored, leaving the current dark unchanged; a non-null one is marked
        // ready at once.
        if (darkFrame != null) {
            this.useDarkFrame = true;
            this.darkFrame = darkFrame;
            darkFrameFinished = true;
        }
    }
    
    @Override
    public boolean useDarkFrame() {
        return useDarkFrame;
    }
    
    @Override
    public void resetDarkFrame() {
        this.useDarkFrame = false;
        darkFrameFinished = false;
        this.darkFrame = null;
    }
    
    @Override
    public boolean hasDarkFrame() {
        if (darkFrame != null) return true;
        return false;
    }

    /**
     * Flips the frame to the current orientation before accumulating it. The first call creates
     * the dark and also feeds it this frame. It returns true once the dark reports that enough
     * frames are collected.
     */
    @Override
    public boolean prepareDarkFrame(ImageData imgData, boolean isMaster) {
        if (settings.flipX || settings.flipY) flip(imgData);
         
        if (darkFrame == null) {
            darkFrame = new DarkFrame(imgData, isMaster);
        }
                        
        darkFrameFinished = darkFrame.prepare(imgData);
        return darkFrameFinished;
    }

    @Override
    public void setUseFlatField(boolean useFlatField) {
        this.useFlatField = useFlatField;
    }

    @Override
    public void resetFlatField() {
        this.useFlatField = false;
        flatFieldFinished = false;
        this.flatField = null;
    }


    @Override
    public boolean hasFlatField() {
        if (flatField != null) return true;
        return false;
    }
    
    @Override
    public boolean prepareFlatField(ImageData imgData, boolean isMaster) {
        if (settings.flipX || settings.flipY) flip(imgData);
        
        // Unlike the dark frame, the flat field is only created on the first call and does not
        // take this frame; accumulation starts with the next call.
        if (flatField == null) {
            flatField = new FlatField(imgData, isMaster);
            return false;
        }        
        
        flatFieldFinished = flatField.prepare(imgData);
        return flatFieldFinished;        
    }

    @Override
    public void setFlatField(FlatField flatField) {
        if (flatField != null) {
            this.useFlatField = true;
            this.flatField = flatField;
            flatFieldFinished = true;
        }
    }    
    
    @Override
    public boolean useFlatField() {
        return useFlatField;
    }

    @Override
    public int getPayloadSize() {
        // Expected size of one frame buffer, for example 307200 when getBitDepth returns 1 for a
        // 640×480 frame; DarkFrame compares it against its own pixel length.
        return getBitDepth() * GuiUtil.width() * GuiUtil.height();
    }

    protected abstract Point computeCOG(ImageData data);

    @Override
    public int getThreshold() {
        return this.threshold;
    }
    
    protected void setThreshold(int threshold) {
        this.threshold = threshold;
    }    

    @Override
    public Blob getBlob() {
        return blob;
    }

    /**
     * Returns null, and clears the cached blob, when no centre is found or the centre has a zero x
     * or y. The cached Blob is reused unless the image size changed. If an exception is thrown,
     * the cached blob keeps its previous value and null is returned.
     */
    @Override
    public Blob computeBlob(ImageData data, Rectangle cutOut) {
        if (data == null) return null;
        
        try {            
            Point p = computeBlobCenter(data, cutOut);
            
            if (p == null || p.x == 0 || p.y == 0) {
                blob = null;
            } else {
                if (blob == null || !blob.isValidImageSize()) blob = new Blob(GuiUtil.width(), GuiUtil.height());
                blob.init(p, cutOut);
            }
            
            return blob;
        } catch (Throwable e) {
            Log.logError("Could not compute blob", e);
            return null;
        }                    
    }

    private Point computeBlobCenter(ImageData data, Rectangle cutOut) {
        // Surface alignment tracks an anchor region; all other modes use the subclass
        // centre-of-gravity.
        if (settings.getCurrentProfile().getAlignment() == AutoAlign.Surface) {      
            return computeCOGSurface(data, cutOut);
        } 
        
        return computeCOG(data);
    }

    /**
     * On the first call, the anchor is taken from the anchor box and a zero-offset blob is created
     * at it if none exists. Later calls measure the offset of the current pixels against that
     * anchor and return the anchor point shifted by it. After resetBlob, the next call anchors
     * again.
     */
    private Point computeCOGSurface(ImageData data, Rectangle cutOut) {
        if (surfaceTarget == null) {        	
            surfaceTarget = new IAutoguider.SurfaceTarget();
            surfaceTarget.surfaceAnchor =  
                ImageUtil.guideSurfaceStart(data, getSurfaceAnchorBox());
            
            if (surfaceTarget != null && 
                surfaceTarget.getAnchorPoint() != null &&
                blob == null) {
                blob = new Blob(GuiUtil.width(), GuiUtil.height());
                blob.init(surfaceTarget.getAnchorPoint(), cutOut);                
                blob.offset = new Point(0, 0);
            }
            
            return surfaceTarget.getAnchorPoint(); 
        } else if (surfaceTarget != null && surfaceTarget.surfaceAnchor != null) {
            surfaceTarget.offset = ImageUtil.guideSurfaceGetOffset(data.bytePixels);
            if (blob != null) blob.offset = surfaceTarget.offset;
            return (surfaceTarget != null) ? surfaceTarget.getAnchorOffsetPoint() : null;
        }
        
        return null;
    }

    @Override
    public void resetBlob() {
        blob = null;
        surfaceTarget = null;
    }   

    @Override
    public void recomputeThreshold() {
        computeThreshold = true;
    }

    @Override
    public void setThresholdInPercent(int value) {
        // Maps a percentage onto 0-255; for example, 50 gives 127.5, which is truncated to 127.
        threshold = (int) ((value / 100.0f) * 255);
    }

    @Override
    public void setSurfaceAnchorBox(Rectangle r) {
        this.setSurfaceAnchorBox = r;
    }

    @Override
    public Rectangle getSurfaceAnchorBox() {
        return setSurfaceAnchorBox;
    }    

    @Override
    public void setStarTrackerBox(Rectangle r) {
        this.starTrackerBox = r;
    }

    @Override
    public Rectangle getStarTrackerBox() {
        return starTrackerBox;
    }

    /**
     * On raw Bayer data, each odd coordinate is raised by one so that shifts stay on even pixels
     * and keep the colour pattern; for example, (3, 4) becomes (4, 4).
     */
    protected Point getDriftError(int x, int y) {	
        Point p = new Point(x, y);
    	if (SystemSettings.getCurrent().isRawBayer) {
            if (x % 2 != 0) {
                p.x += (x == 1) ? 1 : 1;
            }
            if (y % 2 != 0) {
                p.y += (y == 1) ? 1 : 1;
            }   
        }
    	
	return p;	
    }

    @Override
    public DarkFrame getDarkFrame() {
        return darkFrame;
    }
    
    @Override
    public FlatField getFlatField() {
        return flatField;
    }


    protected void computeADC(ImageData data) {
    }

    public double getStdDev() {
        return stdDev;
    }

    public void setStdDev(double stdDev) {
        this.stdDev = stdDev;
    }
    
    @Override
    public void terminate() {
        // Only the histogram pool is shut down; threadPool keeps running.
        if (histoThread != null) {
            histoThread.shutdown();
            histoResult = null;
        }
    }
}
