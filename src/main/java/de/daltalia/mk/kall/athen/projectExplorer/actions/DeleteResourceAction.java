/*
 * Deletes the files behind the given explorer tree items when run, then sends one
 * FILE_DELETED_ACTION_EVENT over the broker so listeners can refresh.
 */
package de.daltalia.mk.kall.athen.projectExplorer.actions;

import java.io.File;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeItem;

public class DeleteResourceAction extends Action {

	private TreeItem[] items;

	@Inject
	IEventBroker broker;

	public DeleteResourceAction(TreeItem[] items, IEventBroker broker) {
		super("L\ufffdschen");

		this.items = items;

		this.broker = broker;
	}

	/**
	 * Items whose data is not a File are skipped, and the event is sent once after the loop
	 * whether or not any file was removed.
	 */
	public void run() {
		for (TreeItem item : items) {
			if (item.getData() instanceof File) {
				File f = (File) item.getData();
				f.delete();
			}
		}

		broker.send("FILE_DELETED_ACTION_EVENT", "");
	}

}
