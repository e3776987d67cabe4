/*
 * Writes each captured frame as its own complete FITS file, either as a separate entry in a shared
 * zip stream or as a standalone file. writeData picks a 32 bit, 16 bit or 8 bit array from the
 * Work item by the mono and FITS settings, builds an HDU from it and fills header cards from the
 * settings, the camera and the frame's capture time. The worker is notified after each frame is
 * written.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCardException;
import nom.tam.util.BufferedDataOutputStream;

public class FITSDataConverter extends DataConverter implements IDataConverter
{
	private static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private boolean use16Bit = true;

	public FITSDataConverter(boolean zipData)
	{
		super(zipData);
		use16Bit = getSettings().isMono16();
	}

	@Override
	public void writeData(Work work) throws FitsException, IOException
	{
		String file = work.getFilename();
		// Mono 16 bit uses int data when 32 bit FITS is enabled and short data otherwise; all
		// other modes use byte data.
		BasicHDU h = Fits.makeHDU(use16Bit ? (getSettings().useFITS32Bit ?
																work.getDataFITSInt() :
																work.getDataFITSShort()) :
																work.getDataFITSBytes());
		fillHeader(h, work);
		if (zipData)
		{
			// Each frame opens a new zip entry and is written into the same stream that
			// getOutStream built.
			putNextZipEntry(file);
			h.write(getOut());
		}
		else
		{
			// A new file is opened per frame and closed in the finally block even when writing the
			// HDU fails.
			FileOutputStream fos = new FileOutputStream(file);
			BufferedDataOutputStream bos = new BufferedDataOutputStream(fos);
			try
			{
				h.write(bos);
			}
			finally
			{
				if (bos != null) bos.close();
				if (fos != null) fos.close();
			}
		}
		worker.workFinished(work);
	}

	private void fillHeader(BasicHDU h, Work work)
	{
		// Use time from Work, as it is more accurate
		Date date = work != null && work.captureTime != null ?
					Timestamp.getUT(work.captureTime.getTime()) :
					Timestamp.getDateUT();
		addHeader(h, "OBSERVER", getSettings().observer);
		addHeader(h, "TELESCOP", getSettings().scope1);
		addHeader(h, "ORIGIN", getSettings().location);
		addHeader(h, "OBJECT", getSettings().getCurrentProfile().getShortName());
		addHeader(h, "DATE-OBS", DF.format(date));
		addHeader(h, "CAMERA", CamWorker.getCam().getName());
		addHeader(h, "EXPTIME", String.format("%.6f", CamWorker.getCam().getShutterInMs()/1000f));
		addHeaderOptional(h, "CCDTEMP", CamWorker.getCam().getTemperature(), "Sensor temperature in Celsius", GuiUtil.DEC_FORMAT_1D);
		addHeaderOptional(h, "EGAIN", CamWorker.getCam().getElectronsADU(), "Electronic gain in photoelectrons per ADU", GuiUtil.DEC_FORMAT_3D); // number of electrons/ADU
		addHeader(h, "BITDEPTH", CamWorker.getCam().getBitDepth()+"", "bit");
		// TOP-DOWN is written when the profile mirrors FITS output, otherwise BOTTOM-UP.
		addHeader(h, "ROWORDER", getSettings().getCurrentProfile().isMirroredFITS() ? "TOP-DOWN" : "BOTTOM-UP");	// row order depends on mirrored FITS output
		// The Bayer pattern card is added only for raw Bayer cameras.
		if (CamWorker.getCam().isRawBayer())
		{
			addHeader(h, "BAYERPAT", CamWorker.getCam().getBayerPattern().getLongString());
		}	
	}

	private void addHeaderOptional(BasicHDU h, String key, Float value, String comment, DecimalFormat formater)
	{
		// Null or zero readings are treated as unavailable and no card is written.
		if (value != null && value != 0.0f)
		{
			addHeader(h, key, formater.format(value), comment);
		}
	}

	private void addHeader(BasicHDU h, String key, String value)
	{
		addHeader(h, key, value, "");
	}

	private void addHeader(BasicHDU h, String key, String value, String comment)
	{
		// A failing card is logged and skipped, so one bad value does not stop the frame from
		// being written.
		try
		{
			h.addValue(getValidHeaderString(key), getValidHeaderString(value), comment);
		}
		catch (HeaderCardException e)
		{
			Log.logError("FITS header error", e);
		}
	}

	private String getValidHeaderString(String s)
	{
		return StringUtil.notEmpty(s) ? s.replaceAll("[^\\x20-\\x7F]", "") : "";
	}

	@Override
	public String getFileExtension()
	{
		return zipData ? super.getFileExtension() : ".fits";
	}

	@Override
	protected BufferedDataOutputStream getOut()
	{
		return (BufferedDataOutputStream) super.getOut();
	}

	@Override
	protected OutputStream getOutStream(ZipOutputStream zip)
	{
		// The HDU writes need a BufferedDataOutputStream, and getOut casts the stored stream back
		// to that type.
		return new BufferedDataOutputStream(new BufferedOutputStream(zip));
	}
	
	/**
	 * Prints the characters for codes 0 to 254, one per line.
	 */
	public static void main(String[] args)
	{
		for (int i=0; i < 255; i++)
		{
			System.out.println(i + " -> " + String.valueOf(Character.toChars(i)));
		}
	}
	

}
