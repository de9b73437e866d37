/*
 * Shows a dialog whose single name-editing composite lets the user set the IRI and display name of
 * an OWL class; the results are read back through two getters.
 */
package de.daltalia.mk.athen.medie.owl.viewdialog;

import de.daltalia.mk.athen.medie.owl.view.widget.NameEditingComposite;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

public class ClassCreationDialog extends Dialog {
	private NameEditingComposite nameEditingComposite;
	private OWLOntology ontology;
	private OWLClass classToEdit;

	public ClassCreationDialog(Shell parentShell, OWLOntology ontology, OWLClass owlClass) {
		super(parentShell);
		this.ontology = ontology;
		this.classToEdit = owlClass;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText("Create a new class...");
		GridLayout layout = new GridLayout(1, false);
		layout.marginBottom = 10;
		layout.marginTop = 10;
		layout.marginLeft = 15;
		layout.marginRight = 15;
		parent.setLayout(layout);
		
		nameEditingComposite = new NameEditingComposite(parent, SWT.NONE, false);
		// Passing owl:Thing means no existing class is being edited, so a new class named
		// "NewClass" is created in the ontology and handed to the composite instead.
		if(!classToEdit.isOWLThing()) nameEditingComposite.setInput(classToEdit, ontology);
		else nameEditingComposite.setInput(OWLUtil.createNewClass(ontology, "NewClass"), ontology);
			
		return parent;
	}
	
	/**
	 * Both getters delegate to the composite, so they work only after createDialogArea has run;
	 * before that the field is null.
	 */
	public String getNewIRI(){
		return nameEditingComposite.getNewIRI();
	}
	
	public String getDisplayName(){
		return nameEditingComposite.getDisplayName();
	}

}
