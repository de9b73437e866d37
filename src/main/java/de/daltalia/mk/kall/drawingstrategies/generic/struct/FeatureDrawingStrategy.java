/*
 * Chooses which FeatureValueDrawingStategy draws an annotation. It compares the string value of
 * one feature with each strategy's value, and the first match wins. If nothing matches, the
 * default draws; with no feature, only the default draws. annotationDrawingComplete passes on to
 * every value strategy and the default, while changeColor only recolors the default.
 */
package de.daltalia.mk.kall.drawingstrategies.generic.struct;

import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.util.Arrays;
import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public class FeatureDrawingStrategy
{
	private List<FeatureValueDrawingStategy> featureValueDrawingStructs;
	private FeatureValueDrawingStategy defaultDrawingStrategy;
	private Feature feature;

	public FeatureDrawingStrategy(Feature f, FeatureValueDrawingStategy defaultDrawingStruct,
			FeatureValueDrawingStategy... featureValueDrawingStructs)
	{
		this.feature = f;

		// Since the default must exist and is set only here, the later null checks on it always
		// pass.
		if (defaultDrawingStruct == null)
		{
			throw new IllegalArgumentException("Each style needs a default drawingstyle");
		}
		if(featureValueDrawingStructs != null)
		{
			// Arrays.asList gives a fixed-size list backed by the varargs array.
			this.featureValueDrawingStructs = Arrays.asList(featureValueDrawingStructs);
		}

		this.defaultDrawingStrategy = defaultDrawingStruct;
	}

	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc)
	{

		// If we dont have a feature, we can only handle default drawing
		if (feature == null)
		{
			defaultDrawingStrategy.drawAnnotation(anno, widget, gc);
		}

		// A feature whose range is not primitive gets no drawing at all, not even from the
		// default.
		if (feature != null && feature.getRange().isPrimitive())
		{
			String featVal = anno.getFeatureValueAsString(feature);

			boolean wasDrawn = false;

			for (FeatureValueDrawingStategy valueDS : featureValueDrawingStructs)
			{
				// A null feature value matches no entry, so it falls through to the default.
				if (valueDS.getValue().equals(featVal))
				{
					valueDS.drawAnnotation(anno, widget, gc);
					wasDrawn = true;
					break;
				}
			}

			if(!wasDrawn && defaultDrawingStrategy != null)
				defaultDrawingStrategy.drawAnnotation(anno, widget, gc);
		} 
	}

	public Feature getFeature()
	{
		return feature;
	}

	public void annotationDrawingComplete()
	{
		if(featureValueDrawingStructs != null)
		{
			for (FeatureValueDrawingStategy fvds : featureValueDrawingStructs)
			{
				fvds.annotationDrawingComplete();
			}
		}
		
		if(defaultDrawingStrategy != null)
			defaultDrawingStrategy.annotationDrawingComplete();
	}

	public void changeColor(Color bg, Color fg)
	{
		// Only the default drawing style changes its colors

		if (defaultDrawingStrategy != null)
		{

			defaultDrawingStrategy.changeColor(bg, fg);
		}
	}


}
