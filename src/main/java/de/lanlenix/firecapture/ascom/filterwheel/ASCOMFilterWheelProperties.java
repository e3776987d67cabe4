/*
 * Reads and writes the driver's Position property through the inherited dispatcher. Reads use
 * getSafe and writes use put with a Variant.
 */
package de.lanlenix.firecapture.ascom.filterwheel;

import com.jacob.com.Variant;

import de.lanlenix.firecapture.ascom.Properties;

import java.util.ArrayList;
import java.util.List;

public class ASCOMFilterWheelProperties extends Properties{
	
	protected ASCOMFilterWheelProperties(){};
	
	public ASCOMFilterWheelProperties(String id){
		super(id);
	}
	
	public int position(){
		// toInt converts the COM Variant to a Java int, and ASCOMFilterWheel.isMoving relies on a
		// -1 coming through unchanged.
		return dispatcher.getSafe("Position").toInt();
	}
	
	public void setPosition(int pos){
		dispatcher.put("Position", new Variant(pos));
	}
	
	public List<String> names(){
		List<String> names = new ArrayList<String>();
		// filter names are not read from the driver yet
		return names;
	}
	
	@Override
	public void close() {
		super.close();
	}
}
