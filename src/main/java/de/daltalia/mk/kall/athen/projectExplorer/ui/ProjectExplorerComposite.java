/*
 * Shows the annotation workspace as a tree and turns user actions on it into calls on the
 * ProjectExplorer set by setInput; until then double-clicks and the context menu do nothing.
 * refresh rebuilds every item from disk, carrying the expanded folders and the selection over by
 * File. The context menu is emptied and rebuilt each time it opens, so its actions always match
 * the current selection. Paste and convert reload the explorer afterwards so that new files
 * appear.
 */
package de.daltalia.mk.kall.athen.projectExplorer.ui;

import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.projectExplorer.actions.ImportDataAction;
import de.daltalia.mk.kall.athen.projectExplorer.conversion.ADocument;
import de.daltalia.mk.kall.athen.projectExplorer.conversion.DocumentFormatUtil;
import de.daltalia.mk.kall.athen.projectExplorer.conversion.EFormat;
import de.daltalia.mk.kall.athen.projectExplorer.part.ProjectExplorer;
import de.daltalia.mk.kall.athen.projectExplorer.projectDescription.AnnotationWorkspace;
import de.daltalia.mk.kall.athen.projectExplorer.projectDescription.IAnnotationProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The workspace tree of the {@link ProjectExplorer}: one root item per project, below it the files
 * and folders on disk. Every item's data is its {@link File}. A double-click opens a file; the
 * context menu imports, deletes, copies, pastes and converts.
 */
public class ProjectExplorerComposite extends Composite {

	private Tree tree;
	/**
	 * Null until setInput; the double-click handler and fillContextMenu both check it before
	 * acting.
	 */
	private ProjectExplorer explorer;

