package de.daltalia.kalimachos.coref.paintingStrategies;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws an oval in the style's background colour around each line of the annotation.
 */
public class OvalDrawingStrategy implements IAnnotationDrawingStrategy {

	private StyleRange styleRange;

	public OvalDrawingStrategy(StyleRange range) {
		this.styleRange = range;
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		if (anno.getEnd() - anno.getBegin() == 0) {
			return;
		}
		gc.setForeground(styleRange.background);
		for (Rectangle r : widget.getContours(anno, gc)) {
			// 3 pixels of room left and right so the oval does not cut the first and last letter
			gc.drawOval(r.x - 3, r.y, r.width + 6, Math.max(0, r.height - 1));
		}
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}
}
