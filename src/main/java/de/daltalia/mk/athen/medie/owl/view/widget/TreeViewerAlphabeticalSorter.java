/*
 * Orders tree nodes for a JFace viewer. The context fixed at construction decides what is
 * compared: case-insensitive display names of two wrapped classes, or case-insensitive IRI
 * fragments of two wrapped properties. The class branch looks up display names in the current
 * ontology, which setOntology can replace between comparisons.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Sorts the nodes of a tree alphabetically (ignoring case): classes by their display name,
 * properties by their IRI fragment. The context is "WIDGET_CLASS" or "WIDGET_PROPERTIES"; any
 * other keeps the order.
 */
public class TreeViewerAlphabeticalSorter extends ViewerComparator {

	private String context;
	/**
	 * Only the class branch reads this. After setOntology replaces it, the next comparison uses
	 * the new ontology.
	 */
	private OWLOntology ontology;

	public TreeViewerAlphabeticalSorter(String context, OWLOntology ontology) {
		super();
		this.context = context;
		this.ontology = ontology;
	}

	public void setOntology(OWLOntology ontology) {
		this.ontology = ontology;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// The context is compared with equals, so a null context matches neither branch. A mixed
		// pair, such as a class and a property, also falls through to 0.
		if (IProviderConstants.WIDGET_CLASS.equals(context) && e1 instanceof OWLOntologyClassWrapper
				&& e2 instanceof OWLOntologyClassWrapper) {
			return OWLUtil.getDisplayName(((OWLOntologyClassWrapper) e1).getWrappedClass(), ontology)
					.compareToIgnoreCase(OWLUtil.getDisplayName(((OWLOntologyClassWrapper) e2).getWrappedClass(), ontology));
		} else if (IProviderConstants.WIDGET_PROPERTIES.equals(context) && e1 instanceof OWLOntologyPropertyWrapper
				&& e2 instanceof OWLOntologyPropertyWrapper) {
			// Example: the fragments "hasDose" and "HASDOSE" compare as 0, and "age" sorts before
			// "Body".
			return ((OWLOntologyPropertyWrapper) e1).getWrappedProperty().getIRI().getFragment()
					.compareToIgnoreCase(((OWLOntologyPropertyWrapper) e2).getWrappedProperty().getIRI().getFragment());
		}
		return 0;
	}
}
