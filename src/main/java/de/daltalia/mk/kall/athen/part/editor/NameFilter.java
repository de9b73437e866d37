package de.daltalia.mk.kall.athen.part.editor;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Keeps the annotations whose covered text contains the search text (ignoring case); an empty
 * search keeps all.
 */
public class NameFilter extends ViewerFilter {

	private String searchText;

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (searchText == null || searchText.isEmpty())
			return true;
		String text = ((AnnotationFS) element).getCoveredText();
		return text != null && text.toLowerCase().contains(searchText.toLowerCase());
	}
}
