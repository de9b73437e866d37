/*
 * Shows an annotation workspace as a file tree inside an e4 part and routes user and file-system
 * actions on it. On construction it builds the tree composite, loads the workspace root stored
 * under the WORKSPACE preference, and then subscribes to broker events through MasterPart.
 * Workspace-change events replace the current workspace and trigger a fully expanded reload;
 * reload requests are queued onto the UI event loop. Opening, deleting and clipboard copy/paste of
 * files are delegated to action classes or SWT's FileTransfer.
 */
package de.daltalia.mk.kall.athen.projectExplorer.part;

import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.projectExplorer.actions.DeleteResourceAction;
import de.daltalia.mk.kall.athen.projectExplorer.actions.OpenRemainingAction;
import de.daltalia.mk.kall.athen.projectExplorer.actions.OpenXMIResourceAction;
import de.daltalia.mk.kall.athen.projectExplorer.projectDescription.AnnotationWorkspace;
import de.daltalia.mk.kall.athen.projectExplorer.ui.ProjectExplorerComposite;
import de.daltalia.mk.kall.athen.projectExplorer.ui.ReloadProjectHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class ProjectExplorer
{
	/**
	 * Tree view the explorer draws into; it is created in initLayout, so every method that touches
	 * it needs postConstruct to have run first.
	 */
	private ProjectExplorerComposite peComposite;
	/**
	 * Stays null when no preference was stored and no workspace change has arrived yet, in which
	 * case nothing is drawn at startup.
	 */
	private AnnotationWorkspace workspace = null;
	private WorkspaceChangedEventHandler wsChangedHandler;

	private class WorkspaceChangedEventHandler implements EventHandler
	{
		/*
		 * @see
		 * org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event
		 * .Event)
		 */
		@Override
		public void handleEvent(Event event)
		{
			// The event data must be the workspace root as a path String; each event builds a new
			// AnnotationWorkspace, which starts its own watcher thread, and makes it the current
			// one.
			AnnotationWorkspace ws = new AnnotationWorkspace(new File(
					(String) event.getProperty(IEventBroker.DATA)),
					MasterPart.getBroker());

			onWorkSpaceChanged(ws);

		}

	}

	/**
	 * Set by preDestroy so that reload stops queueing refreshes for a part that is being torn
	 * down.
	 */
	private boolean isAboutToClose = false;

	@PostConstruct
	public void postConstruct(Composite parent)
	{
		System.out.println("Construct Explorer");
		initLayout(parent);
		// The layout comes first so that peComposite exists before any subscribed event can call
		// reload.
		initHandler();
	}

	private void initLayout(Composite parent)
	{
		peComposite = new ProjectExplorerComposite(parent, SWT.NONE);
		peComposite.setInput(this);

		// The "nope" default means no stored preference; any other value is taken as the workspace
		// root path.
		String wsPref = ApplicationUtil.getFromPreferences("WORKSPACE", "nope");
		if (!wsPref.equals("nope"))
		{
			workspace = new AnnotationWorkspace(new File(wsPref),
					MasterPart.getBroker());
			peComposite.refresh(workspace);
		}
	}

	private void initHandler()
	{
		wsChangedHandler = new WorkspaceChangedEventHandler();
		MasterPart.subscribeForEvent(ProjectExplorer.class,
				"WORKSPACE_CHANGED_EVENT", wsChangedHandler);

		// The workspace watcher sends created and modified files as RELOAD_PROJECTS_EVENT and
		// deletions as FILE_DELETED_ACTION_EVENT, and both go to a ReloadProjectHandler built with
		// this explorer and false.
		MasterPart.subscribeForEvent(ProjectExplorer.class,
				"RELOAD_PROJECTS_EVENT",
				new ReloadProjectHandler(this, false));

		MasterPart.subscribeForEvent(ProjectExplorer.class,
				"FILE_DELETED_ACTION_EVENT",
				new ReloadProjectHandler(this, false));

		MasterPart.subscribeForEvent(ProjectExplorer.class,
				"OPEN_DOCUMENT_REQUESTED", new EventHandler()
				{
					@Override
					public void handleEvent(Event event)
					{
						// Unlike the workspace event, this event's data is a File, and it always
						// goes to OpenRemainingAction whatever its extension.
						File documentFile = (File) event
								.getProperty(IEventBroker.DATA);

						System.out.println("Open Remaining");
						
						new OpenRemainingAction(documentFile,
								MasterPart.getBroker()).run();
					}
				});
	}

	public void onWorkSpaceChanged(AnnotationWorkspace ws)
	{
		workspace = ws;
		reload(true);
	}

	public AnnotationWorkspace getWorkspace()
	{
		return workspace;
	}

	public void setWorkspace(AnnotationWorkspace workspace)
	{
		this.workspace = workspace;
	}

	@PreDestroy
	public void preDestroy()
	{
		this.isAboutToClose = true;
	}

	public void reload(boolean fullyExpand)
	{
		// Wraps the refresh so it runs later on the event loop, using the captured fullyExpand
		// flag.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				peComposite.refresh(workspace, fullyExpand);
			}
		};
		if (!isAboutToClose)
		{
			// Display.getCurrent() is the display of the calling thread, so the refresh is queued
			// on the thread that called reload.
			Display.getCurrent().asyncExec(r);
		}
	}

	public void openDocument(File f)
	{
		if (f == null)
		{
			return;
		}
		// The test is case-sensitive: "model.xmi" opens through OpenXMIResourceAction with the
		// part service, while "model.XMI" or "notes.txt" go to OpenRemainingAction.
		if (f.getAbsolutePath().endsWith(".xmi"))
		{
			OpenXMIResourceAction openAction = new OpenXMIResourceAction(f,
					MasterPart.getBroker(), MasterPart.getPartService());
			openAction.run();
		}
		else
		{
			OpenRemainingAction openRemainingAction = new OpenRemainingAction(
					f, MasterPart.getBroker());
			openRemainingAction.run();
		}
	}

	public void deleteResources(TreeItem[] selection)
	{
		DeleteResourceAction delAction = new DeleteResourceAction(selection,
				MasterPart.getBroker());
		delAction.run();
	}

	public void copySelectedResources(String[] selectedFiles)
	{
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		// FileTransfer carries the selection as an array of path strings; the clipboard handle is
		// disposed right after the contents are set.
		clipboard.setContents(new Object[]
		{ selectedFiles },
				new Transfer[]
				{ FileTransfer.getInstance() });
		clipboard.dispose();
	}

	public void pasteResourcesFromClipBoard(File parentFolder)
	{
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		Object contents = clipboard.getContents(FileTransfer.getInstance());

		// The clipboard has already been opened at this point, so this exit and the normal end
		// both dispose it.
		if (parentFolder == null)
		{
			clipboard.dispose();
			return;
		}

		// Contents that are not a String[], including an empty clipboard, paste nothing.
		if (contents instanceof String[])
		{
			String[] selectedFileNames = (String[]) contents;
			for (String fileName : selectedFileNames)
			{
				// The target keeps only the base name: "/data/a/doc.txt" pasted into "/data/b"
				// becomes "/data/b/doc.txt", and an existing file of that name is overwritten.
				File target = new File(parentFolder.getAbsolutePath()
						+ File.separator + new File(fileName).getName());
				// Pasting a file into its own folder would truncate it before the copy reads it.
				if (target.getAbsoluteFile().equals(new File(fileName).getAbsoluteFile()))
				{
					continue;
				}
				// A failed copy is only printed, and the loop carries on with the next file.
				try
				{
					try (FileOutputStream fos = new FileOutputStream(target))
					{
						Files.copy(new File(fileName).toPath(), fos);
					}
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		clipboard.dispose();
	}

}
