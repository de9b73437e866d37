/*
 * Hides annotations whose covered text does not contain a match for the search regex, reporting
 * each decision to the editor.
 */
package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.regex.PatternSyntaxException;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class AnnotationTextFilter extends ViewerFilter {
	private String searchString;
	private AnnotationEditorWidget editor;

	public AnnotationTextFilter() {
	}

	public void setSearchText(String s, AnnotationEditorWidget editor) {
		// set search string wrapped by wildcards
		this.searchString = (s == null || s.isEmpty()) ? s : ".*" + s + ".*";
		this.editor = editor;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof AnnotationFS)) {
			return true;
		}

		AnnotationFS anno = (AnnotationFS) element;

		if (searchString == null || searchString.length() == 0) {
			if(editor != null) {
				editor.surpressAnnotation(anno, false);
			}
			
			return true;
		}
		
		boolean matches;
		try {
			matches = anno.getCoveredText().matches(searchString);
		} catch (PatternSyntaxException e) {
			matches = false;
		}
		if (matches) {
			if(editor != null) {
				editor.surpressAnnotation(anno, false);
			}
			
			return true;
		}

		if(editor != null) {
			editor.surpressAnnotation(anno, true);
		}
		
		return false;
	}
}
