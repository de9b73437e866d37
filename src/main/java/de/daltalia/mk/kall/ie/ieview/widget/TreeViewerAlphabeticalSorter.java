package de.daltalia.mk.kall.ie.ieview.widget;

import de.daltalia.mk.athen.medie.owl.view.widget.IProviderConstants;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts elements according to their alphabetical order. If classes or
 * properties are displayed, sorting works on the fragments of their IRIs.
 */
public class TreeViewerAlphabeticalSorter extends ViewerComparator {

	/**
	 * Context string concerning where this sorter is utilized (used to see what
	 * kind of actions should be performed during sorting)
	 */
	private String context;

	/**
	 * The context must equal "WIDGET_CLASS" or "WIDGET_PROPERTIES" exactly; any other value
	 * disables sorting.
	 */
	public TreeViewerAlphabeticalSorter(String context) {
		super();
		this.context = context;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Any other context returns 0 for every pair, so all elements count as equal and none is
		// reordered by this comparator.
		if (this.context.equals(IProviderConstants.WIDGET_CLASS)) {
			// if we are in this widget, then both elements have to be
			// OWLOntClassWrappers
			OWLOntologyClassWrapper wrapper1 = (OWLOntologyClassWrapper) e1;
			OWLOntologyClassWrapper wrapper2 = (OWLOntologyClassWrapper) e2;
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
			// letters come before lowercase ones.
			return wrapper1.getWrappedClass().getIRI().getFragment()
					.compareTo(wrapper2.getWrappedClass().getIRI().getFragment());
		} else if (this.context.equals(IProviderConstants.WIDGET_PROPERTIES)) {
			OWLOntologyPropertyWrapper wrapper1 = (OWLOntologyPropertyWrapper) e1;
			OWLOntologyPropertyWrapper wrapper2 = (OWLOntologyPropertyWrapper) e2;
			return wrapper1.getWrappedProperty().getIRI().getFragment()
					.compareTo(wrapper2.getWrappedProperty().getIRI().getFragment());
		} else {
			// no sorting in case of unrecognized widget
			return 0;
		}
	}

}
