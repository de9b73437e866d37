package de.daltalia.mk.img.editor.widget;

import de.daltalia.mk.img.editor.structs.EditorPolygon;
import de.daltalia.mk.img.editor.util.SWT2Dutil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The main {@link PaintListener} of the {@link ImageEditorWidget}. All visual elements (e.g. new polygons, drawing mouse selection points)
 * are painted and drawn by this listener.
 *
 */
public class ImageEditorWidgetPaintListener implements PaintListener {

	/**
	 * Alpha values use the GC range 0 (invisible) to 255 (opaque).
	 */
	private static final int ALPHA_SELECTION_TRANSPARENT = 150;

	private static final int ALPHA_VERY_TRANSPARENT = 50;
	
	private static final int ALPHA_OPAQUE = 255;
	
	/**
	 * Off-screen buffer on which the image and the polygons are drawn before it is
	 * copied onto the widget. 
	 */
	private Image screenImage;
	
	/**
	 * The {@link ImageEditorWidget} that makes use of this {@link ImageEditorWidgetPaintListener}.
	 */
	private ImageEditorWidget editor;

	@Override
	public void paintControl(PaintEvent event) {
		if(!(event.getSource() instanceof ImageEditorWidget)){
			return;
		}
		
		// editor is reassigned on each paint, and the drawing helpers read it, so this must
		// precede paint.
		this.editor = (ImageEditorWidget) event.getSource();
		this.paint(event.gc, editor);
	}

	private void paint(GC gc, ImageEditorWidget editor) {
		Rectangle clientRect = editor.getClientArea();
		if (editor.getOriginalImage() != null) {
			// get the rectangle of the current view port
			Rectangle imageRect = SWT2Dutil.inverseTransformRect(editor.getTranform(), clientRect);
			// The inverse-transformed view rectangle is widened by 2 image pixels so edge pixels
			// cut by rounding are still drawn. The intersection keeps the source rectangle inside
			// the image.
			int gap = 2;
			imageRect.x -= gap;
			imageRect.y -= gap;
			imageRect.width += 2*gap;
			imageRect.height += 2*gap;
			Rectangle imageBound = editor.getOriginalImage().getBounds();
			imageRect = imageRect.intersection(imageBound);			
			Rectangle destRect = SWT2Dutil.transformRect(editor.getTranform(), imageRect);
			// The buffer is recreated at client size on every paint. Drawing into it and copying
			// it once fills the whole area that NO_BACKGROUND leaves unerased.
			if (this.screenImage != null)
				this.screenImage.dispose();
			this.screenImage = new Image(editor.getDisplay(), clientRect.width, clientRect.height);
			GC newGC = new GC(this.screenImage);
			newGC.setClipping(clientRect);
			newGC.drawImage(editor.getOriginalImage(), imageRect.x, imageRect.y, imageRect.width, imageRect.height,
					destRect.x, destRect.y, destRect.width, destRect.height);
			// update annotations on view port
			this.updateView(newGC);
			
			newGC.dispose();
			gc.drawImage(this.screenImage, 0, 0);
		} else  {
			gc.setClipping(clientRect);
			gc.fillRectangle(clientRect);
			// Without an image the bars go back to disabled.
			editor.initScrollBars();
		}
	}
	
	/**
	 * Finished polygons are painted first, so the polygon being drawn appears on top.
	 */
	private void updateView(GC gcImage) {
		this.paintPolygons(gcImage);
		this.paintMousePolygon(gcImage);
	}
	
