/*
 * Manual check of a focuser driver: it picks a driver with the chooser, connects, turns
 * temperature compensation off and prints the device properties. It then runs a series of moves,
 * printing the position divided by the step size after each, and closes the focuser in finally.
 */
package de.lanlenix.firecapture.ascom.focuser;

import de.lanlenix.firecapture.ascom.ASCOMChooser;

public class FocuserTest {
    
    
    
    public static void main(String[] args) {
      
        ASCOMChooser choose = new ASCOMChooser();
        choose.setDeviceType("Focuser");
        // There is no fallback here, so whatever the chooser returns, null or empty included, goes
        // straight to the constructor.
        String driverID = choose.choose();
        Focuser focuser = new Focuser(driverID);
        try {
            if(!focuser.connected()){
                focuser.setConnected(true);
            }
            // The connection check repeats, so a second setConnected(true) is tried if the first
            // did not take.
            if(!focuser.connected()){
                focuser.setConnected(true);
            }

            focuser.setTempComp(false);
            
            
            System.out.println("Desc: " + focuser.description());
            System.out.println("driverInfo: " + focuser.driverInfo());
            System.out.println("driverVersion: " + focuser.driverVersion());
            System.out.println("MaxIncrement: " + focuser.maxIncrement());
            System.out.println("MaxStep: " + focuser.maxStep());
            System.out.println("Pos: " + focuser.position());
            System.out.println("Absolute: " + focuser.absolute());
            System.out.println("StepSize: " + focuser.stepSize());
            System.out.println("TempComp available: " + focuser.isTempCompAvailable());
            System.out.println("TempComp: " + focuser.tempComp());
            
            focuser.move(100);
            System.out.println("Pos: " + focuser.position() / focuser.stepSize());
            
            focuser.move(11);
            System.out.println("Pos: " + focuser.position() / focuser.stepSize());
            
            focuser.move(1555);
            System.out.println("Pos: " + focuser.position() / focuser.stepSize());
            
            focuser.move(3567);
            System.out.println("Pos: " + focuser.position() / focuser.stepSize());
            
            focuser.move(300);
            System.out.println("Pos: " + focuser.position() / focuser.stepSize());
            
            focuser.move(100);
            System.out.println("Pos: " + focuser.position() / focuser.stepSize());
            
            // This last move has no position printout after it.
            focuser.move(10);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Because close runs in finally, the driver is released even when one of the calls
            // above throws.
            focuser.close();
        }

    }

}
