package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.preprocessing.AbstractFilter;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

/**
 * Filters data out until a certain image brightness reached a given level.
 * After this point start capturing images and stop capturing after a given limit.
 */
public class EventMonitor extends AbstractFilter
{
	private final String name;
	private int max = 0;
	private boolean eventDetected = false;
	private boolean tresholdBased = true;
	private boolean separateFiles;
	private int framesBeforeEvent = 0;	// Frames to capture before the event was detected
	private Limit limitAfterEvent = null;
	private static int PREPARE_COUNT = 10;
	ImageData previousData = null;	// For comparison
	private long treshold = 0;
	private Capture capture = Capture.getInstance();
	private ImageData[] imageBuffer;
	private boolean initialized = false;
	private int imgBuffCount = 0;	// next write position in the ring buffer
	private long startTime = 0;		// capture start time im millis
	private int framesCaptured;
	private float tresholdOffset = 0.10f;
	
	public EventMonitor()
	{
		super();
		name = "Event Monitor";
		// Starts from the initial slider value (0 here). A threshold of 0 is only a floor, because
		// prepare() only ever raises it.
		treshold = (short) getInitialSliderValue();
	}

	public EventMonitor(boolean tresholdBased, int framesBeforeEvent, Limit limitAfterEvent, boolean separateFiles)
	{
		this();
		this.tresholdBased = tresholdBased;
		this.framesBeforeEvent = framesBeforeEvent;
		this.limitAfterEvent = limitAfterEvent;
		this.separateFiles = separateFiles;
		// One slot per frame to keep before the event. A length of 0 turns pre-event buffering
		// off, because bufferImage() then returns at once.
		imageBuffer = new ImageData[framesBeforeEvent];
	}
	
	public String getName()
	{
		return name;
	}

	public int getInitialSliderValue()
	{
		return 0;
	}

	public boolean isQualityEstimator()
	{
		return false;
	}

	public boolean supportsColor()
	{
		return false;
	}

	public void computeColor(int[] rgbPixels, Rectangle imageSitze,
			CamInfo info)
	{
		// nothing
	}

	public void computeMono(byte[] bytePixels, Rectangle imageSize, CamInfo info)
	{
		// nothing
	}

	/**
	 * Frames pass this filter only once an event has been detected. Before that every frame is
	 * held back.
	 */
	public boolean capture()
	{
		return eventDetected;
	}

	public Rectangle getQualityBox()
	{
		return null;
	}

	public void reset()
	{
		eventDetected = false;
		treshold = 0;
		previousData = null;
		framesCaptured = 0;
		startTime = 0;
		imgBuffCount = 0;
		imgCount = 0;
		// The buffer is rebuilt at the same size, so frames from an earlier run are dropped. The
		// threshold is set back to 0 so it can be worked out again.
		imageBuffer = new ImageData[framesBeforeEvent];		
	}

	@Override
	public void imageSizeChanged()
	{
		reset();
	}

	@Override
	public void sliderValueChanged(int value)
	{
	}

	@Override
	public String toString()
	{
		return getName();
	}

	private int imgCount = 0;

	/** Bufferes the incomming images into a ring buffer.
	 * This may be the frames before the event detection where no
	 * image data is dropped.
	 * @param data
	 */
	private void bufferImage(ImageData data)
	{
		if (imageBuffer.length == 0 || eventDetected)
		{
			return;
		}
		// A clone is stored, and it also becomes previousData for the difference mode.
		previousData = settings.getProcessor().clone(data);
		// imgBuffCount is the next write slot and wraps to 0 at the end. For example, with length
		// 3 and count 3, slot 0 is written and the count becomes 1.
		int i = imgBuffCount >= imageBuffer.length ? 0 : imgBuffCount;
		imageBuffer[i++] = previousData;
		imgBuffCount = i;
	}

