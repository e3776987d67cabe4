/*
 * Two modal dialogs for the INDI connection. showConnectDialog asks for host and port, starts
 * INDIServer and saves both in SystemSettings on success. selectDevice lets the user pick one
 * device from the connected server and returns its name. selectDevice needs a prior successful
 * connection and shows a message instead of the list when there is none.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;

import de.lanlenix.firecam.CamInterface;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.indi.INDIServer;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.indilib.i4j.client.INDIDevice;

public class INDIServerDialog {

	public static boolean showConnectDialog() {

		JTextField hostField = new JTextField();
		// The fields start with the last host and port saved in the system settings.
		hostField.setText(SystemSettings.getCurrent().indiHost);

		JTextField portField = new JTextField();
		portField.setText(SystemSettings.getCurrent().indiPort + "");

		// Base grid from GuiUtil with some columns resized: 40dlu for the host field, 30dlu for
		// the port, and the last column absorbing extra width.
		FormLayout layout = GuiUtil.createFormLayout(5, 2);
		layout.setColumnSpec(3, ColumnSpec.decode("40dlu"));
		layout.setColumnSpec(4, ColumnSpec.decode("30px"));
		layout.setColumnSpec(7, ColumnSpec.decode("30dlu"));
		layout.setColumnSpec(8, ColumnSpec.decode("fill:default:grow(1.0)"));

		JPanel panel = new JPanel(layout);
		panel.add(new JLabel(Resource.getString("INDIDialog.chooseHostAndPort")), new CellConstraints(1, 1, 10, 1));
		
		panel.add(new JLabel("Host:"), new CellConstraints(1, 3));
		panel.add(hostField, new CellConstraints(3, 3));
		
		panel.add(new JLabel("Port:"), new CellConstraints(5, 3));
		panel.add(portField, new CellConstraints(7, 3));
		
		panel.setPreferredSize(new Dimension(300, 70));

		boolean ok = false;
		boolean attempted = false;
		
		try {

			Object[] options = { "Connect", "Cancel" };

			// showOptionDialog returns the index of the chosen button, so Connect (index 0) equals
			// OK_OPTION; Cancel or closing the dialog leaves attempted false and skips the retry
			// prompt.
			if (JOptionPane.showOptionDialog(GuiUtil.getRoot(), panel,
					"INDI Server", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == JOptionPane.OK_OPTION) {

				attempted = true;
				String host = hostField.getText();
				// A non-numeric port throws NumberFormatException, which is logged below with
				// attempted already true, so the retry prompt still appears.
				int port = Integer.parseInt(portField.getText());

				ok = INDIServer.init(host, port);

				// Host and port are stored only after a successful init, so a failed attempt
				// leaves the previous settings in place.
				if (ok) {
					SystemSettings.getCurrent().indiHost = host;
					SystemSettings.getCurrent().indiPort = port;
				}
			}
		} catch (Exception e) {
			Log.logError("Could not connect to INDI server", e);
		}

		String error = String
				.format("Could not connect to INDI Server on host %s port %s\nPlease check log.txt for details. Retry ?",
						hostField.getText(), portField.getText());

		// After a failed attempt, choosing Yes (also value 0) reopens the whole dialog
		// recursively; the fields are refilled from the settings, not from the rejected input.
		if (!ok && attempted && JOptionPane.showConfirmDialog(GuiUtil.getRoot(), error) == JOptionPane.OK_OPTION)
			return showConnectDialog();
		
		return ok;
	}

	public static String selectDevice() {

		if (!INDIServer.isConnected()) {
			JOptionPane.showMessageDialog(GuiUtil.getRoot(),
					"INDI Server not initialized or connected\n"
					+ "Check settings under Hardware -> INDI Server");
			return null;
		}

		final List<INDIDevice> devices = INDIServer.getServer().getDevices();

		if (devices.isEmpty()) {
			JOptionPane.showMessageDialog(GuiUtil.getRoot(),
			"No devices available on the INDI Server");

			return null;
		}

		// Devices are copied into an array for the list; the renderer below shows each one by
		// name.
		JList<INDIDevice> list = new JList<INDIDevice>(devices.toArray(new INDIDevice[] {}));

		list.setCellRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				Component c = super.getListCellRendererComponent(list, value,
						index, isSelected, cellHasFocus);

				if (value instanceof INDIDevice) {
					String name = ((INDIDevice) value).getName();
					setText(name);

					// The icon comes from the first matching substring of the lower-cased name, so
					// focus wins over wheel, filter, scope and simulator; anything else gets the
					// unknown icon.
					if (name.toLowerCase().indexOf("focus") != -1) {
						setIcon(Images.FOCUSER);
					} else if (name.toLowerCase().indexOf("wheel") != -1 ||
							name.toLowerCase().indexOf("filter") != -1) {
						setIcon(Images.WHEEL);
					} else if (name.toLowerCase().indexOf("scope") != -1) {
						setIcon(Images.AUTOGUIDE);
					} else if (name.toLowerCase().indexOf("simulator") != -1) {
						setIcon(new ImageIcon(Images.getImage(CamInterface.DUMMY.icon)));
					} else {
						setIcon(new ImageIcon(Images.getImage("unknown.png")));
					}
				}

				return c;
			}
		});

		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(300, 200));
		panel.setLayout(GuiUtil.createGrowingFormLayout());

		panel.add(new JScrollPane(list), new CellConstraints(1, 1));

		Object[] options = { "OK", "Cancel" };
		
		// Returns the selected device's name only for OK with a selection; Cancel, closing the
		// dialog or having no selection all give null.
		if (JOptionPane.showOptionDialog(GuiUtil.getRoot(), panel,
				"Select INDI device", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == JOptionPane.OK_OPTION)
			
			return list.getSelectedValue() != null ? list.getSelectedValue().getName() : null;

		return null;
	}

	/**
	 * Opens the device picker directly; with no server connected it shows the not-connected
	 * message and ends.
	 */
	public static void main(String[] args) {
		selectDevice();
	}

}
