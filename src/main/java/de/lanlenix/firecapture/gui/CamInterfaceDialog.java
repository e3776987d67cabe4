/*
 * Modal, ownerless dialog offering one large button per available camera interface, three per row.
 * Clicking a button records that interface, clears the canceled flag and disposes the dialog.
 * Callers read the outcome through the getters once it closes.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.CamInterface;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingConstants;

public class CamInterfaceDialog extends JDialog {

	private CamInterface selectedInterface;
	/**
	 * Stays true if the dialog is closed without pressing any interface button.
	 */
	private boolean canceled = true;
	
	public CamInterfaceDialog()
	{
		super((Frame)null, true);
		
		setTitle(Resource.getString("CamInterfaceDialog.selectInterface"));
		
		setResizable(true);
		
		Dimension preferredButtonSize = new Dimension(220, 125);
		List<CamInterface> interfaces = CamHelper.getAvailableCamInterfacesSorted();
		// One row per three interfaces plus one, so 7 interfaces need 3 rows, and exactly 6 also
		// get 3 with the last row empty.
		int rows = interfaces.size() / 3 + 1;
		RowSpec[] rowSpec = new RowSpec[rows];
		for (int i = 0; i < rowSpec.length; i++)
		{
			rowSpec[i] = RowSpec.decode(String.format("fill:default:grow(%s)", Double.toString(1.0/(double)rows)));
		}
		
		// The window is three button widths wide and one button height per row, so 3 rows give 660
		// by 375.
		setSize(new Dimension(preferredButtonSize.width * 3, preferredButtonSize.height * rows));
		setIconImage(Images.FIRECAPTURE.getImage());
		getContentPane().setLayout( new FormLayout(new ColumnSpec[] {
			ColumnSpec.decode("fill:default:grow(0.33)"),
			ColumnSpec.decode("fill:default:grow(0.33)"),
			ColumnSpec.decode("fill:default:grow(0.33)"),
		},rowSpec));
		setLocationRelativeTo(null);
		
		setAlwaysOnTop(true);
		int gridX = 1;
		int gridY = 1;
		int counter = 1;		

		for (final CamInterface camInterface: interfaces)
		{
			final CamInterface camIF = camInterface;
			// TIS uses a fixed image name; every other interface uses its own large icon.
			final String icon = camIF == CamInterface.TIS ? 
					"tis_big.png": camIF.bigIcon;
			final JButton b = new JButton(camIF.description, 
					Images.createImage(icon));
			b.setBorder(null);

			b.setFont(b.getFont().deriveFont(Font.BOLD).deriveFont(14f));
			b.setToolTipText(camIF.getTooltip());
			b.setPreferredSize(preferredButtonSize);
			b.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					selectedInterface = camIF;
					setVisible(false);
					canceled = false;
					dispose();
				}
			});
			b.setVerticalTextPosition(SwingConstants.BOTTOM);
			b.setHorizontalTextPosition(SwingConstants.CENTER);
			getContentPane().add( 
					b, 
					new CellConstraints(gridX++, gridY));
			if (gridX > 3)
			{
				// When a row fills and exactly one interface is left, it goes in the middle
				// column. With 4 interfaces, counter is 3 after the third button, 4 - 3 = 1, so
				// the fourth lands in column 2.
				gridX =  interfaces.size() - counter == 1 ? 2: 1;
				gridY++;
			}
			
			counter++;
		}		
		
		
	}
	
	public int getSelectedCamIndex()
	{
		// The index is derived from selectedInterface, which stays null when no button was
		// pressed.
		return CamHelper.getCamIndex(selectedInterface);
	}

	public CamInterface getSelectedInterface() {
		return selectedInterface;
	}
	
	public boolean isCanceled()
	{
		return canceled;
	}


}
