package de.daltalia.mk.kall.athen.part.editor.subordinate;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

/**
 * Responsible for editing values in cells
 */
public class RightViewTableEditingSupport extends EditingSupport {

	private ColumnViewer viewer;
	private Feature feat;
	private TextCellEditor editor;
	private AnnotationEditorWidget annEditor;

	/**
	 * Constructor of <code>RightViewTableEditingSupport</code>
	 * @param viewer The Parent viewer 
	 * @param feat The feature to be edited
	 * @param annEditor The annotation editor widget the changes shall be displayed in
	 */
	public RightViewTableEditingSupport(TableViewer viewer, Feature feat,
			AnnotationEditorWidget annEditor) {
		super(viewer);
		this.viewer = viewer;
		// One cell editor is created on the table and reused for every row.
		this.editor = new TextCellEditor(viewer.getTable());
		this.feat = feat;
		this.annEditor = annEditor;
	}

	/**
	 * Sets the new value for a table viewer item
	 * @param element The element to be changed
	 * @param userInputValue The value the element shall be changed to
	 */
	@Override
	protected void setValue(Object element, Object userInputValue) {
		AnnotationFS annotation = (AnnotationFS) element;
		// The string is converted according to the feature's range type. The editor is then told
		// of the change, and only this row is redrawn.
		annotation.setFeatureValueFromString(feat, (String) userInputValue);
		annEditor.changeAnnotation(annotation);
		viewer.update(element, null);
	}

	/**
	 * Gets the value of the feature in the table viewer
	 * @param element The element of which feature we want to get
	 */
	@Override
	protected Object getValue(Object element) {
		AnnotationFS annotation = (AnnotationFS) element;
		String value = annotation.getFeatureValueAsString(feat);
		// An unset feature has no value, but the text cell editor takes only strings.
		return value == null ? "" : value;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		// Every row of an edited column can be edited.
		return true;
	}
}
