/*
 * Runs the explorer part in an SWT shell against a temporary workspace and drives it as a user
 * would: selecting tree items, firing menu Show and Selection events, double-click events and
 * keystrokes posted into native file dialogs. startExplorer saves the WORKSPACE preference and
 * puts UIBroker into MasterPart's static broker field before postConstruct, so the part reads the
 * temporary workspace and its events reach the tests. The display, shell, explorer and workspace
 * are shared by all tests; tests write files to disk, reload, then call waitFor, which pumps the
 * event loop until the tree shows the change. Everything the part sends is recorded in
 * UIBroker.sent for lastSent.
 */
package de.daltalia.mk.kall.athen.projectExplorer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.athen.appDelegation.ui.ApplicationManager;
import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.projectExplorer.part.ProjectExplorer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.event.EventHandler;

/**
 * The explorer part started as the application starts it (workspace from the WORKSPACE setting,
 * events through the broker), driven through its tree: double-click, context menu, file dialog.
 */
public class ProjectExplorerTest {

	/** Delivers events on the UI thread, as the workbench's event broker does. */
	static class UIBroker implements IEventBroker {
		/**
		 * Topic to handlers; unlike sent, this map is not made thread-safe.
		 */
		final Map<String, List<EventHandler>> handlers = new HashMap<>();
		/**
		 * Every send as a topic and data pair, in order; copy-on-write because send may run off
		 * the UI thread while lastSent iterates.
		 */
		final List<Object[]> sent = new CopyOnWriteArrayList<>();

		public boolean send(String topic, Object data) {
			sent.add(new Object[] { topic, data });
			Map<String, Object> props = new HashMap<>();
			props.put(IEventBroker.DATA, data);
			org.osgi.service.event.Event event = new org.osgi.service.event.Event(topic, props);
			for (EventHandler h : new ArrayList<>(handlers.getOrDefault(topic, new ArrayList<>()))) {
				// On the UI thread handlers run at once; from any other thread they are queued
				// with asyncExec and run only when the event loop is pumped, e.g. by waitFor.
				if (Display.getCurrent() != null) {
					h.handleEvent(event);
				} else {
					display.asyncExec(() -> h.handleEvent(event));
				}
			}
			return true;
		}

		public boolean post(String topic, Object data) {
			return send(topic, data);
		}

		public boolean subscribe(String topic, EventHandler h) {
			handlers.computeIfAbsent(topic, t -> new ArrayList<>()).add(h);
			return true;
		}

		public boolean subscribe(String topic, String filter, EventHandler h, boolean headless) {
			return subscribe(topic, h);
		}

		public boolean unsubscribe(EventHandler h) {
			// Returns true whether or not the handler was subscribed.
			handlers.values().forEach(l -> l.remove(h));
			return true;
		}
	}

	static Display display;
	static Shell shell;
	/**
	 * Created at class load, so it exists before startExplorer hands it to MasterPart and
	 * ApplicationManager.
	 */
	static UIBroker broker = new UIBroker();
	static ProjectExplorer explorer;
	static Tree tree;
	static File ws;
	static File project;

	@BeforeClass
	public static void startExplorer() throws Exception {
		display = Display.getDefault();
		ws = Files.createTempDirectory("ws").toFile();
		project = new File(ws, "p1");
		project.mkdir();
		Files.write(new File(project, "a.txt").toPath(), "Hallo".getBytes());
		// Saved before postConstruct, which takes the workspace from this setting; p1/a.txt gives
		// treeShowsWorkspace something to find.
		ApplicationUtil.saveToPreferences("WORKSPACE", ws.getAbsolutePath());

		// The static field is set by reflection with a null target, so the part publishes through
		// UIBroker.
		Field f = MasterPart.class.getDeclaredField("broker");
		f.setAccessible(true);
		f.set(null, broker);
		MasterPart.setManager(new ApplicationManager(broker));

		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		explorer = new ProjectExplorer();
		explorer.postConstruct(shell);
		shell.setSize(300, 400);
		shell.open();
		// Relies on the part's composite being the shell's first child.
		tree = ((ProjectExplorerComposite) shell.getChildren()[0]).getTree();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The part is torn down before its workspace is closed and the shell disposed; the
		// directory is deleted last.
		explorer.preDestroy();
		explorer.getWorkspace().close();
		shell.dispose();
		FileUtils.deleteDirectory(ws);
	}

