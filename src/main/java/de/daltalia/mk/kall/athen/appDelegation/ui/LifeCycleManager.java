/*
 * Runs when the workbench context is created and gives MasterPart a manager that holds only the
 * event broker. It then tells the application context that the application is running.
 */
package de.daltalia.mk.kall.athen.appDelegation.ui;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.equinox.app.IApplicationContext;

public class LifeCycleManager {

	@PostContextCreate
	void postContextCreate(IEventBroker eventBroker,IApplicationContext context){
		MasterPart.setManager(new ApplicationManager(eventBroker));
		context.applicationRunning();
	}
}
