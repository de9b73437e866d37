package de.daltalia.mk.kall.ie.ieview.widget.dragndrop;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag listener for the hierarchy node tree viewer. Important is the dragStart
 * method, which puts the viewer's current selection into the local selection
 * transfer.
 */
public class TreeHierarchyViewerDragListener implements DragSourceListener {

	/**
	 * Hierarchy viewer elements can be dragged from this viewer
	 */
	private TreeViewer viewer;

	public TreeHierarchyViewerDragListener(TreeViewer viewer) {
		super();
		this.viewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		// The selection is stored when the drag starts because the drop listener reads it back
		// from the same local transfer, not from event data, so dragSetData can stay empty.
		LocalSelectionTransfer.getTransfer().setSelection(viewer.getSelection());
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
	}

}
