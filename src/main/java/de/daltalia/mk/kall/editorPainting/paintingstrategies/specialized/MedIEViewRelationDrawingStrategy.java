package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws an IE relation as an arrow in the style's colour from the entity of the "from" feature to
 * the entity of the "to" feature, running LEVEL pixels above the text and labelled with the value
 * of the label feature. A relation from an entity to itself gets only its label.
 */
public class MedIEViewRelationDrawingStrategy implements IAnnotationDrawingStrategy {

	private static final int FONTSIZE = 7;

	/** how far above the entities' tops the arrow runs */
	private static final int LEVEL = 6;

	private StyleRange styleRange;
	private Feature from;
	private Feature to;
	private Feature label;

	public MedIEViewRelationDrawingStrategy(StyleRange range, Feature from, Feature to, Feature label) {
		this.styleRange = range;
		this.from = from;
		this.to = to;
		this.label = label;
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		AnnotationFS fromAnno = asAnnotation(from == null ? null : anno.getFeatureValue(from));
		AnnotationFS toAnno = asAnnotation(to == null ? null : anno.getFeatureValue(to));
		if (fromAnno == null || toAnno == null) {
			return;
		}
		List<Rectangle> fromContours = widget.getContours(fromAnno, gc);
		List<Rectangle> toContours = widget.getContours(toAnno, gc);
		if (fromContours.isEmpty() || toContours.isEmpty()) {
			// one end is scrolled out of view
			return;
		}
		gc.setForeground(styleRange.background);
		gc.setBackground(styleRange.background);

		// the arrow leaves the middle of the first line of "from" and ends at the middle of the
		// first line of "to"
		Rectangle f = fromContours.get(0);
		Rectangle t = toContours.get(0);
		Point start = new Point(f.x + f.width / 2, f.y);
		Point end = new Point(t.x + t.width / 2, t.y);
		int top = Math.min(start.y, end.y) - LEVEL;
		if (!fromAnno.equals(toAnno)) {
			gc.drawPolyline(new int[] { start.x, start.y, start.x, top, end.x, top, end.x, end.y });
			gc.fillPolygon(new int[] { end.x - 3, end.y - 4, end.x + 3, end.y - 4, end.x, end.y });
		}

		String text = label == null ? null : anno.getFeatureValueAsString(label);
		if (text != null) {
			FontData[] fontData = widget.getFont().getFontData();
			for (FontData fd : fontData) {
				fd.setHeight(FONTSIZE);
			}
			Font oldFont = gc.getFont();
			Font font = new Font(gc.getDevice(), fontData);
			gc.setFont(font);
			Point extent = gc.stringExtent(text);
			gc.drawString(text, (start.x + end.x) / 2 - extent.x / 2, top - extent.y, true);
			gc.setFont(oldFont);
			font.dispose();
		}
	}

	private static AnnotationFS asAnnotation(FeatureStructure fs) {
		return fs instanceof AnnotationFS ? (AnnotationFS) fs : null;
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 19;
	}
}
