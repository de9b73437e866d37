/*
 * Decides, for each tree element, whether the class or property tree shows it. select sends class
 * wrappers to showClass and property wrappers to showProperty, and lets roots, empty wrappers and
 * any other element through. Both methods recurse into children, so a node stays visible when any
 * descendant matches. contains compares names against the search text, which setSearchText stores
 * lowercased. The search text, ontology and editor selection come from the setters and are read on
 * every select call.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Search filter of the class and property trees (005 and 019). A node is shown when its display
 * name or IRI fragment contains the search text (ignoring case), or when one of its descendants
 * is shown; the root is always shown. In the property tree an editor selection of gold entities
 * narrows it further to the properties whose domain or range holds each entity's category (the
 * class itself or a superclass of it).
 */
public class OWLEntitiyTreeFilter extends ViewerFilter {

	private IEOntology ontology;
	private String searchText = "";
	private List<AnnotationFS> editorSelection = new ArrayList<>();

	public OWLEntitiyTreeFilter(IEOntology ontology) {
		this.ontology = ontology;
	}

	public void setSearchText(String searchText) {
		// Lowercasing once here means contains only has to lowercase the name; a null search text
		// clears the search so every node passes.
		this.searchText = searchText == null ? "" : searchText.toLowerCase();
	}

	public void setOntology(IEOntology ontology) {
		this.ontology = ontology;
	}

	public void setEditorSelection(List<AnnotationFS> selectedEntities) {
		this.editorSelection = selectedEntities == null ? new ArrayList<>() : selectedEntities;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof OWLOntologyClassWrapper) {
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) element;
			if (wrapper.getWrappedClass() == null || wrapper.getWrappedClass().isOWLThing())
				return true;
			return showClass(wrapper);
		} else if (element instanceof OWLOntologyPropertyWrapper) {
			OWLOntologyPropertyWrapper wrapper = (OWLOntologyPropertyWrapper) element;
			if (wrapper.getWrappedProperty() == null || wrapper.getWrappedProperty().isOWLTopObjectProperty())
				return true;
			return showProperty(wrapper);
		}
		return true;
	}

	private boolean showClass(OWLOntologyClassWrapper wrapper) {
		OWLClass owlClass = wrapper.getWrappedClass();
		// The IRI fragment is tested first and needs no ontology; the display name is tested only
		// when an ontology is set.
		if (contains(owlClass.getIRI().getFragment())
				|| (ontology != null && contains(OWLUtil.getDisplayName(owlClass, ontology.getOntology()))))
			return true;
		for (OWLOntologyClassWrapper child : wrapper.getChildren()) {
			if (showClass(child))
				return true;
		}
		return false;
	}

	private boolean showProperty(OWLOntologyPropertyWrapper wrapper) {
		// Unlike a class, a property matches only by its fragment, and only when it also fits the
		// editor selection; a matching descendant can still keep it visible.
		if (contains(wrapper.getWrappedProperty().getIRI().getFragment()) && fitsEditorSelection(wrapper.getWrappedProperty()))
			return true;
		for (OWLOntologyPropertyWrapper child : wrapper.getChildren()) {
			if (showProperty(child))
				return true;
		}
		return false;
	}

	private boolean contains(String name) {
		// An empty search matches every name, even a null one.
		return searchText.isEmpty() || (name != null && name.toLowerCase().contains(searchText));
	}

	private boolean fitsEditorSelection(OWLObjectProperty property) {
		// With no selection or no ontology, nothing is narrowed.
		if (editorSelection.isEmpty() || ontology == null)
			return true;
		List<OWLClass> classes = new ArrayList<>(OWLUtil.getClassesInDomain(property, ontology.getOntology()));
		classes.addAll(OWLUtil.getClassesInRange(property, ontology.getOntology()));
		for (AnnotationFS entity : editorSelection) {
			// Every selected entity must fit. For example, an entity of gold category X keeps the
			// property only if its domain or range holds class X or a superclass of X; an entity
			// with no category hides it.
			String category = entity.getFeatureValueAsString(new Util_impl(entity.getCAS()).getIEEntityGoldCategoryFeature());
			if (category == null || classes.stream().noneMatch(c -> c.getIRI().getFragment().equals(category)
					|| OWLUtil.isSubClassOf(OWLUtil.getClassByIRI(category, ontology.getOntology()), c, ontology.getOntology())))
				return false;
		}
		return true;
	}
}
