package de.daltalia.mkrug.mainMenu.handler;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler for choosing another directory as workspace; the choice is stored
 * in the preferences and announced through the event broker
 * @see ApplicationUtil#saveToPreferences(String property, String value)
 *
 */
public class ChangeWorkSpaceHandler {

	String APPLICATION_ID = "de.daltalia.mkrug.kallimachos.annotation.editor";

	@Inject
	IEventBroker broker;
	
	@Execute
	public void execute(Shell shell, IEventBroker eventBroker) {
		DirectoryDialog dialog = new DirectoryDialog(shell);
		dialog.setMessage("Choose a directory as workspace");

		String selection = dialog.open();
		// DirectoryDialog returns null on cancel, so then neither the preference nor the event
		// changes.
		if (selection != null) {
			ApplicationUtil.saveToPreferences("WORKSPACE", selection);
			// Saved before sending so handlers that read WORKSPACE already find the new path; send
			// delivers synchronously.
			eventBroker.send("WORKSPACE_CHANGED_EVENT", selection);
		}
	}

	

	@CanExecute
	public boolean canExecute() {
		return true;
	}
}
