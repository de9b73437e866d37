/*
 * Draws a connector as a thick, antialiased polyline through the points of the connector's AWT
 * polygon, with a small circle at the first point. Elements that are not connectors are left
 * untouched. draw converts the polygon into SWT's flat x,y array and restores the GC's line width
 * and foreground afterwards, so later drawing on the same GC is unaffected. measure returns the
 * widget bounds unchanged, so a repaint never moves or resizes a connector.
 */
package de.daltalia.mk.athen.nappi.ui.drawingstrategy;

import de.daltalia.mk.athen.nappi.ui.model.ANappiConnector;
import de.daltalia.mk.athen.nappi.ui.model.INappiPipelineElement;

import java.awt.Polygon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class NappiConnectorDrawingStrategy implements INappiUIDrawingStrategy {

	private Color colorFocusedBlue = new Color(Display.getCurrent(), new RGB(12,24,243));

	private static final int CONNECTOR_SIZE = 4;
	private static final int CONNECTOR_TRIANGLE_HEIGHT = 4;
	private static final int CONNECTOR_LINE_WIDTH = 3;

	@Override
	public void draw(INappiPipelineElement element, GC gc) {
		// Any other element type is silently ignored.
		if (element instanceof ANappiConnector) {

			ANappiConnector connector = (ANappiConnector) element;
			// Saved here and restored at the end, since focus may switch the foreground to blue.
			Color standardForeground = gc.getForeground();
			if (element.isFocused()) gc.setForeground(colorFocusedBlue);

			// set line width
			int oldLineWidht = gc.getLineWidth();
			gc.setLineWidth(CONNECTOR_LINE_WIDTH);
			gc.setAntialias(SWT.ON);

			// setPolygonShape must have been called with a polygon of at least one point, because
			// pointArray[0] and pointArray[1] are read below.
			Polygon shape = connector.getShape();

			// get points for swt framework polygon
			int[] pointArray = new int[shape.npoints*2];
			// Even indices take x and odd indices take y from point i/2. For example,
			// (10,20),(30,40) becomes {10,20,30,40}.
			for (int i = 0; i < pointArray.length; i++) {
				if (i%2 == 0) {
					pointArray[i] = shape.xpoints[i / 2];
				} else {
					pointArray[i] = shape.ypoints[i / 2];
				}
			}

			// draw starting point, centered on the first point
			gc.drawOval(pointArray[0]-CONNECTOR_SIZE/2, pointArray[1]-CONNECTOR_SIZE/2, CONNECTOR_SIZE, CONNECTOR_SIZE);

			// draw main line
			gc.drawPolyline(pointArray);

			// reset
	        gc.setLineWidth(oldLineWidht);
			gc.setForeground(standardForeground);

		}

	}

	private int[] determineArrowHeadCoordinates(int[] pointArray) {

		int[] arrowCoords = new int[6];

		arrowCoords[0] = pointArray[pointArray.length-2];
		arrowCoords[1] = pointArray[pointArray.length-1];

		return null;
	}


	@Override
	public void dispose() {
		colorFocusedBlue.dispose();
	}

	@Override
	public Rectangle measure(INappiPipelineElement element, GC gc) {
		return element.getComposite().getBounds();
	}

}
