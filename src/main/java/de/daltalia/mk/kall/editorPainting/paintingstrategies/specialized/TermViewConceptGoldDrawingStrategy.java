/*
 * Outlines an annotation's text in the style's background colour and writes the value of a given
 * feature as a small label just past its right edge. Nothing is drawn for a zero-length annotation
 * or when no GC is supplied.
 */
package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class TermViewConceptGoldDrawingStrategy implements IAnnotationDrawingStrategy {

	private static final int FONTSIZE = 8;
	private StyleRange styleRange;
	private Feature featID;

	public TermViewConceptGoldDrawingStrategy(StyleRange rangeConceptGold, Feature featConceptIdGold) {
		styleRange = rangeConceptGold;
		featID = featConceptIdGold;
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {

		int length = anno.getEnd() - anno.getBegin();
		int offset = anno.getBegin();

		if (length == 0) {
			return;
		}

		// A null GC draws nothing; the temporary 7-point font exists only inside this branch and
		// is disposed before it ends.
		if (gc != null) {
			Rectangle bounds = widget.getTextBounds(offset, offset + (length - 1));

			gc.setForeground(styleRange.background);

			Font initialFont = widget.getFont();
			FontData[] fontData = initialFont.getFontData();
			for (int i = 0; i < fontData.length; ++i) {
				fontData[i].setHeight(FONTSIZE-1);
			}
			Font font = new Font(gc.getDevice(), fontData);
			gc.setFont(font);

			// The outline is shrunk by one pixel because SWT's drawRectangle covers width + 1 by
			// height + 1 pixels.
			int correctedHeight = ((bounds.height > 0) ? bounds.height - 1 : bounds.height);
			int correctedWidth = ((bounds.width > 0) ? bounds.width - 1 : bounds.width);
			gc.drawRectangle(bounds.x, bounds.y, correctedWidth, correctedHeight);

			String label = anno.getFeatureValueAsString(featID);
			if (label != null) {
				// The label starts at the right edge and is raised by one widget line height less
				// FONTSIZE, so it sits above the annotation.
				gc.drawString(label, bounds.x + bounds.width - 1,
						bounds.y - widget.getLineHeight() + FONTSIZE );
			}
			font.dispose();
		}

	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 19;
	}

}
