/*
 * Shows a dialog of eleven labelled text fields that name an annotation type and its features,
 * fills them from stored preferences, and on OK gathers them into a map. createDialogArea builds
 * the widgets, sets each label's text and then uses that text as the lookup key, so label wording
 * and preference keys are the same strings. A button overwrites all fields with fixed built-in
 * values. okPressed copies every field into the map under its label text, and callers read it
 * through getPreferences after the dialog closes.
 */
package de.daltalia.mk.kall.athen.sceneannotationview.ui;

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

public class ScenePreferencesDialogue extends Dialog implements IAnnotationEditorDialog {

	/**
	 * Maps each label text to its field's text; it is filled only in okPressed, so it stays empty
	 * if the dialog is cancelled.
	 */
	HashMap<String, String> preferences = new HashMap<String, String>();
	
	/**
	 * Each Label pairs with the Text declared after it; textNeType holds the entity type name
	 * while textNEType, near the end, holds the NEType feature name.
	 */
	Label labelNEType;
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
	
	/**
	 * @wbp.parser.constructor
	 */
	public ScenePreferencesDialogue(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
	
		parent.getShell().setText("Specify View Settings");
		// Two columns make the alternating Label/Text creation below put each label left of its
		// field, one pair per row; the button added after the last pair starts a new row in the
		// left column.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);
		labelNEType = new Label(parent, SWT.NONE);
		textNeType = new Text(parent, SWT.NONE);
		labelIDFeature = new Label(parent, SWT.NONE);
		textIDFeature = new Text(parent, SWT.NONE);
		labelNumerusFeature = new Label(parent, SWT.NONE);
		textNUmerusFeature = new Text(parent, SWT.NONE);
		labelGenderFeature = new Label(parent, SWT.NONE);
		textGenderFeature = new Text(parent, SWT.NONE);
		labelPseudoFeature = new Label(parent, SWT.NONE);
		textPseudoFeature = new Text(parent, SWT.NONE);
		labelNameFeature = new Label(parent, SWT.NONE);
		textNameFeature = new Text(parent, SWT.NONE);
		labelCoreFeature = new Label(parent, SWT.NONE);
		textCoreFeature = new Text(parent, SWT.NONE);
		labelFeatCoreRange = new Label(parent, SWT.NONE);
		textFeatCoreRange = new Text(parent, SWT.NONE);
		labelTypeOverride = new Label(parent, SWT.NONE);
		textTypeOverride = new Text(parent, SWT.NONE);
		labelIsUncertain = new Label(parent, SWT.NONE);
		textIsUncertain = new Text(parent, SWT.NONE);
		labelFeatNEType = new Label(parent, SWT.NONE);
		textNEType = new Text(parent, SWT.NONE);
		
		// Label texts must be set before the lookups below, because each lookup uses its label's
		// text as the preference key; rewording a label changes which stored value it reads and
		// the key okPressed writes.
		labelNEType.setText("Enter Named-Entity-Type");
		labelIDFeature.setText("Enter Named-Entity ID Feature");
		labelNumerusFeature.setText("Enter Named-Entity-Numerus-Feature");
		labelGenderFeature.setText("Enter Named-Entity-Gender-Feature");
		labelPseudoFeature.setText("Enter Named-Entity-Pseudo Feature");
		labelCoreFeature.setText("Enter Named-Entity-Core-Feature");
		labelNameFeature.setText("Enter Named-Entity-Name Feature");
		labelFeatCoreRange.setText("Enter CoreRange-Feature");
		labelTypeOverride.setText("Enter Override Type");
		labelIsUncertain.setText("Enter Uncertain-Feature");
		labelFeatNEType.setText("Enter NEType-Feature");
		
		buttonSetBuiltIn = new Button(parent, SWT.NONE);
		buttonSetBuiltIn.setText("Use Built-In Configuration");
		buttonSetBuiltIn.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Fills all eleven fields at once; nothing is stored until OK is pressed.
				textNeType.setText("de.daltalia.kalimachos.coref.type.NamedEntity");
				textNameFeature.setText("Name");
				textIDFeature.setText("ID");
				textNUmerusFeature.setText("Numerus");
				textGenderFeature.setText("Gender");
				textCoreFeature.setText("CoreNamedEntity");
				textPseudoFeature.setText("Pseudo");
				textFeatCoreRange.setText("CoreRange");
				textTypeOverride.setText("de.daltalia.kalimachos.coref.type.AlreadyHandled");
				textIsUncertain.setText("Uncertain");
				textNEType.setText("NEType");
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection runs the same fill as a normal click.
				widgetSelected(e);				
			}
		});
		
		// A missing key puts the fallback text into the field, and unless edited that text is what
		// okPressed stores; the last three fallbacks differ only in capitalisation.
		textNeType.setText(ApplicationUtil.getFromPreferences(labelNEType.getText(), "preference not found"));
		textIDFeature.setText(ApplicationUtil.getFromPreferences(labelIDFeature.getText(), "preference not found"));
		textNUmerusFeature.setText(ApplicationUtil.getFromPreferences(labelNumerusFeature.getText(), "preference not found"));
		textGenderFeature.setText(ApplicationUtil.getFromPreferences(labelGenderFeature.getText(), "preference not found"));
		textPseudoFeature.setText(ApplicationUtil.getFromPreferences(labelPseudoFeature.getText(), "preference not found"));
		textNameFeature.setText(ApplicationUtil.getFromPreferences(labelNameFeature.getText(), "preference not found"));
		textCoreFeature.setText(ApplicationUtil.getFromPreferences(labelCoreFeature.getText(), "preference not found"));
		textTypeOverride.setText(ApplicationUtil.getFromPreferences(labelTypeOverride.getText(), "preference not found"));
		textFeatCoreRange.setText(ApplicationUtil.getFromPreferences(labelFeatCoreRange.getText(), "Preference not found"));
		textIsUncertain.setText(ApplicationUtil.getFromPreferences(labelIsUncertain.getText(), "Preference not found"));
		textNEType.setText(ApplicationUtil.getFromPreferences(labelFeatNEType.getText(), "Preference not found"));
		
		// The parent itself, with its grid layout, is returned as the dialog area rather than a
		// new child composite.
		return parent;
	}
	
	@Override
	protected void okPressed() {

		// The literal equals labelNEType's text, so this entry is keyed the same way as the others
		// built from label texts.
		preferences.put("Enter Named-Entity-Type", textNeType.getText());
		preferences.put(labelIDFeature.getText(), textIDFeature.getText());
		preferences.put(labelNumerusFeature.getText(), textNUmerusFeature.getText());
		preferences.put(labelGenderFeature.getText(), textGenderFeature.getText());
		preferences.put(labelPseudoFeature.getText(), textPseudoFeature.getText());
		preferences.put(labelNameFeature.getText(), textNameFeature.getText());
		preferences.put(labelTypeOverride.getText(), textTypeOverride.getText());
		preferences.put(labelCoreFeature.getText(), textCoreFeature.getText());
		preferences.put(labelFeatCoreRange.getText(), textFeatCoreRange.getText());
		preferences.put(labelIsUncertain.getText(), textIsUncertain.getText());
		preferences.put(labelFeatNEType.getText(), textNEType.getText());
		// The map is filled before close so getPreferences still returns the entered values after
		// the dialog is gone.
		setReturnCode(OK);
		close();
	}
	
	/**
	 * Returns the field itself, so callers and this dialog share one map.
	 */
	public HashMap<String, String> getPreferences(){
		return preferences;
	}
}
