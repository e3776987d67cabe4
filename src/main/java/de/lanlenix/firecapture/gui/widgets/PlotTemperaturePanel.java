/*
 * Draws temperature readings, taken one per logging interval from SystemSettings, as a line chart
 * on a fixed 0–60 °C scale or 0–140 °F. Two radio buttons switch the unit and repaint the chart.
 * startUpdate runs a Swing timer that repaints at the logging interval, so the chart follows the
 * shared list, which is held by reference. stopUpdate ends the timer. main shows the panel with
 * random demo data.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class PlotTemperaturePanel extends JPanel {

	private static final int MAX_SCORE = 20;
	private static final int PREF_W = 800;
	private static final int PREF_H = 650;
	private static final int BORDER_GAP = 30;
	private static final Color GRAPH_COLOR = Color.green;
	private static final Color GRAPH_POINT_COLOR = new Color(150, 50, 50, 180);
	private static final Stroke GRAPH_STROKE = new BasicStroke(3f);
	private static final int GRAPH_POINT_WIDTH = 2;
	private static final int Y_TICKS_COUNT = 10;
	private static final int X_TICKS_COUNT = 10;

	private List<Double> scores;
	private double min;
	private double max;

	private Timer timer;
	/**
	 * True for Celsius; both radio listeners set it from their own selection state.
	 */
	boolean useDegree = true;

	public PlotTemperaturePanel(List<Double> scores) {
		this.scores = scores;
		final ButtonGroup group = new ButtonGroup();
		final JRadioButton radioD = new JRadioButton("\u00B0C");
		radioD.setBounds(200, 10, 50, 20);
		radioD.setSelected(true);
		radioD.setFocusable(false);
		radioD.setBackground(Color.white);
		radioD.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				useDegree = radioD.isSelected();
				// updateUI reinstalls the look-and-feel delegate, which revalidates and repaints
				// the panel.
				updateUI();
			}
		});
		group.add(radioD);

		final JRadioButton radioF = new JRadioButton("\u00B0F");
		radioF.setBounds(250, 10, 50, 20);
		radioF.setFocusable(false);
		radioF.setBackground(Color.white);
		radioF.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				useDegree = !radioF.isSelected();
				updateUI();
			}
		});
		group.add(radioF);

		add(radioD);
		add(radioF);
	}

	/**
	 * paintComponent replaces these results with the fixed range right after calling this method.
	 */
	private void computeMinMax() {
		min = Double.MAX_VALUE;
		max = Double.MIN_VALUE;
		for (Double score : scores) {
			if (score.compareTo(min) < 0) {
				min = score;
			}
			if (score.compareTo(max) > 0) {
				max = score;
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		setBackground(Color.white);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		computeMinMax();
		// Only max is converted to Fahrenheit, giving 0 to 140 °F; min stays 0.
		min = 0d;
		max = 60d;
		if (!useDegree) {
			// Convert to F
			max = max * 1.8 + 32;
		}
		// One grid step is 6 °C, or 14 °F.
		double stepY = (max - min) / Y_TICKS_COUNT;
		// For example, a width of 800 with 16 readings gives 740 / 15 ≈ 49.3 px per reading.
		double xScale = ((double) getWidth() - 2 * BORDER_GAP)
				/ (scores.size() - 1);
		double yEff = getHeight() - 2 * BORDER_GAP;

		// Thins the data to about 50 points. For example, 120 readings give a step of 2 and 60
		// points, while fewer than 100 readings are all drawn.
		int stepSize = Math.max(1, scores.size() / 50);
		List<Point> graphPoints = new ArrayList<Point>();
		for (int i = 0; i < scores.size(); i += stepSize) {
			int x1 = (int) (i * xScale + BORDER_GAP);
			Double value = useDegree ? scores.get(i) : scores.get(i) * 1.8 + 32;
			// Values are scaled against max alone, since min is 0. For example, 30 °C with a plot
			// height of 590 lands at y = 590 − 295 + 30 = 325.
			int y1 = (int) (yEff - (value / max * yEff) + BORDER_GAP);
			graphPoints.add(new Point(x1, y1));
		}

		// create x and y axes
		g2.drawLine(BORDER_GAP, getHeight() - BORDER_GAP, BORDER_GAP,
				BORDER_GAP);
		g2.drawLine(BORDER_GAP, getHeight() - BORDER_GAP, getWidth()
				- BORDER_GAP, getHeight() - BORDER_GAP);

		for (int i = 0; i < Y_TICKS_COUNT; i++) {
			int x0 = BORDER_GAP;
			final int x1 = BORDER_GAP + 2;
			// Grid lines rise from the axis, and line i carries temperature (i + 1) × stepY. The
			// topmost line gets no label.
			int y0 = getHeight() - ((i + 1) * (getHeight() - BORDER_GAP * 2) / Y_TICKS_COUNT + BORDER_GAP);
			int y1 = y0;
			double temp = min + i * stepY + stepY;
			g2.setColor(Color.lightGray);
			g2.drawLine(x0, y0, getWidth() - BORDER_GAP, y1);
			g2.setColor(Color.black);
			if (i + 1 < Y_TICKS_COUNT)
				g2.drawString(
						(temp < 10 ? "    " : temp < 100 ? "  " : "") + (int) temp, x1 - 25, y1 + 5);
		}
		final String unit = useDegree ? "\u00B0C" : "\u00B0F";
		g2.drawString(unit, 10, 40);

		// Duration in seconds, since the interval is multiplied by 1000 as milliseconds in
		// startUpdate. For example, 120 readings every 10 s give 1200 s, which switches to minutes
		// at 2 per tick.
		final int duration = scores.size() * SystemSettings.getCurrent().getLogSensorTempEvery();
		final boolean useMinutes = duration > 600;
		final int secStep = (useMinutes ? duration / 60 : duration) / X_TICKS_COUNT;
		for (int i = 0; i < X_TICKS_COUNT; i++) {
			int x0 = (i + 1) * (getWidth() - BORDER_GAP * 2) / X_TICKS_COUNT + BORDER_GAP;
			int x1 = x0;
			int y0 = getHeight() - BORDER_GAP;
			final int y1 = y0 - 2;
			g2.setColor(Color.lightGray);
			g2.drawLine(x0, BORDER_GAP, x1, y1);
			g2.setColor(Color.black);
			// X labels appear only with more than 10 readings.
			if (scores.size() > 10) {
				if (i + 1 < X_TICKS_COUNT) {
					final int value = secStep * (i + 1);
					g2.drawString((value < 10 ? " " : "") + value, x0 - 7, y0 + 15);
				}
			}
		}
		g2.drawString(useMinutes ? "minutes" : "seconds", getWidth()
				- BORDER_GAP - 20, getHeight() - 15);

		Stroke oldStroke = g2.getStroke();
		g2.setColor(GRAPH_COLOR);
		g2.setStroke(new BasicStroke(2f));
		for (int i = 0; i < graphPoints.size() - 1; i++) {
			int x1 = graphPoints.get(i).x;
			int y1 = graphPoints.get(i).y;
			int x2 = graphPoints.get(i + 1).x;
			int y2 = graphPoints.get(i + 1).y;
			g2.drawLine(x1, y1, x2, y2);
		}

		// Prints the latest reading to the right of the last point, using the unit now selected.
		if (graphPoints.size() > 1) {
			final Point lastPoint = graphPoints.get(graphPoints.size() - 1);
			final Double value = useDegree ? scores.get(scores.size() - 1) : scores.get(scores.size() - 1) * 1.8 + 32;
			g2.drawString(GuiUtil.DEC_FORMAT_1.format(value), getWidth() - BORDER_GAP + 2, lastPoint.y);
		}
		
		g2.setStroke(oldStroke);
		g2.setColor(GRAPH_POINT_COLOR);
		// Marks each sampled point with a small dot over the line.
		for (int i = 0; i < graphPoints.size(); i++) {
			int x = graphPoints.get(i).x - GRAPH_POINT_WIDTH / 2;
			int y = graphPoints.get(i).y - GRAPH_POINT_WIDTH / 2;
			int ovalW = GRAPH_POINT_WIDTH;
			int ovalH = GRAPH_POINT_WIDTH;
			g2.fillOval(x, y, ovalW, ovalH);
		}
	}

	public void stopUpdate() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	public void startUpdate() {
		// Any running timer is replaced, so repeated calls leave only one running.
		int delay = SystemSettings.getCurrent().getLogSensorTempEvery() * 1000;
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		timer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateUI();
			}
		});
		timer.start();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(PREF_W, PREF_H);
	}

	private static void createAndShowGui() {
		List<Double> scores = new ArrayList<Double>();
		Random random = new Random();
		int maxDataPoints = 16;
		int maxScore = 20;
		for (int i = 0; i < maxDataPoints; i++) {
			scores.add((double) random.nextInt(maxScore));
		}
		PlotTemperaturePanel mainPanel = new PlotTemperaturePanel(scores);

		JFrame frame = new JFrame("DrawGraph");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(mainPanel);
		frame.pack();
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGui();
			}
		});
	}
}
