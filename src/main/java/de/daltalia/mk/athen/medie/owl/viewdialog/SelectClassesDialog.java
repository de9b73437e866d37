/*
 * Lets the user pick OWL classes from an ontology class tree, optionally narrowed by a category
 * filter. Pressing OK copies the wrapped OWL class of each selected tree element into
 * selectedClasses before the dialog closes. Callers read getSelectedClasses after open() returns
 * OK.
 */
package de.daltalia.mk.athen.medie.owl.viewdialog;

import de.daltalia.mk.athen.medie.owl.view.widget.OWLNodeCategoryTreeFilter;
import de.daltalia.mk.athen.medie.owl.view.widget.TreeHierarchyComposite;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.semanticweb.owlapi.model.OWLClass;

public class SelectClassesDialog extends Dialog {
	private IEOntology ontology;
	private Shell shell;
	private TreeHierarchyComposite treeHierarchyComposite;
	private List<OWLClass> selectedClasses;
	private OWLNodeCategoryTreeFilter filter;
	

	public SelectClassesDialog(Shell parentShell, IEOntology ontology, OWLNodeCategoryTreeFilter owlNodeCategoryTreeFilter) {
		super(parentShell);
		this.shell = parentShell;
		this.ontology = ontology;
		this.selectedClasses = new LinkedList<OWLClass>();
		this.filter = owlNodeCategoryTreeFilter;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.treeHierarchyComposite = new TreeHierarchyComposite(parent, SWT.BORDER, null, false);
		treeHierarchyComposite.setOntology(ontology);
		// A null filter leaves the viewer without any added filter.
		if (filter != null) {
			TreeViewer viewer = treeHierarchyComposite.getTreeViewer();
			viewer.addFilter(filter);
		}
		return parent;
	}
	
	protected Point getInitialSize() {
		return new Point(400, 400);
	}
	
	protected void okPressed() {
		// Every selected element is cast to OWLOntologyClassWrapper, so the tree must hold only
		// wrapper elements; the list keeps the selection's iteration order.
		IStructuredSelection sel = (IStructuredSelection) treeHierarchyComposite.getViewer().getSelection();
		Iterator iterator = sel.iterator();
		while(iterator.hasNext()){
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) iterator.next();
			selectedClasses.add(wrapper.getWrappedClass());
		}
		// The return code is set before close() so that open() reports OK to the caller.
		setReturnCode(Dialog.OK);
		close();
	}

	public List<OWLClass> getSelectedClasses() {
		return selectedClasses;
	}

	/**
	 * okPressed appends to whatever list is set here rather than replacing it.
	 */
	public void setSelectedClasses(List<OWLClass> selectedClasses) {
		this.selectedClasses = selectedClasses;
	}


	
	
}
