/*
 * Combo box of the camera's additional controls, whose drop-down holds one slider panel per
 * control plus menu items for camera settings. These items are a color reset for ASI color
 * cameras, backup and restore, save and load through dialogs, and a submenu that loads any stored
 * settings file directly. The optional listener is told to store filter values before settings are
 * written. It is told to adjust camera values for the current filter after settings are read, and
 * that controls are done when the menu is canceled.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.IControlListener;
import de.lanlenix.firecapture.gui.widgets.ComboBox;
import de.lanlenix.firecapture.gui.widgets.SliderPanel;
import de.lanlenix.firecapture.profile.CameraSettings;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class DropDownControlComboBox extends DropDownComboBox {
	/**
	 * May be null; the menu actions check it before calling.
	 */
	IControlListener listener;

	public DropDownControlComboBox(IControlListener listener) {
		this.listener = listener;

		initGUI();
	}

	@Override
	protected JComponent createWidget() {
		// Items are read from the camera once, when the widget is built, whereas the drop-down
		// menu is rebuilt from the camera on each showing.
		ComboBox c = new ComboBox(CamWorker.INSTANCE.getCam().getAdditionalControls().toArray());
		c.setBounds(0, 0, 80, 18);
		return c;
	}

	@Override
	protected JPopupMenu createDropDownMenu() {
		JPopupMenu popup = createNewDropDownMenu();
		final IFireCam cam = CamWorker.INSTANCE.getCam();

		for(IFireCam.Control c : cam.getAdditionalControls()) {
			SliderPanel p = createControl(c);
			p.updateVisibility();
			popup.add(p);
		}

		if(cam.isASI() && cam.isColorCam()) {
			popup.add(new JSeparator());

			JMenuItem restoreColor = new JMenuItem("Reset color values", Images.RGB);

			restoreColor.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only an OK answer writes the two defaults; cancel, or closing the dialog,
					// leaves the camera values as they are.
					if(JOptionPane.showConfirmDialog(null, "Restore default values for WRed & WBlue ?", "Confirm", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
						cam.setValue(50, IFireCam.Control.WRed);
						cam.setValue(90, IFireCam.Control.WBlue);
					}
				}
			});

			popup.add(restoreColor);
		}

		popup.add(new JSeparator());

		JMenuItem backup = new JMenuItem("Backup camera settings", Images.BACKUP);
		backup.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The listener stores filter values first, ahead of the backup; the save action
				// below keeps the same order.
				if(listener != null) {
					listener.storeFilterValues();
				}
				CameraSettings.backupSettings();
			}
		});

		JMenuItem restore = new JMenuItem("Restore camera settings", Images.RESTORE);
		restore.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Settings are restored before the listener adjusts camera values for the current
				// filter; both load actions follow the same order.
				CameraSettings.restoreSettings();
				if(listener != null) {
					listener.adjustCameraValues(SystemSettings.getCurrent().getCurrentFilter());
				}
			}
		});

		popup.add(backup);
		popup.add(restore);

		popup.add(new JSeparator());

		JMenuItem save = new JMenuItem("Save camera settings as...", Images.SAVE);
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(listener != null) {
					listener.storeFilterValues();
				}
				CameraSettings.saveSettings();
			}
		});

		JMenuItem load = new JMenuItem("Load camera settings...", Images.LOAD);
		load.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				CameraSettings.loadSettings();
				if(listener != null) {
					listener.adjustCameraValues(SystemSettings.getCurrent().getCurrentFilter());
				}
			}
		});

		popup.add(save);
		popup.add(load);

		Collection<File> files = CameraSettings.getSettingFiles();
		// Without stored files, the direct-load submenu is left out entirely.
		if(!files.isEmpty()) {
			JMenu loadDirectly = new JMenu("Load camera settings");
			loadDirectly.setIcon(Images.LOAD);
			// Each item captures its own file, so a click loads exactly that file.
			for(final File f : files) {
				JMenuItem fileItem = new JMenuItem(f.getName());
				fileItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						CameraSettings.loadSettings(f);
						if(listener != null) {
							listener.adjustCameraValues(SystemSettings.getCurrent().getCurrentFilter());
						}
					}
				});
				loadDirectly.add(fileItem);
			}
			popup.add(loadDirectly);
		}

		return popup;
	}

	@Override
	protected void menuCanceled() {
		if(listener != null) {
			listener.controlsDone();
		}
	}

	@Override
	protected void preShowDropDownMenu() {
		// Rebuilt before each showing, so the slider panels and the file list reflect the current
		// camera and the current settings files.
		menu = createDropDownMenu();
	}

	private SliderPanel createControl(IFireCam.Control c) {
		SliderPanel control = new SliderPanel(listener, CamWorker.INSTANCE.getCam(), c);
		control.setLayout(new BoxLayout(control, BoxLayout.X_AXIS));
		control.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		return control;
	}

	@Override
	protected boolean showArrowButton() {
		return false;
	}

	@Override
	protected ImageIcon getIcon() {
		return null;
	}

	@Override
	protected String getToolTip() {
		return "Select additional control";
	}

	@Override
	protected Dimension getWidgetSize() {
		return new Dimension(80, 18);
	}
}
