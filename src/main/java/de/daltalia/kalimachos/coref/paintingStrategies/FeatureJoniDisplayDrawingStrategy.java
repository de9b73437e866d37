/*
 * Frames an annotation with a 3-pixel rectangle that encloses all its contour rectangles, and
 * writes the value of a configurable feature above that frame. The colour alternates between the
 * style's background and a brightened variant. Util_impl decides which by the parity of the
 * annotation's index among same-type annotations in the document. A 10-point font is set first.
 * Empty annotations and annotations without contours return before any drawing. The rest merge the
 * contours, draw the frame, restore the widget font and draw the label.
 */
package de.daltalia.kalimachos.coref.paintingStrategies;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class FeatureJoniDisplayDrawingStrategy implements IAnnotationDrawingStrategy {

	/**
	 * Base name of the feature whose value is written above the frame.
	 */
	String feature;
	private static final int FONTSIZE = 8;
	private static final int BRACKET_WIDTH = 5;

	StyleRange styleRange;
	private boolean useBrighterColor = false;
	/**
	 * Lighter variant of the style colour for odd-indexed annotations, built once in the
	 * constructor.
	 */
	private Color brightercolor;
	long timeOfLastReload;

	public FeatureJoniDisplayDrawingStrategy(StyleRange range, String feature) {
		this.styleRange = range;
		this.feature = feature;
		// Each channel is raised by 80 and capped at 255: a background of (200, 100, 30) gives
		// (255, 180, 110).
		this.brightercolor = new Color(Display.getCurrent(),
				new RGB(Math.min(styleRange.background.getRed() + 80, 255),
						Math.min(255, styleRange.background.getGreen() + 80),
						Math.min(255, styleRange.background.getBlue() + 80)));
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {

		int lineHeight = widget.getLineHeight();
		List<Rectangle> contours = widget.getContours(anno, gc);
		Font initialFont = widget.getFont();

		FontData[] fontData = initialFont.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setHeight(10);
		}

		Font font = new Font(gc.getDevice(), fontData);
		// The 10-point font is set before the early returns, so every exit path below resets the
		// widget font and disposes this one.
		gc.setFont(font);

		StyleRange styleRangeForAnno = new StyleRange();

		// alternate the color between consecutive annotations of the same type
		Util_impl util = new Util_impl(anno.getCAS());
		int typeIndex = util.getIndexOfTypeInDocument(anno);
		// Index 0 gets the base colour, 1 the brighter one, 2 the base again, so neighbours of one
		// type differ.
		if (typeIndex % 2 == 0) {
			styleRangeForAnno.background = styleRange.background;
			gc.setForeground(styleRangeForAnno.background);
		} else {
			styleRangeForAnno.background = brightercolor;
			gc.setForeground(brightercolor);
		}

		int topLeftX = Integer.MAX_VALUE;
		int topLeftY = Integer.MAX_VALUE;
		// Empty annotations and annotations without contours return after the colour is set and
		// the widget font is restored, but before anything is drawn.
		if (anno.getEnd() - anno.getBegin() == 0) {
			gc.setFont(initialFont);
			font.dispose();
			return;
		}
		if (contours.isEmpty()) {
			gc.setFont(initialFont);
			font.dispose();
			return;
		}
		// Merges the contours into one box: left and top take the minimum, width reaches the
		// furthest right edge, and height runs to the current rectangle's bottom. Contours
		// (50,20,100,15) and (10,35,60,15) give x 10, y 20, width 140, height 30.
		Rectangle bounds = contours.get(0);
		for (int i = 1; i < contours.size(); i++) {
			Rectangle current = contours.get(i);
			int tempRightX = current.x + current.width;
			int tempRightAct = bounds.x + bounds.width;
			bounds.x = Math.min(bounds.x, current.x);
			bounds.y = Math.min(bounds.y, current.y);
			int maxX = Math.max(tempRightAct, tempRightX);
			bounds.width = maxX - bounds.x;
			bounds.height = current.y + current.height - bounds.y;
		}
		// Padding of 4 pixels wide and 2 high turns the 140x30 example into a 144x32 frame.
		bounds.width = bounds.width + 4;
		bounds.height = bounds.height + 2;
		// The GC is shared, so its line width is saved and restored around the thick frame.
		int oldLineWidth = gc.getLineWidth();
		gc.setLineWidth(3);
		gc.drawRectangle(bounds);
		gc.setLineWidth(oldLineWidth);

		// The widget font goes back before the label, so the label is drawn in that font rather
		// than the 10-point one.
		gc.setFont(initialFont);
		font.dispose();
		topLeftX = bounds.x;
		topLeftY = bounds.y;
		// The label y is one line height above the frame's top, and drawFeatureString adds
		// FONTSIZE: a top of 100 with a line height of 20 draws at 88.
		drawFeatureString(anno, gc, lineHeight, topLeftX, topLeftY - widget.getLineHeight(), widget);
		useBrighterColor = !useBrighterColor;
	}

	private void drawFeatureString(AnnotationFS anno, GC gc, int lineHeight, int x, int y, ATHENEditorWidget widget) {

		// Types lacking the feature, and values that are null or blank after trimming, produce no
		// label.
		Feature featureType = anno.getType().getFeatureByBaseName(feature);
		if (featureType != null) {
			String featureValue = anno.getFeatureValueAsString(featureType);
			if (featureValue != null && featureValue.trim().length() > 0) {

				gc.drawString(anno.getFeatureValueAsString(featureType), x, y + FeatureJoniDisplayDrawingStrategy.FONTSIZE);
				y -= lineHeight + 1;
			}
		}

	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}

}
