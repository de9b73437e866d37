package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Tree of the annotations of an editor's document (types, annotations, feature values) with three
 * search fields: a regex on the covered text, feature queries "name=regex ...", and a regex on the
 * type name. Annotations the text and feature queries filter out are hidden in the editor too.
 */
public class AnnotationBrowserWidget extends Composite {

	private TreeViewer viewer;
	private AnnotationEditorWidget editor;

	private AnnotationTextFilter textFilter = new AnnotationTextFilter();
	private AnnotationFeatureFilter featureFilter = new AnnotationFeatureFilter();
	private AnnotationTypeFilter typeFilter = new AnnotationTypeFilter();

	private Text textSearch;
	private Text featureSearch;
	private Text typeSearch;

	public AnnotationBrowserWidget(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));

		textSearch = createSearchField("Text:", "Regex on the covered text");
		featureSearch = createSearchField("Features:", "name=regex name2=regex2");
		typeSearch = createSearchField("Type:", "Regex on the type name");

		viewer = new TreeViewer(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData gdTree = new GridData(GridData.FILL_BOTH);
		gdTree.horizontalSpan = 2;
		viewer.getTree().setLayoutData(gdTree);
		viewer.setComparator(new TreeViewerAlphabeticalSorter());
		// text before feature filter: an annotation the text filter hides is not shown again by
		// the feature filter (see filterChanged)
		viewer.addFilter(textFilter);
		viewer.addFilter(featureFilter);
		viewer.addFilter(typeFilter);

		textSearch.addModifyListener(e -> {
			textFilter.setSearchText(textSearch.getText(), editor);
			filterChanged();
		});
		featureSearch.addModifyListener(e -> {
			featureFilter.setSearchText(featureSearch.getText(), editor);
			filterChanged();
		});
		typeSearch.addModifyListener(e -> {
			typeFilter.setSearchText(typeSearch.getText());
			viewer.refresh();
		});
	}

	private Text createSearchField(String label, String message) {
		new Label(this, SWT.NONE).setText(label);
		Text text = new Text(this, SWT.BORDER | SWT.SEARCH);
		text.setMessage(message);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}

	/**
	 * Shows the annotations of the given editor's document; the search fields keep their queries.
	 */
	public void setInput(AnnotationEditorWidget editor) {
		this.editor = editor;
		if (editor == null) {
			viewer.setInput(null);
			return;
		}
		viewer.setContentProvider(new AnnotationContentProvider(editor.getCas()));
		// the previous label provider is disposed by the viewer
		viewer.setLabelProvider(new AnnotationLabelContentProvider(editor, this));
		textFilter.setSearchText(textSearch.getText(), editor);
		featureFilter.setSearchText(featureSearch.getText(), editor);
		viewer.setInput(editor);
		filterChanged();
	}

	/**
	 * Runs the text and feature filters over every annotation of the document, so that the editor
	 * also hides the filtered annotations of types not expanded in the tree, then refreshes the tree.
	 */
	private void filterChanged() {
		if (editor == null) {
			return;
		}
		for (AnnotationFS anno : editor.getCas().getAnnotationIndex()) {
			if (textFilter.select(viewer, null, anno)) {
				featureFilter.select(viewer, null, anno);
			}
		}
		viewer.refresh();
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public AnnotationEditorWidget getEditor() {
		return editor;
	}
}
