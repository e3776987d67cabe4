/*
 * Split button listener with separate callbacks for the main part and the split part.
 */
package de.lanlenix.firecapture.gui.widgets;

import java.awt.event.ActionEvent;
import java.util.EventListener;

public interface SplitButtonActionListener extends EventListener {


	void buttonClicked(ActionEvent evt);
	
	void splitButtonClicked(ActionEvent evt);
}