	static void waitFor(BooleanSupplier condition) {
		// Gives up after ten seconds without failing; callers assert afterwards.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// readAndDispatch runs queued UI work such as asyncExec handlers; with nothing queued
			// it sleeps 20 ms so the deadline is still checked.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interruption ends the wait early.
					return;
				}
			}
		}
	}

	/**
	 * Depth-first search matching each item's data against the File; null when no item matches.
	 */
	static TreeItem find(TreeItem[] items, File f) {
		for (TreeItem item : items) {
			if (f.equals(item.getData())) {
				return item;
			}
			TreeItem found = find(item.getItems(), f);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens the context menu on the given item and chooses the entry with the given label. */
	static void choose(File selected, String... labels) {
		tree.setSelection(find(tree.getItems(), selected));
		Menu menu = tree.getMenu();
		for (String label : labels) {
			// Show is fired before the items are read, so listeners that fill the menu on show
			// have run; labels name a path through submenus, e.g. "Convert to" then
			// "APPLICATION_XMI".
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem chosen = null;
			for (MenuItem item : menu.getItems()) {
				// If several items share a label, the last one wins.
				if (item.getText().equals(label)) {
					chosen = item;
				}
			}
			assertNotNull(label, chosen);
			// A submenu is descended into; a leaf is selected, and its listeners run before
			// notifyListeners returns.
			if (chosen.getMenu() != null) {
				menu = chosen.getMenu();
			} else {
				chosen.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/** Types into the file dialog's location field (Ctrl+L opens it). */
	static void typeLocation(String text) {
		// Ctrl+L is posted as four events, Ctrl down, l down, l up, Ctrl up; display.post queues
		// them as OS input, so they reach whichever dialog has focus.
		Event ctrl = new Event();
		ctrl.type = SWT.KeyDown;
		ctrl.keyCode = SWT.CTRL;
		display.post(ctrl);
		Event l = new Event();
		l.type = SWT.KeyDown;
		l.character = 'l';
		display.post(l);
		l.type = SWT.KeyUp;
		display.post(l);
		ctrl.type = SWT.KeyUp;
		display.post(ctrl);
		for (char c : text.toCharArray()) {
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event e = new Event();
				e.type = type;
				e.character = c;
				// Return and Escape are given a keyCode as well as a character; other characters
				// are sent by character alone.
				if (c == '\r' || c == SWT.ESC) {
					e.keyCode = c;
				}
				display.post(e);
			}
		}
	}

	@Test
	public void treeShowsWorkspace() {
		TreeItem p1 = find(tree.getItems(), project);
		assertNotNull(p1);
		assertNotNull(find(tree.getItems(), new File(project, "a.txt")));
		assertNull(find(tree.getItems(), new File(ws, "nappiExternalRepo")));
	}

	@Test
	public void workspaceChangeRebuildsTree() throws Exception {
		File other = Files.createTempDirectory("ws2").toFile();
		File doc = new File(new File(other, "p2"), "b.txt");
		doc.getParentFile().mkdir();
		Files.write(doc.toPath(), "b".getBytes());
		// Sent on the UI thread, so the explorer's handler runs at once; waitFor covers any work
		// it leaves for later.
		broker.send("WORKSPACE_CHANGED_EVENT", other.getAbsolutePath());
		// the new workspace's projects, fully expanded
		BooleanSupplier shown = () -> find(tree.getItems(), doc) != null && find(tree.getItems(), doc).getParentItem().getExpanded();
		waitFor(shown);
		try {
			assertTrue(shown.getAsBoolean());
			assertNull(find(tree.getItems(), project));
		} finally {
			// back to the first workspace
			explorer.getWorkspace().close();
			broker.send("WORKSPACE_CHANGED_EVENT", ws.getAbsolutePath());
			waitFor(() -> find(tree.getItems(), project) != null);
			FileUtils.deleteDirectory(other);
		}
	}

	@Test
	public void importCopiesChosenFileIntoProject() throws Exception {
		File outside = Files.createTempDirectory("in").toFile();
		File source = new File(outside, "neu.txt");
		Files.write(source.toPath(), "neu".getBytes());
		// the user types the file's path into the file dialog
		boolean[] done = { false };
		// The file dialog is modal and blocks choose below; timers queued beforehand fire inside
		// its event loop and type the path followed by Return.
		display.timerExec(1500, () -> typeLocation(source.getAbsolutePath() + "\r"));
		// once more should the dialog have come up late
		display.timerExec(6000, () -> {
			if (!done[0]) {
				typeLocation(source.getAbsolutePath() + "\r");
			}
		});
		// should the typing go astray, the dialog is cancelled instead of blocking the test
		display.timerExec(15000, () -> {
			if (!done[0]) {
				typeLocation("\u001b");
			}
		});
		choose(project, "Import Data");
		// Set once the dialog has closed, so pending timers type nothing more.
		done[0] = true;
		FileUtils.deleteDirectory(outside);
		File copy = new File(project, "neu.txt");
		assertTrue(copy.exists());
		waitFor(() -> find(tree.getItems(), copy) != null);
		assertNotNull(find(tree.getItems(), copy));
	}

	@Test
	public void deleteRemovesFileFromDiskAndTree() throws Exception {
		File doomed = new File(project, "weg.txt");
		Files.write(doomed.toPath(), "weg".getBytes());
		// The file was written straight to disk, so the tree is reloaded and awaited before the
		// item is chosen.
		explorer.reload(false);
		waitFor(() -> find(tree.getItems(), doomed) != null);
		// The menu label is "Löschen"; the file is gone from disk before the tree is updated.
		choose(doomed, "L\u00f6schen");
		assertFalse(doomed.exists());
		waitFor(() -> find(tree.getItems(), doomed) == null);
		assertNull(find(tree.getItems(), doomed));
	}

	@Test
	public void copyAndPasteIntoFolder() throws Exception {
		File source = new File(project, "kopie.txt");
		Files.write(source.toPath(), "Inhalt".getBytes());
		File folder = new File(project, "unter");
		folder.mkdir();
		explorer.reload(false);
		waitFor(() -> find(tree.getItems(), folder) != null);
		choose(source, "Copy");
		choose(folder, "Paste");
		assertEquals("Inhalt", new String(Files.readAllBytes(new File(folder, "kopie.txt").toPath())));
		// pasting into the file's own folder leaves it as it is
		choose(source, "Paste");
		assertEquals("Inhalt", new String(Files.readAllBytes(source.toPath())));
	}

	@Test
	public void convertXmiToTxtFromMenu() throws Exception {
		File txt = new File(project, "c.txt");
		Files.write(txt.toPath(), "Inhalt".getBytes());
		explorer.reload(false);
		waitFor(() -> find(tree.getItems(), txt) != null);
		// Converting c.txt writes c.xmi beside it; c.txt is then deleted so converting back has to
		// recreate it from the XMI.
		choose(txt, "Convert to", "APPLICATION_XMI");
		File xmi = new File(project, "c.xmi");
		assertTrue(xmi.exists());
		txt.delete();
		waitFor(() -> find(tree.getItems(), xmi) != null);
		choose(xmi, "Convert to", "TXT");
		assertEquals("Inhalt", new String(Files.readAllBytes(txt.toPath())));
	}

	@Test
	public void doubleClickOpensDocuments() throws Exception {
		File xmi = new File(project, "d.xmi");
		// The bare <xmi/> content is enough for the double-click to send OPEN_XMI_REQUESTED with
		// this file.
		Files.write(xmi.toPath(), "<xmi/>".getBytes());
		File txt = new File(project, "e.txt");
		Files.write(txt.toPath(), "Text".getBytes());
		explorer.reload(false);
		waitFor(() -> find(tree.getItems(), txt) != null);

		doubleClick(xmi);
		assertEquals(xmi, lastSent("OPEN_XMI_REQUESTED"));

		// opening a text file converts it (after an information dialog) and opens the XMI
		display.timerExec(1000, () -> {
			for (Shell s : display.getShells()) {
				if ("Information".equals(s.getText())) {
					s.close();
				}
			}
		});
		doubleClick(txt);
		// The converted file keeps the .txt name with .xmi appended.
		File converted = new File(project, "e.txt.xmi");
		assertTrue(converted.exists());
		assertEquals(converted, lastSent("OPEN_XMI_REQUESTED"));
	}

	static void doubleClick(File f) {
		Event e = new Event();
		// DefaultSelection with the item set is the event SWT fires for a double-click on a tree
		// item.
		e.item = find(tree.getItems(), f);
		tree.notifyListeners(SWT.DefaultSelection, e);
	}

	static Object lastSent(String topic) {
		// The data of the last send on the topic, or null if none.
		Object data = null;
		for (Object[] s : broker.sent) {
			if (s[0].equals(topic)) {
				data = s[1];
			}
		}
		return data;
	}

}
