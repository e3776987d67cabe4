/*
 * Icon-only start-capture button whose drop-down holds a single AutoRun entry. That entry opens
 * the AutoRun options dialog when no AutoRun is active, and cancels the AutoRuns when one is. The
 * menu is rebuilt before each showing, so the entry matches the capture state at that moment.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DropDownCaptureButton extends DropDownButton {
	private static final ImageIcon START_CAPTURE = new ImageIcon(CameraPanel.class.getResource("/de/lanlenix/firecapture/gui/start.png"));

	public DropDownCaptureButton() {
		super(0);
		
		initGUI();
	}

	@Override
	protected JPopupMenu createDropDownMenu() {
		JPopupMenu menu = new JPopupMenu();

		// Read once while the menu is built; the label, the icon and the click action all use this
		// snapshot, not the state at click time.
		final boolean autoRun = Capture.getInstance().autoRun();

		JMenuItem edit = new JMenuItem(autoRun ? "Cancel AutoRun" : "AutoRun...", autoRun ? Images.REMOVE : Settings.AutoRun.getIcon());
		edit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(autoRun) {
					Capture.getInstance().resetAutoRuns();
				} else {
					OptionsDialog dialog = OptionsDialog.open(Settings.AutoRun);
					dialog.setVisible(true);
				}
			}
		});

		menu.add(edit);

		return menu;
	}

	@Override
	protected ImageIcon getIcon() {
		return DropDownCaptureButton.START_CAPTURE;
	}

	@Override
	protected String getToolTip() {
		return "Start capture";
	}

	@Override
	protected Dimension getWidgetSize() {
		return new Dimension(60,21);
	}

	@Override
	protected void preShowDropDownMenu() {
		// Replaces the inherited menu each time, so the AutoRun entry is rebuilt from the current
		// capture state.
		menu = createDropDownMenu();
	}

	@Override
	protected void initButtonAction(JButton button) {
		// nothing
	}

	@Override
	protected String getButtonText() {
		// Null text leaves an icon-only button.
		return null;
	}
}
