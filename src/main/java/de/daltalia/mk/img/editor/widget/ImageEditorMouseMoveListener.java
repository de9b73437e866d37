package de.daltalia.mk.img.editor.widget;

import de.daltalia.mk.img.editor.structs.EditorPolygon;
import de.daltalia.mk.img.editor.util.SWT2Dutil;

import java.util.List;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;

/**
 * Listens to mouse movements on an {@link ImageEditorWidget}.
 * Also changes mouse cursor what the users see and calls for
 * images to be reloaded.
 * <br/><br/>
 * 
 *
 */
public class ImageEditorMouseMoveListener implements MouseMoveListener {

	/**
	 * Set by determineIfInNodeResizeMode. selectedResizeNode is an element of
	 * selectedPointArrayList, so moving the node changes the list.
	 */
	private List<Point> selectedPointArrayList;
	private Point 		selectedResizeNode;
	
	@Override
	public void mouseMove(MouseEvent e) {
		if (!(e.getSource() instanceof ImageEditorWidget))
			return;
		
		ImageEditorWidget editor = (ImageEditorWidget) e.getSource();
			
		editor.setCursor(ImageEditorWidget.cursorStandard);
		Point inOriginialImage = editor.revertTransformForPoint(new Point(e.x, e.y));
		editor.currentMouseLocation = editor.revertTransformForPoint(new Point(e.x, e.y));
		
		// update mouse selection polygon
		if (editor.determineEditorState() == EImageEditorState.STATE_UPDATE_MOUSE_SELECTION) 
			updateMouseSelectionPolygon(e, editor);
		
		// while drawing a polygon, track the point under the cursor
		if (!editor.mouseDownPressed && editor.isInPolygonDrawingMode) {
			editor.setCursor(ImageEditorWidget.cursorHand);
			editor.freeDrawingCurrentPoint = inOriginialImage;
		}
		
		// helper method to determine if mouse is hovering one of the points in the currently drawn polygon
		if (!editor.isInPolygonDrawingMode && !editor.freeDrawingPoints.isEmpty()) 
			updateCurrentPolygonMouseSelectionPoint(e, editor);
		
		// if mouse is hovering a point from the currently drawn polygon do move that point
		if (editor.determineEditorState() == EImageEditorState.STATE_MOVE_POLYGON_POINT) {
			// Moves the Point in place; it is an element of freeDrawingPoints, so the drawn
			// polygon changes with it.
			editor.freeDrawingPointCurrentlyHovered.x = inOriginialImage.x;
			editor.freeDrawingPointCurrentlyHovered.y = inOriginialImage.y;
		}
		
		// selects freeDrawingPolygons to drag and move;
		if (editor.selectedEditorPolygons.size() != 0 && !editor.isInPolygonDrawingMode) {
			// Reset on every move; moveOrResize sets it again only while the cursor is inside a
			// selected polygon, and mouseDown skips selection updates while it is set.
			editor.inPolygonMovingOrResizingMode = false;
			moveOrResize(e, editor);
		}
			
		editor.invokeReload();
		
	}

	protected void moveOrResize(MouseEvent e, ImageEditorWidget editor) {
		// selects freeDrawingPolygons to drag and move;
		for (EditorPolygon poly : editor.polygonMap.values()) {
			// check if we are inside of polygon we want to move
			if (poly.contains(editor.revertTransformForPoint(new Point(e.x, e.y))) && editor.selectedEditorPolygons.contains(poly)) {
				editor.inPolygonMovingOrResizingMode = true;
				Point actualinOrigin = editor.revertTransformForPoint(new Point(e.x, e.y));
				// Offset from the press point, applied to the arrays saved at drag start rather
				// than accumulated. Example: press (10,10), cursor (15,8) gives (5,-2).
				Point translation 	 = new Point(actualinOrigin.x - editor.pointMouseDown.x, actualinOrigin.y - editor.pointMouseDown.y);

				// determine if one of the selected polygon's points is being hovered to resize it
				boolean inEdgeResizeMode = determineIfInEdgeResizeMode(actualinOrigin.x,actualinOrigin.y,poly);
				boolean inNodeResizeMode = determineIfInNodeResizeMode(actualinOrigin.x,actualinOrigin.y,poly);
				boolean inResize		 = inEdgeResizeMode || inNodeResizeMode;
				editor.isInResize = inResize;
				
				// if in resize mode and a single polygon is selected -> we resize
				if (inResize && editor.getSelectedEditorPolygons().size() == 1)
					resizePolygon(inEdgeResizeMode, inNodeResizeMode, editor, actualinOrigin);

				// otherwise we just shift the polygon(s)
				else shiftSelection(translation, editor);

				// Only the first selected polygon under the cursor drives this move.
				break;
			}
		}
		
	}

