/*
 * Draws the same bracket as the plain bracket strategy, then writes the annotation's "MetaInfo"
 * feature value in a smaller font past the end of its text. The steps are: draw the bracket, fetch
 * the text rectangles, and derive an 8-point font from the widget font. That font is swapped into
 * the GC, the label is drawn, then the previous font is restored and the new one disposed.
 */
package de.daltalia.kalimachos.coref.paintingStrategies;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.editorPainting.util.EditorDrawingUtil;

import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class BracketParagraphDrawingStrategy implements IAnnotationDrawingStrategy{

	private StyleRange styleRange;

	public BracketParagraphDrawingStrategy(StyleRange range) {
		this.styleRange = range;
	}
	
	@Override
	public void drawAnnotation(AnnotationFS annotation, ATHENEditorWidget textWidget, GC gc) {
		
		int length = annotation.getEnd() - annotation.getBegin();
		int start = annotation.getBegin();

		// Zero-length annotations and a null GC draw nothing, neither bracket nor label.
		if (length > 0 && gc != null) {
			
			gc.setForeground(styleRange.background);
			EditorDrawingUtil.drawBracketAroundAnnotation(annotation, textWidget, gc, length, start);
			
			List<Rectangle> textBounds = EditorDrawingUtil.getTextBounds(annotation, textWidget);
			// Text without bounds gets only the bracket; the last rectangle anchors the label
			// because it holds the annotation's end.
			if (!textBounds.isEmpty()) {
				Rectangle lastRect = textBounds.get(textBounds.size() - 1);
								
				Font initialFont = textWidget.getFont();
				
				FontData[] fontData = initialFont.getFontData();
				// Every font data entry is set to height 8 so the label is smaller than the editor
				// text.
				for(int i = 0; i < fontData.length; i++) {
					fontData[i].setHeight(8);
				}
				
				Font font = new Font(gc.getDevice(), fontData);
				Font previousFont = gc.getFont();
				gc.setFont(font);
					
				// When the type has no MetaInfo feature, or its value is null, no label is drawn,
				// but the font is still restored and disposed.
				Feature metaInfoFeature = annotation.getType().getFeatureByBaseName("MetaInfo");
				if(metaInfoFeature != null) {
					String metaInfo = annotation.getFeatureValueAsString(metaInfoFeature);
					if (metaInfo != null) {
						// The label sits 15 pixels right of the last rectangle and 15 above its
						// top: a rectangle at x 100, width 40, y 60 puts it at (155, 45).
						gc.drawString(metaInfo, lastRect.x + lastRect.width + 15, lastRect.y - 15);
					}
				}
				
				// The previous font goes back on the GC before the new font is disposed, so the GC
				// never holds a disposed font.
				gc.setFont(previousFont);
				font.dispose();
			}
			
		}

	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}

	
}
