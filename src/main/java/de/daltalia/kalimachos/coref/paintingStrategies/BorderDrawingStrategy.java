/*
 * Draws a small marker box near the widget's left edge whose top and bottom map the annotation's
 * first and last characters proportionally onto the widget's height. Vertical offsets are measured
 * from the first character of the text, then scaled by lineToPixel. The box is outlined in blue
 * and filled light blue, with both colours created and disposed on each call.
 */
package de.daltalia.kalimachos.coref.paintingStrategies;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.drawingstrategies.IBorderDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class BorderDrawingStrategy implements IAnnotationDrawingStrategy,
	IBorderDrawingStrategy {

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		Color blue = new Color(Display.getCurrent(), new RGB(0, 0, 255));
		Color lightBlue = new Color(Display.getCurrent(), new RGB(144, 195, 212));

		Rectangle textBounds = widget.getTextBounds(0, 1);
		// Offsets are pixel distances from the text's first character; Math.abs keeps them
		// non-negative whichever y is larger.
		int lineTop = Math.abs(widget.getTextBounds(anno.getBegin(), anno.getBegin() + 1).y - textBounds.y);
		int lineBottom = Math.abs(widget.getTextBounds(anno.getEnd() - 1, anno.getEnd()).y - textBounds.y);

		//calc line count
		Rectangle lastBounds = widget.getTextBounds(widget.getText().length() - 2, widget.getText().length() - 1);
		// Total vertical extent of the text: a first y of -40 and a last y of 360 give lineCnt
		// 400.
		int lineCnt = Math.abs(textBounds.y) + Math.abs(lastBounds.y);

		//calculate y-coordinates of the box
		int topPixel = lineToPixel(widget.getBounds().height, lineTop, lineCnt);
		int bottomPixel = lineToPixel(widget.getBounds().height, lineBottom, lineCnt);
		gc.setForeground(blue);
		gc.setBackground(lightBlue);
		// An annotation on a single line maps both edges to the same pixel, so the box grows 3
		// pixels each way to stay visible.
		if(bottomPixel == topPixel) {
			bottomPixel += 3;
			topPixel -= 3;
		}
		// The outline starts 2 pixels below topPixel at x 5; the fill below is inset by 1 pixel so
		// it sits inside the outline.
		gc.drawRectangle(5, topPixel + 2, 6, bottomPixel - topPixel - 2);
		gc.fillRectangle(new Rectangle(6, topPixel + 1 + 2, 5, bottomPixel - topPixel -1 - 2));
		
		// The colours are allocated per call, so they are released here once drawing is finished.
		blue.dispose();
		lightBlue.dispose();
	}

	// may only be used to determine y coordinates of box, as x-coordinate information is lost
	static public int lineToPixel(int height, int line, int lineCnt) {
		double frac = (line + 0.0)/(lineCnt*1.0);
		double pixel = height*frac;
		return (int) pixel;
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}

}
