/*
 * Manual check of a filter wheel driver: it picks a driver through the chooser, falling back to
 * the simulator ID, opens its setup dialog, connects if needed, reads the position and then moves
 * to slots 1 and 2, with close in finally.
 */
package de.lanlenix.firecapture.ascom.filterwheel;

import de.lanlenix.firecapture.ascom.ASCOMChooser;

public class ASCOMFilterWheelTest {
    
    
    public static void main(String[] args) {
        String dflt_driver = "ASCOM.Simulator.FilterWheel";
        ASCOMChooser choose = new ASCOMChooser();
        choose.setDeviceType("FilterWheel");
        String driverID = choose.choose(dflt_driver);
        // A null or empty result from the chooser falls back to the default ID.
        if (driverID == null || driverID.length() == 0) {
            driverID = dflt_driver;
        }
        System.out.println("Driver: " + driverID);
       ASCOMFilterWheel wheel = new ASCOMFilterWheel(driverID);
        try {
            System.out.println("setupDialog() ");
            wheel.setupDialog();
            
            if(!wheel.connected()){
                wheel.setConnected(true);
            }
            
            wheel.position();
            wheel.setPosition(1);
            wheel.setPosition(2);
            
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            wheel.close();
        }
    }
    
}
