/*
 * Lets the user move a class in the hierarchy tree by dragging it onto another class, so that the
 * dragged class becomes a subclass of the drop target in the wrapped ontology. drop stores the
 * target and the dragged element in the fromNode and toNode fields, then passes control to the
 * adapter, which calls performDrop. performDrop checks the move, rewrites the subclass axioms
 * through OWLUtil and refreshes the enclosing composite.
 */
package de.daltalia.mk.kall.ie.ieview.widget.dragndrop;

import de.daltalia.mk.kall.ie.ieview.widget.TreeHierarchyComposite;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.semanticweb.owlapi.model.OWLClass;

/**
 * Drop listener for the hierarchy node tree viewer. Important is the
 * performDrop and validateDrop methods.
 */
public class TreeHierarchyViewerDropListener extends ViewerDropAdapter {

	private TreeViewer viewer;

	private OWLOntologyClassWrapper fromNode;

	private OWLOntologyClassWrapper toNode;

	private IEOntology ontology;

	public TreeHierarchyViewerDropListener(TreeViewer viewer, IEOntology ontology) {
		super(viewer);
		this.viewer = viewer;
		this.ontology = ontology;
	}

	@Override
	public void drop(DropTargetEvent event) {
		// determineTarget delivers the drop target
		OWLOntologyClassWrapper anno = (OWLOntologyClassWrapper) determineTarget(event);
		this.toNode = anno;

		// the dragged element is taken from the local selection transfer
		if (LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) {
			ISelection sel = LocalSelectionTransfer.getTransfer().getSelection();

			IStructuredSelection struct = (IStructuredSelection) sel;
			// Only the first selected element is taken, so just one class moves even when several
			// are selected.
			this.fromNode = (OWLOntologyClassWrapper) struct.getFirstElement();
		}

		// Both fields must be set before this call, because the adapter's handling leads to
		// performDrop, which reads them.
		super.drop(event);
	}

	private void refreshGrandparent() {
		// we need the grandparent of the hierarchy viewer to refresh the whole
		// widget
		Composite parent = this.viewer.getTree().getParent();
		if (parent instanceof TreeHierarchyComposite) {
			TreeHierarchyComposite comp = (TreeHierarchyComposite) parent;
			comp.refreshParent();
		}
	}

	@Override
	public boolean performDrop(Object data) {
		// Rejects a drop with no source or no target, and a drop of a class onto itself.
		if (this.fromNode == null || this.toNode == null || this.toNode.equals(this.fromNode)) {
			return false;
		}
		// do not allow cycles
		List<OWLClass> allSubsumedClasses = OWLUtil.getAllSubsumedClasses(this.fromNode.getWrappedClass(),
				ontology.getOntology());
		// Dropping class A onto B, where B is already below A, would make A a subclass of its own
		// descendant, so that move is refused.
		if (allSubsumedClasses.contains(this.toNode.getWrappedClass())) {
			return false;
		}
		// the top class must not be moved
		if (this.fromNode.getWrappedClass().equals(OWLUtil.getOWLThing(ontology.getOntology()))) {
			return false;
		}

		// The old parent link is removed before the new one is added; dropping onto the current
		// parent removes and then re-adds the same link, leaving the hierarchy as it was.
		OWLUtil.removeChildClass(this.fromNode.getParent().getWrappedClass(), this.fromNode.getWrappedClass(),
				ontology.getOntology());
		OWLUtil.assignAsSubclass(this.toNode.getWrappedClass(), this.fromNode.getWrappedClass(), ontology.getOntology());

		// refresh the grandparent to update
		refreshGrandparent();

		return true;
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// Every target is accepted while dragging; all checks happen in performDrop.
		return true;
	}

	public void setOntology(IEOntology ontology) {
		this.ontology = ontology;
	}

}
