package de.daltalia.mk.img.editor.widget;

import de.daltalia.mk.img.editor.structs.EditorPolygon;
import de.daltalia.mk.img.editor.util.SWT2Dutil;

import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;

/**
 * Listens to mouse button pressings on an {@link ImageEditorWidget}.
 * <br/><br/>
 * 
 *
 */
public class ImageEditorMouseListener implements MouseListener {

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if (!(e.getSource() instanceof ImageEditorWidget))
			return;
		
		ImageEditorWidget editor = (ImageEditorWidget) e.getSource();

		// on double click -> set polygon drawing mode = true
		if (!editor.isInPolygonDrawingMode) {
			editor.isInPolygonDrawingMode = true;
			// Seed the first point only on an empty list, so a double click does not add to points
			// already drawn.
			if (editor.freeDrawingPoints.size() == 0) 
				editor.freeDrawingPoints.add(editor.revertTransformForPoint(new Point(e.x, e.y)));
		}

	}

	@Override
	public void mouseDown(MouseEvent e) {
		if (!(e.getSource() instanceof ImageEditorWidget))
			return;
		
		ImageEditorWidget editor = (ImageEditorWidget) e.getSource();
		
		// LMB
		if (e.button == ImageEditorWidget.LEFT_BUTTON) {
			editor.mouseDownPressed = true;
			// Stored in image coordinates; the move listener measures drag translation and the
			// selection rectangle from this point.
			editor.pointMouseDown 	= editor.revertTransformForPoint(new Point(e.x, e.y));

			if (editor.isInPolygonDrawingMode)
				editor.freeDrawingPoints.add(editor.pointMouseDown);
			
			// if points overlap and are > 2 finish polygon
			if (editor.freeDrawingPoints.size() > 2 && editor.isInPolygonDrawingMode && SWT2Dutil.pointOverlaps(editor.freeDrawingPoints.get(0), editor.freeDrawingPoints.get(editor.freeDrawingPoints.size() - 1), ImageEditorWidget.POINTS_SELECTION_RADIUS)) {
				// The closing click landed within 5 of the first point, so it is swapped for the
				// first point itself and the ring ends exactly where it began.
				editor.isInPolygonDrawingMode = false;
				editor.freeDrawingPoints.remove(editor.freeDrawingPoints.size() - 1);
				editor.freeDrawingPoints.add(editor.freeDrawingPoints.get(0));
				
				// Each finished polygon is stored under a key of its own.
				editor.polygonMap.put(UUID.randomUUID().toString(), new EditorPolygon(SWT2Dutil.polygonDrawingPointsToPointArray(editor.freeDrawingPoints), null));
				// the points now belong to the polygon, not to a drawing in progress
				editor.freeDrawingPoints.clear();
			}
			
			// then we could select polygons
			if (!editor.isInPolygonDrawingMode && !editor.inPolygonMovingOrResizingMode)
				updateSelection(e, editor);
			
		}
		
		// RMB
		if (e.button == ImageEditorWidget.RIGHT_BUTTON) {
			// Right click always leaves drawing mode, but it discards the drawn points only while
			// one of them is hovered and the left button is up.
			editor.isInPolygonDrawingMode 	= false;
			editor.freeDrawingCurrentPoint 	= null;
			if (editor.freeDrawingPointCurrentlyHovered != null && !editor.mouseDownPressed) {
				editor.freeDrawingPoints.clear();
				editor.freeDrawingPointCurrentlyHovered = null;
			}
		}
		
		// Reload for every button, not just left and right.
		editor.invokeReload();
		
	}

	@Override
	public void mouseUp(MouseEvent e) {
		if (!(e.getSource() instanceof ImageEditorWidget))
			return;
		
		ImageEditorWidget editor = (ImageEditorWidget) e.getSource();
		
		// LMB
		if (e.button == ImageEditorWidget.LEFT_BUTTON) {
			editor.mouseDownPressed = false;
			// Rebuild the drag base from the current selection, so the next drag starts from the
			// positions just reached.
			editor.pointArraysCurrentlyHovered.clear();
			for (EditorPolygon pol : editor.getSelectedEditorPolygons())
				editor.pointArraysCurrentlyHovered.add(pol.getPointArray());
		}
		
	}

	/**
	 * Every polygon containing the click is visited. Without CTRL each hit clears the selection
	 * first, so the last hit in map order wins. selectedEditorPolygons and
	 * pointArraysCurrentlyHovered are filled in step, because shiftSelection pairs them by index.
	 */
	protected void updateSelection(MouseEvent e, ImageEditorWidget editor) {

		// update currently selected polygon
		boolean found = false;
		for (EditorPolygon polygon : editor.polygonMap.values()) {
			// if point is inside polygon
			if (polygon.contains(editor.revertTransformForPoint(new Point(e.x, e.y)))) {
				found = true;
				// if ctrl is pressed we add annotation to selection
				if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
					editor.selectedEditorPolygons.add(polygon);
					editor.pointArraysCurrentlyHovered.add(polygon.getPointArray());
				} else {
					editor.selectedEditorPolygons.clear();
					editor.pointArraysCurrentlyHovered.clear();
					editor.selectedEditorPolygons.add(polygon);
					editor.pointArraysCurrentlyHovered.add(polygon.getPointArray());
				}
			}
		} // end for
		
		// nothing found -> clear selection
		if (!found) {
			editor.selectedEditorPolygons.clear();
			editor.pointArraysCurrentlyHovered.clear();
		}
		
	}

}
