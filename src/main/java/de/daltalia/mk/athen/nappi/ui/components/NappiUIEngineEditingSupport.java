/*
 * Lets a table edit configuration parameter values with one shared text editor, reading from and
 * writing to a caller-supplied map keyed by parameter name. Edits go straight into that map, and
 * the edited row is then refreshed.
 */
package de.daltalia.mk.athen.nappi.ui.components;

import java.util.Map;

import org.apache.uima.resource.metadata.ConfigurationParameter;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class NappiUIEngineEditingSupport extends EditingSupport {

	private TableViewer viewer;
	private TextCellEditor editor;
	private Map<String, Object> values;

	public NappiUIEngineEditingSupport(TableViewer viewer, Map<String, Object> values) {
		super(viewer);
		this.viewer = viewer;
		this.values = values;
		this.editor = new TextCellEditor(viewer.getTable());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		if(element instanceof ConfigurationParameter) {
			ConfigurationParameter param = (ConfigurationParameter) element;
			Object value = values.get(param.getName());
			// A missing value shows as an empty string; any other value shows in its string form,
			// so an Integer 5 appears as "5".
			return value == null ? "" : String.valueOf(value);
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if(element instanceof ConfigurationParameter) {
			// The editor's value is stored as given, so a parameter first held as a number is held
			// as text after it is edited.
			values.put(((ConfigurationParameter) element).getName(), value);
			viewer.update(element, null);
		}
	}

}
