/*
 * Draws annotations whose type equals the configured one; other types are ignored. The span
 * strategy draws first, then each feature strategy in constructor order. annotationDrawingComplete
 * passes on to every feature strategy and then the span, while changeColor only recolors the
 * span's default.
 */
package de.daltalia.mk.kall.drawingstrategies.generic.struct;

import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.util.Arrays;
import java.util.List;

import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public class TypeDrawingStrategy
{
	private List<FeatureDrawingStrategy> featureDrawingStructs;
	private FeatureDrawingStrategy spanDrawingStruct;
	private Type type;

	public TypeDrawingStrategy(Type type, FeatureDrawingStrategy spanDrawingStrategy,
			FeatureDrawingStrategy... featureDrawingStructs)
	{
		// A varargs call with no feature strategies passes an empty array, not null, so this only
		// trips when null is passed on purpose.
		if (spanDrawingStrategy == null && featureDrawingStructs == null)
			throw new IllegalArgumentException("Can not draw this, since everything is null");

		if (type == null)
			throw new IllegalArgumentException("No type specificied! Would not draw anything");

		if (featureDrawingStructs != null)
		{
			// Only the span may lack a feature, because a FeatureDrawingStrategy without one draws
			// only its default.
			for (FeatureDrawingStrategy fds : featureDrawingStructs)
			{
				// Non null features need be drawn, only span can be drawn as feature with value
				// null
				if (fds.getFeature() == null)
					throw new IllegalArgumentException(
							"Feature to draw was null, but this is only allowed for the span!!");
			}
		}

		this.type = type;
		this.spanDrawingStruct = spanDrawingStrategy;

		if (featureDrawingStructs != null)
			this.featureDrawingStructs = Arrays.asList(featureDrawingStructs);
	}

	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc)
	{

		// Actually we do not need to draw, become we do not have this type!

		if (!anno.getType().equals(this.type))
		{
			return;
		}

		// Draw the span first

		if (spanDrawingStruct != null)
		{
			// The span goes first so that feature drawings on the same GC land on top of it.
			spanDrawingStruct.drawAnnotation(anno, widget, gc);
		}

		// Draw the features then

		if (this.featureDrawingStructs != null)
		{
			for (FeatureDrawingStrategy featureDrawingStruct : this.featureDrawingStructs)
			{

				// We have features to draw!!
				{


					if (featureDrawingStruct != null)
					{
						featureDrawingStruct.drawAnnotation(anno, widget, gc);

					}
				}

			}
		}


	}

	public void annotationDrawingComplete()
	{
		if (this.featureDrawingStructs != null)
		{
			for (FeatureDrawingStrategy fds : this.featureDrawingStructs)
			{
				fds.annotationDrawingComplete();
			}
		}

		if (this.spanDrawingStruct != null)
		{
			spanDrawingStruct.annotationDrawingComplete();
		}
	}

	public void changeColor(Color bg, Color fg)
	{
		// Feature strategies keep their own colors.
		if (this.spanDrawingStruct != null)
		{
			spanDrawingStruct.changeColor(bg, fg);
		}
	}


}