	/*
	 * Paints the Points from mouse selection 
	 */
	private void paintMousePolygon(GC gc) {
		if(this.editor.freeDrawingPoints == null || this.editor.freeDrawingPoints.size() == 0){
			return;
		}
		
		// Last Point is from where the next line shall be drawn.
		Point lastPoint  = null;
		// draw circle and line
		for (Point p : this.editor.freeDrawingPoints) {
			p = SWT2Dutil.transformPoint(this.editor.getTranform(), p);
			
			int alphaValue = ImageEditorWidgetPaintListener.ALPHA_SELECTION_TRANSPARENT;
				
				// The first point is drawn opaque, and the later ones at alpha 150.
				if(lastPoint == null){
					// first element in the list, so use a more visible alpha value
					alphaValue = ImageEditorWidgetPaintListener.ALPHA_OPAQUE;
				}
				gc.setBackground(this.editor.mouseSelectionColor);
				gc.setLineWidth(2);
				gc.setAlpha(alphaValue); 
				gc.setAntialias(SWT.ON);
				gc.setForeground(this.editor.mouseSelectionColor);
				// With radius 5, the offset 5/2 = 2 roughly centers the 5 px dot on the point.
				gc.fillOval(p.x - (ImageEditorWidget.POINTS_SELECTION_RADIUS/2), p.y - (ImageEditorWidget.POINTS_SELECTION_RADIUS/2), ImageEditorWidget.POINTS_SELECTION_RADIUS, ImageEditorWidget.POINTS_SELECTION_RADIUS);
				// reset alpha
				gc.setAlpha(ImageEditorWidgetPaintListener.ALPHA_OPAQUE);
				
				if(lastPoint != null) {
					gc.drawLine(lastPoint.x, lastPoint.y, p.x, p.y);
				} 
				// store the point to be able to draw a new line in the next iteration
				lastPoint = p;
		}
		// draw a line from the last point to the current mouse point
		Point firstPoint = this.editor.freeDrawingPoints.get(0);
		firstPoint = SWT2Dutil.transformPoint(this.editor.getTranform(), firstPoint);
		
		// A faint preview line (alpha 50) runs to the cursor. When the cursor lies within the
		// point radius of the first point, a 12 px disc marks that a click there would close the
		// polygon.
		if(lastPoint != null 
				&& this.editor.freeDrawingCurrentPoint != null) {
			Point transformedPolygonDrawingCurrent = SWT2Dutil.transformPoint(this.editor.getTranform(), this.editor.freeDrawingCurrentPoint);
			gc.setAlpha(ImageEditorWidgetPaintListener.ALPHA_VERY_TRANSPARENT);
			gc.drawLine(lastPoint.x, lastPoint.y, transformedPolygonDrawingCurrent.x, transformedPolygonDrawingCurrent.y);
			// if the user hovers the area of the first point, this should be displayed
			if(SWT2Dutil.pointOverlaps(SWT2Dutil.transformPoint(this.editor.getTranform(), this.editor.freeDrawingCurrentPoint), firstPoint, ImageEditorWidget.POINTS_SELECTION_RADIUS)){
				// save color
				Color colorTemp = gc.getBackground();
				gc.setBackground(this.editor.polygonClosedColor);
				gc.setAlpha(ImageEditorWidgetPaintListener.ALPHA_OPAQUE);
				int newRadius = 12;
				gc.fillOval(firstPoint.x - newRadius/2, firstPoint.y - newRadius/2, newRadius, newRadius);
				// reset color
				gc.setBackground(colorTemp);
				colorTemp.dispose();
			}
		}
		
		
		// fill the polygon if it is closed
		if(this.editor.freeDrawingPoints.size() > 2) {
			Point lastDrawablePoint = this.editor.freeDrawingPoints.get(this.editor.freeDrawingPoints.size() - 1);
			lastDrawablePoint = SWT2Dutil.transformPoint(this.editor.getTranform(), lastDrawablePoint);
			
			if(firstPoint.equals(lastDrawablePoint)) {
				// draw free drawing polygon
				int[] pointArray = SWT2Dutil.polygonDrawingPointsToPointArray(this.editor.freeDrawingPoints);
				int[] transformedPointArray = SWT2Dutil.transform(this.editor.getTranform(), pointArray);
				gc.fillPolygon(transformedPointArray);
			}
		}
	}
	
	/*
	 * Paints all the polygons of the editor's polygon map
	 */
	private void paintPolygons(GC gc) {
		for(EditorPolygon polygon: this.editor.polygonMap.values()) {
			int [] asPointArray = polygon.getPointArray();
			int [] transformedPoints = SWT2Dutil.transform(this.editor.getTranform(), asPointArray);
			gc.setAlpha(ImageEditorWidgetPaintListener.ALPHA_OPAQUE);
			gc.drawPolygon(transformedPoints);
			// Selected polygons are filled at alpha 150, others at alpha 50.
			if(this.editor.selectedEditorPolygons.contains(polygon)){
				gc.setAlpha(ImageEditorWidgetPaintListener.ALPHA_SELECTION_TRANSPARENT);
			} else {
				gc.setAlpha(ImageEditorWidgetPaintListener.ALPHA_VERY_TRANSPARENT);
			}
			gc.fillPolygon(transformedPoints);
		}
	}

	public Image getScreenImage() {
		return screenImage;
	}

}
