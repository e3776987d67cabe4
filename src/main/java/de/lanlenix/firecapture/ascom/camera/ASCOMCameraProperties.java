/*
 * Extends the common driver wrapper with camera properties and exposure calls. Most reads go
 * through the private getBoolean, getInt, getDouble and getString, which call the throwing get.
 * They record in lastCommandMap, keyed by property name, whether that read succeeded, and return
 * false, 0, 0.0 or an empty string when it did not. Setters use put and exposure calls use
 * process, which log failures; neither updates the map. A few reads use getSafe instead and leave
 * the map untouched.
 */
package de.lanlenix.firecapture.ascom.camera;

import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import de.lanlenix.firecapture.ascom.Properties;
import de.lanlenix.firecapture.log.Log;

import java.util.HashMap;

public class ASCOMCameraProperties extends Properties
	{	
		/**
		 * Holds only the outcome of the latest read or connect for each property name.
		 * getLastCommandMap hands out this same instance, so callers see later updates.
		 */
		private HashMap<String,Boolean> lastCommandMap = new HashMap<String,Boolean>();
		
		protected ASCOMCameraProperties() {}
		
		public ASCOMCameraProperties(String driverID)
		{
			super(driverID);
		}
		
		/**
		 * Unlike the base version, this records the outcome under the key Connected, so
		 * connected() and this setter share one map entry.
		 */
		public boolean setConnected(boolean connected)
		{
			try 
			{
				dispatcher.putUnsafe("Connected", new Variant(connected));
				lastCommandMap.put("Connected", true);
				return true;
			}
			catch (Exception ex1)
			{
				Log.logError("ASCOMDispatcher -> ComFailException", ex1);
				lastCommandMap.put("Connected", false);
				return false;
			} 
		}
		
		/**
		 * The entry is set to true before the call and overwritten with false if get or the
		 * conversion throws, so after a read it reflects that read only. For example, a driver
		 * whose CanPulseGuide read fails leaves CanPulseGuide mapped to false, and the method
		 * returns false.
		 */
		private boolean getBoolean (String command)
		{
			boolean result = false; 
			try 
			{
				lastCommandMap.put(command, true);
				result = dispatcher.get(command).getBoolean();
			}
			catch (Exception e)
			{
				lastCommandMap.put(command, false);
			}
			return result;
		}
		
		private int getInt (String command)
		{
			int result = 0; 
			try 
			{
				lastCommandMap.put(command, true);
				result = dispatcher.get(command).getInt();
			}
			catch (Exception e)
			{
				lastCommandMap.put(command, false);
			}
			return result;
		}
		
		private double getDouble (String command)
		{
			double result = 0.0; 
			try 
			{
				lastCommandMap.put(command, true);
				result = dispatcher.get(command).getDouble();
			}
			catch (Exception e)
			{
				lastCommandMap.put(command, false);
			}
			return result;
		}
		
		/**
		 * On failure the result stays the empty string. A caller can tell this apart from a driver
		 * that returns an empty string only through lastCommandMap.
		 */
		private String getString (String command)
		{
			String result = ""; 
			try 
			{
				lastCommandMap.put(command, true);
				result = dispatcher.get(command).toString();
			}
			catch (Exception e)
			{
				lastCommandMap.put(command, false);
			}
			return result;
		}
		
		public boolean canSetCCDTemperature()
		{
			return getBoolean("CanSetCCDTemperature");
		}
		
		public boolean canStopExposure()
		{
			return getBoolean("CanStopExposure");
		}
		
		public boolean canGetCoolerPower()
		{
			return getBoolean("CanGetCoolerPower");
		}
		
		public boolean getCoolerOn()
		{
			return getBoolean("CoolerOn");
		}
		
		public void setCoolerOn(boolean cooler)
		{
			dispatcher.put("CoolerOn", new Variant(cooler));
		}
		
		public boolean canPulseGuide()
		{
			return getBoolean("CanPulseGuide");
		}
		
		public boolean canAsymmetricBin()
		{
			return getBoolean("CanAsymmetricBin");
		}
		
		public boolean canAbortExposure()
		{
			return getBoolean("CanAbortExposure");
		}
		
		public int cameraYSize()
		{
			return getInt("CameraYSize");
		}
		
		public int cameraXSize()
		{
			return getInt("CameraXSize");
		}
		
		public double exposureMin()
		{
			return getDouble("ExposureMin");
		}
		
		public double exposureMax()
		{
			return getDouble("ExposureMax");
		}
		
		public int getGainMin()
		{
			return getInt("GainMin");
		}
		
		public int getGainMax()
		{
			return getInt("GainMax");
		}
		
		public int getGain()
		{
			return getInt("Gain");
		}
		
		public void setGain(int gain)
		{
			dispatcher.put("Gain", new Variant(gain));
		}
		
		public int getBinX()
		{
			return getInt("BinX");
		}
		
		public void setBinX(int binY)
		{
			dispatcher.put("BinX", new Variant(binY));
		}
		
		public int getBinY()
		{
			return getInt("BinY");
		}
		
		public void setBinY(int binY)
		{
			dispatcher.put("BinY", new Variant(binY));
		}
		
		/**
		 * Overrides the base getSafe read so that the result is recorded in lastCommandMap under
		 * Connected.
		 */
		public boolean connected()
		{
			return getBoolean("Connected");
		}
		
		public double ccdTemperature() 
		{
			return getDouble("CCDTemperature");
		}
		
		/**
		 * The outcome is also recorded in lastCommandMap, unlike the base version.
		 */
		public String description()
		{
			return getString("Description");
		}
		
		public double electronsPerADU()
		{
			return getDouble("ElectronsPerADU");
		}
		
		public double fullWellCapacity()
		{
			return getDouble("FullWellCapacity");
		}
		
		public double heatSinkTemperature()
		{
			return getDouble("HeatSinkTemperature");
		}
		
		public boolean HasShutter()
		{
			return getBoolean("HasShutter");
		}
		
		/**
		 * Uses getSafe, so a failed read is logged but not recorded in lastCommandMap.
		 */
		public SafeArray imageArray()
		{
			return dispatcher.getSafe("ImageArray").toSafeArray();
		}
		
		/**
		 * The flag is passed on to toSafeArray. A failed read is only logged, as in imageArray().
		 */
		public SafeArray imageArray(boolean deepcopy)
		{
			return dispatcher.getSafe("ImageArray").toSafeArray(deepcopy);
		}
		
		public SafeArray imageArrayVariant()
		{
			return dispatcher.getSafe("ImageArrayVariant").toSafeArray();
		}
		
		public boolean imageReady()
		{
			return getBoolean("ImageReady");
		}
		
		public boolean isPulseGuiding()
		{
			return getBoolean("IsPulseGuiding");
		}
		
		public String lastError()
		{
			return getString("LastError");
		}
		
		public double lastExposureDuration()
		{
			return getDouble("LastExposureDuration");
		}
		
	    public String lastExposureStartTime()
		{
			return getString("LastExposureStartTime");
		}
	    
	    public int maxADU()
	    {
	    	return getInt("MaxADU");
	    }

	    public int maxBinX()
	    {
	    	return getInt("MaxBinX");
	    }
	    public int maxBinY()
	    {
	    	return getInt("MaxBinY");
	    }

	    public int getNumX()
	    {
	    	return getInt("NumX");
	    }
	    public int getNumY()
	    {
	    	return getInt("NumY");
	    }
	    
	    public void setNumX(int numX)
	    {
	    	dispatcher.put("NumX", new Variant(numX));
	    }
	    
	    public void setNumY(int numY)
	    {
	    	dispatcher.put("NumY", new Variant(numY));
	    }
	    
	    public double pixelSizeX()
	    {
	    	return getDouble("PixelSizeX");
	    }
	    public double pixelSizeY()
	    {
	    	return getDouble("PixelSizeY");
	    }
	    
	    /**
	     * Reads back the same SetCCDTemperature property that the setter below writes. The setter
	     * goes through put, so a rejected value is only logged.
	     */
	    public double getSetCCDTemperature()
	    {
	    	return getDouble("SetCCDTemperature");
	    }
	    
	    public void setSetCCDTemperature(double ccdTemp)
	    {
	    	dispatcher.put("SetCCDTemperature", new Variant(ccdTemp));
	    }
	    
	    public int getStartX()
	    {
	    	return getInt("StartX");
	    }
	    
	    public int getStartY()
	    {
	    	return getInt("StartY");
	    }
	    
	    public void setStartX(int startX)
	    {
	    	dispatcher.put("StartX", new Variant(startX));
	    }
	    
	    public void setStartY(int startY)
	    {
	    	dispatcher.put("StartY", new Variant(startY));
	    }
	    
	    /**
	     * With only a name, process resolves to the non-throwing overload, so failures are logged
	     * by processSafe. The returned Variant is then cleared with putNoParam.
	     */
	    public void abortExposure()
	    {
	    	dispatcher.process("AbortExposure").putNoParam();
	    }
	    
	    /**
	     * Follows the same logged, non-throwing path as abortExposure.
	     */
	    public void stopExposure()
	    {
	    	dispatcher.process("StopExposure").putNoParam();
	    }
	    
	    /**
	     * Passing an array selects the varargs process, which rethrows ComFailException; that
	     * exception is caught here and turned into false. Any other failure is logged inside
	     * process, which then returns normally, so this method still reports true.
	     */
	    public boolean startExposure(double duration,boolean light)
	    {
	    	try
	    	{
	    		dispatcher.process("StartExposure", new Variant[] { new Variant(duration), new Variant(light) }).putNoParam();
	    		return true;
	    	}
	    	catch (Exception e)
	    	{
	    		Log.logError("StartExposure", e);
	    		return false;
	    	}
	    }
	    
	    public void setupDialog()
	    {
	    	dispatcher.process("SetupDialog").putNoParam();
	    }
	    
	    public boolean hasFastReadout()
	    {
			return getBoolean("FastReadout");
	    }
	    
	    public void setFastReadout(boolean fastReadout)
	    {
	    	dispatcher.put("FastReadout", new Variant(fastReadout));
	    }
	    
	    public boolean slewing()
	    {
			return getBoolean("Slewing");
	    }
	    
	    public boolean canSetPark()
	    {
			return getBoolean("CanSetPark");
	    }
	    
	    public boolean canPark()
	    {
			return getBoolean("CanPark");
	    }
	    
	    public boolean canFindHome()
	    {
			return getBoolean("CanFindHome");
	    }
	    
	    public double azimuth()
	    {
			return getDouble("Azimuth");
	    }
	    
	    /**
	     * atPark, atHome and altitude read through getSafe, so their failures are logged but never
	     * appear in lastCommandMap.
	     */
	    public boolean atPark()
	    {
	    	return dispatcher.getSafe("AtPark").toBoolean();
	    }
	    
	    public boolean atHome()
	    {
	    	return dispatcher.getSafe("AtHome").toBoolean();
	    }
	    
	    public double altitude()
	    {
	    	return dispatcher.getSafe("Altitude").toDouble();
	    }
	    
	    public HashMap<String,Boolean> getLastCommandMap()
	    {
	    	return lastCommandMap;
	    }
	    
	    /**
	     * Any Exception from the read or the conversion yields 0, and the outcome is not recorded
	     * in lastCommandMap.
	     */
	    public int getSensorType()
	    {
	    	try
	    	{
	    		return dispatcher.get("SensorType").getInt();	
	    	}
	    	catch (Exception e)
	    	{
	    		return 0;
	    	}
	    }
	}
