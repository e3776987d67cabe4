/*
 * Displays capture statistics from the shared GlobalStatistics object in a six-column, two-row
 * grid inside a TaskPane, with captions on the first row and values on the second. The constructor
 * registers this panel as the statistics listener, builds and places the labels, registers the
 * pane with the owning frame and fills the values once. After that, statisticsChanged copies fresh
 * values into the labels only while the task pane is visible, because isVisible reports the pane's
 * visibility rather than this component's own.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.capture.GlobalStatistics;
import de.lanlenix.firecapture.capture.IGlobalStatisticListener;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Shows the actual statistics of a capture run
 */
public class StatisticsPanel extends FirePanel implements IGlobalStatisticListener {

	FireCapture owner;
	
	private TaskPane taskPane;

	/**
	 * Same object that GlobalStatistics.getInstance returns; refreshStatistics reads its public
	 * fields directly at call time and keeps no copies.
	 */
	private final GlobalStatistics statistics = GlobalStatistics.getInstance();
	
	private JLabel framesLbl;
	private JLabel framesLostLbl;
	private JLabel totalSecondsLbl;
	private JLabel dataLbl;
	private JLabel fpsLbl;
	private JLabel rateLbl;

	
	public StatisticsPanel(FireCapture frame) {
		super();
		this.owner = frame;
		// Registered before the pane and labels exist; a statisticsChanged call at this point does
		// nothing, because isVisible returns false while taskPane is still null.
		this.statistics.setListener(this);
		this.taskPane = new TaskPane(TaskPane.PaneType.Statistics, this);
		
		// Six columns with equal growth and two default-height rows; column n holds its caption in
		// row 1 and its value label in row 2.
		taskPane.setLayout(new FormLayout(
				new ColumnSpec[] {
						ColumnSpec.decode("fill:default:grow(0.166)"),
						ColumnSpec.decode("fill:default:grow(0.166)"),
						ColumnSpec.decode("fill:default:grow(0.166)"),
						ColumnSpec.decode("fill:default:grow(0.166)"),
						ColumnSpec.decode("fill:default:grow(0.166)"),
						ColumnSpec.decode("fill:default:grow(0.166)"),},
				new RowSpec[] {FormFactory.DEFAULT_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
					}
			));
		
		taskPane.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createEtchedBorder(
								EtchedBorder.RAISED), 
						"Capture-Statistik", 
								TitledBorder.CENTER, 
								TitledBorder.DEFAULT_POSITION, 
								new JLabel().getFont().deriveFont(Font.ITALIC)));
		
		// All six labels must exist before refreshStatistics runs at the end of the constructor,
		// since it sets text on every one.
		this.framesLbl = new JLabel();
		this.framesLostLbl = new JLabel();
		this.dataLbl = new JLabel();
		this.fpsLbl = new JLabel();
		this.rateLbl = new JLabel();
		this.totalSecondsLbl = new JLabel();
		
		this.taskPane.add(createLabel("Frames"), new CellConstraints(1,1, CellConstraints.CENTER, CellConstraints.CENTER));
		this.taskPane.add(framesLbl, new CellConstraints(1,2, CellConstraints.CENTER, CellConstraints.CENTER));
		
		this.taskPane.add(createLabel("Lost"), new CellConstraints(2,1, CellConstraints.CENTER, CellConstraints.CENTER));
		this.taskPane.add(framesLostLbl, new CellConstraints(2,2, CellConstraints.CENTER, CellConstraints.CENTER));
		
		this.taskPane.add(createLabel("Time"), new CellConstraints(3,1, CellConstraints.CENTER, CellConstraints.CENTER));
		this.taskPane.add(totalSecondsLbl, new CellConstraints(3,2, CellConstraints.CENTER, CellConstraints.CENTER));

		this.taskPane.add(createLabel("GB"), new CellConstraints(4,1, CellConstraints.CENTER, CellConstraints.CENTER));
		this.taskPane.add(dataLbl, new CellConstraints(4,2, CellConstraints.CENTER, CellConstraints.CENTER));
		
		this.taskPane.add(createLabel("⌀ FPS"), new CellConstraints(5,1, CellConstraints.CENTER, CellConstraints.CENTER));
		this.taskPane.add(fpsLbl, new CellConstraints(5,2, CellConstraints.CENTER, CellConstraints.CENTER));
		
		this.taskPane.add(createLabel("⌀ MB/s"), new CellConstraints(6,1, CellConstraints.CENTER, CellConstraints.CENTER));
		this.taskPane.add(rateLbl, new CellConstraints(6,2, CellConstraints.CENTER, CellConstraints.CENTER));
		
		this.owner.registerTaskPane(taskPane);

		// Initial fill, so the grid shows the current numbers before the first change notification
		// arrives.
		this.refreshStatistics();
	}

	/**
	 * Creates a label with a brighter foreground color
	 * 
	 * @param title the label text
	 * @return the label
	 */
	private JLabel createLabel(String title) {
		JLabel result = new JLabel(title);
		// Captions use a brighter shade of the default foreground, which sets them apart from the
		// value labels below them.
		result.setForeground(result.getForeground().brighter());
		return result;
	}

	/**
	 *  Updates the background color
	 *  
	 *  @param bg
	 */
	public void updateBackgroundColor(Color bg) {
		this.setBackground(bg);
	}
	
	@Override
	public boolean isVisible() {
		// Visibility follows the task pane, not this panel, and is false until taskPane is
		// assigned.
		if (taskPane != null && taskPane.isVisible())
			return true;
		else
			return false;
	}
	
	/**
	 * Transfers the values of the actual statistics to corresponding UI elements 
	 */
	private void refreshStatistics() {
		framesLbl.setText(""+statistics.framesCaptured);
		framesLostLbl.setText("" + statistics.framesLost);
		totalSecondsLbl.setText(GuiUtil.getSecondsFormatted(statistics.totalSeconds));
		dataLbl.setText("" + GuiUtil.getDisplayString(statistics.dataInGB, 1000., 100.));
		fpsLbl.setText(""+GuiUtil.getDisplayString(statistics.getAvgFPS(), 1., .1));
		rateLbl.setText(""+GuiUtil.getDisplayString(statistics.getAvgDataRate(), 1., .1));
	}

	
	/* *******************************************
	 * 
	 * IGlobalStatisticListener method
	 * 
	 * *******************************************/

	@Override
	public void statisticsChanged() {
		// Notifications that arrive while the pane is hidden are dropped; nothing else in this
		// class refreshes the labels, so they catch up only at the next notification after the
		// pane is shown.
		if (isVisible())
			refreshStatistics();
	}

}