	private void shiftSelection(Point translation, ImageEditorWidget editor) {
		editor.setCursor(ImageEditorWidget.cursorAllDirections);
		if (editor.mouseDownPressed) {
			// we move the selected polygons
			for (int i = 0; i < editor.pointArraysCurrentlyHovered.size(); i++) {
				// Index i pairs the saved arrays with the selected polygons, so both lists must
				// keep the same order and size.
				EditorPolygon editorPolygon = editor.selectedEditorPolygons.get(i);
				int[] translatedPointArray = SWT2Dutil.translateAndRespectBounds(editor.pointArraysCurrentlyHovered.get(i), translation, editor.getOriginalImage().getBounds());
				editorPolygon.setPointArray(translatedPointArray);
			}
		}
	}

	private void resizePolygon(boolean inEdgeResizeMode, boolean inNodeResizeMode, ImageEditorWidget editor, Point actualinOrigin) {
		// in node resize mode
		if (!inEdgeResizeMode && inNodeResizeMode) {
			if (editor.mouseDownPressed) {
				// change so it matches polygon
				if (editor.getSelectedEditorPolygons().get(0).getPointArray().length == 8) {
					editor.setCursor(ImageEditorWidget.cursorResizeNE);
				} else {
					editor.setCursor(ImageEditorWidget.cursorHand);
					// translate node to current position
					selectedResizeNode.x = actualinOrigin.x;
					selectedResizeNode.y = actualinOrigin.y;
					editor.getSelectedEditorPolygons().get(0).setPointArray(SWT2Dutil.pointsToPointArray(selectedPointArrayList));
				}
			}
		}
	}

	private boolean determineIfInEdgeResizeMode(int mouseX, int mouseY, EditorPolygon poly) {
		return false;
	}

	private boolean determineIfInNodeResizeMode(int mouseX, int mouseY, EditorPolygon poly) {
		// A node within 5 image units of the cursor counts as hit; the list and node are
		// remembered for resizePolygon.
		List<Point> pointArrayToPoints = SWT2Dutil.pointArrayToPoints(poly.getPointArray());
		
		for (Point node : pointArrayToPoints) {
			if (SWT2Dutil.pointOverlaps(node, new Point(mouseX, mouseY), ImageEditorWidget.POINTS_SELECTION_RADIUS)) {
				selectedPointArrayList = pointArrayToPoints;
				selectedResizeNode 	   = node;
				return true; 
			}
		}
		return false;
	}

	protected void updateCurrentPolygonMouseSelectionPoint(MouseEvent e, ImageEditorWidget editor) {
		// While dragging, keep the hovered point fixed so a fast move does not lose it.
		if (editor.mouseDownPressed && editor.freeDrawingPointCurrentlyHovered != null)
			return;
		
		for (Point p : editor.freeDrawingPoints) {
			if (SWT2Dutil.pointOverlaps(p, editor.revertTransformForPoint(new Point(e.x, e.y)), ImageEditorWidget.POINTS_SELECTION_RADIUS)) {
				editor.setCursor(ImageEditorWidget.cursorHand);
				editor.freeDrawingPointCurrentlyHovered = p;
				return;
			}
		}
		editor.freeDrawingPointCurrentlyHovered = null;
	}

	protected void updateMouseSelectionPolygon(MouseEvent e, ImageEditorWidget editor) {
		editor.pointMouseCurrently = editor.revertTransformForPoint(new Point(e.x, e.y));
		
		// Normalise the corners whatever the drag direction. Example: press (30,40), cursor
		// (10,50) gives x 10..30, y 40..50. The fixed key replaces the previous rectangle.
		int xLeft 	= Math.min(editor.pointMouseCurrently.x, editor.pointMouseDown.x);
		int xRight 	= xLeft + Math.abs(editor.pointMouseCurrently.x - editor.pointMouseDown.x);
		int yTop 	= Math.min(editor.pointMouseCurrently.y, editor.pointMouseDown.y);
		int yBottom = Math.max(editor.pointMouseCurrently.y, editor.pointMouseDown.y);
		
		int[] pointArray = {xLeft, yTop, xRight, yTop, xRight, yBottom, xLeft, yBottom};
		editor.polygonMap.put(ImageEditorWidget.POLYGON_MOUSE_SELECTION, new EditorPolygon(pointArray, null));
	}

}
