/*
 * Handles drops on the ontology class tree by moving or merging OWL classes. drop records the
 * target wrapper and, for local-selection transfers, the first dragged wrapper, in fields that
 * performDrop then reads once the superclass dispatches to it. performDrop refuses drops that
 * would form a cycle, move owl:Thing or involve restricted node categories. Otherwise it either
 * re-parents the dragged class or merges it into the target, depending on a flag stored on the
 * viewer. Afterwards the enclosing TreeHierarchyComposite is asked to refresh.
 */
package de.daltalia.mk.athen.medie.owl.view.dragndrop;

import de.daltalia.mk.athen.medie.owl.view.widget.TreeHierarchyComposite;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAnnotationValue;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;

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
		
		// determineTarget gives the tree element under the cursor, which is cast unchecked, so any
		// element there must be a class wrapper.
		toNode = (OWLOntologyClassWrapper)determineTarget(event);
		
		if(LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) {
			
			ISelection sel = LocalSelectionTransfer.getTransfer().getSelection();
			IStructuredSelection struct = (IStructuredSelection) sel;			
			// Only the first selected element is used; any further selected elements are ignored.
			fromNode = (OWLOntologyClassWrapper) struct.getFirstElement();
		}
		
		
		// The adapter's drop calls performDrop, so both fields must be set before this call.
		super.drop(event);
	}
	
	private void refreshGrandparent() {
		Composite parent = viewer.getTree().getParent();
		if(parent instanceof TreeHierarchyComposite) {
			TreeHierarchyComposite comp = (TreeHierarchyComposite) parent;
			comp.refreshParent();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerDropAdapter#performDrop(java.lang.Object)
	 */
	@Override
	public boolean performDrop(Object data) {
		
		if(fromNode == null || toNode == null) return false;
		
		if(toNode.equals(fromNode)) return false;
		
		//not allowed to go in own subtree
		List<OWLClass> allSubsumedClasses = OWLUtil.getAllSubsumedClasses(fromNode.getWrappedClass(), ontology.getOntology());
		
		// If the target is among the dragged class's subclasses, making it the new parent would
		// put the class inside its own subtree.
		if(allSubsumedClasses.contains(toNode.getWrappedClass())) {
			return false;
		}
		
		//can't move owl:Thing
		if(fromNode.getWrappedClass().equals(OWLUtil.getOWLThing(ontology.getOntology()))) {
			return false;
		}
		
		//neither the dragged node nor the target may be of category template, dictionary, property or postprocessing
				
		if(!acceptedTypesMovement()) {
			return false;
		}
		
		// The key must match the one used when the flag is stored on the viewer; only a non-null
		// Boolean true selects a merge, and anything else performs a plain move.
		Object objectControlPressed = viewer.getData("VIEWER_CTRL_PRESSED");
		
		if(objectControlPressed != null && ((Boolean)objectControlPressed)) {
			mergeNodes(fromNode, toNode);
		} else {
			//remove fromNode from fromNodeParent
			OWLUtil.removeChildClass(fromNode.getParent().getWrappedClass(), fromNode.getWrappedClass(), ontology.getOntology());
		
			//add fromNode as subclass to toNode
			OWLUtil.assignAsSubclass(toNode.getWrappedClass(), fromNode.getWrappedClass(), ontology.getOntology());
		
		}
		
		//force refresh on grandparent TreehierarchyComposite
		refreshGrandparent();
		
		return true;
	}
	
	/**
	 * Allows the move only when both classes carry a literal category annotation and neither
	 * category is template, dictionary, property or postprocessing. The comparison ignores case
	 * because of upper-casing. For example, "Choice" dragged onto "Structure" passes, while
	 * "Template" on either side fails. A non-literal value on either side also refuses the move.
	 */
	private boolean acceptedTypesMovement() {
		
		OWLAnnotation medieNodeCategoryAnnotationTo = OWLUtil.getMEDIENodeCategoryAnnotation(toNode.getWrappedClass(), ontology.getOntology());
		OWLAnnotation medieNodeCategoryAnnotationFrom = OWLUtil.getMEDIENodeCategoryAnnotation(fromNode.getWrappedClass(), ontology.getOntology());
		
		OWLAnnotationValue valueTo = medieNodeCategoryAnnotationTo.getValue();
		OWLAnnotationValue valueFrom = medieNodeCategoryAnnotationFrom.getValue();
		
		String toNodeCat = null;
		String fromNodeCat = null;
		
		if(valueTo instanceof OWLLiteral) {
			toNodeCat = ((OWLLiteral)valueTo).getLiteral();
		}
		
		if(valueFrom instanceof OWLLiteral) {
			fromNodeCat = ((OWLLiteral)valueFrom).getLiteral();
		}
		
		if(fromNodeCat != null && toNodeCat != null) {
			
			fromNodeCat = fromNodeCat.toUpperCase();
			toNodeCat = toNodeCat.toUpperCase();
			
			System.out.println(fromNodeCat);
			
			if(fromNodeCat.equals("TEMPLATE") ||
				fromNodeCat.equals("DICTIONARY") ||
				fromNodeCat.equals("PROPERTY") ||
				fromNodeCat.equals("POSTPROCESSING")) {
				// you can't move a node with one of the categories "Template", "Dictionary", "Property" or "Postprocessing"
				return false;
			}
			
			if(toNodeCat.equals("TEMPLATE") ||
				toNodeCat.equals("DICTIONARY") ||
				toNodeCat.equals("PROPERTY") ||
				toNodeCat.equals("POSTPROCESSING")) { 
				// you can't move a node to paths of categories "Template", "Dictionary", "Property" or "Postprocessing"
				return false;
			}
			
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Merges fromNode into toNode recursively. Annotations whose property IRI fragment starts with
	 * "MED" (case-sensitive) are deleted from the source, and all others are copied to the target.
	 * Children are matched by display name: a child whose name also appears under toNode is merged
	 * into its namesake, and every other child is re-parented under toNode. For example, merging a
	 * node with children A and B into one with child A merges the two A nodes and moves B. Finally
	 * the source class is deleted from the ontology.
	 */
	private void mergeNodes(OWLOntologyClassWrapper fromNode, OWLOntologyClassWrapper toNode) {
		
		List<OWLAnnotation> annos = OWLUtil.getAnnotationsOnEntity(fromNode.getWrappedClass(), ontology.getOntology());
		for(OWLAnnotation anno : annos){
			if(anno.getProperty().getIRI().getFragment().startsWith("MED")){
				OWLUtil.deleteAnnotationFromOntology(anno, fromNode.getWrappedClass(), ontology.getOntology());
			}else {
				OWLUtil.addAnnotationToEntity(anno, toNode.getWrappedClass(), ontology.getOntology());
			}
		}
		
		// Display names act as keys, so if two target children share a name only the last one put
		// serves as the merge partner.
		Map<String, OWLOntologyClassWrapper> toNodeChildrenMap = new HashMap<>();
		
		for(OWLOntologyClassWrapper cw : toNode.getChildren()) {
			toNodeChildrenMap.put(OWLUtil.getDisplayName(cw.getWrappedClass(), ontology.getOntology()), cw);
		}
		
		for(OWLOntologyClassWrapper cw : fromNode.getChildren()) {
			
			if(toNodeChildrenMap.containsKey(OWLUtil.getDisplayName(cw.getWrappedClass(), ontology.getOntology()))) {
				mergeNodes(cw, toNodeChildrenMap.get(OWLUtil.getDisplayName(cw.getWrappedClass(), ontology.getOntology())));
			} else {
				OWLUtil.removeChildClass(fromNode.getWrappedClass(), cw.getWrappedClass(), ontology.getOntology());
				OWLUtil.assignAsSubclass(toNode.getWrappedClass(), cw.getWrappedClass(), ontology.getOntology());
			}
			
		}
		
		OWLUtil.deleteEntitiyFromOntology(fromNode.getWrappedClass(), ontology.getOntology());
		
		
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerDropAdapter#validateDrop(java.lang.Object, int, org.eclipse.swt.dnd.TransferData)
	 */
	@Override
	public boolean validateDrop(Object target, int operation,
			TransferData transferType) {
		

		// Every drop is accepted at this stage; all refusals happen in performDrop, which returns
		// false instead.
		return true;
	}

	/**
	 * Later drops check and edit the new ontology; the viewer's input is not changed here.
	 */
	public void setOntology(IEOntology ontology) {
		this.ontology = ontology;
	}
	
}
