/*
 * Opens the coreference explanation preferences dialog over the given shell and, only if it closes
 * with OK, copies every key and value from the dialog's preference map into the application
 * preferences.
 */
package de.daltalia.mkrug.mainMenu.handler;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.corefExplanationview.widgets.CorefExplainPreferencesDialog;

import java.util.HashMap;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler, used on executing the dialogue for configuring 
 * the explanation of coreferences
 * @see CorefExplainPreferencesDialog
 */
public class ExplainCoreferencesViewHandler {
	
	@Execute
	public void execute(Shell shell) {		
		CorefExplainPreferencesDialog corefPrefDialog = 
										new CorefExplainPreferencesDialog(shell		  );
		
		int open = corefPrefDialog.open();
		if(open != Window.OK)
			return;
		
		HashMap<String, String> preferences = corefPrefDialog.getPreferences();
		// Pairs are saved one by one under their keys; an empty map saves nothing.
		for(String key: preferences.keySet()) {
			ApplicationUtil.saveToPreferences(key, preferences.get(key));
		}
		
	}
}
