package de.daltalia.mk.img.editor.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Conversions between image coordinates and widget coordinates through an {@link AffineTransform},
 * and between point lists and flat point arrays (x0, y0, x1, y1, ...).
 */
public final class SWT2Dutil {

	private SWT2Dutil() {
	}

	/** Image point to widget point. */
	public static Point transformPoint(AffineTransform af, Point pt) {
		Point2D dest = af.transform(new Point2D.Double(pt.x, pt.y), null);
		return new Point((int) Math.floor(dest.getX()), (int) Math.floor(dest.getY()));
	}

	/** Widget point to image point. */
	public static Point inverseTransformPoint(AffineTransform af, Point pt) {
		try {
			Point2D dest = af.inverseTransform(new Point2D.Double(pt.x, pt.y), null);
			return new Point((int) Math.floor(dest.getX()), (int) Math.floor(dest.getY()));
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
			return new Point(0, 0);
		}
	}

	/** Image rectangle to widget rectangle. */
	public static Rectangle transformRect(AffineTransform af, Rectangle src) {
		Point topLeft = transformPoint(af, new Point(src.x, src.y));
		Point bottomRight = transformPoint(af, new Point(src.x + src.width, src.y + src.height));
		return absRect(topLeft, bottomRight);
	}

	/** Widget rectangle to image rectangle. */
	public static Rectangle inverseTransformRect(AffineTransform af, Rectangle src) {
		Point topLeft = inverseTransformPoint(af, new Point(src.x, src.y));
		Point bottomRight = inverseTransformPoint(af, new Point(src.x + src.width, src.y + src.height));
		return absRect(topLeft, bottomRight);
	}

	private static Rectangle absRect(Point a, Point b) {
		int x = Math.min(a.x, b.x);
		int y = Math.min(a.y, b.y);
		return new Rectangle(x, y, Math.abs(b.x - a.x), Math.abs(b.y - a.y));
	}

	/** Transforms every point of a flat point array; returns a new array. */
	public static int[] transform(AffineTransform af, int[] pointArray) {
		int[] result = new int[pointArray.length];
		for (int i = 0; i + 1 < pointArray.length; i += 2) {
			Point p = transformPoint(af, new Point(pointArray[i], pointArray[i + 1]));
			result[i] = p.x;
			result[i + 1] = p.y;
		}
		return result;
	}

	/** True if the two points are at most radius apart. */
	public static boolean pointOverlaps(Point a, Point b, int radius) {
		long dx = a.x - b.x;
		long dy = a.y - b.y;
		return dx * dx + dy * dy <= (long) radius * radius;
	}

	/**
	 * Flattens the points of a drawn polygon. A closed drawing ends with its first point again,
	 * which the polygon does not need twice.
	 */
	public static int[] polygonDrawingPointsToPointArray(List<Point> points) {
		int n = points.size();
		if (n > 1 && points.get(0).equals(points.get(n - 1))) {
			n--;
		}
		return pointsToPointArray(points.subList(0, n));
	}

	/** Flattens the points into (x0, y0, x1, y1, ...). */
	public static int[] pointsToPointArray(List<Point> points) {
		int[] result = new int[points.size() * 2];
		int i = 0;
		for (Point p : points) {
			result[i++] = p.x;
			result[i++] = p.y;
		}
		return result;
	}

	/** New points from a flat point array. */
	public static List<Point> pointArrayToPoints(int[] pointArray) {
		List<Point> points = new ArrayList<Point>();
		for (int i = 0; i + 1 < pointArray.length; i += 2) {
			points.add(new Point(pointArray[i], pointArray[i + 1]));
		}
		return points;
	}

	/**
	 * Shifts all points by delta; the shift is cut so that the polygon stays inside bounds.
	 * Returns a new array.
	 */
	public static int[] translateAndRespectBounds(int[] pointArray, Point delta, Rectangle bounds) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i + 1 < pointArray.length; i += 2) {
			minX = Math.min(minX, pointArray[i]);
			maxX = Math.max(maxX, pointArray[i]);
			minY = Math.min(minY, pointArray[i + 1]);
			maxY = Math.max(maxY, pointArray[i + 1]);
		}
		int dx = delta.x;
		int dy = delta.y;
		if (minX + dx < bounds.x) {
			dx = bounds.x - minX;
		} else if (maxX + dx > bounds.x + bounds.width) {
			dx = bounds.x + bounds.width - maxX;
		}
		if (minY + dy < bounds.y) {
			dy = bounds.y - minY;
		} else if (maxY + dy > bounds.y + bounds.height) {
			dy = bounds.y + bounds.height - maxY;
		}
		int[] result = new int[pointArray.length];
		for (int i = 0; i + 1 < pointArray.length; i += 2) {
			result[i] = pointArray[i] + dx;
			result[i + 1] = pointArray[i + 1] + dy;
		}
		return result;
	}
}
