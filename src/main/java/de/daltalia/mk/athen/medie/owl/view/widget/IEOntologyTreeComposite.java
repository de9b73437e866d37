/*
 * Wraps a single TreeHierarchyComposite in a one-column grid that fills its parent, and keeps the
 * current ontology so it can be handed to the tree again.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class IEOntologyTreeComposite extends Composite{

	private TreeHierarchyComposite treeHierarchyComposite;
	
	private AnnotationEditorWidget editor;
	
	
	private IEOntology ontology;

	public IEOntologyTreeComposite(Composite parent, int style,final AnnotationEditorWidget editor) {
		super(parent, style);
		this.setLayout(new GridLayout(1, false));
		this.editor= editor;
		this.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The tree is the composite's only child and receives the annotation editor.
		treeHierarchyComposite = new TreeHierarchyComposite(this, SWT.BORDER, editor,true);
	}

	public void setOntology(IEOntology ontology) {
		this.ontology = ontology;
		// Once the tree has the ontology, layout resizes the children to the new content.
		treeHierarchyComposite.setOntology(ontology);
		layout();
	}
	
	public IEOntology getOntology() {
		return ontology;
	}
	/**
	 * Passes the stored ontology to the tree again and lays the composite out.
	 */
	public void rehreshOntology() {
		setOntology(ontology);
	}
}
