/*
 * Draws one annotation with one DrawingStruct by handing it to a drawer chosen from the struct's
 * drawing type. In the ALL_SAME_DIFFER modes it first writes the color for the feature's value
 * into the struct's base color, where it stays until the next such annotation. The GC's
 * foreground, background and font are saved before drawing and restored after, so a drawer can
 * change them without affecting what is drawn next.
 */
package de.daltalia.mk.kall.drawingstrategies.generic.struct;

import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.drawingstrategies.generic.DrawingTypeStrategyFactory;
import de.daltalia.mk.kall.drawingstrategies.generic.IFeatureValueDrawingStrategy;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;

public class FeatureValueDrawingStategy
{
	private DrawingStruct drawingStruct;
	private Feature feature;
	private String value;

	public FeatureValueDrawingStategy(Feature f, String val, DrawingStruct ds)
	{
		this.drawingStruct = ds;

		// The field is set before this check, but a null struct still fails construction, so
		// drawingStruct is non-null afterwards.
		if (ds == null)
		{
			throw new IllegalArgumentException("Drawing struct needs to be instantiated");
		}

		this.feature = f;
		this.value = val;
	}



	public String getValue()
	{
		return value;
	}



	public void setValue(String value)
	{
		this.value = value;
	}



	public Feature getFeature()
	{
		return feature;
	}

	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc)
	{
		// Missing inputs skip drawing without an error.
		if (anno == null || widget == null || gc == null)
			return;

		EDrawingType drawingType = drawingStruct.getDrawingType();

		// Get specific drawer based on drawing type

		IFeatureValueDrawingStrategy ds = DrawingTypeStrategyFactory
				.createFeatureValueDrawingStrategy(drawingType);

		// Saved so that changes the drawer makes to the GC do not carry over to the next
		// annotation.
		Color foreground = gc.getForeground();
		Color background = gc.getBackground();

		Font font = gc.getFont();

		// This needs a feature, so a strategy built with a null feature keeps its base colors.
		if (feature != null && (drawingStruct.getFancyDrawingType() == EFancyDrawingType.ALL_SAME_DIFFER_BG
				|| drawingStruct
					.getFancyDrawingType() == EFancyDrawingType.ALL_SAME_DIFFER_FG))
		{
			// Example: values "A", "B", "A" drawn in that order get step 1, step 2, then step 1
			// again from the seed color.
			String value = anno.getFeatureValueAsString(feature);

			if (value != null)
			{

				// Which color a value gets depends on the order the annotations are drawn
				if (drawingStruct
						.getFancyDrawingType() == EFancyDrawingType.ALL_SAME_DIFFER_BG)
				{
					// Overwrites the base color, which the drawer then reads through the struct.
					drawingStruct.setBackGroundColor(
							drawingStruct.getSameValueAllDifferColor(value, DrawingStruct.BACKGROUND));
				}

				if (drawingStruct
						.getFancyDrawingType() == EFancyDrawingType.ALL_SAME_DIFFER_FG)
				{
					drawingStruct.setForeGroundColor(
							drawingStruct.getSameValueAllDifferColor(value, DrawingStruct.FOREGROUND));
				}

			}
		}


		ds.drawAnnotation(anno, widget, gc, drawingStruct, feature);

		gc.setForeground(foreground);
		gc.setBackground(background);
		gc.setFont(font);
	}

	public void annotationDrawingComplete()
	{
		this.drawingStruct.annotationDrawingComplete();
	}

	/**
	 * A null color leaves that side as it is.
	 */
	public void changeColor(Color bg, Color fg)
	{
		if (this.drawingStruct != null)
		{
			if (fg != null)
				drawingStruct.setForeGroundColor(fg.getRGBA());
			if (bg != null)
				drawingStruct.setBackGroundColor(bg.getRGBA());
		}
	}


}
