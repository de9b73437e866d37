/*
 * Starts a drag from the tree viewer by placing the viewer's current selection in the shared
 * LocalSelectionTransfer, where the drop listener in the same package reads it back. The finish
 * and set-data callbacks do nothing.
 */
package de.daltalia.mk.athen.medie.owl.view.dragndrop;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

public class TreeHierarchyViewerDragListener implements DragSourceListener {

	private TreeViewer viewer;

	public TreeHierarchyViewerDragListener(TreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		

	}

	@Override
	public void dragStart(DragSourceEvent event) {

		LocalSelectionTransfer.getTransfer().setSelection(viewer.getSelection());

	}

}
