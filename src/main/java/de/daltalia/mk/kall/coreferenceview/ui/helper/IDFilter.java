/*
 * When active, narrows the table to one representative annotation per chain ID. setAnnotations
 * rebuilds the set of representatives, and select checks membership, passing every row while
 * inactive.
 */
package de.daltalia.mk.kall.coreferenceview.ui.helper;

import de.daltalia.mk.kall.coreferenceview.part.CorefView;

import java.util.HashSet;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class IDFilter extends ViewerFilter {

	private HashSet<AnnotationFS> unique = new HashSet<>();
	private boolean filterActive;
	private CorefView part;

	public IDFilter(CorefView part) {
		this.part = part;
	}

	public void setAnnotations(List<AnnotationFS> annoList, List<AnnotationFS> overrides) {
		unique.clear();
		HashSet<String> ids = new HashSet<>();

		/* first the annotations under an override: only the first one starting at the override's begin counts */
		for (AnnotationFS oai : overrides) {
			for (AnnotationFS ai : annoList) {
				if (ai.getBegin() != oai.getBegin()) continue;
				if (!ids.contains(part.determineID(ai))) {
					ids.add(part.determineID(ai));
					unique.add(ai);
				}
				break;
			}
		}

		/* then one annotation for each ID not yet covered */
		for (AnnotationFS ai : annoList) {
			if (ids.contains(part.determineID(ai))) continue;
			ids.add(part.determineID(ai));
			unique.add(ai);
		}
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		AnnotationFS p = (AnnotationFS) element;
		if (isFilterActive()) {
			if (unique.contains(p))
				return true;
			else
				return false;
		}
		return true;
	}

	public boolean isFilterActive() {
		return filterActive;
	}

	public void setFilterActive(boolean filterActive) {
		this.filterActive = filterActive;
	}

}
