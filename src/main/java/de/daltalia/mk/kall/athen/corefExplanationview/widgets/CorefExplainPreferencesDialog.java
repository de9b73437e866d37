package de.daltalia.mk.kall.athen.corefExplanationview.widgets;

import de.daltalia.mk.kall.athen.appDelegation.hierarchie.IAnnotationEditorDialog;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Settings of the coreference explanation view: the debug type and its features, and the
 * conversation type with its agent and recipient features (for the interaction diagram). Each
 * label text is the preference key. A setting not yet made shows, and an empty field is saved as,
 * "null", the text the view takes for unset.
 */
public class CorefExplainPreferencesDialog extends Dialog implements IAnnotationEditorDialog {

	/** The keys in the order shown, each with its built-in value. */
	private static final LinkedHashMap<String, String> BUILT_IN = new LinkedHashMap<>();

	static {
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_DEBUGTYPE, "de.daltalia.mk.kallimachos.CoreferenceDebugtype");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_ID_FEATURE, "ID");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_ISNE, "IsNE");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_GENDER, "Gender");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_NUMERUS, "Numerus");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_PERSON, "Person");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_RESOLVED_TO, "ResolvedTo");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_ISRESOLVEDCORRECTLY, "IsResolvedCorrectly");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_ISSUBJECT, "IsSubject");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_CONVTYPE, "de.daltalia.kalimachos.coref.type.DirectSpeech");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_AGENT, "Speaker");
		BUILT_IN.put(ApplicationPreferences.EXPLAIN_COREF_RECIPIENT, "SpokenTo");
	}

	private HashMap<String, String> preferences = new HashMap<String, String>();
	private HashMap<String, Text> fields = new HashMap<String, Text>();

	public CorefExplainPreferencesDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText("Specify Coreference Explanation Settings");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);
		for (String key : BUILT_IN.keySet()) {
			Label label = new Label(parent, SWT.NONE);
			label.setText(key);
			Text text = new Text(parent, SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setText(ApplicationUtil.getFromPreferences(key, "null"));
			fields.put(key, text);
		}
		Button buttonSetBuiltIn = new Button(parent, SWT.NONE);
		buttonSetBuiltIn.setText("Use Built-In Configuration");
		// Only fills the fields; nothing is stored until OK is pressed.
		buttonSetBuiltIn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (String key : BUILT_IN.keySet()) {
					fields.get(key).setText(BUILT_IN.get(key));
				}
			}
		});
		return parent;
	}

	@Override
	protected void okPressed() {
		// read before close(), which disposes the fields
		for (String key : fields.keySet()) {
			String value = fields.get(key).getText().trim();
			preferences.put(key, value.isEmpty() ? "null" : value);
		}
		setReturnCode(OK);
		close();
	}

	@Override
	public HashMap<String, String> getPreferences() {
		return preferences;
	}
}
