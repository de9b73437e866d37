/*
 * Shows the word sense disambiguation preferences dialog over the given shell and, when it is
 * confirmed with OK, writes each key and value of its preference map to the application
 * preferences.
 */
package de.daltalia.mkrug.mainMenu.handler;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.wsdView.WSDPreferencesDialogue;

import java.util.HashMap;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler, used after opening of the configuration for visualizing word sense disambiguation
 * @see WSDPreferencesDialogue
 *
 */
public class WSDViewPreferencesHandler {
	
	@Execute
	public void execute(Shell shell) {		
		WSDPreferencesDialogue wsdPrefDialog = new WSDPreferencesDialogue(shell);
		
		int open = wsdPrefDialog.open();
		if(open != Window.OK)
			return;
		
		HashMap<String, String> preferences = wsdPrefDialog.getPreferences();
		for(String key: preferences.keySet()) {
			// An empty map saves nothing; keys are written one at a time.
			ApplicationUtil.saveToPreferences(key, preferences.get(key));
		}
		
	}
}
