package de.daltalia.mk.kall.ie.ieview.widget;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Holds the class tree above the property tree of one ontology and hands the
 * ontology to both.
 */
public class IEOntologyTreeComposite extends Composite {

	private TreeHierarchyComposite classTree;
	private TreeRelationComposite propertyTree;
	private IEOntology ontology;

	public IEOntologyTreeComposite(Composite parent, int style, AnnotationEditorWidget editor) {
		super(parent, style);
		setLayout(new GridLayout(1, true));
		setLayoutData(new GridData(GridData.FILL_BOTH));
		classTree = new TreeHierarchyComposite(this, SWT.BORDER, editor);
		propertyTree = new TreeRelationComposite(this, SWT.BORDER, editor);
	}

	public void setOntology(IEOntology ontology) {
		this.ontology = ontology;
		classTree.setOntology(ontology);
		propertyTree.setOntology(ontology);
		layout();
	}

	public IEOntology getOntology() {
		return ontology;
	}

	/**
	 * Re-applies the current ontology so both trees are rebuilt.
	 */
	public void rehreshOntology() {
		setOntology(ontology);
	}

	/**
	 * Narrows the property tree to the properties that fit the gold entities in the editor's
	 * selection.
	 */
	public void setEditorTextSelection(Point selection) {
		if (ontology != null)
			propertyTree.setEditorTextSelection(selection);
	}

	public TreeHierarchyComposite getClassTree() {
		return classTree;
	}

	public TreeRelationComposite getPropertyTree() {
		return propertyTree;
	}
}
