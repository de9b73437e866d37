/*
 * Turns a row dropped onto another row into a single call to performDragnDropChange. drop records
 * the target row under the cursor and the dragged element, then lets ViewerDropAdapter continue,
 * which calls performDrop with both stored fields.
 */
package de.daltalia.mk.kall.coreferenceview.ui.helper;

import de.daltalia.mk.kall.coreferenceview.part.CorefView;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

public class TableViewerDropListener extends ViewerDropAdapter {

	private final Viewer viewer;
	private CorefView view;
	
	private AnnotationFS to;
	private AnnotationFS from;
	
	public TableViewerDropListener(Viewer viewer, CorefView view) {
		super(viewer);
	    this.viewer = viewer;
	    this.view = view;
	}
	
	@Override
	public void drop(DropTargetEvent event) {
		
		AnnotationFS anno = (AnnotationFS) determineTarget(event);
		to = anno;
		
		if( LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType) ) {
			ISelection sel = LocalSelectionTransfer.getTransfer().getSelection();			
			IStructuredSelection struct = (IStructuredSelection) sel;
			// Only the first dragged element is used, even when several rows were dragged.
			from = (AnnotationFS) struct.getFirstElement();
		}
		
		super.drop(event);
	}

	@Override
	public boolean performDrop(Object data) {
		view.performDragnDropChange(from, to);
		return true;
	}

	/**
	 * Accepts every target, operation and transfer type, so drag-over feedback never refuses a
	 * drop.
	 */
	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType){
		  return true;
	}  

}
