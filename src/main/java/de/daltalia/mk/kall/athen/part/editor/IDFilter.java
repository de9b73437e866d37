package de.daltalia.mk.kall.athen.part.editor;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filter slot for the ID column of a table. Its only user (CorefExplanationView) creates it
 * without ids to compare, so it lets every row through.
 */
public class IDFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return true;
	}
}
