/*
 * Paints an analysis-engine box and sizes it from the element name. measure keeps the widget's
 * position and height and sets the width from the name's text width. draw fills the element's
 * local bounds in orange, traces a three-pixel border, writes the name near the top left and rules
 * a three-pixel separator below it. The colors come from the current display when the strategy is
 * built and are released in dispose, which the owning element calls when its widget is disposed.
 */
package de.daltalia.mk.athen.nappi.ui.drawingstrategy;

import de.daltalia.mk.athen.nappi.ui.model.INappiPipelineElement;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class AnalysisEngineDrawingStrategy implements INappiUIDrawingStrategy {

	/**
	 * Padding added to the measured text width, and also the width below which the text width is
	 * replaced by DEFAULT_ENGINE_WIDTH.
	 */
	private static final int ENGINE_STRING_BUFFER = 10;

	private Color colorFocusedBlue = new Color(Display.getCurrent(), new RGB(12,24,243));
	private Color colorBorderRed;
	private Color colorUnSelectedOrange = new Color(Display.getCurrent(), new RGB(249,194,84));

	private static int DEFAULT_ENGINE_WIDTH = 100;
	private static int BORDER_WIDTH = 2;

	public AnalysisEngineDrawingStrategy() {
		this.colorBorderRed = new Color(Display.getCurrent(), new RGB(242,0,28));
	}


	@Override
	public void draw(INappiPipelineElement element, GC gc) {
		// draw filled rectangle
		gc.setBackground(colorUnSelectedOrange);
		// These bounds are in the widget's own coordinates (origin 0,0), whereas measure returns a
		// rectangle in parent coordinates.
		Rectangle engineBounds = element.getEngineBounds();
		gc.fillRectangle(engineBounds);

		// draw rectangle
		if (element.isFocused()) gc.setForeground(colorFocusedBlue);
		// i runs from 0 to BORDER_WIDTH, giving three one-pixel outlines, each inset by i on every
		// side; the -1 keeps the outermost one inside the fill, because drawRectangle covers
		// width+1 pixels.
		for (int i = 0; i <= BORDER_WIDTH; i++) {
			gc.drawRectangle(engineBounds.x + i, engineBounds.y + i, (engineBounds.width-i*2)-1, (engineBounds.height-i*2)-1);
		}

		// draw string
		gc.drawString(element.getElementName(), engineBounds.x+5, engineBounds.y + BORDER_WIDTH);

		// The separator starts one text height below the top, so a name 15 pixels high gives lines
		// at y+15 through y+17.
		int separatorOffset = gc.textExtent(element.getElementName()).y;

		// draw separator line
		for (int i = 0; i <= BORDER_WIDTH; i++) {
			gc.drawLine(engineBounds.x, engineBounds.y+separatorOffset + i,
					engineBounds.x + engineBounds.width, engineBounds.y+separatorOffset+i);
		}
	}

	@Override
	public void dispose() {
		this.colorFocusedBlue.dispose();
		this.colorUnSelectedOrange.dispose();
		this.colorBorderRed.dispose();
	}

	@Override
	public Rectangle measure(INappiPipelineElement element, GC gc) {

		Rectangle engineBounds = element.getComposite().getBounds();
		Point stringExtent = gc.stringExtent(element.getElementName());
		// A name narrower than 10 pixels gets a 100-pixel body, so the box is 110 wide; a 60-pixel
		// name gives a box 70 wide.
		if (stringExtent.x < ENGINE_STRING_BUFFER) stringExtent.x = DEFAULT_ENGINE_WIDTH;
		engineBounds.width = stringExtent.x + ENGINE_STRING_BUFFER;

		return engineBounds;
	}

}
