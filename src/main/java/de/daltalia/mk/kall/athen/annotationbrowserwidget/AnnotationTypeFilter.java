/*
 * Filters the type tree by matching a regex against type short names; index nodes and feature
 * wrappers always pass.
 */
package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.athen.textwidget.struct.TypeStyleDataStructure;

import java.util.regex.PatternSyntaxException;

import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FeatureStructure;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter filters the type tree.
 */
public class AnnotationTypeFilter extends ViewerFilter {
	private String searchString;

	public AnnotationTypeFilter() {
	}

	public void setSearchText(String s) {
		// set search string wrapped by wildcards
		this.searchString = ".*" + s + ".*";
	}

	private boolean matches(String name) {
		try {
			return name.matches(searchString);
		} catch (PatternSyntaxException e) {
			// An invalid regex hides the element.
			return false;
		}
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Before any search text is set the field is null and everything passes.
		if (searchString == null || searchString.length() == 0) {
			return true;
		}

		if (element instanceof TypeStyleDataStructure) {
			TypeStyleDataStructure tsds = (TypeStyleDataStructure) element;

			return matches(tsds.getAnnotationType().getShortName());
		} else if (element instanceof FeatureValueWrapper) {
			return true;
		} else if (element instanceof FeatureStructure) {
			// Annotations fall into this branch too, since they are feature structures, and pass
			// only when their type name matches.
			FeatureStructure fs = (FeatureStructure) element;
			if(matches(fs.getType().getShortName())) {
				return true;
			}
		}
		else if (element instanceof FSIndex) {
			return true;
		}
		else {
			return false;
		}
		
		return false;
	}
}
