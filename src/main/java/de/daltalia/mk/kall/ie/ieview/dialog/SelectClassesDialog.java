/*
 * A modal JFace dialog that shows the ontology's classes in a TreeHierarchyComposite and, on OK,
 * returns the classes selected there. The caller constructs it, calls open, and should read
 * getSelectedClasses only when open returned Window.OK. After Cancel the list stays as it was.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.ieview.widget.TreeHierarchyComposite;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.semanticweb.owlapi.model.OWLClass;

/**
 * This class is used to select classes that are to be added to an domain or
 * range of a property
 */
public class SelectClassesDialog extends Dialog {

	private IEOntology ontology;
	private Shell shell;

	private TreeHierarchyComposite treeHierarchyComposite;
	/**
	 * Starts empty and is only appended to, in okPressed.
	 */
	private List<OWLClass> selectedClasses;

	public SelectClassesDialog(Shell parentShell, IEOntology ontology) {
		super(parentShell);

		this.shell = parentShell;
		this.ontology = ontology;
		selectedClasses = new LinkedList<>();
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// The tree is built directly in the parent the dialog supplies, and that parent is
		// returned as the dialog area.
		treeHierarchyComposite = new TreeHierarchyComposite(parent, SWT.BORDER,
				null);
		treeHierarchyComposite.setOntology(ontology);
		return parent;
	}

	@Override
	protected Point getInitialSize() {
		// A fixed 400 by 400 size instead of one computed from the contents.
		return new Point(400, 400);
	}

	@Override
	protected void okPressed() {
		IStructuredSelection sel = (IStructuredSelection) treeHierarchyComposite
				.getViewer().getSelection();
		// Every selected tree element is cast to OWLOntologyClassWrapper; any other element type
		// throws ClassCastException before close is reached.
		for (Iterator iterator = sel.iterator(); iterator.hasNext();) {
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) iterator
					.next();
			selectedClasses.add(wrapper.getWrappedClass());
		}

		// Sets the OK code and closes, so open returns Window.OK to the caller.
		setReturnCode(Window.OK);
		close();
	}

	public List<OWLClass> getSelectedClasses() {
		// Returns the live list, not a copy.
		return selectedClasses;
	}

	/**
	 * Replacing the list before OK makes okPressed append to the caller's list.
	 */
	public void setSelectedClasses(List<OWLClass> selectedClasses) {
		this.selectedClasses = selectedClasses;
	}

}
