/*
 * Follows the same flow as SelectClassesDialog, but for object properties. The ontology's
 * properties appear in a TreeRelationComposite, and on OK each selected node is unwrapped into an
 * OWLObjectProperty for getSelectedProperties. Callers should read that list only after open
 * returned Window.OK.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.ieview.widget.TreeRelationComposite;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;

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
import org.semanticweb.owlapi.model.OWLObjectProperty;

public class SelectPropertyDialog extends Dialog {

	private IEOntology ontology;

	private TreeRelationComposite treeRelationComposite;
	/**
	 * Empty until OK, then holds one entry per selected node, in selection order.
	 */
	private List<OWLObjectProperty> selectedProperties;

	public SelectPropertyDialog(Shell parentShell, IEOntology ontology) {
		super(parentShell);

		this.ontology = ontology;
		selectedProperties = new LinkedList<>();
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Built directly in the supplied parent, which is returned as the dialog area.
		treeRelationComposite = new TreeRelationComposite(parent, SWT.BORDER,
				null);
		treeRelationComposite.setOntology(ontology);
		return parent;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 400);
	}

	@Override
	protected void okPressed() {
		IStructuredSelection sel = (IStructuredSelection) treeRelationComposite
				.getViewer().getSelection();
		// Each selected element must be an OWLOntologyPropertyWrapper; anything else throws
		// ClassCastException before the dialog closes.
		for (Iterator<?> iterator = sel.iterator(); iterator.hasNext();) {
			OWLOntologyPropertyWrapper wrapper = (OWLOntologyPropertyWrapper) iterator
					.next();
			selectedProperties.add(wrapper.getWrappedProperty());
		}

		setReturnCode(Window.OK);
		close();
	}

	public List<OWLObjectProperty> getSelectedProperties() {
		// Returns the live list, not a copy.
		return selectedProperties;
	}

}
