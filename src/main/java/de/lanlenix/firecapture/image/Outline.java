/*
 * Forms a closed region from per-row left and right edge points. Left points go in top to bottom,
 * then right points bottom to top, so the polygon goes around the shape. Each added point updates
 * the bounding box and running sums for an integer centroid, and an Area copy of the polygon
 * supports union through add. translate moves the polygon and centroid and rebuilds the area.
 */
package de.lanlenix.firecapture.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("restriction")
public class Outline {
	public Area area;

	public Point centroid;
	public Point border = new Point();

	public Polygon polygon;
	
	/**
	 * Bounds start at the integer extremes, so the first point sets them; with no points they keep
	 * these values.
	 */
	int minX = Integer.MAX_VALUE;
	int minY = Integer.MAX_VALUE;
	int maxX = Integer.MIN_VALUE;
	int maxY = Integer.MIN_VALUE;

	int massX = 0;
	int massY = 0;
	int points = 0;	
	
	public Outline(List<Point> points1, List<Point> points2, Point border) {
		this();
		
		this.border = border;
		polygon = new Polygon();
		
		// This reverses the caller's list in place.
		Collections.reverse(points2);
		addPoints(points1);
		addPoints(points2);
		finish();
	}
	
	private void addPoints(List<Point> points) {
		for (int i = 0; i < points.size(); i++) {
			// Interior points take the mean x of themselves and their two neighbours: 10, 13, 19
			// gives a middle x of 14. Endpoints are kept as they are.
			if (i > 0 && i < points.size() - 1) {
				Point p = points.get(i);
				Point p1 = points.get(i - 1);
				Point p2 = points.get(i + 1);
				addPoint(new Point((p.x + p1.x + p2.x) / 3, p.y));
			} else {
				addPoint(points.get(i));
			}
		}
	}
	
	private void finish() {
		if (points == 0) {
			centroid = new Point();
		} else {
			// Integer division: sums of 7 over 2 points give 3.
			centroid = new Point(massX / points, massY / points);
		}
		area = new Area(polygon);
	}
	
	public Outline() {
	}

	private void addPoint(Point p) {
		polygon.addPoint(p.x, p.y);
		
		massX += p.x;
		massY += p.y;
		points++;
		
		if (p.x < minX) {
			minX = p.x;
		}
		
		if (p.x > maxX) {
			maxX = p.x;
		}

		if (p.y < minY) {
			minY = p.y;
		}
		
		if (p.y > maxY) {
			maxY = p.y;
		}
	}
	
	public Point getOffsetToBorder() {
		if (border == null) {
			return new Point();
		} else {
			// Adding this offset moves the minimum corner onto the border point.
			return new Point(border.x - minX, border.y - minY);
		}
	}
	
	public void translate(Point delta) {
		centroid.translate(delta.x, delta.y);
		polygon.translate(delta.x, delta.y);
		area = new Area(polygon);
	}
	
	public void add(Outline o) {
		// Centroids are averaged pairwise, so later outlines weigh more: 10 and 20 give 15, and
		// adding 30 then gives 22.
		centroid = new Point((centroid.x + o.centroid.x) / 2, (centroid.y + o.centroid.y) / 2);
		area.add(o.area);
	}
	
	/**
	 * area, polygon and centroid are copied, so the copy can be moved on its own.
	 */
	public Outline copy() {
		Outline o = new Outline();
		o.area = (Area) area.clone();
		o.polygon = polygon == null ? null : new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
		o.minX = minX;
		o.minY = minY;
		o.maxX = maxX;
		o.maxY = maxY;
		// border is shared with the copy, not duplicated.
		o.border = border;
		o.centroid = centroid == null ? null : new Point(centroid);
		return o;
	}
	
	public Dimension getSize() {
		Point b = border == null ? new Point() : border;
		// Bounding size plus the border on both sides: a span of 100 with border 30 gives 160.
		return new Dimension(maxX - minX + b.x * 2, maxY - minY + b.y * 2);
	}
}
