/*
 * Implements the annotation and warning drawing strategy interfaces. Four colours are held in
 * static fields shared by every instance, created on the current display by the first
 * construction. A static helper maps a line offset to a pixel height in proportion to the widget's
 * height.
 */
package de.daltalia.kalimachos.coref.paintingStrategies;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.drawingstrategies.IWarningDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class EditorWarningDrawingStrategy implements IAnnotationDrawingStrategy, IWarningDrawingStrategy {

	private static Color orange;
	private static Color blue;
	private static Color lightOrange;
	private static Color lightBlue;
	
	public EditorWarningDrawingStrategy() {
		// orange marks that all four colours exist; later constructions return early, so the
		// colours are allocated once per class. Display.getCurrent() is null off the UI thread, so
		// that first construction needs the UI thread.
		if (orange != null) {
			return;
		}
		orange = new Color(Display.getCurrent(), new RGB(247, 142, 5));
		lightOrange = new Color(Display.getCurrent(), new RGB(250, 186, 102));

		blue = new Color(Display.getCurrent(), new RGB(0, 0, 255));
		lightBlue = new Color(Display.getCurrent(), new RGB(144, 195, 212));
	}
	
	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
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
