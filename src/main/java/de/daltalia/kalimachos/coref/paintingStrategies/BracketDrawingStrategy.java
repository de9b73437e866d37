/*
 * Draws a bracket around an annotation's text, with the geometry delegated to EditorDrawingUtil.
 * The style range's background colour becomes the stroke colour. Only annotations of positive
 * length are drawn, and only when a GC is given.
 */
package de.daltalia.kalimachos.coref.paintingStrategies;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.editorPainting.util.EditorDrawingUtil;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;

public class BracketDrawingStrategy implements IAnnotationDrawingStrategy{

	private StyleRange styleRange;
	
	public BracketDrawingStrategy(StyleRange range) {
		this.styleRange = range;
	}
	
	@Override
	public void drawAnnotation(AnnotationFS annotation, ATHENEditorWidget textWidget, GC gc) {
		int length = annotation.getEnd() - annotation.getBegin();
		int start = annotation.getBegin();

		// Zero-length annotations and a null GC skip drawing entirely.
		if (length > 0 && gc != null) {
			// The bracket is stroked with the foreground, so the style's background colour is
			// copied into it.
			gc.setForeground(styleRange.background);
			EditorDrawingUtil.drawBracketAroundAnnotation(annotation, textWidget, gc, length, start);
		}

	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}

}
