/*
 * Paints an annotation as filled rectangles over the contours that the widget reports for it, in
 * the style range's background colour. It also offers the widget a style range with that colour
 * over the annotation's span. The style range is the only state; each call reads it, and the
 * setter can replace it between draws.
 */
package de.daltalia.kalimachos.coref.paintingStrategies;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.util.Collections;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class BackgroundGCDrawingStrategy implements IAnnotationDrawingStrategy{

	private StyleRange styleRange;
	
	public BackgroundGCDrawingStrategy(StyleRange range) {
		this.styleRange = range;
	}

	public StyleRange getStyleRange() {
		return styleRange;
	}
	
	public void setStyleRange(StyleRange range) {
		this.styleRange = range;
	}
	
	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		// The GC is passed in and shared, so its background is saved here and put back after
		// filling.
		Color tmp = gc.getBackground();
		gc.setBackground(styleRange.background);
		List<Rectangle> textBounds = widget.getContours(anno, gc);
		for(int i = 0; i < textBounds.size(); i++) {
			Rectangle actualRect = textBounds.get(i);
			gc.fillRectangle(actualRect);
		}
		
		// restore the previous background
		gc.setBackground(tmp);
	}

	@Override
	public List<StyleRange> determineStyleRanges(AnnotationFS anno, ATHENEditorWidget widget, GC gc){
		// The length is end minus begin, so begin 10 and end 15 give a 5-character range from
		// offset 10; the foreground stays the GC's current colour.
		return Collections.singletonList(new StyleRange(anno.getBegin(),anno.getEnd() - anno.getBegin(),
				gc.getForeground(),styleRange.background));
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}

}
