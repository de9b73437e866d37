/*
 * Builds one label and text row per primitive feature of the annotation's type, keeping the text
 * fields in insertion order, and on OK walks them in that order, writing only values whose text
 * differs from the current string value. A value the CAS rejects stops the walk, shows a message
 * under the fields and keeps the dialog open; values written before it are not rolled back.
 */
package de.daltalia.mk.kall.athen.part.editor.dialog;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the primitive feature values of one annotation. OK writes the changed values and tells
 * the editor that the annotation changed.
 */
public class EditorAnnotationChangeDialog extends Dialog {

	private final AnnotationFS annotation;

	private final AnnotationEditorWidget editor;

	/** the value field of each editable feature */
	private final Map<Feature, Text> fields = new LinkedHashMap<>();

	private Label errorLabel;

	public EditorAnnotationChangeDialog(Shell parentShell, AnnotationFS annotation, AnnotationEditorWidget editor) {
		super(parentShell);
		this.annotation = annotation;
		this.editor = editor;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Change Annotation: " + annotation.getType().getShortName());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));

		Label textLabel = new Label(area, SWT.NONE);
		textLabel.setText("Text:");
		Label text = new Label(area, SWT.NONE);
		text.setText(annotation.getCoveredText());

		// begin and end stay: changing them would break the index the annotation is in
		for (Feature f : annotation.getType().getFeatures()) {
			// Features whose range is not primitive have no string form to edit here; begin and
			// end are matched by short name.
			if (!f.getRange().isPrimitive() || f.getShortName().matches("begin|end"))
				continue;
			Label l = new Label(area, SWT.NONE);
			l.setText(f.getShortName() + " as " + f.getRange().getShortName());
			Text value = new Text(area, SWT.BORDER);
			value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			String v = annotation.getFeatureValueAsString(f);
			// A null value shows as empty text, matching how okPressed reads a null old value.
			value.setText(v == null ? "" : v);
			fields.put(f, value);
		}

		errorLabel = new Label(area, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		errorLabel.setLayoutData(gd);
		return area;
	}

	@Override
	protected void okPressed() {
		boolean changed = false;
		for (Map.Entry<Feature, Text> e : fields.entrySet()) {
			Feature f = e.getKey();
			String old = annotation.getFeatureValueAsString(f);
			String value = e.getValue().getText();
			// E.g. a feature whose value is null with its field left empty: "" equals "", so it is
			// skipped and stays null instead of becoming "".
			if (value.equals(old == null ? "" : old))
				continue;
			try {
				// Throws for text the feature's range cannot take, e.g. text that does not parse
				// as the feature's number type.
				annotation.setFeatureValueFromString(f, value);
				changed = true;
			} catch (RuntimeException ex) {
				// the values written before stay written, so the editor is told of them
				if (changed)
					editor.changeAnnotation(annotation);
				errorLabel.setText("Not a value of " + f.getShortName() + ": " + value);
				e.getValue().setFocus();
				// Returning before super.okPressed keeps the dialog open so the value can be
				// corrected.
				return;
			}
		}
		// The editor is told once, however many features were written.
		if (changed)
			editor.changeAnnotation(annotation);
		super.okPressed();
	}
}
