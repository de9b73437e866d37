package de.daltalia.mk.img.editor.structs;

import java.awt.Polygon;

import org.apache.uima.cas.FeatureStructure;
import org.eclipse.swt.graphics.Point;

/**
 * A polygon shown on the image editor, as a flat point array (x0, y0, x1, y1, ...) in image
 * coordinates, together with the annotation it stands for (null when it stands for none).
 * Equality is identity, since the point array changes while the polygon is dragged.
 */
public class EditorPolygon {

	private int[] pointArray;
	private FeatureStructure annotation;

	public EditorPolygon(int[] pointArray, FeatureStructure annotation) {
		this.pointArray = pointArray;
		this.annotation = annotation;
	}

	public int[] getPointArray() {
		return pointArray;
	}

	public void setPointArray(int[] pointArray) {
		this.pointArray = pointArray;
	}

	/**
	 * True if the point (image coordinates) lies inside the polygon.
	 */
	public boolean contains(Point p) {
		Polygon polygon = new Polygon();
		for (int i = 0; i + 1 < pointArray.length; i += 2) {
			polygon.addPoint(pointArray[i], pointArray[i + 1]);
		}
		return polygon.contains(p.x, p.y);
	}
}
