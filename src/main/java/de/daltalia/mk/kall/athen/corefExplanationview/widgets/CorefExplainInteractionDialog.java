/*
 * Counts the annotations of a configured conversation type in the editor's CAS, grouped by the
 * covered texts of their agent and recipient values, and lists the pairs in a three-column table
 * sorted by count. The type and both features are looked up from the stored settings each time the
 * dialog area is created; if the type or either feature cannot be resolved, only an explanatory
 * label is shown. The dialog does not block its caller and offers a single Close button.
 */
package de.daltalia.mk.kall.athen.corefExplanationview.widgets;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Non-blocking dialog showing who speaks to whom in the editor's document: one row per agent and
 * recipient, with the number of conversations (annotations of the conversation type) between them,
 * most frequent first. Type and features come from the settings "Enter Conversation Type", "Enter
 * Agent Feature" and "Enter Recipient Feature"; a missing agent or recipient shows as "?".
 */
public class CorefExplainInteractionDialog extends Dialog {

	/**
	 * Source of the CAS that createDialogArea reads, so the table reflects the document as it
	 * stands when the area is built.
	 */
	private AnnotationEditorWidget editor;

	public CorefExplainInteractionDialog(Shell parentShell, AnnotationEditorWidget editor) {
		super(parentShell);
		this.editor = editor;
		// open() returns at once instead of waiting for the dialog to close.
		setBlockOnOpen(false);
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// The passed style is not used; the shell always gets title bar trim plus resizing.
		super.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText("Interaction Diagram");
		parent.setLayout(new GridLayout());

		// An unset key yields the name "null"; when no type has that name, convType is null and
		// both features stay null, so the label branch below is taken.
		Type convType = editor.getCas().getTypeSystem()
				.getType(ApplicationUtil.getFromPreferences(ApplicationPreferences.EXPLAIN_COREF_CONVTYPE, "null"));
		Feature agent = convType == null ? null
				: convType.getFeatureByBaseName(
						ApplicationUtil.getFromPreferences(ApplicationPreferences.EXPLAIN_COREF_AGENT, "null"));
		Feature recipient = convType == null ? null
				: convType.getFeatureByBaseName(
						ApplicationUtil.getFromPreferences(ApplicationPreferences.EXPLAIN_COREF_RECIPIENT, "null"));
		// Counting only proceeds with both features resolved; both are null whenever the type is.
		if (agent == null || recipient == null) {
			Label label = new Label(parent, SWT.WRAP);
			label.setText("The conversation type or its agent or recipient feature is not set or not in the document's "
					+ "type system. Set them in the coreference explanation settings.");
			return parent;
		}

		// Keys are two-element lists [agent text, recipient text], equal by content, so repeated
		// pairs merge: conversations A→B, A→B, B→A give {[A, B]=2, [B, A]=1}, kept in first-seen
		// order.
		Map<List<String>, Integer> counts = new LinkedHashMap<>();
		for (AnnotationFS conv : editor.getCas().getAnnotationIndex(convType)) {
			counts.merge(Arrays.asList(name(conv.getFeatureValue(agent)), name(conv.getFeatureValue(recipient))), 1,
					Integer::sum);
		}
		List<Map.Entry<List<String>, Integer>> rows = new ArrayList<>(counts.entrySet());
		// Largest count first; the sort is stable, so equal counts keep their first-seen order.
		rows.sort((a, b) -> b.getValue() - a.getValue());

		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.heightHint = 300;
		table.setLayoutData(gridData);
		for (String header : new String[] { "Speaker", "Addressee", "Conversations" }) {
			new TableColumn(table, SWT.NONE).setText(header);
		}
		for (Map.Entry<List<String>, Integer> row : rows) {
			new TableItem(table, SWT.NONE)
					.setText(new String[] { row.getKey().get(0), row.getKey().get(1), row.getValue().toString() });
		}
		// Packing after the items are added sizes each column to fit its header and cell texts.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		return parent;
	}

	/**
	 * Only annotation values give text; a null or non-annotation value becomes "?", so all such
	 * participants are counted together under "?".
	 */
	private String name(Object participant) {
		if (participant instanceof AnnotationFS) {
			return ((AnnotationFS) participant).getCoveredText();
		}
		return "?";
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The single button uses the OK id with a Close label, so pressing it runs Dialog's
		// okPressed, which closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
