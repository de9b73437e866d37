/*
 * Draws a small 8-point label at the right end of an annotation's span, showing a value reached
 * through two feature hops. The feature named by speaker points to another annotation, and that
 * annotation's feature named by id supplies the text. A one-line span is labelled at its end; a
 * taller, wrapped span is labelled after its last character. The pen colour is the StyleRange's
 * background, and the GC font is swapped for a smaller temporary copy, then restored and freed on
 * both the normal and the early out-of-range return.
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

public class DSSpeakerIDDrawingStrategy implements IAnnotationDrawingStrategy {

	String feature;

	private static final int FONTSIZE = 8;

	StyleRange styleRange;
	/**
	 * The feature named here must hold an AnnotationFS, because its value is cast.
	 */
	private String speaker;

	public DSSpeakerIDDrawingStrategy(StyleRange range, String id, String speaker) {
		this.styleRange = range;
		this.feature = id;
		this.speaker = speaker;
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		int length = anno.getEnd() - anno.getBegin();
		// Returns before any font is created, so nothing needs disposing.
		if (length == 0) {
			// may not draw an empty annotation
			return;
		}

		// get physical position in widget
		int lineHeight = widget.getLineHeight();
		// The first character's bounds serve as the height of one line; a span whose bounds are
		// taller wraps onto more lines.
		Rectangle standardBounds = widget.getTextBounds(0, 0);
		Rectangle bounds = widget.getTextBounds(anno.getBegin(), anno.getEnd() - 1);

		boolean multipleLines = false;
		// checks whether one or two lines have to be highlighted
		// later only one line is highlighted
		if (bounds.height > standardBounds.height) {
			multipleLines = true;
			for (int i = anno.getBegin(); i < anno.getEnd() - 1; i++) {
				Rectangle textBounds = widget.getTextBounds(anno.getBegin(), i);
				if (textBounds.height > standardBounds.height) {
					break;
				}
			}
		}

		// pen
		gc.setForeground(styleRange.background);

		// draw Annotation onto the image
		Font initialFont = widget.getFont();
		// getFontData returns copies, so setting height 8 leaves the widget font unchanged. The
		// caller's GC font is saved so it can be put back.
		FontData[] fontData = initialFont.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setHeight(FONTSIZE);
		}
		Font font = new Font(gc.getDevice(), fontData);
		Font previousFont = gc.getFont();
		gc.setFont(font);

		// bounds of the first line of the annotation
		int x = bounds.x + 1;
		// With y = bounds.y + lineHeight, the drawString below at y - lineHeight - 7 puts the
		// label's top 7 px above the span's line. Its x, bounds.x + 1 + bounds.width - 1, is the
		// span's right edge.
		int y = bounds.y + lineHeight;

		// if only one line has to be highlighted
		Feature speakerFeat;
		if (!multipleLines) {
			speakerFeat = anno.getType().getFeatureByBaseName(speaker);
			if (speakerFeat != null) {
				AnnotationFS speaker = (AnnotationFS) anno.getFeatureValue(speakerFeat);
				if (speaker != null) {
					Feature f = speaker.getType().getFeatureByBaseName(feature);
					String featureValueAsString = speaker.getFeatureValueAsString(f);
					if (featureValueAsString != null) {
						gc.drawString(featureValueAsString, x + bounds.width - 1, y - lineHeight - 7);
						y -= lineHeight + 1;
					}
				}
			}
		} else {
			// get bounds of second line
			Rectangle textBoundsSecondLine = null;
			// getTextBounds throws IllegalArgumentException for an offset outside the text; the
			// font is restored and freed before the early return.
			try {
				textBoundsSecondLine = widget.getTextBounds(anno.getEnd() - 1, anno.getEnd() - 1);
			} catch (IllegalArgumentException e1) {
				gc.setFont(previousFont);
				font.dispose();
				return;
			}

			// draw the text in line 2
			speakerFeat = anno.getType().getFeatureByBaseName(speaker);
			if (speakerFeat != null) {
				AnnotationFS speaker = (AnnotationFS) anno.getFeatureValue(speakerFeat);
				if (speaker != null) {
					Feature f = speaker.getType().getFeatureByBaseName(feature);
					// Nothing is drawn when the feature is missing or its value is null. Otherwise
					// the label starts at the last character's right edge, 7 px above its line.
					if (f != null && speaker.getFeatureValueAsString(f) != null) {
						gc.drawString(speaker.getFeatureValueAsString(f),
								textBoundsSecondLine.x + textBoundsSecondLine.width - 1, textBoundsSecondLine.y - 7);
						y -= lineHeight + 1;
					}
				}
			}
		}

		// The caller's font goes back before the temporary one is freed, so the GC is not left
		// holding a disposed font.
		gc.setFont(previousFont);
		font.dispose();
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 19;
	}

}
