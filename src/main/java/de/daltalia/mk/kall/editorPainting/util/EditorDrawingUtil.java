package de.daltalia.mk.kall.editorPainting.util;

import de.daltalia.mk.athen.textwidget.struct.EditorLine;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Drawing helpers for annotation drawing strategies, built on the contours the
 * {@link ATHENEditorWidget} gives for an annotation (one rectangle per visible line).
 */
public class EditorDrawingUtil {

	/** Length of the horizontal ends of a bracket. */
	private static final int BRACKET_WIDTH = 4;

	/**
	 * Draws an opening bracket before the first character and a closing bracket after the last
	 * character of the span [start, start + length) in the gc's foreground colour. A bracket end
	 * lying on a line scrolled out of view is not drawn.
	 */
	public static void drawBracketAroundAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc, int length,
			int start) {
		List<Rectangle> contours = widget.getContours(anno, gc);
		if (contours.isEmpty()) {
			return;
		}
		EditorLine firstLine = widget.getLineForCharoffset(start);
		if (firstLine != null && firstLine.isVisible()) {
			Rectangle r = contours.get(0);
			int bottom = r.y + r.height - 1;
			gc.drawLine(r.x, r.y, r.x, bottom);
			gc.drawLine(r.x, r.y, r.x + BRACKET_WIDTH, r.y);
			gc.drawLine(r.x, bottom, r.x + BRACKET_WIDTH, bottom);
		}
		EditorLine lastLine = widget.getLineForCharoffset(start + length - 1);
		if (lastLine != null && lastLine.isVisible()) {
			Rectangle r = contours.get(contours.size() - 1);
			int right = r.x + r.width;
			int bottom = r.y + r.height - 1;
			gc.drawLine(right, r.y, right, bottom);
			gc.drawLine(right - BRACKET_WIDTH, r.y, right, r.y);
			gc.drawLine(right - BRACKET_WIDTH, bottom, right, bottom);
		}
	}

	/**
	 * Returns the contours of the annotation in the widget: one rectangle per visible line it
	 * covers, measured with the widget's font.
	 */
	public static List<Rectangle> getTextBounds(AnnotationFS anno, ATHENEditorWidget widget) {
		GC gc = new GC(widget);
		gc.setFont(widget.getFont());
		try {
			return widget.getContours(anno, gc);
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Draws a box in the gc's foreground colour around each contour of the annotation.
	 */
	public static void drawBoxAroundAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		for (Rectangle r : widget.getContours(anno, gc)) {
			// drawRectangle covers width + 1 by height + 1 pixels, so 1 is taken off.
			gc.drawRectangle(r.x, r.y, Math.max(0, r.width - 1), Math.max(0, r.height - 1));
		}
	}

	/**
	 * Fills each contour of the annotation with the gc's background colour.
	 */
	public static void fillBackgroundOfAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		for (Rectangle r : widget.getContours(anno, gc)) {
			gc.fillRectangle(r);
		}
	}
}
