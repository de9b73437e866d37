/*
 * Paints a document-reader box. measure derives the width from the element name, and draw then
 * fills, outlines and divides the box on whatever GC it is given. dispose releases both colors.
 */
package de.daltalia.mk.athen.nappi.ui.drawingstrategy;

import de.daltalia.mk.athen.nappi.ui.model.INappiPipelineElement;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Same layout as the analysis engine box, but with a green fill and a focused border in
 * colorBorderRed. Colors need the current display, so construct this on the UI thread.
 */
public class DocumentReaderDrawingStrategy implements INappiUIDrawingStrategy{

	/**
	 * Padding added to the text width, and also the cut-off under which DEFAULT_ENGINE_WIDTH is
	 * used as the text width.
	 */
	private static final int ENGINE_STRING_BUFFER = 10;

	private Color colorBorderRed;
	private Color colorUnSelectedGreen = new Color(Display.getCurrent(), new RGB(24,200,24));

	private static int DEFAULT_ENGINE_WIDTH = 100;
	private static int BORDER_WIDTH = 2;

	public DocumentReaderDrawingStrategy() {
		this.colorBorderRed = new Color(Display.getCurrent(), new RGB(242,0,28));
	}


	@Override
	public void draw(INappiPipelineElement element, GC gc) {
		// draw filled rectangle
		gc.setBackground(colorUnSelectedGreen);
		// This is the local rectangle (origin 0,0) that the element computes from its own bounds,
		// so the fill covers the whole widget.
		Rectangle engineBounds = element.getEngineBounds();
		gc.fillRectangle(engineBounds);

		// draw rectangle
		if (element.isFocused()) gc.setForeground(colorBorderRed);
		// When the element is not focused, the outline uses the GC's existing foreground. Each of
		// the three passes shrinks the rectangle by two pixels in width and height.
		for (int i = 0; i <= BORDER_WIDTH; i++) {
			gc.drawRectangle(engineBounds.x + i, engineBounds.y + i, (engineBounds.width-i*2)-1, (engineBounds.height-i*2)-1);
		}

		// draw string
		gc.drawString(element.getElementName(), engineBounds.x+5, engineBounds.y + BORDER_WIDTH);

		// The name's text height positions the separator. A 14-pixel text height gives rules at
		// y+14 through y+16.
		int separatorOffset = gc.textExtent(element.getElementName()).y;

		// draw separator line
		for (int i = 0; i <= BORDER_WIDTH; i++) {
			gc.drawLine(engineBounds.x, engineBounds.y+separatorOffset + i,
					engineBounds.x + engineBounds.width, engineBounds.y+separatorOffset+i);
		}
	}

	@Override
	public void dispose() {
		this.colorUnSelectedGreen.dispose();
		this.colorBorderRed.dispose();
	}

	@Override
	public Rectangle measure(INappiPipelineElement element, GC gc) {

		// Only the width is replaced; x, y and height stay as the widget currently has them.
		Rectangle engineBounds = element.getComposite().getBounds();
		Point stringExtent = gc.stringExtent(element.getElementName());
		// A 6-pixel name becomes 100 + 10 = 110 wide; a 40-pixel name becomes 50.
		if (stringExtent.x < ENGINE_STRING_BUFFER) stringExtent.x = DEFAULT_ENGINE_WIDTH;
		engineBounds.width = stringExtent.x + ENGINE_STRING_BUFFER;

		return engineBounds;
	}

}
