/*
 * Filters annotations in the browser tree by space-separated name=regex queries on their primitive
 * features, and reports each decision to the editor through surpressAnnotation. Non-annotation
 * elements always pass.
 */
package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import java.util.regex.PatternSyntaxException;

public class AnnotationFeatureFilter extends ViewerFilter {
	/** string seperating queries from each other */
	private static final String QUERY_SPERATOR = " ";
	
	/** the search string */
	private String searchString;
	private AnnotationEditorWidget editor;

	public AnnotationFeatureFilter() {
	}

	public void setSearchText(String query, AnnotationEditorWidget editor) {
		// set search string
		this.searchString = query;
		this.editor = editor;
	}

	/**
	 * An invalid regex counts as a match, so a malformed pattern hides nothing.
	 */
	private static boolean matchesQuery(String value, String regex) {
		try {
			return value.matches(regex);
		} catch (PatternSyntaxException e) {
			return true;
		}
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof AnnotationFS)) {
			return true;
		}

		AnnotationFS anno = (AnnotationFS) element;

		if (this.searchString != null && this.searchString.length() != 0) {
			// For example "begin=1.*" keeps an annotation whose begin is 12, since the whole
			// string "12" matches, and hides one whose begin is 21.
			String[] queryParts = this.searchString.split(QUERY_SPERATOR);
			
			for(String queryElement : queryParts) {
				// Parts that do not split into exactly two pieces, such as "begin" or "begin=",
				// are skipped.
				String nameValue[] = queryElement.split("=");
				
				if(nameValue.length == 2) {
					Feature f = anno.getType().getFeatureByBaseName(nameValue[0]);
					
					// A feature missing from the annotation's type, or one with a non-primitive
					// range, hides the annotation.
					if(f == null) {
						if(editor != null) {
							editor.surpressAnnotation(anno, true);
						}
						return false;
					}

					Type range = f.getRange();
					if(!range.isPrimitive()) {
						if(editor != null) {
							editor.surpressAnnotation(anno, true);
						}
						return false;
					}
					
					String featureValueAsString = anno.getFeatureValueAsString(f);
					
					// The whole value must match the regex; a null value or an invalid regex passes.
					if(featureValueAsString != null && !matchesQuery(featureValueAsString, nameValue[1])) {
						if(editor != null) {
							editor.surpressAnnotation(anno, true);
						}
						return false;						
					}
				}
			}
		} else {
			if(editor != null) {
				editor.surpressAnnotation(anno, false);
			}
			return true;
		}

		// Reaching here means every query part passed or was skipped, so surpressAnnotation is
		// called with false.
		if(editor != null) {
			editor.surpressAnnotation(anno, false);
		}
		
		return true;
	}

}
