/*
 * Shows, as a read-only table, the capture settings a chosen capture profile yields for every
 * filter in the system settings. Each row is a filter; seven fixed columns (filter, file type,
 * limit, 16-bit, binning, max size, ROI) are followed by one column per camera control. The
 * constructor takes the current profile, precomputes a value per filter and builds a split button
 * whose popup lists all capture profiles. Picking a profile swaps it in, recomputes the values and
 * repaints the table. The model reads the filter list from SystemSettings on every call, and two
 * custom renderers turn filters and camera values into text.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.CameraValue;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.FilterValue;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.image.ImageInfo;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class CamControlsOverviewUI extends JFrame {

	/**
	 * Rows are the system filters. Columns are the fixed settings followed by the camera controls,
	 * using the control list captured when the model is built.
	 */
	private class CamControlTableModel extends AbstractTableModel
	{
		private List<Control> controls;
		
		public CamControlTableModel(IFireCam cam)
		{
			this.controls = cam.getControls();
		}
		
		@Override
		public int getColumnCount() {
			// The count asks the camera for its controls on every call, while names and values
			// index the captured list, so both lists must stay the same length for control columns
			// to line up.
			return CamControlsOverviewUI.this.cam.getControls().size() + getColumnOffset();
		}

		@Override
		public int getRowCount() {
			// The row index is used directly as the filter list index here and in getValueAt.
			// initValues builds its values in the same order, so values.get(row) belongs to this
			// row's filter.
			return SystemSettings.getCurrent().getFilters().size();
		}
		
		@Override
		public String getColumnName(int col)
		{
			switch (col)
			{
				case 0:
					return Resource.getString("CamControlsOverviewUI.filter");
				case 1:
					return Resource.getString("CamControlsOverviewUI.filetype");
				case 2:
					return Resource.getString("AutorunTableModel.limit");
				case 3:
					return Resource.getString("CamControlsOverviewUI.16Bit");
				case 4:
					return Resource.getString("CamControlsOverviewUI.2Bin");
				case 5:
					return "MaxSize";
				case 6:
					return "ROI";
				
				default:
					// Columns past the fixed seven map to controls by subtracting the offset, so
					// column 9 names the control at index 2.
					return controls.get(col-getColumnOffset()).toString();
			}			
		}

		@Override
		public Object getValueAt(int row, int col) {
			Filter filter = SystemSettings.getCurrent().getFilters().get(row);
			// For the currently active profile the filter's own stored value is shown. For any
			// other profile the value precomputed by initValues for this row is used.
			FilterValue value = 
					SystemSettings.getCurrent().getCurrentProfile() == profile ?
							filter.getFilterValue(): values.get(row);
			// With no value, imageInfo is null, so the on/off columns read off and ROI reads n.a.
			ImageInfo imageInfo = value != null ? value.imageInfo : null;
			switch (col)
			{
				case 0: //filter
					return filter;
				case 1: //filetype
					return value != null ? value.fileType: null;
				case 2: //limit
					return filter.getLimit() != null ? 
							filter.getLimit().getDisplayString(): "No limit";
				case 3: //16bit
					// 16-bit and binning show n.a. whenever the camera lacks the feature, whatever
					// the stored setting says.
					if (cam.supports16Bit())
						return imageInfo != null && imageInfo.use16bit ? Resource.getString("CamControlsOverviewUI.on"): Resource.getString("CamControlsOverviewUI.off");
					else
						return "n.a.";
				case 4: //binning
					if (cam.supportsBinning())
						return imageInfo != null && imageInfo.binning ? Resource.getString("CamControlsOverviewUI.on"): Resource.getString("CamControlsOverviewUI.off");
					else
						return "n.a.";
				case 5: //maxsize
					return imageInfo != null && imageInfo.maxSize ? Resource.getString("CamControlsOverviewUI.on"): Resource.getString("CamControlsOverviewUI.off");
				case 6: //roi
					// Formats the ROI as "x,y widthxheight"; a region at 0,0 of 640 by 480 pixels
					// shows as "0,0 640x480".
					return imageInfo != null ? 
							String.format("%d,%d %dx%d", imageInfo.roi.x, imageInfo.roi.y, imageInfo.roi.width, imageInfo.roi.height):
							"n.a.";
						
				default:
					// Control columns return the CameraValue for that control, which
					// CamValueRenderer turns into text. A null value leaves the cell empty.
					return value != null ?
							value.getCameraValue(controls.get(col-getColumnOffset())): null;
			}
		}
		
		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	}
	
	/**
	 * Renders column 0, whose value must be a Filter, left-aligned with the filter's name and
	 * icon.
	 */
	private class FilterRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.LEFT);
			setText(((Filter)value).getName());
			setIcon(((Filter)value).getIcon());
			return c;
		}
	}
	
	/**
	 * Renders control columns centered. Shutter shows the exposure in ms with two decimals, and
	 * switch-only controls show on or off. Other controls show the camera's value string, with
	 * "(off)" appended when the control can be toggled and is off. A null value keeps the empty
	 * text set by the superclass.
	 */
	private class CamValueRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.CENTER);
			if (value != null)
			{
				CameraValue c = (CameraValue)value;
				if (c.control == Control.Shutter)
					setText(GuiUtil.DEC_FORMAT_2D.format(c.expInMS) + " ms");
				else if (c.control.isSwitchOnly())
					setText(c.on ? Resource.getString("CamControlsOverviewUI.on"): Resource.getString("CamControlsOverviewUI.off"));
				else {
					String s = GuiUtil.getValueString(cam, c.control, c.value);
					if (CamHelper.isOnOffSupported(cam, c.control) && !c.on)
						s += " (" + Resource.getString("CamControlsOverviewUI.off") + ")";
						
					setText(s);
				}
			}
			return comp;
		}
	}
	
	private CamControlTableModel tableModel;
	private JTable table;
	private IFireCam cam;
	/**
	 * Per-filter values for the selected profile, in filter list order; replaced wholesale by
	 * initValues.
	 */
	private List<FilterValue> values;
	/**
	 * Profile whose values the table shows. It starts as the current profile and changes through
	 * the profile button.
	 */
	private de.lanlenix.firecapture.profile.CaptureProfile profile;
	public CamControlsOverviewUI(IFireCam cam) {
		this.cam = cam;
		// Closing is handled by the listener below, which disposes the frame.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				dispose();
			}
		});
		setSize(900, 500);
		setTitle(Resource.getString("CamControlsOverviewUI.title"));
		setIconImage(Images.SETTINGS.getImage());
		setLocationRelativeTo(null);
		getContentPane().setBackground(GuiUtil.getBackgroundColor());
		getContentPane().setLayout(new FormLayout(
				new ColumnSpec[] {
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.RELATED_GAP_COLSPEC,
					ColumnSpec.decode("fill:default:grow(1.0)"),
					FormFactory.RELATED_GAP_COLSPEC,},
				new RowSpec[] {
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.RELATED_GAP_ROWSPEC,
					RowSpec.decode("fill:default:grow(1.0)"),
					FormFactory.RELATED_GAP_ROWSPEC,}));
		
		// The profile must be set before initValues and before the button is created, since both
		// read it.
		profile = SystemSettings.getCurrent().getCurrentProfile();
		
		initValues();

		final JSplitButton profilesButton = new JSplitButton(profile.getName(), profile.getIcon());
		profilesButton.setAlwaysDropDown(true);
		profilesButton.setPopupCallback(new PopupCallback() {
			
			@Override
			public void createPopup(JPopupMenu menu) {
				PopupGroup panelProfiles = new PopupGroup(Resource.getString("CameraPanel.avProfiles"), menu);
				for (final de.lanlenix.firecapture.profile.CaptureProfile p: SystemSettings.getCurrent().getCaptureProfiles())
				{
					final de.lanlenix.firecapture.profile.CaptureProfile capProfile = p;
					final JButton b = new JButton(p.getName(), p.getBigIcon());
					b.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							// The profile is set first because initValues computes with it. The
							// repaint comes last so the table reads the new values.
							profile = capProfile;
							profilesButton.setText(profile.getName());
							profilesButton.setIcon(profile.getIcon());
							initValues();
							table.repaint();
						}
					});
					panelProfiles.addButton(b);
				}
				panelProfiles.addToMenu(menu);
			}
		});
		getContentPane().add(profilesButton, new CellConstraints(2, 2));
	
		JScrollPane pane = new JScrollPane();
		// The scroll pane spans form columns 2 to 4 of the growing row, under the button in column
		// 2.
		getContentPane().add(pane, new CellConstraints(2, 4, 3, 1));
		
		pane.setViewportView(getJTable(cam));
	}
	
	private void initValues()
	{
		values = new ArrayList<FilterValue>();
		for (Filter f: SystemSettings.getCurrent().getFilters())
			values.add(profile.computeValue(cam, f));
	}
	
	/**
	 * The table is built only on the first call. Later calls return the same table and ignore the
	 * cam argument.
	 */
	protected JTable getJTable(IFireCam cam)
	{
		if (table == null)
		{
			tableModel = new CamControlTableModel(cam);
			table = new JTable(tableModel);
			table.setGridColor(Color.gray);
			table.setShowGrid( true );
			table.setRowHeight(30);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			
			table.getColumnModel().getColumn(0).setCellRenderer(new FilterRenderer());
			table.getColumnModel().getColumn(0).setPreferredWidth(100);
			
			//renderer for the fixed columns, center values
			for (int i = 1; i < getColumnOffset(); i++)
			{
				DefaultTableCellRenderer centerRenderer = 
						new DefaultTableCellRenderer();
				centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
				// The limit (2) and ROI (6) columns get a 100 px minimum width for their longer
				// text; the other fixed columns get 40.
				table.getColumnModel().getColumn(i).setMinWidth(i==6 || i==2 ? 100: 40);
				table.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);

			}
			
			int index = 0;
			for (int i = getColumnOffset(); i < table.getColumnModel().getColumnCount(); i++)
			{
				// index walks the captured control list in step with the columns from the offset
				// on. The minimum width is the name length times 6 px, so a four-letter control
				// name gives 24 px.
				Control c = tableModel.controls.get(index++);
				table.getColumnModel().getColumn(i).setMinWidth(c.name().length() * 6);
				table.getColumnModel().getColumn(i).setCellRenderer(new CamValueRenderer());
			}
			
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				
				@Override
				public void valueChanged(ListSelectionEvent e) {
				}
			});
		}
		return table;
	}
	
	/**
	 * Number of fixed leading columns; it must match cases 0 to 6 in getColumnName and getValueAt.
	 */
	private int getColumnOffset()
	{
		return 7;
	}

}
