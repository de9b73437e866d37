/*
 * Draws an entity annotation as a box in the StyleRange's background colour. When the type has a
 * "Category" feature with a value, it also writes that value in a 7-point copy of the widget's
 * font at the right end of the last line's box.
 */
package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.editorPainting.util.EditorDrawingUtil;

import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws an IE entity (gold or system) as a box in the style's colour with its "Category" value
 * in a small font above the end of the box.
 */
public class MedIEViewEntityDrawingStrategy implements IAnnotationDrawingStrategy {

	private static final int FONTSIZE = 7;

	private StyleRange styleRange;

	public MedIEViewEntityDrawingStrategy(StyleRange range) {
		this.styleRange = range;
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		if (anno.getEnd() - anno.getBegin() == 0) {
			return;
		}
		List<Rectangle> contours = widget.getContours(anno, gc);
		// The widget gives one rectangle per visible line, so an annotation with no visible line
		// draws nothing.
		if (contours.isEmpty()) {
			return;
		}
		gc.setForeground(styleRange.background);
		EditorDrawingUtil.drawBoxAroundAnnotation(anno, widget, gc);

		Feature category = anno.getType().getFeatureByBaseName("Category");
		String label = category == null ? null : anno.getFeatureValueAsString(category);
		if (label != null) {
			FontData[] fontData = widget.getFont().getFontData();
			for (FontData fd : fontData) {
				fd.setHeight(FONTSIZE);
			}
			Font font = new Font(gc.getDevice(), fontData);
			Font oldFont = gc.getFont();
			gc.setFont(font);
			Rectangle last = contours.get(contours.size() - 1);
			// The label starts 1 pixel left of the box's right edge, and its top is raised by the
			// text height minus 2. For example, with last.y = 40 and a text height of 9, y = 33,
			// so the text ends 2 pixels below the box top.
			gc.drawString(label, last.x + last.width - 1, last.y - gc.stringExtent(label).y + 2, true);
			// The old font is restored before the new font is disposed, so the gc never keeps a
			// disposed font for later drawing.
			gc.setFont(oldFont);
			font.dispose();
		}
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 19;
	}
}
