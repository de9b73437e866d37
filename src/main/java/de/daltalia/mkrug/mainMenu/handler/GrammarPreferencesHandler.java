/*
 * Lets the user edit the grammar visualization settings in a dialog over the given shell, then
 * stores the dialog's preference map entry by entry in the application preferences, but only after
 * an OK.
 */
package de.daltalia.mkrug.mainMenu.handler;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.grammarView.GrammarPreferencesDialogue;

import java.util.HashMap;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler, used after opening of the configuration for visualizing grammar
 * @see GrammarPreferencesDialogue
 *
 */
public class GrammarPreferencesHandler {
	
	@Execute
	public void execute(Shell shell) {		
		GrammarPreferencesDialogue grammarPrefDialog = new GrammarPreferencesDialogue(shell);
		
		int open = grammarPrefDialog.open();
		// Cancelling or closing the dialog otherwise skips the save entirely.
		if(open != Window.OK)
			return;
		
		HashMap<String, String> preferences = grammarPrefDialog.getPreferences();
		for(String key: preferences.keySet()) {
			ApplicationUtil.saveToPreferences(key, preferences.get(key));
		}
		
	}
}