	/** FIXIT untested method for saving the buffered frames
	 * into a file before the event detection
	 */
	private void captureBufferedData()
	{
		if (imageBuffer.length == 0)
		{
			return;
		}
		int index = imgBuffCount;
		// TODO open work here
		for (int i = imgBuffCount; i < imgBuffCount + framesBeforeEvent; i++)
		{
			if (i >= imageBuffer.length)
			{
				index = 0;
			}
			ImageData data = imageBuffer[index];
			// TODO write data into work
			index++;
		}
	}

	public void captureStoped()
	{
	}

	/** Analyse the current frames to get a suitable threshold */
	private void prepare(ImageData data)
	{
		if (!tresholdBased && previousData == null)
		{
			return;
		}
		if (previousData != null && previousData.bytePixels != null && previousData.bytePixels.length > 113997)
		{
			System.out.println("prev" + (previousData.bytePixels[113997] & 0xff));
		}
		long newTreshold = computeTreshold(data);
		System.out.println(String.format("Threshold init - target: %d  current: %d", treshold, newTreshold));
		// During preparation the threshold only rises, so the highest value seen wins.
		if (newTreshold > treshold)
		{
			treshold = newTreshold;
		}
	}

	/** 
	 * @param data
	 * @return the treshold used to evaluate if a event has happen.
	 */
	private long computeTreshold(ImageData data)
	{
		// Brightness mode uses the histogram maximum plus 10% of the raw maximum, e.g. 200 +
		// 1000*0.10 = 300. Difference mode adds 10% to the difference, e.g. 500 becomes 550.
		if (tresholdBased)
		{	/* Analyse overall brighness */
			settings.getProcessor().computeHistogram(data);
			/* Base the treshold on the maximum value of the histogram */
			return (long) (data.histograms[0].max + ImageUtil.getRawMaxValue()*tresholdOffset);
		}
		else
		{	/* Compute the difference between two images */
			long diff = settings.getProcessor().computeDifference(previousData, data);
			return (long) (diff + diff*tresholdOffset);
		}
	}
	
	/**
	 * @param data
	 * @return the current value computed at this data snapshot.
	 */
	private long currentTreshold(ImageData data)
	{
		long current;
		if (previousData != null && previousData.bytePixels != null && previousData.bytePixels.length > 113997
				&& data.bytePixels != null && data.bytePixels.length > 113997)
		{
			System.out.println("data " + (data.bytePixels[113997] & 0xff) + " prev " + (previousData.bytePixels[113997] & 0xff));
		}
		// This returns the raw measure with no offset, so it can be compared with the raised
		// threshold.
		if (tresholdBased)
		{
			settings.getProcessor().computeHistogram(data);
			current = data.histograms[0].max;
		}
		else
		{
			current = settings.getProcessor().computeDifference(previousData, data);
		}
		System.out.println(String.format("Threshold - target: %d  current: %d", treshold, current));
		
		return current;

	}

	public boolean hasLimitReached()
	{
		// TODO differ between mono and col for frames
		switch (limitAfterEvent.type)
		{
			case FRAMES:
				framesCaptured++;
				if (framesCaptured  >= limitAfterEvent.getValue())
				{
					return true;
				}
			break;
			case SECONDS:
				if (startTime == 0)
				{
					startTime = System.currentTimeMillis();
				}
				long secondsRun = (System.currentTimeMillis() - startTime) / 1000;
				if (secondsRun >= limitAfterEvent.getValue())
				{
					return true;
				}
		}
		return false;
	}
	
	

	@Override
	public int getActualValue()
	{
		return 0;
	}

	@Override
	public int getMax()
	{
		return 0;
	}

	@Override
	public String getStringUsage(int percent)
	{
		return "Black-level treshold " + percent + "%";
	}

	@Override
	public String getDescription()
	{
		return "Capture moving objects only\n"
				+ "This filter is intended to be used for capturing meteors. "
				+ "You can setup the minimum treshold as explained on the "
				+ "Bright objects filter but in addition this filter will only "
				+ "capture frames differ to the previous frame in at least two "
				+ "pixels. So if you have any stars in the image this filter will "
				+ "ignore those and only capture frames if a bright object suddenly "
				+ "comes into view and while changing its position according to "
				+ "the previous frame.";
	}

}
