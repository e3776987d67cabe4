/*
 * Streams every frame of a capture into one FITS file as slices of a single data cube, instead of
 * one file per frame. On the first writeData call the file is opened and a header is built from
 * that first frame's shape. Each call then appends one frame's raw array and counts it in cubes.
 * finish() pads the data to a FITS block boundary and overwrites the NAXIS3 header card in place
 * with the final frame count, so the header always describes exactly the frames that were
 * appended.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipOutputStream;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.FitsUtil;
import nom.tam.fits.HeaderCardException;
import nom.tam.util.BufferedFile;

/**
 * Writes all frames of a capture as cubes into a single FITS file.
 */
public class FITSCubesDataConverter extends DataConverter implements IDataConverter
{
	private static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/**
	 * Fixed start of the NAXIS3 card, 9 characters, used when the card is rewritten with the final
	 * frame count.
	 */
	private static final String NAXIS3 = "NAXIS3  =";
	
	// bitpix couldn't be greater than 32 bit and signed
	private static final int INT = 0;
	private static final int SHORT = 1;
	private static final int BYTE = 2;
	
	private boolean use16Bit = true;
	
	private boolean initialized = false;
	
	private int dataType;

	/**
	 * Bytes per sample (4, 2 or 1) for the chosen data type; finish() multiplies by it to get the
	 * data size for padding.
	 */
	private int bytes = 1; // bytes per sample

	/**
	 * Number of frames appended so far; becomes the NAXIS3 value and a factor of the padding size.
	 */
	private int cubes = 0;
	
    /**
     * Opened lazily on the first frame and shared by writeData and finish.
     */
    private BufferedFile bf;

	public FITSCubesDataConverter()
	{
		super(false);
		use16Bit = getSettings().isMono16();
		// Mono 16 bit gives INT when 32 bit FITS is enabled and SHORT otherwise; all other modes
		// give BYTE.
		dataType = use16Bit ? 
					(getSettings().useFITS32Bit ? INT : SHORT) :
						BYTE;
		bytes = dataType == INT ? 4 : ((dataType == SHORT) ? 2 : 1);
	}

	@Override
	public String getFileExtension()
	{
		return ".fit";
	}

	/**
	 * Wraps the 2D frame in a one-element outer array so the FITS library sees a cube of depth 1;
	 * the header then gets three axes, and writeArray emits only the frame's samples.
	 */
	private Object createSlice(Work work)
	{
		switch (dataType)
		{
			case INT:
				int[][][] sliceInt = new int[1][][];
				sliceInt[0] = work.getDataFITSInt();
				return sliceInt;
			case SHORT:
				short[][][] sliceShort = new short[1][][];
				sliceShort[0] = work.getDataFITSShort();
				return sliceShort;
			case BYTE:
				byte[][][] sliceByte = new byte[1][][];
				sliceByte[0] = work.getDataFITSBytes();
				return sliceByte;
			default:
				throw new IllegalArgumentException("Unexpected value: " + dataType);
		}

	}

	@Override
	public void writeData(Work work) throws FitsException, IOException
	{
        // The header is built from the first frame only, so every later frame is assumed to have
        // the same size and type.
        if (! initialized) {
      		// create output file only if first frame comes
    		bf = new BufferedFile(getFilename(), "rw");
    		
			// This slice only shapes the header; the same frame's data is written once, below.
			BasicHDU hdu = FitsFactory.hduFactory(createSlice(work));
			fillHeader(hdu, work);
			hdu.getHeader().write(bf);

			initialized = true;
        }

		bf.writeArray(createSlice(work));
    	cubes++;
    	
		// Hands the work item back to the worker once its frame is in the file.
		worker.workFinished(work);
	}

	/**
	 * Padding uses width*height*cubes*bytes, e.g. 640*480*10*2 = 6,144,000 bytes, which is topped
	 * up by 1,920 bytes to 6,145,920, the next multiple of the 2880-byte FITS block. If no frame
	 * was written, bf is still null, so the try fails and is logged, and the finally skips
	 * closing.
	 */
	@Override
	public void finish() throws IOException
	{
		// Errors are logged and not rethrown. The finally block still closes the file, finalizes
		// the filename and runs the base finish().
		try
		{
            // adjust file size			
			FitsUtil.pad(bf, (long)width*height*cubes*bytes);
			
			// complete the file: adjust header
			bf.flush();
			// Buffered data is flushed first so the seek back into the header does not race
			// pending frame bytes.
			completeNaxis3Header();
		}
		catch (Exception e)
		{
			Log.logError(this.getClass().getSimpleName() + " -> finish failed", e);
		}
		finally
		{
			if (bf != null)
			{
				try
				{
					bf.close();
				}
				catch (Exception ce)
				{
					Log.logError(this.getClass().getSimpleName() + " -> close failed", ce);
				}
			}
			finishFilename();
			super.finish();
		}
	}

	private void completeNaxis3Header() throws IOException
	{
		// Header cards are 80 bytes each, so offset 400 is the start of the sixth card, assumed
		// here to be NAXIS3.
		bf.seek(400); // sixth header card (NAXIS3)
		// create char[] when only using CharBuffer and CharBuffer.wrap(chars) is not working ...
		String numCubes = cubes+"";
		// Right-justifies the count to column 30 as FITS fixed format expects, e.g. 250 frames
		// gives 30-9-3 = 18 spaces.
		char[] chars = new char[30-NAXIS3.length()-numCubes.length()];
		Arrays.fill(chars, ' ');
		// Only the first 30 bytes of the card are overwritten; its comment part stays as written.
		bf.writeBytes(NAXIS3+new String(chars)+numCubes);
		
	}

