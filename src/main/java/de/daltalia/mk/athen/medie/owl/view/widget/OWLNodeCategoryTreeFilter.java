/*
 * Filters tree elements by node category. Elements that are not class wrappers, wrappers with no
 * class, and owl:Thing always pass. Every other class passes only when its node category
 * annotation in the inner OWL ontology holds a literal matching the filter's category.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLLiteral;

/**
 * Shows only the classes of one node category (MEDIE_NODE_CATEGORY, compared ignoring case, e.g.
 * "STRUCTURE", "DICTIONARY", "POSTPROCESSING", "TEMPLATE"), and the owl:Thing root they hang
 * under.
 */
public class OWLNodeCategoryTreeFilter extends ViewerFilter {

	private IEOntology ontology;
	private String category;

	public OWLNodeCategoryTreeFilter(IEOntology ontology, String category) {
		this.ontology = ontology;
		this.category = category;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof OWLOntologyClassWrapper))
			return true;
		OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) element;
		if (wrapper.getWrappedClass() == null || wrapper.getWrappedClass().isOWLThing())
			return true;
		// A class is hidden when it has no such annotation or its value is not a literal. A null
		// category hides it too, since equalsIgnoreCase(null) is false.
		OWLAnnotation anno = OWLUtil.getMEDIENodeCategoryAnnotation(wrapper.getWrappedClass(), ontology.getOntology());
		return anno != null && anno.getValue() instanceof OWLLiteral
				&& ((OWLLiteral) anno.getValue()).getLiteral().equalsIgnoreCase(category);
	}
}
