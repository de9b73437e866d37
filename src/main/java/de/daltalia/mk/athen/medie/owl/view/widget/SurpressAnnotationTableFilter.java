package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.semanticweb.owlapi.model.OWLAnnotation;

/**
 * Hides the annotations the class editor edits with its own controls: the node category (combo),
 * the display name (name field) and the negation flag (checkbox).
 */
public class SurpressAnnotationTableFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof OWLAnnotation))
			return true;
		String type = ((OWLAnnotation) element).getProperty().getIRI().getFragment();
		return !(OWLUtil.MED_IE_NODE_CATEGORY.equals(type) || OWLUtil.MED_IE_DISPLAYNAME.equals(type)
				|| OWLUtil.MED_IE_RESPECT_NEGATION.equals(type));
	}
}
