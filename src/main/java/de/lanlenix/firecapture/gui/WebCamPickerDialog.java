/*
 * A modal picker dialog lists the names in a camera map and writes the chosen entry back into a
 * given WebCam. The Done button stays disabled until a row is selected. A double-click or Done
 * then sets the camera index from the map and the name from the selected row, and closes the
 * dialog. When the WebCam is null, neither action does anything.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecam.WebCam;
import de.lanlenix.firecapture.gui.widgets.Button;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WebCamPickerDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private JList camsList;
	private JButton btnDone;
	/**
	 * Maps each listed camera name to the index that gets written into the WebCam.
	 */
	private final HashMap<String, Integer> map;

	public WebCamPickerDialog(WebCam cam, HashMap<String, Integer> camMap)
	{
		super(FireCapture.INSTANCE, "Please select a camera", true);
		map = camMap;
		this.setResizable(false);
		this.setSize(new java.awt.Dimension(400, 300));
		getContentPane().setLayout(null);

		this.setLocationRelativeTo(null);
		this.setResizable(false);
		this.setAlwaysOnTop(true);

		// The rows come from the map's key set, so they follow HashMap iteration order, not the
		// order in which entries were added.
		camsList = new JList<>(camMap.keySet().toArray());

		camsList.setFont(new Font("Arial", 1, 11));
		camsList.setBorder(new TitledBorder(null, "Available Cams", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		camsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		camsList.setLayout(null);
		camsList.setBounds(10, 11, 374, 190);
		camsList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// btnDone is created further down, but selection events only arrive after the
				// constructor has finished, so it is set by then.
				btnDone.setEnabled(!camsList.isSelectionEmpty());
			}
		});
		camsList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent ev)
			{
				// Only double-clicks act, so a single click just selects a row and enables Done.
				if ((ev.getClickCount() != 2) || (cam == null))
					return;
				if (!camsList.isSelectionEmpty())
				{
					acceptCamAndClose(cam);
				}
			}
		});
		getContentPane().add(camsList);

		btnDone = new Button("Done");
		btnDone.setBounds(155, 227, 91, 23);
		btnDone.setEnabled(false);
		btnDone.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (cam == null) return;
				if (!camsList.isSelectionEmpty())
					acceptCamAndClose(cam);
			}
		});
		getContentPane().add(btnDone);
	}

	private void acceptCamAndClose(WebCam cam)
	{
		String sel = (String) camsList.getSelectedValue();
		// sel is null only with no selection, which would give -1; both callers check for a
		// selection first, though.
		cam.setCamIndex(sel == null ? -1 : (map.get(sel)).intValue());
		cam.setName(sel);

		setVisible(false);
		// Once disposed, the dialog cannot be shown again, so every pick needs a new dialog.
		dispose();
	}
}