	public ProjectExplorerComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		tree = new Tree(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// double-click or Enter
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				TreeItem item = (TreeItem) e.item;
				if (item != null && explorer != null) {
					File f = (File) item.getData();
					// Folders are not opened; a double-click toggles their expansion instead.
					if (f.isFile()) {
						explorer.openDocument(f);
					} else {
						item.setExpanded(!item.getExpanded());
					}
				}
			}
		});
		MenuManager menuManager = new MenuManager();
		// With remove-all-when-shown the menu starts empty on every opening, so fillContextMenu
		// must add every entry anew.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		tree.setMenu(menuManager.createContextMenu(tree));
	}

	public void setInput(ProjectExplorer explorer) {
		this.explorer = explorer;
	}

	public Tree getTree() {
		return tree;
	}

	public void refresh(AnnotationWorkspace ws) {
		refresh(ws, false);
	}

	/**
	 * Rebuilds the tree from the workspace. The expanded folders stay expanded, or all are
	 * expanded if fullyExpand is set; the selected files stay selected. A null workspace empties
	 * the tree.
	 */
	public void refresh(AnnotationWorkspace ws, boolean fullyExpand) {
		if (tree.isDisposed()) {
			return;
		}
		// Expansion and selection are recorded as Files before removeAll disposes the items; File
		// equality compares pathnames, so the rebuilt items for the same paths are found again.
		Set<File> expanded = new HashSet<File>();
		collectExpanded(tree.getItems(), expanded);
		Set<File> selected = new HashSet<File>();
		for (TreeItem item : tree.getSelection()) {
			selected.add((File) item.getData());
		}
		// Redraw stays off while the items are removed and recreated, so the tree is painted once
		// at the end.
		tree.setRedraw(false);
		tree.removeAll();
		if (ws != null) {
			for (IAnnotationProject project : ws.getProjects()) {
				File folder = project.getProjectFolder();
				// A project whose folder has vanished from disk gets no root item.
				if (!folder.exists()) {
					continue;
				}
				TreeItem item = new TreeItem(tree, SWT.NONE);
				fillItem(item, folder, expanded, fullyExpand);
			}
		}
		List<TreeItem> reselect = new ArrayList<TreeItem>();
		// Files selected before but deleted since have no item now and are simply left out of the
		// new selection.
		collectItems(tree.getItems(), selected, reselect);
		tree.setSelection(reselect.toArray(new TreeItem[reselect.size()]));
		tree.setRedraw(true);
	}

	private void collectItems(TreeItem[] items, Set<File> files, List<TreeItem> found) {
		for (TreeItem item : items) {
			if (files.contains(item.getData())) {
				found.add(item);
			}
			collectItems(item.getItems(), files, found);
		}
	}

	private void collectExpanded(TreeItem[] items, Set<File> expanded) {
		for (TreeItem item : items) {
			if (item.getExpanded()) {
				expanded.add((File) item.getData());
			}
			collectExpanded(item.getItems(), expanded);
		}
	}

	private void fillItem(TreeItem item, File f, Set<File> expanded, boolean fullyExpand) {
		item.setText(f.getName());
		item.setData(f);
		// listFiles gives null for a plain file, which ends the recursion at the leaves.
		File[] children = f.listFiles();
		if (children == null) {
			return;
		}
		// File sorts by pathname, so siblings appear in name order.
		Arrays.sort(children);
		for (File child : children) {
			fillItem(new TreeItem(item, SWT.NONE), child, expanded, fullyExpand);
		}
		// An empty folder is never expanded; a folder with children is expanded if fullyExpand is
		// set or it was open before.
		if (children.length > 0 && (fullyExpand || expanded.contains(f))) {
			item.setExpanded(true);
		}
	}

	/** The folder to import or paste into: the selected folder, or the folder of the selected file. */
	private File selectedFolder() {
		TreeItem[] selection = tree.getSelection();
		if (selection.length == 0) {
			return null;
		}
		File f = (File) selection[0].getData();
		// With several items selected only the first one decides the folder.
		return f.isDirectory() ? f : f.getParentFile();
	}

	private void fillContextMenu(IMenuManager manager) {
		if (explorer == null) {
			return;
		}
		final TreeItem[] selection = tree.getSelection();
		final File folder = selectedFolder();

		if (folder != null) {
			manager.add(new ImportDataAction(MasterPart.getBroker(), getShell(), folder));
		}
		// Open and the conversions are offered only when exactly one file, not a folder, is
		// selected.
		if (selection.length == 1 && ((File) selection[0].getData()).isFile()) {
			final File f = (File) selection[0].getData();
			manager.add(new Action("Open") {
				@Override
				public void run() {
					explorer.openDocument(f);
				}
			});
			// A null format means the file's format is unknown, so there is no conversion submenu;
			// an empty submenu is also left out.
			EFormat source = DocumentFormatUtil.determineFormat(f);
			if (source != null) {
				MenuManager convertMenu = new MenuManager("Convert to");
				for (final EFormat target : DocumentFormatUtil.getPossibleTargetFormats(source)) {
					convertMenu.add(new Action(target.name()) {
						@Override
						public void run() {
							convert(f, source, target);
						}
					});
				}
				if (!convertMenu.isEmpty()) {
					manager.add(convertMenu);
				}
			}
		}
		manager.add(new Separator());
		if (selection.length > 0) {
			manager.add(new Action("Copy") {
				@Override
				public void run() {
					// The paths are read when the action runs, from the items captured when the
					// menu opened.
					String[] paths = new String[selection.length];
					for (int i = 0; i < selection.length; i++) {
						paths[i] = ((File) selection[i].getData()).getAbsolutePath();
					}
					explorer.copySelectedResources(paths);
				}
			});
		}
		if (folder != null) {
			manager.add(new Action("Paste") {
				@Override
				public void run() {
					explorer.pasteResourcesFromClipBoard(folder);
					// Reloads without full expansion so that the pasted files appear; the delete
					// action leaves any refresh to the explorer.
					explorer.reload(false);
				}
			});
		}
		if (selection.length > 0) {
			manager.add(new Action("L\u00f6schen") {
				@Override
				public void run() {
					explorer.deleteResources(selection);
				}
			});
		}
	}

	/**
	 * Writes the file in the target format beside it (the name's ending is swapped by the
	 * document, see DocumentFormatUtil.formatFileEnding).
	 */
	private void convert(File f, EFormat source, EFormat target) {
		// When the conversion yields no document nothing is written, but the tree is still
		// reloaded.
		ADocument document = DocumentFormatUtil.convertDocument(f, source, target);
		if (document != null) {
			document.serialize(f);
		}
		explorer.reload(false);
	}
}
