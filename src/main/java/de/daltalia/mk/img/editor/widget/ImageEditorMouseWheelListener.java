package de.daltalia.mk.img.editor.widget;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;

/**
 * Listens to mouse wheel events on an {@link ImageEditorWidget}.
 * <br/><br/>
 * 
 *
 */
public class ImageEditorMouseWheelListener implements MouseWheelListener {

	@Override
	public void mouseScrolled(MouseEvent e) {
		if (!(e.getSource() instanceof ImageEditorWidget))
			return;
		
		ImageEditorWidget editor = (ImageEditorWidget) e.getSource();
		
		// scroll up / down 
		int count = e.count;
		// Only the sign of count is used; zero does nothing.
		if (count > 0)
			editor.zoomIn(); 
		else if (count < 0)
			editor.zoomOut();
		
	}

}
