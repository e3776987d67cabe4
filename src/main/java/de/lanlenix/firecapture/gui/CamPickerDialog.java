/*
 * Modal dialog, owned by the main window, offering one button per camera in a CamMap, labeled with
 * the camera name and the interface's large icon. Buttons follow the map's sorted key order, three
 * per row, inside a scroll pane. Clicking one stores that camera's index in the CamMap, clears the
 * canceled flag and disposes the dialog. Callers read the choice from the CamMap afterwards.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class CamPickerDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Remains true when the dialog closes without a camera being picked.
	 */
	private boolean canceled = true;

	public CamPickerDialog(final IFireCam cam, final CamMap camMap) {
		super(FireCapture.INSTANCE, Resource.getString("CamPickerDialog.0"), true); //$NON-NLS-1$
		setResizable(true);
		setAlwaysOnTop(true);
		setIconImage(Images.FIRECAPTURE.getImage());

		Collection<ColumnSpec> cols = new ArrayList<ColumnSpec>();
		String colSize = String.valueOf(1d/(double)camMap.getMap().size()).replace(',', '.');

		for (int i =0; i < camMap.getMap().size(); i++)
			cols.add(ColumnSpec.decode("fill:pref:grow(" + colSize + ")"));

		((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().setLayout(GuiUtil.createGrowingFormLayout());
		final JPanel p = new JPanel(createlayout(camMap.map));
		final JScrollPane scrollPane = new JScrollPane(p);
		int gridX = 1;
		int gridY = 1;
		int counter = 1;

		for (final String camName: camMap.getMap().keySet())
		{
			final String name = camName;
			final JButton b = new JButton(name, Images.createImage(cam.getInterface().bigIcon));
			b.setFont(b.getFont().deriveFont(Font.BOLD).deriveFont(15f));
			b.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The stored selection is the map value for the clicked name, not the button's
					// position in the grid.
					camMap.setSelectionIndex(camMap.getMap().get(name).intValue());
					setVisible(false);
					canceled = false;
					dispose();
				}
			});
			b.setVerticalTextPosition(SwingConstants.BOTTOM);
			b.setHorizontalTextPosition(SwingConstants.CENTER);
			p.add(b, new CellConstraints(gridX++, gridY));
			if (gridX > 3)
			{
				// If exactly one camera is left after a full row, it goes in the middle column;
				// with 4 cameras the fourth lands in column 2.
				gridX =  camMap.getMap().size() - counter == 1 ? 2: 1;
				gridY++;
			}

			counter++;
		}
		getContentPane().add(scrollPane, new CellConstraints(1, 1));
		// pack sizes the dialog to the buttons' preferred sizes before it is centered on screen.
		pack();
		setLocationRelativeTo(null);
	}

	private LayoutManager createlayout(TreeMap<String, Integer> camMap) {
		// At most three equally weighted columns, and size/3 + 1 rows. So 2 cameras give 2 columns
		// and 1 row, and 3 cameras give 3 columns and 2 rows with the second row empty.
		int cols = Math.min(camMap.size(), 3);
		int rows = camMap.size() / 3 + 1;

		ColumnSpec[] colSpec = Stream.generate(() ->
			ColumnSpec.decode(String.format("fill:default:grow(%s)", Double.toString(1d/cols)))
		).limit(cols).toArray(ColumnSpec[]::new);

		RowSpec[] rowSpec = Stream.generate(() ->
		RowSpec.decode(String.format("fill:default:grow(%s)", Double.toString(1d/rows)))
				).limit(rows).toArray(RowSpec[]::new);

		return new FormLayout(colSpec, rowSpec);
	}

	public boolean isCanceled() {
		return canceled;
	}

}
