package de.daltalia.mk.kall.athen.projectExplorer.ui;

import de.daltalia.mk.kall.athen.projectExplorer.part.ProjectExplorer;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Reloads the explorer's tree on a workspace event. The payload ("" from the actions, a Path from
 * the workspace watcher) is not needed.
 */
public class ReloadProjectHandler implements EventHandler {

	private ProjectExplorer explorer;
	private boolean fullyExpand;

	public ReloadProjectHandler(ProjectExplorer explorer, boolean fullyExpand) {
		this.explorer = explorer;
		this.fullyExpand = fullyExpand;
	}

	@Override
	public void handleEvent(Event event) {
		explorer.reload(fullyExpand);
	}
}