	private void fillHeader(BasicHDU hdu, Work work)
	{
		// Use time from Work, as it is more accurate
		Date date = work != null && work.captureTime != null ?
					Timestamp.getUT(work.captureTime.getTime()) :
					Timestamp.getDateUT();	// current time as fallback
		// Placeholder count of 1 that completeNaxis3Header later replaces with the real count.
		addHeader(hdu, "NAXIS3", "1", "Number of cubes");
		addHeader(hdu, "OBSERVER", getSettings().observer);
		addHeader(hdu, "TELESCOP", getSettings().scope1);
		addHeader(hdu, "ORIGIN", getSettings().location);
		addHeader(hdu, "OBJECT", getSettings().getCurrentProfile().getShortName());
		addHeader(hdu, "DATE-OBS", DF.format(date));
		addHeader(hdu, "CAMERA", CamWorker.getCam().getName());
		// Shutter time is converted from milliseconds to seconds, e.g. 12.5 ms becomes "0.012500".
		addHeader(hdu, "EXPTIME", String.format("%.6f", CamWorker.getCam().getShutterInMs()/1000f));
		addHeaderOptional(hdu, "CCDTEMP", CamWorker.getCam().getTemperature(), "Sensor temperature in Celsius", GuiUtil.DEC_FORMAT_1D);
		addHeaderOptional(hdu, "EGAIN", CamWorker.getCam().getElectronsADU(), "Electronic gain in photoelectrons per ADU", GuiUtil.DEC_FORMAT_3D); // number of electrons/ADU
		addHeader(hdu, "BITDEPTH", CamWorker.getCam().getBitDepth()+"", "bit");
	}

	private void addHeaderOptional(BasicHDU hdu, String key, Float value, String comment, DecimalFormat formater)
	{
		// Null or zero readings are treated as unavailable and no card is written.
		if (value != null && value != 0.0f)
		{
			addHeader(hdu, key, formater.format(value), comment);
		}
	}

	private void addHeader(BasicHDU hdu, String key, String value)
	{
		addHeader(hdu, key, value, "");
	}

	private void addHeader(BasicHDU hdu, String key, String value, String comment)
	{
		try
		{
			hdu.getHeader().addValue(getValidHeaderString(key), getValidHeaderString(value), comment);
		}
		catch (HeaderCardException e)
		{
			Log.logError("FITS header error", e);
		}
	}

	private String getValidHeaderString(String s)
	{
		// Strips characters outside the printable range 0x20-0x7F; when StringUtil.notEmpty
		// rejects s, an empty value is used.
		return StringUtil.notEmpty(s) ? s.replaceAll("[^\\x20-\\x7F]", "") : "";
	}
	
	@Override
	protected OutputStream getOutStream(ZipOutputStream zip)
	{
		// No zip stream is used, since this converter writes through its own BufferedFile.
		return null;
	}
	
	/**
	 * Standalone routine that builds a 200x220 short cube, writes a header and 7 slices, pads by
	 * 200*220*7*2 = 616,000 bytes and then rewrites the NAXIS3 card, the same steps as writeData
	 * and finish.
	 */
	public static void main(String[] args)
	{
		// Code for testing purpose only. Not in use/called in this application.
		int width = 200;
		int height = 220;
		int bytes = 2;
		int numberCubes = 7;
		short row[][] = new short[width][height];
		short[][][] cube = new short[1][][];
		cube[0] = row;
		
		try
		{
			BasicHDU hdu = FitsFactory.hduFactory(cube);
		    hdu.getHeader().addValue("NAXIS3", 1L, "Number of cubes");
			BufferedFile bf = new BufferedFile("C:\\test.fit", "rw");
		    hdu.getHeader().write(bf);
		    for (int c = 0; c < numberCubes; c++)
		    {
		    	for (int i = 0; i < height; i++)
		    	{
		    		// Fills row 1 of the slice with random values from 0 to 15999 so that the
		    		// slices differ.
		    		cube[0][1][i] = (short) ThreadLocalRandom.current().nextInt(0, 16000);
		    	}
		    	bf.writeArray(cube);
		    }
		    FitsUtil.pad(bf, (long)width*height*numberCubes*bytes);
		    bf.close();
		    
		    RandomAccessFile accessor = new RandomAccessFile(new File("C:\\test.fit"), "rws");  
		    // sixth header card (NAXIS3)
		    long startingPosition = 400;
		    /* NAXIS2  =                  220 / Next Axis 2                                    */
			String s = NAXIS3; 
			String numCubes = numberCubes+"";
			// With 7 slices this is 30-9-1 = 20 spaces.
			int fill = 30 - s.length() - numCubes.length();
			char[] chars = new char[fill];
			Arrays.fill(chars, ' ');
			s += new String(chars)+ numCubes;

			accessor.seek(startingPosition);  
			accessor.writeBytes(s);  
			accessor.close();  
		}
		catch (FitsException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} 	
	}
	

}
