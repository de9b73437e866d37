package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.athen.textwidget.struct.TypeStyleDataStructure;

import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FeatureStructure;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter filters the type tree.
 */
public class AnnotationTypeFilter extends ViewerFilter {
	/**
	 * Null until the first search; once set it is never empty.
	 */
	private String searchString;

	public AnnotationTypeFilter() {
	}

	/**
	 * An empty search becomes ".*.*", which matches every name.
	 */
	public void setSearchText(String s) {
		// set search string wrapped by wildcards
		this.searchString = ".*" + s + ".*";
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (searchString == null || searchString.length() == 0) {
			return true;
		}

		// A type style matches when its short type name contains the search, e.g. "Tok" keeps
		// "Token".
		if (element instanceof TypeStyleDataStructure) {
			TypeStyleDataStructure tsds = (TypeStyleDataStructure) element;

			return tsds.getAnnotationType().getShortName().matches(searchString);
		} else if (element instanceof FeatureValueWrapper) {
			return true;
		} else if (element instanceof FeatureStructure) {
			FeatureStructure fs = (FeatureStructure) element;
			if(fs.getType().getShortName().matches(searchString)) {
				return true;
			}
		}
		else if (element instanceof FSIndex) {
			return true;
		}
		else {
			// Any other element is hidden.
			return false;
		}
		
		return false;
	}
}
