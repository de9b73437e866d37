/*
 * Lets the user pick one or more .txt or .xmi files in a native dialog and copies each into the
 * parent folder given at construction, replacing any file of the same name. After all copies it
 * sends one RELOAD_PROJECTS_EVENT so project views pick up the new files.
 */
package de.daltalia.mk.kall.athen.projectExplorer.actions;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportDataAction extends Action {

	private static String fileSeparator = System.getProperty("file.separator");

	private IEventBroker broker;
	private Shell shell;
	private File parent;

	public ImportDataAction(IEventBroker broker, Shell shell, File parent) {
		super("Import Data");
		this.shell = shell;
		this.broker = broker;
		this.parent = parent;
	}

	@Override
	public void run() {

		FileDialog fd = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
		fd.setText("Choose .xmi or textfiles to open");
		// The dialog starts in the folder stored under the WORKSPACE preference, with "null"
		// passed as the fallback value of the lookup.
		fd.setFilterPath(ApplicationUtil.getFromPreferences("WORKSPACE", "null"));
		String[] filterExt = { "*.txt", "*.xmi" };
		fd.setFilterExtensions(filterExt);
		String selected = fd.open();
		// dialog was cancelled
		if (selected == null) {
			return;
		}
		// open() returns only the first selected path, and getFileNames() gives bare names, so
		// each source is rebuilt from this folder: folder /data and name a.txt give /data/a.txt.
		String folder = new File(selected).getParent();

		for (String path : fd.getFileNames()){
			String name = new File(path).getName();
			File toCopy = new File(parent.getAbsolutePath() + fileSeparator + name);
			File pathFile = new File(folder + fileSeparator + name );
			
			// A failed copy is printed and the loop moves on to the next file, so the reload event
			// still fires.
			try {
				Files.copy(pathFile.toPath(), toCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		broker.send("RELOAD_PROJECTS_EVENT", "");
		
	}

}
