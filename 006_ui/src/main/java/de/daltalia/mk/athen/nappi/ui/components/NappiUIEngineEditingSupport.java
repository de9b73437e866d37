package de.daltalia.mk.athen.nappi.ui.components;

import org.apache.uima.resource.metadata.ConfigurationParameter;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class NappiUIEngineEditingSupport extends EditingSupport {

	private TableViewer viewer;
	private TextCellEditor editor;

	public NappiUIEngineEditingSupport(TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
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
			return param;
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		
	}

}
