/*
 * Shows the attribute mapping preferences dialog over the given shell and, when the user confirms
 * it with OK, writes each entry of the dialog's preference map into the application preferences.
 */
package de.daltalia.mkrug.mainMenu.handler;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.attributeAcceptingView.widgets.AttributeMappingPreferencesDialog;

import java.util.HashMap;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler, executed on opening up the AttributeMapping dialogue
 * @see AttributeMappingPreferencesDialog
 *
 */
public class AttributeMappingPreferencesHandler {
	
	@Execute
	public void execute(Shell shell) {		
		AttributeMappingPreferencesDialog attributeDialog = 
										new AttributeMappingPreferencesDialog(shell		  );
		
		int open = attributeDialog.open();
		// Any return code other than OK, such as cancel, returns before saving, so stored
		// preferences stay unchanged.
		if(open != Window.OK)
			return;
		
		HashMap<String, String> preferences = attributeDialog.getPreferences();
		for(String key: preferences.keySet()) {
			ApplicationUtil.saveToPreferences(key, preferences.get(key));
		}
		
	}
}
