package de.daltalia.mk.kall.athen.appDelegation.hierarchie;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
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
 * Dialog for the settings of one view, laid out as CorefPreferencesDialogue: one row per setting,
 * a label whose text is the setting's preference key and a text field with its stored value.
 * "Use Built-In Configuration" (for views whose types the application's type system holds) fills
 * in their type and feature names. OK hands the values to getPreferences.
 */
public abstract class APreferencesDialogue extends Dialog implements IAnnotationEditorDialog {

	/** Filled only when OK is pressed, so it stays empty if the dialog is cancelled. */
	private final HashMap<String, String> preferences = new HashMap<>();

	/** the preference keys, shown as the labels */
	private final String[] keys;

	/** the built-in value of each key, or null if the view has no built-in configuration */
	private final String[] builtIn;

	private Text[] texts;

	protected APreferencesDialogue(Shell parentShell, String[] keys, String[] builtIn) {
		super(parentShell);
		this.keys = keys;
		this.builtIn = builtIn;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText("Specify View Settings");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);

		texts = new Text[keys.length];
		for (int i = 0; i < keys.length; i++) {
			new Label(parent, SWT.NONE).setText(keys[i]);
			texts[i] = new Text(parent, SWT.NONE);
			// wide enough for a full type name
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = 320;
			texts[i].setLayoutData(data);
			texts[i].setText(ApplicationUtil.getFromPreferences(keys[i], ""));
		}
		if (builtIn != null) {
			Button buttonSetBuiltIn = new Button(parent, SWT.NONE);
			buttonSetBuiltIn.setText("Use Built-In Configuration");
			buttonSetBuiltIn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Nothing is stored until OK is pressed.
					for (int i = 0; i < keys.length; i++)
						texts[i].setText(builtIn[i]);
				}
			});
		}
		return parent;
	}

	@Override
	protected void okPressed() {
		for (int i = 0; i < keys.length; i++)
			preferences.put(keys[i], texts[i].getText());
		setReturnCode(Window.OK);
		close();
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	@Override
	public HashMap<String, String> getPreferences() {
		return preferences;
	}
}
