/*
 * Plots the camera and focuser temperature histories as line graphs and keeps a
 * semicolon-separated log of readings. The constructor places the panel in a TaskPane, which is
 * shown only when the camera or focuser reports temperature support. It also adds a hover readout
 * and a settings split button whose popup switches between °C and °F, toggles log saving and
 * clears the histories. A Swing Timer started through updateTaskVisibility/startUpdate samples the
 * sensors every longTaskMillis, appends a row to the static SB buffer and calls updateUI.
 * paintComponent reads the stored value lists and rebuilds graphPoints, which the hover listener
 * searches. writeTemperatureFile writes the buffer to a timestamped file when saving is enabled.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Timer;

public class TemperaturePanel extends FirePanel {

	/**
	 * Subtracted from the usable height in the tempPerPixel calculation, which keeps that many
	 * pixels of vertical headroom above the curve.
	 */
	private static final int MAX_SCORE = 20;
	private static final int PREF_W = 250;
	private static final int PREF_H = 100;
	/**
	 * Negative, so every "- BORDER_GAP * 2" adds 2 pixels; for example, a width of 250 gives an
	 * x-span of 252.
	 */
	private static final int BORDER_GAP = -1;
	
	/** Graph color */
	private static final Color GRAPH_COLOR = Color.green;
	
	/**
	 * Alpha 180 makes the sample dots partly transparent over the line.
	 */
	private static final Color GRAPH_POINT_COLOR = new Color(150, 50, 50, 180);
	
	private static final int GRAPH_POINT_WIDTH = 2;
	
	private static final int Y_TICKS_COUNT = 5;
	
	private static final int X_TICKS_COUNT = 10;

	/**
	 * Static, so every instance shares it; it starts with the header row, grows by one row per
	 * timer tick, and nothing in this class clears it.
	 */
	private static final StringBuffer SB = new StringBuffer("Time;Camera (Temp °C);Camera (Temp °F);Focuser (Temp);Focuser (Position)\r\n");
	/**
	 * Used only in the timer callback, which a Swing Timer runs on the event dispatch thread.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss");
	
	private static final String NOT_SUPPORTED = Resource.getString(
			"TemperaturePanel.notSupported");
	
	private static final String WAITING = Resource.getString(
			"TemperaturePanel.waitingForData");
	
	
	private Timer timer;
	
	/**
	 * Read once in the constructor and not refreshed afterwards.
	 */
	boolean camTempSupported;
	
	/**
	 * Rebuilt by each paintTemperatureValues call, so when both series have data it holds only the
	 * focuser points after painting, and the hover readout matches those points.
	 */
	List<Point> graphPoints = new ArrayList<>();

	TaskPane taskPane;
	private JSplitButton optionsButton;
	
	private JLabel tempLabel = new JLabel();
	
	private final FireCapture owner;
	
	/**
	 * Pixel position of a plotted sample, together with its temperature already converted to the
	 * unit shown.
	 */
	private class Point {
		int x;
		int y;
		double temperature;
		
		private Point(int x, int y, double temperature) {
			this.x = x;
			this.y = y;
			this.temperature = temperature;
		}
	}
	
	public TemperaturePanel(FireCapture fc) {
		owner = fc;
		camTempSupported = owner.getCam().supportsTemperature();
		
		this.setSize(PREF_W, 200);
		this.setPreferredSize(new Dimension(PREF_W, 200));

		taskPane = new TaskPane(TaskPane.PaneType.Temperature, this);
		taskPane.setLayout(new FormLayout(
				new ColumnSpec[] {
				ColumnSpec.decode("fill:default:grow(1.0)"),},
			new RowSpec[] {
				RowSpec.decode("50dlu"),}
		));
		
		// A pane with no temperature source stays hidden; startUpdate checks this same visibility
		// before it creates a timer.
		taskPane.setVisible(camTempSupported || focuserTempSupported());
		
		// This panel is the only cell content of the pane, in a single row 50 dialog units high.
		taskPane.add(this, new CellConstraints(1,1));
		
		taskPane.addMouseMotionListener(new MouseMotionListener() {
			
			@Override
			public void mouseMoved(MouseEvent e) {
				// Mouse coordinates come from the task pane, and y is shifted by 25 before
				// comparing with panel-space points; a point matches within 10 pixels on each
				// axis, and the earliest one in list order (the leftmost) wins.
				Optional<Point> point = graphPoints.stream()
					.filter(p -> Math.abs(p.x - e.getX()) < 10 && Math.abs(p.y - (e.getY() - 25)) < 10).findFirst();
				
				if (point.isPresent()) {
					
					// For a point in the lower half, the label goes 40 pixels above it; otherwise
					// it goes 20 pixels below, so it stays inside the panel.
					int offset = point.get().y > getHeight() / 2 ? -40 : 20;
					
					tempLabel.setBounds(point.get().x, point.get().y + offset, 70, 20);
					// The stored temperature was converted at paint time, so only the unit suffix
					// has to follow the current setting.
					tempLabel.setText(GuiUtil.DEC_FORMAT_2D.format(point.get().temperature) +
							(settings.tempInCelsius ? "°C" : "°F"));
					
				}
				tempLabel.setVisible(point.isPresent());
			}

			@Override
			public void mouseDragged(MouseEvent e) {}
		});
		
		optionsButton = new JSplitButton(Images.SETTINGS);
		optionsButton.setContentAreaFilled(true);
		optionsButton.setBorderPainted(true);
		optionsButton.setFocusable(false);
		optionsButton.setFocusPainted(false);
		optionsButton.setAlwaysDropDown(true);
		optionsButton.setVisible(taskPane.isVisible());
		optionsButton.setToolTipText(
				Resource.getString("TemperaturePanel.options"));
		optionsButton.setPopupCallback(new PopupCallback() {

			@Override
			public void createPopup(JPopupMenu menu) {
				
				final JRadioButtonMenuItem itemC = new JRadioButtonMenuItem(
						Resource.getString("TemperaturePanel.displayC"), 
						Images.TEMPERATURE);
				// Both radio items write the same tempInCelsius flag; the ButtonGroup keeps them
				// exclusive, and each one repaints so the graph switches units at once.
				itemC.setSelected(settings.tempInCelsius);
				itemC.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						settings.tempInCelsius = itemC.isSelected();
						repaint();
					}
				});
				
				final JRadioButtonMenuItem itemF = new JRadioButtonMenuItem(
						Resource.getString("TemperaturePanel.displayF"), 
						Images.TEMPERATURE);
				itemF.setSelected(!settings.tempInCelsius);
				final ButtonGroup unitGroup = new ButtonGroup();
				unitGroup.add(itemC);
				unitGroup.add(itemF);
				itemF.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						settings.tempInCelsius = !itemF.isSelected();
						repaint();
					}
				});
				
				final JCheckBoxMenuItem itemSave = new JCheckBoxMenuItem(
						Resource.getString("TemperaturePanel.createTempLog"));
				// The check state is read from SystemSettings each time this menu is built.
				itemSave.setSelected(SystemSettings.getCurrent().saveSensorTempLogfile);
				itemSave.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						SystemSettings.getCurrent().saveSensorTempLogfile =
								itemSave.isSelected();
					}
				});
				
				final JMenuItem itemClear = new JMenuItem(
						Resource.getString("TemperaturePanel.clear"));
				itemClear.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Clears the camera history and, when a focuser is configured, its history
						// as well; the repaint then shows the waiting message.
						owner.getCam().clearTemperatureValues();
						if (settings.getFocuser() != null)
							settings.getFocuser().getTemperatueValues().clear();
						repaint();
					}
				});
				
				menu.add(itemC);
				menu.add(itemF);
				menu.addSeparator();
				menu.add(itemSave);
				menu.addSeparator();
				menu.add(itemClear);
			};
		});
		
		owner.registerTaskPane(taskPane);
		
		// Null layout, so the options button and hover label are placed by the absolute bounds set
		// below.
		this.setLayout(null);
		
		optionsButton.setBounds(1, 1, 22, 20);
		this.add(optionsButton);
		
		tempLabel.setBounds(20, 20, 50, 20);
		tempLabel.setVisible(false);
		tempLabel.setFont(tempLabel.getFont().deriveFont(Font.BOLD));
		this.add(tempLabel);
	}

	/**
	 * Returns {min, max} in the unit the values are stored in; the start values 200 and -100 are
	 * replaced by readings that lie inside that range. For example, [12.5, 10.0, 11.0] gives
	 * {10.0, 12.5}, and an empty list gives {200, -100}, but the caller never passes an empty
	 * list.
	 */
	private Float[] computeMinMax(List<Float> values) {
		Float result[] = new Float[2];
		result[0] = 200.f;
		result[1] = -100.f;
		
		for (Float d : values) {
			if (d.compareTo(result[0]) < 0)
				result[0] = d;
			if (d.compareTo(result[1]) > 0)
				result[1] = d;
		}
		
		return result;
	}

	private boolean focuserTempSupported() {
		return (settings.getFocuser() != null && settings.getFocuser().temperatureSupported());
	}
	
    @Override
	protected void paintComponent(Graphics g) {
    	try {
	        super.paintComponent(g);
	
	        // The background is chosen on every paint, so a change to night mode shows on the next
	        // repaint.
	        setBackground(GuiUtil.useNightMode() ? Color.BLACK : Color.WHITE);
	
	        Graphics2D g2 = (Graphics2D) g;
	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	        if (!camTempSupported && !focuserTempSupported()) {
	    		
				g2.drawString(GuiUtil.getGraphicsString(
						NOT_SUPPORTED, GuiUtil.FONT_11_BOLD, Color.black), 
						this.getWidth() / 2 - 60, this.getHeight() / 2 + 2);
	    		return;
	    	}
	        
	        List<Float> camValues;
	        List<Float> focuserValues;
			// An unsupported source becomes an empty list, which paintTemperatureValues skips.
			camValues = camTempSupported ? owner.getCam().getTemperatureValues() : new ArrayList<Float>();
			focuserValues = focuserTempSupported() ? 
					settings.getFocuser().getTemperatueValues() : new ArrayList<Float>();
	
			if (camValues.isEmpty() && focuserValues.isEmpty()) {
		    	
				g2.drawString(GuiUtil.getGraphicsString(WAITING, GuiUtil.FONT_11_BOLD, Color.black), 
						this.getWidth() / 2 - 60, this.getHeight() / 2 + 2);
		    	return;
			}
	        // The "Cam" and "Foc" captions appear only when both series have data; secondLine is
	        // also true only then, and it moves the focuser texts so they do not overlap the
	        // camera's.
	        paintTemperatureValues(g2, camValues, GRAPH_COLOR, focuserValues.isEmpty() ? "" : "Cam", false);
	        paintTemperatureValues(g2, focuserValues, Color.yellow, camValues.isEmpty() ? "" : "Foc", !camValues.isEmpty() && !focuserValues.isEmpty());

    	} catch (Exception ex) {
    		Log.logError("TemperaturePanel.paintComponent", ex);
    	}
	}
	
	private void paintTemperatureValues(Graphics2D g2, List<Float> values, Color color, String name, boolean secondLine) {
		
		if (values.isEmpty())
			return;
		
		Float[] minMax = computeMinMax(values);
		// Converts min and max to Fahrenheit here; each sample is converted separately inside the
		// loop below.
		if (!settings.tempInCelsius) {
			minMax[0] = (float) (minMax[0] * 1.8 + 32);
			minMax[1] = (float) (minMax[1] * 1.8 + 32);
		}
		
        // Horizontal pixels per sample; for example, a width of 250 with 101 values gives 252 /
        // 100 = 2.52.
        double xScale = ((double)getWidth() - ((BORDER_GAP * 2) )) / (values.size() - 1);
        int height = getHeight();
        double yEff = (double)height - BORDER_GAP * 2 ;
        // For example, a height of 100 (yEff 102) with a range of 10 to 15 gives 5 / 82 ≈ 0.061
        // degrees per pixel; a flat series gives 0, which is replaced by 1 so the division below
        // stays defined.
        double tempPerPixel = (minMax[1] - minMax[0]) / (yEff - MAX_SCORE);
        if (tempPerPixel == 0)
            tempPerPixel = 1;
        
        // Thins long histories; for example, 95 values give step 3, so indices 0, 3, …, 93 are
        // plotted (32 points).
        int stepSize = Math.max(1, values.size() / 30);

        /* Iterate over the values to generate the graph points */
        graphPoints.clear();
        for (int i = 0; i < values.size(); i=i+stepSize) {
            int x1 = (int) (i * xScale + BORDER_GAP);
            Double value = settings.tempInCelsius ? values.get(i) : values.get(i) * 1.8 + 32;
            // With height 100 and the range above, the minimum lands at y = 102 - 0 - 1 - 15 = 86
            // and the maximum at 86 - 82 = 4.
            int y1 = (int) (yEff - (value - minMax[0]) / tempPerPixel + BORDER_GAP - 15);
            graphPoints.add(new Point(x1, y1, value));
        }

        /* draw the coordinate axis */
        g2.drawLine(BORDER_GAP, height - BORDER_GAP, BORDER_GAP, BORDER_GAP);
        g2.drawLine(BORDER_GAP, height - BORDER_GAP, this.getWidth() - BORDER_GAP, height - BORDER_GAP);
        
        /* draw the horizontal grid lines */
        for (int i = 0; i < Y_TICKS_COUNT; i++) {
            int x0 = BORDER_GAP;
            // Five lines spaced (height + 2) / 5 apart in integer pixels; at height 100 the first
            // line is at y = 100 - (20 - 1) = 81.
            int y0 = height - (((i + 1) * (height - BORDER_GAP * 2)) / Y_TICKS_COUNT - 1);
            int y1 = y0;
            g2.setColor(Color.lightGray);
            g2.drawLine(x0, y0, this.getWidth() - BORDER_GAP, y1);
            g2.setColor(Color.black);
        }
        
        /* draw the vertical grid lines */
        for (int i = 0; i < X_TICKS_COUNT; i++) {
            int x0 = ((i + 1) * (this.getWidth() - BORDER_GAP * 2)) / X_TICKS_COUNT - 1;
            int x1 = x0;
            int y0 = height - BORDER_GAP;
            int y1 = y0 - 2;
            g2.setColor(Color.lightGray);
            g2.drawLine(x0, BORDER_GAP, x1, y1);
            g2.setColor(Color.black);
        }

        /* paint the graph value lines */
        Stroke oldStroke = g2.getStroke();
        // The plain color is used in night mode and a darker shade on the white day background.
        Color graphColor = GuiUtil.useNightMode() ? color : color.darker();
        g2.setColor(graphColor);
        g2.setStroke(new BasicStroke(GRAPH_POINT_WIDTH));
        for (int i = 0; i < graphPoints.size() - 1; i++) {
            int x1 = graphPoints.get(i).x;
            int y1 = graphPoints.get(i).y;
            int x2 = graphPoints.get(i + 1).x;
            int y2 = graphPoints.get(i + 1).y;
            g2.drawLine(x1, y1, x2, y2);
        }
        
        /* paint the first and the last temperature of the available data */
        if (graphPoints.size() > 1) {
        	
        	int y = this.getHeight() - 2;
        	Double firstValue = settings.tempInCelsius ? values.get(0) : values.get(0) * 1.8 + 32;
        	Double lastValue = settings.tempInCelsius ? values.get(values.size() - 1) : values.get(values.size() - 1) * 1.8 + 32;
        	g2.drawString(GuiUtil.DEC_FORMAT_1.format(firstValue) + "°", -1 + (secondLine ? 50 : 5), y);
        	g2.drawString(name, this.getWidth() / 2 + (secondLine ? 5 : -30), y);
        	
        	g2.drawString(GuiUtil.getGraphicsString(GuiUtil.DEC_FORMAT_1.format(lastValue) + "°", 
        			g2.getFont().deriveFont(Font.BOLD), graphColor), 
        			this.getWidth() - BORDER_GAP - (secondLine ? 75 : 35), y);
        	
       }
        
        /* paint the graph points */
        g2.setStroke(oldStroke);
        g2.setColor(GRAPH_POINT_COLOR);
        for (int i = 0; i < graphPoints.size(); i++) {
            int x = graphPoints.get(i).x - GRAPH_POINT_WIDTH / 2;
            int y = graphPoints.get(i).y - GRAPH_POINT_WIDTH / 2;
            int ovalW = GRAPH_POINT_WIDTH;
            int ovalH = GRAPH_POINT_WIDTH;
            g2.fillOval(x, y, ovalW, ovalH);
        }
	}

	@Override
	public void updateTaskVisibility(boolean b) {
		super.updateTaskVisibility(b);
		
		// Showing the pane starts sampling and hiding it stops the timer; startUpdate also refuses
		// to start while the pane is hidden.
		if (b) {
			startUpdate();
		} else {
			if (timer != null)
				timer.stop();
		}
	}

	public void startUpdate() {
		
		// Any previous timer is stopped first, so repeated calls never leave two timers appending
		// to the log.
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		
		// The timer requires camera or focuser temperature support and a visible pane.
		if ((!camTempSupported && !focuserTempSupported()) || !taskPane.isVisible())
			return;
		
		int delay = SystemSettings.getCurrent().longTaskMillis;
		timer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (FireCapture.INSTANCE != null)
					FireCapture.INSTANCE.updateCamTitle();
				
				// Without camera support this is 0, but the camera columns of the row are written
				// empty.
				double temp = camTempSupported ? CamWorker.getCam().getTemperature() : 0;
				String focuserTemp = "";
				String focuserPos = "";
				if (settings.getFocuser() != null) {
					focuserTemp = settings.getFocuser().temperatureSupported() ? 
							GuiUtil.DEC_FORMAT_1D.format(settings.getFocuser().temperature()) : "";
					focuserPos = "" + settings.getFocuser().getPos();
				}
				// Row layout matches the header: time, camera °C, camera °F (C × 9/5 + 32, so 12.5
				// becomes 54.5), focuser temperature, focuser position; the focuser columns stay
				// empty when no focuser is configured.
				SB.append(DATE_FORMAT.format(new Date()) + ";" + (camTempSupported ? GuiUtil.DEC_FORMAT_1D.format(temp) : "")
					+ ";" + (camTempSupported ? GuiUtil.DEC_FORMAT_1D.format((temp * 9./5.) + 32.) : "") + ";" + focuserTemp + ";" + focuserPos + "\r\n");
				updateUI();
			}
		});
		timer.start();
	}

	public void writeTemperatureFile() {

		// Does nothing unless the log option from the options menu is on.
		if (!SystemSettings.getCurrent().saveSensorTempLogfile)
			return;

		// create log file
		final String date = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());

		// The file name carries the current date and minute; SB is left intact, so a later write
		// also contains every earlier row.
		FileUtil.write(settings.getFile("SensorTemp_" + date + ".csv"), SB.toString(), false);
	}

}
