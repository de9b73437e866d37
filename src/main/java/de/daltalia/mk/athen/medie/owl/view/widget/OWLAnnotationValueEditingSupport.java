/*
 * Lets a JFace table edit the literal of an OWL annotation in place. canEdit admits only
 * literal-valued annotations, and only once setOntology and setActiveClass have been called.
 * getValue hands the literal's text to one shared TextCellEditor. setValue swaps the annotation in
 * the ontology for a copy carrying the new literal, then reloads the table from the active class's
 * annotations.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * In-place editing of the Value column of the annotation table: the edited annotation is replaced
 * by one of the same property with the new literal.
 */
public class OWLAnnotationValueEditingSupport extends EditingSupport {

	private final TableViewer viewer;
	private final CellEditor editor;
	private OWLOntology ontology;
	private OWLClass activeClass;

	public OWLAnnotationValueEditingSupport(TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
		this.editor = new TextCellEditor(viewer.getTable());
	}

	public void setOntology(OWLOntology ontology) {
		this.ontology = ontology;
	}

	public void setActiveClass(OWLClass activeClass) {
		this.activeClass = activeClass;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof OWLAnnotation && ((OWLAnnotation) element).getValue() instanceof OWLLiteral
				&& ontology != null && activeClass != null;
	}

	@Override
	protected Object getValue(Object element) {
		return ((OWLLiteral) ((OWLAnnotation) element).getValue()).getLiteral();
	}

	@Override
	protected void setValue(Object element, Object value) {
		OWLAnnotation old = (OWLAnnotation) element;
		// A null or unchanged value returns early, so closing the editor without an edit leaves
		// the ontology untouched.
		if (value == null || value.equals(getValue(element)))
			return;
		OWLDataFactory factory = OWLManager.getOWLDataFactory();
		OWLLiteral oldLiteral = (OWLLiteral) old.getValue();
		// A plain literal keeps its language tag and any other literal keeps its datatype; only
		// the lexical text changes.
		OWLLiteral newLiteral = oldLiteral.isRDFPlainLiteral() ? factory.getOWLLiteral(value.toString(), oldLiteral.getLang())
				: factory.getOWLLiteral(value.toString(), oldLiteral.getDatatype());
		OWLAnnotation changed = factory.getOWLAnnotation(old.getProperty(), newLiteral, old.getAnnotations());
		// The old annotation is removed before the copy, with the same property and nested
		// annotations, is added to the active class.
		OWLUtil.deleteAnnotationFromOntology(old, activeClass, ontology);
		OWLUtil.addAnnotationToEntity(changed, activeClass, ontology);
		// OWL API annotations are immutable, so the table is refilled from the ontology rather
		// than the edited element being updated.
		viewer.setInput(OWLUtil.getAnnotationsOnEntity(activeClass, ontology));
	}
}
