/*
 * Models a workspace root folder as a list of projects and watches its directory tree for changes.
 * The constructor first finds or creates the external repository folder. It then starts a thread
 * that registers every directory with a WatchService and turns create, delete and modify events
 * into broker messages. After that, it builds one project per root entry. close() and the thread
 * share the watcher and the closed flag under this object's lock, so shutdown works whichever of
 * them runs first.
 */
package de.daltalia.mk.kall.athen.projectExplorer.projectDescription;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;

public class AnnotationWorkspace
{
	private File wsFile;
	/**
	 * The external repository folder under the root; it is set by setWsFile and left out of the
	 * project list.
	 */
	private File nappiLocalRepository;
	private List<IAnnotationProject> projects;
	/**
	 * Created on the watcher thread and closed by close(); the store and the closed check both
	 * happen under this object's lock.
	 */
	private WatchService watcher;
	private boolean closed;
	private IEventBroker broker;

	public AnnotationWorkspace(File wsFile, IEventBroker broker)
	{
		super();

		// setWsFile must run before the project loop below, so nappiLocalRepository is already
		// known there and can be skipped.
		this.setWsFile(wsFile);
		this.broker = broker;
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					WatchService ws = FileSystems.getDefault().newWatchService();
					// If close() already ran, the new service is closed here and the thread ends;
					// otherwise it is stored so that a later close() can shut it.
					synchronized (AnnotationWorkspace.this)
					{
						if (closed)
						{
							ws.close();
							return;
						}
						watcher = ws;
					}

					Path dir = AnnotationWorkspace.this.wsFile.toPath();
					// Registers every directory present under the root at this moment, then blocks
					// in the event loop for the rest of the thread's life.
					registerAll(dir);

					registerFileWatcher();
				}
				catch (ClosedWatchServiceException e)
				{
					// Do nothing
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		};
		Thread t = new Thread(r);
		t.start();

		projects = new ArrayList<>();

		// Each root entry except the repository folder becomes an AnnotationProject, plain files
		// included: a root holding "projA" and "nappiExternalRepo" yields one project.
		for (File f : wsFile.listFiles())
		{
			if (!f.equals(nappiLocalRepository))
			{
				projects.add(new AnnotationProject(f));
			}
		}
	}

	private void registerAll(final Path start) throws IOException
	{
		Files.walkFileTree(start, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir,
					BasicFileAttributes attrs) throws IOException
			{
				register(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private void register(Path dir) throws IOException
	{
		dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_DELETE,
				StandardWatchEventKinds.ENTRY_MODIFY);
	}

	private void registerFileWatcher() throws IOException
	{
		for (;;)
		{
			WatchKey key;
			try
			{
				// Blocks until a key is signalled; close() makes it throw
				// ClosedWatchServiceException, which ends the loop.
				key = watcher.take();
			}
			catch (ClosedWatchServiceException e)
			{
				return; // We simply stop when the watcher gets closed without
				// exceptions
			}
			catch (InterruptedException x)
			{
				return;
			}

			for (WatchEvent<?> event : key.pollEvents())
			{
				WatchEvent.Kind<?> kind = event.kind();

				// OVERFLOW carries no path, so it cannot be mapped to a broker message.
				if (kind == StandardWatchEventKinds.OVERFLOW)
				{
					continue;
				}

				Path dir = (Path) key.watchable();
				// The context is relative to the watched directory: a new "doc.txt" in
				// "/ws/projA/input" resolves to "/ws/projA/input/doc.txt".
				Path fullPath = dir.resolve((Path) event.context());

				// Creation and modification both request a project reload; modification also sends
				// FILE_MODIFIED, carrying a File rather than a Path.
				if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE)
				{
					System.out.println("Created: " + fullPath);
					broker.send("RELOAD_PROJECTS_EVENT", fullPath);
				}
				if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE)
				{
					System.out.println("Delete: " + fullPath);
					broker.send("FILE_DELETED_ACTION_EVENT", fullPath);
				}
				if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY)
				{
					System.out.println("Modify: " + fullPath);
					broker.send("RELOAD_PROJECTS_EVENT", fullPath);
					broker.send("FILE_MODIFIED", fullPath.toFile());
					System.out.println("Modified:" + fullPath);

				}
			}

			// reset is required to get further events for this key; an invalid key is dropped and
			// the watch loop goes on with the other keys.
			boolean valid = key.reset();
			if (!valid)
			{
				continue;
			}
		}
	}

	public File getWsFile()
	{
		return wsFile;
	}

	private void setWsFile(File wsFile)
	{
		this.wsFile = wsFile;

		File[] listFiles = this.wsFile.listFiles();
		boolean externalRepoExists = false;

		// Looks only at direct children, by exact name.
		for (File f : listFiles)
		{
			if (f.getName().equals("nappiExternalRepo"))
			{
				externalRepoExists = true;
				nappiLocalRepository = f;
				break;
			}
		}
		if (!externalRepoExists)
		{
			nappiLocalRepository = new File(wsFile,
					"nappiExternalRepo");
			// Creation is tried only when the folder is missing; a failure is printed, and the
			// field still points at the folder that was not created.
			if (!nappiLocalRepository.exists())
			{
				try
				{
					Files.createDirectory(nappiLocalRepository.toPath());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public List<IAnnotationProject> getProjects()
	{
		return projects;
	}

	public void setProjects(List<IAnnotationProject> projects)
	{
		this.projects = projects;
	}

	public void addProject(IAnnotationProject project)
	{
		this.projects.add(project);
	}

	/**
	 * Synchronized with the watcher thread's check, so the service is shut whether close() runs
	 * before or after it is created.
	 */
	public synchronized void close() throws IOException
	{
		closed = true;
		if (watcher != null)
		{
			watcher.close();
		}
	}
}
