/*
 * Lists, in a non-blocking JFace dialog, the relation annotations of the editor's CAS that link
 * one named entity to an attribute. The constructor keeps the editor and the ID. createDialogArea
 * reads the CAS only when the dialog opens and fills a three-column table. setShellStyle replaces
 * any requested style with a fixed modeless one.
 */
package de.daltalia.mk.kall.athen.socialnetworks;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class AttributeVisualisationDialog extends Dialog {
	private Composite parent;
	private AnnotationEditorWidget editor;
	private String id;

	/**
	 * id is the chain ID of the named entity whose attributes are listed.
	 */
	protected AttributeVisualisationDialog(Shell parentShell, AnnotationEditorWidget annotationEditorWidget, String id) {
		super(parentShell);
		this.editor = annotationEditorWidget;
		this.id = id;
		// With this, open() returns at once instead of running its own event loop until the dialog
		// closes.
		setBlockOnOpen(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.parent = parent;
		parent.getShell().setText("Shows all attributes for NE with ID "+id);
		this.parent = parent;
		GridLayout layout = new GridLayout();

		// one row per attribute relation (Agens and Agens2 begin at the same offset) of a mention
		// with this ID: its type, the attribute's words and the mention
		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (String title : new String[] { "Type", "Attribute", "Mention" })
			new TableColumn(table, SWT.NONE).setText(title);
		CAS cas = editor.getCas();
		Util_impl util = new Util_impl(cas);
		Type relation = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Relation");
		for (AnnotationFS rel : cas.getAnnotationIndex(relation)) {
			AnnotationFS agens = (AnnotationFS) rel.getFeatureValue(util.getRelationAgensFeature());
			AnnotationFS agens2 = (AnnotationFS) rel.getFeatureValue(util.getRelationAgens2Feature());
			// A row needs both Agens features set, equal begin offsets and an ID string equal to
			// id. For example, Agens and Agens2 both at 120 with ID "7" match id "7", while a null
			// ID value fails equals and the row is skipped.
			if (agens == null || agens2 == null || agens.getBegin() != agens2.getBegin()
					|| !id.equals(agens.getFeatureValueAsString(agens.getType().getFeatureByBaseName("ID"))))
				continue;
			AnnotationFS att = (AnnotationFS) rel.getFeatureValue(util.getRelationAttributeFeature());
			String type = rel.getFeatureValueAsString(util.getRelationTypeFeature());
			// A missing relation type shows as an empty cell. Without an attribute annotation, the
			// relation's own covered text fills the Attribute column.
			new TableItem(table, SWT.NONE).setText(new String[] { type == null ? "" : type,
					att == null ? rel.getCoveredText() : att.getCoveredText(), agens.getCoveredText() });
		}
		// Packing after the rows exist sizes each column to its widest cell.
		for (TableColumn column : table.getColumns())
			column.pack();

		return parent;
	}
	@Override
	protected void setShellStyle(int newShellStyle) {
		// The requested style is ignored, so the shell always gets a close box and a title and
		// stays modeless.
		super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE);
		setBlockOnOpen(false);
	}

}
