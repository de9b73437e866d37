package de.daltalia.kalimachos.coref.paintingStrategies;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.util.Collections;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;

/**
 * Shows the annotation's text in italics. Nothing is painted beneath the text; the italic font
 * is handed to the widget as the annotation's style range.
 */
public class ItalicDrawingStrategy implements IAnnotationDrawingStrategy {

	private StyleRange styleRange;

	/** the widget font in italics, made once per widget font */
	private Font italicFont;

	public ItalicDrawingStrategy(StyleRange range) {
		this.styleRange = range;
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
	}

	@Override
	public List<StyleRange> determineStyleRanges(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		Font widgetFont = widget.getFont();
		FontData[] fontData = widgetFont.getFontData();
		for (FontData fd : fontData) {
			fd.setStyle(fd.getStyle() | SWT.ITALIC);
		}
		if (italicFont == null || italicFont.isDisposed()
				|| !italicFont.getFontData()[0].getName().equals(fontData[0].getName())
				|| italicFont.getFontData()[0].getHeight() != fontData[0].getHeight()) {
			if (italicFont != null) {
				italicFont.dispose();
			}
			italicFont = new Font(gc.getDevice(), fontData);
		}
		StyleRange range = new StyleRange(anno.getBegin(), anno.getEnd() - anno.getBegin(), styleRange.foreground,
				styleRange.background, SWT.ITALIC);
		range.font = italicFont;
		return Collections.singletonList(range);
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}
}
