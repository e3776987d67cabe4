/*
 * Camera keyed by driver ID; adds only a parameterless SetupDialog request through the inherited
 * dispatcher.
 */
package de.lanlenix.firecapture.ascom.camera;

public class ASCOMCamera extends ASCOMCameraProperties {
  
  public ASCOMCamera(String driverID) {
    	super(driverID);
  }

  @Override
  public void setupDialog() {
    dispatcher.process("SetupDialog").putNoParam();
  }
  
}
