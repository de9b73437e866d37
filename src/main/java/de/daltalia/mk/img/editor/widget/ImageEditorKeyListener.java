/*
 * Turns key presses and releases on the image editor widget into editor events followed by a
 * redraw. Releasing the delete key also removes every selected polygon.
 */
package de.daltalia.mk.img.editor.widget;

import de.daltalia.mk.img.editor.events.EImageEditorEvents;
import de.daltalia.mk.img.editor.structs.EditorPolygon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Listens for key presses and releases on an {@link ImageEditorWidget}.
 * <br/><br/>
 * 
 */
public class ImageEditorKeyListener implements KeyListener {

	@Override
	public void keyReleased(KeyEvent e) {
		// Events from any source other than an ImageEditorWidget are ignored.
		if (!(e.getSource() instanceof ImageEditorWidget))
			return;
		
		ImageEditorWidget editor = (ImageEditorWidget) e.getSource();
		// Fired before the delete loop runs, so the selection is still unchanged at this point.
		editor.fireEvent(EImageEditorEvents.IMG_EDITOR_KEY_RELEASED, e);
		
		// if delete was released; tell editor to delete selected polygons
		if (e.character == SWT.DEL) 
			for (EditorPolygon pol : editor.getSelectedEditorPolygons()) 
				editor.deleteElement(pol);
		// Runs after every key release, not only delete, so removed polygons disappear from the
		// view.
		editor.invokeReload();
		
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (!(e.getSource() instanceof ImageEditorWidget))
			return;
		
		ImageEditorWidget editor = (ImageEditorWidget) e.getSource();
		// On press the reload comes before the event, the reverse of the order in keyReleased.
		editor.invokeReload();
		editor.fireEvent(EImageEditorEvents.IMG_EDITOR_KEY_PRESSED, e);
		
	}

}
