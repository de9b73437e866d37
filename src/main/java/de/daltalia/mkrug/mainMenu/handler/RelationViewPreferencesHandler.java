/*
 * Opens the relation view preferences dialog over the given shell; after an OK, every entry the
 * dialog reports through getPreferences is saved through ApplicationUtil under its own key.
 */
package de.daltalia.mkrug.mainMenu.handler;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.relationview.ui.RelationPreferencesDialogue;

import java.util.HashMap;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler, used for opening the dialogue for configuring the relation-view
 * @see RelationPreferencesDialogue
 */
public class RelationViewPreferencesHandler {
	
	@Execute
	public void execute(Shell shell) {		
		RelationPreferencesDialogue relationPrefDialog = 
										new RelationPreferencesDialogue(shell		  );
		
		int open = relationPrefDialog.open();
		// Preferences are read only after an OK return code, so a cancel leaves stored values
		// unchanged.
		if(open != Window.OK)
			return;
		
		HashMap<String, String> preferences = relationPrefDialog.getPreferences();
		for(String key: preferences.keySet()) {
			ApplicationUtil.saveToPreferences(key, preferences.get(key));
		}
		
	}
}
