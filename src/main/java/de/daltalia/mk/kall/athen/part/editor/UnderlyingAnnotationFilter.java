package de.daltalia.mk.kall.athen.part.editor;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * When active, keeps only the annotations that lie under one of the given (handled/override)
 * annotations, i.e. within its span. Active by default.
 */
public class UnderlyingAnnotationFilter extends ViewerFilter {

	private List<AnnotationFS> annotations = new ArrayList<>();

	private boolean active = true;

	public void setAnnotations(List<AnnotationFS> annotations) {
		this.annotations = annotations;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!active)
			return true;
		AnnotationFS anno = (AnnotationFS) element;
		for (AnnotationFS over : annotations)
			if (over.getBegin() <= anno.getBegin() && anno.getEnd() <= over.getEnd())
				return true;
		return false;
	}
}
