/*
 * Runs a manual check of a camera driver. It picks a driver through the ASCOM chooser, connects,
 * and prints some properties. It then counts how many exposures complete in ten seconds and prints
 * the frame rate and the shape of the last image array.
 */
package de.lanlenix.firecapture.ascom.camera;

import com.jacob.com.SafeArray;

import de.lanlenix.firecapture.ascom.ASCOMChooser;

public class ASCOMCameraTest 
{
	public static void main(String[] args) 
	{
		ASCOMChooser choose = new ASCOMChooser();
		choose.setDeviceType("Camera");
		String driverID = choose.choose();
		ASCOMCamera camera = new ASCOMCamera(driverID);
		
		try 
		{
			if(!camera.connected())
				camera.setConnected(true);
			
			
			System.out.println("description: " + camera.description());
		
			System.out.println("sizeX: " + camera.cameraXSize());
			System.out.println("sizeY: " + camera.cameraYSize());
			System.out.println("canAbortExposure: " + camera.canAbortExposure());
			
			camera.setConnected(true);

			System.out.println("sizeX: " + camera.cameraXSize());
			System.out.println("sizeY: " + camera.cameraYSize());
			
			long time;
		    SafeArray array = null;
		    
		    time = System.currentTimeMillis();
		    
		    // Ten seconds in milliseconds, which is why the frame count is divided by 10 below.
		    // Integer division truncates, so 57 frames prints 5.
		    long duration = 10000L;
		    int frames = 0;
		    
			while ((System.currentTimeMillis()-time) < duration)
			{ 
				// Starts a very short dark exposure (light is false), then polls imageReady every
				// millisecond before fetching the image.
				camera.startExposure(0.00001, false);
				
				while (!camera.imageReady()) 
				{
					Thread.currentThread().sleep(1);
				}
				
				array = camera.imageArray();
				frames++;
			}

			System.out.println("FPS: " + (frames / 10));
			System.out.println("dim: " + array.getNumDim());
			System.out.println("Element size: " + array.getElemSize());
			System.out.println("UBound size: " + array.getUBound());
			System.out.println("UBound(2) size: " + array.getUBound(2));
			System.out.println("");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}	
}
