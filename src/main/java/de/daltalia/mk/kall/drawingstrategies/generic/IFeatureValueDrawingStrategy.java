package de.daltalia.mk.kall.drawingstrategies.generic;

import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.drawingstrategies.generic.struct.DrawingStruct;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.GC;

/**
 * Draws one annotation in the way of one {@link de.daltalia.mk.kall.drawingstrategies.generic.struct.EDrawingType},
 * with the colours and position of the given {@link DrawingStruct}. The feature is the one whose
 * value is drawn, or null for the annotation's span.
 */
public interface IFeatureValueDrawingStrategy {

	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc, DrawingStruct drawingStruct,
			Feature feature);
}
