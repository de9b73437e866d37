/*
 * Edits the names of the annotation types and features the view uses, one label and text field per
 * setting in a two-column grid. Each label's text is also the preference key: createDialogArea
 * fills every field from the application preferences under that key, and okPressed stores every
 * field's text under the same key in a map read through getPreferences. A button overwrites all
 * fields with fixed built-in names. Changing a label string therefore changes which preference is
 * read and written.
 */
package de.daltalia.mk.kall.coreferenceview.ui;

import de.daltalia.mk.kall.athen.appDelegation.hierarchie.IAnnotationEditorDialog;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CorefPreferencesDialogue extends Dialog implements IAnnotationEditorDialog {

	/**
	 * Empty until OK is pressed; okPressed then writes eleven entries, one per field, keyed by
	 * label text.
	 */
	HashMap<String, String> preferences = new HashMap<>();

	Label labelNEType;
	/**
	 * Holds the named-entity type name, unlike textNEType, which holds the NEType feature name.
	 */
	Text textNeType;

	Label labelIDFeature;
	Text textIDFeature;

	Label labelNumerusFeature;
	Text textNUmerusFeature;

	Label labelGenderFeature;
	Text textGenderFeature;

	Label labelPseudoFeature;
	Text textPseudoFeature;

	Label labelNameFeature;
	Text textNameFeature;

	Label labelCoreFeature;
	Text textCoreFeature;

	Label labelFeatCoreRange;
	Text textFeatCoreRange;

	Label labelTypeOverride;
	Text textTypeOverride;

	Label labelIsUncertain;
	Text textIsUncertain;

	Label labelFeatNEType;
	Text textNEType;

	Button buttonSetBuiltIn;

	public CorefPreferencesDialogue(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		parent.getShell().setText("Specify View Settings");

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;

		parent.setLayout(layout);

		// Each label is created right before its text field so the two-column grid puts them side
		// by side on one row.
		this.labelNEType = new Label(parent, SWT.NONE);
		this.textNeType = new Text(parent, SWT.NONE);

		this.labelIDFeature = new Label(parent, SWT.NONE);
		this.textIDFeature = new Text(parent, SWT.NONE);

		this.labelNumerusFeature = new Label(parent, SWT.NONE);
		this.textNUmerusFeature = new Text(parent, SWT.NONE);

		this.labelGenderFeature = new Label(parent, SWT.NONE);
		this.textGenderFeature = new Text(parent, SWT.NONE);

		this.labelPseudoFeature = new Label(parent, SWT.NONE);
		this.textPseudoFeature = new Text(parent, SWT.NONE);

		this.labelNameFeature = new Label(parent, SWT.NONE);
		this.textNameFeature = new Text(parent, SWT.NONE);

		this.labelCoreFeature = new Label(parent, SWT.NONE);
		this.textCoreFeature = new Text(parent, SWT.NONE);

		this.labelFeatCoreRange = new Label(parent, SWT.NONE);
		this.textFeatCoreRange = new Text(parent, SWT.NONE);

		this.labelTypeOverride = new Label(parent, SWT.NONE);
		this.textTypeOverride = new Text(parent, SWT.NONE);

		this.labelIsUncertain = new Label(parent, SWT.NONE);
		this.textIsUncertain = new Text(parent, SWT.NONE);

		this.labelFeatNEType = new Label(parent, SWT.NONE);
		this.textNEType = new Text(parent, SWT.NONE);

		this.labelNEType.setText("Enter Named-Entity-Type");
		this.labelIDFeature.setText("Enter Named-Entity ID Feature");
		this.labelNumerusFeature.setText("Enter Named-Entity-Numerus-Feature");
		this.labelGenderFeature.setText("Enter Named-Entity-Gender-Feature");
		this.labelPseudoFeature.setText("Enter Named-Entity-Pseudo Feature");
		this.labelCoreFeature.setText("Enter Named-Entity-Core-Feature");
		this.labelNameFeature.setText("Enter Named-Entity-Name Feature");
		this.labelFeatCoreRange.setText("Enter CoreRange-Feature");
		this.labelTypeOverride.setText("Enter Override Type");
		this.labelIsUncertain.setText("Enter Uncertain-Feature");
		this.labelFeatNEType.setText("Enter NEType-Feature");
		
		// After the eleven label and field rows, the button starts a new row in the first column.
		buttonSetBuiltIn = new Button(parent, SWT.NONE);
		buttonSetBuiltIn.setText("Use Built-In Configuration");
		buttonSetBuiltIn.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Only the text fields change here; nothing is stored until OK is pressed.
				CorefPreferencesDialogue.this.textNeType.setText("de.daltalia.kalimachos.coref.type.NamedEntity");
				CorefPreferencesDialogue.this.textNameFeature.setText("Name");
				CorefPreferencesDialogue.this.textIDFeature.setText("ID");
				
				
				CorefPreferencesDialogue.this.textNUmerusFeature.setText("Numerus");
				CorefPreferencesDialogue.this.textGenderFeature.setText("Gender");
				CorefPreferencesDialogue.this.textCoreFeature.setText("CoreNamedEntity");
				CorefPreferencesDialogue.this.textPseudoFeature.setText("Pseudo");
				
				CorefPreferencesDialogue.this.textFeatCoreRange.setText("CoreRange");
				
				
				CorefPreferencesDialogue.this.textTypeOverride.setText("de.daltalia.kalimachos.coref.type.AlreadyHandled");
				CorefPreferencesDialogue.this.textIsUncertain.setText("Uncertain");
				CorefPreferencesDialogue.this.textNEType.setText("NEType");
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Pressing Enter on the button behaves like a click.
				widgetSelected(e);
			}
		});
		
		// The label texts must be set above before these lookups, since they serve as the keys; a
		// missing key shows the given fallback text in the field.
		this.textNeType.setText(ApplicationUtil.getFromPreferences(this.labelNEType.getText(), "preference not found"));
		this.textIDFeature.setText(ApplicationUtil.getFromPreferences(this.labelIDFeature.getText(), "preference not found"));
		this.textNUmerusFeature.setText(ApplicationUtil.getFromPreferences(this.labelNumerusFeature.getText(), "preference not found"));
		this.textGenderFeature.setText(ApplicationUtil.getFromPreferences(this.labelGenderFeature.getText(), "preference not found"));
		this.textPseudoFeature.setText(ApplicationUtil.getFromPreferences(this.labelPseudoFeature.getText(), "preference not found"));
		this.textNameFeature.setText(ApplicationUtil.getFromPreferences(this.labelNameFeature.getText(), "preference not found"));
		this.textCoreFeature.setText(ApplicationUtil.getFromPreferences(this.labelCoreFeature.getText(), "preference not found"));
		this.textTypeOverride.setText(ApplicationUtil.getFromPreferences(this.labelTypeOverride.getText(), "preference not found"));
		this.textFeatCoreRange.setText(ApplicationUtil.getFromPreferences(this.labelFeatCoreRange.getText(), "Preference not found"));
		this.textIsUncertain.setText(ApplicationUtil.getFromPreferences(this.labelIsUncertain.getText(), "Preference not found"));
		this.textNEType.setText(ApplicationUtil.getFromPreferences(this.labelFeatNEType.getText(), "Preference not found"));
		
		
		return parent;
	}

	@Override
	protected void okPressed() {

		// This literal must stay equal to labelNEType's text so the value is saved under the key
		// it was loaded from.
		this.preferences.put("Enter Named-Entity-Type", this.textNeType.getText());
		this.preferences.put(this.labelIDFeature.getText(), this.textIDFeature.getText());
		this.preferences.put(this.labelNumerusFeature.getText(), this.textNUmerusFeature.getText());
		this.preferences.put(this.labelGenderFeature.getText(), this.textGenderFeature.getText());
		this.preferences.put(this.labelPseudoFeature.getText(), this.textPseudoFeature.getText());
		this.preferences.put(this.labelNameFeature.getText(), this.textNameFeature.getText());

		this.preferences.put(this.labelTypeOverride.getText(), this.textTypeOverride.getText());

		this.preferences.put(this.labelCoreFeature.getText(), this.textCoreFeature.getText());
		this.preferences.put(this.labelFeatCoreRange.getText(), this.textFeatCoreRange.getText());
		this.preferences.put(this.labelIsUncertain.getText(), this.textIsUncertain.getText());
		this.preferences.put(this.labelFeatNEType.getText(), this.textNEType.getText());

		setReturnCode(OK);
		close();
	}

	/**
	 * Returns the same map instance the dialog fills, not a copy.
	 */
	public HashMap<String, String> getPreferences() {
		return this.preferences;
	}

}
