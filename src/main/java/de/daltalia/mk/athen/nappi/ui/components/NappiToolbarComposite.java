/*
 * Builds a wrapping toolbar whose buttons forward each user action to every registered
 * INappiToolbarListener in the order they were added. The push buttons for creating elements and
 * for repository actions untick the connector check item afterwards. The check item reports its
 * new state through connectorModeChanged. Save and Load open a file dialog filtered to XML and
 * pass the chosen path on.
 */
package de.daltalia.mk.athen.nappi.ui.components;

import de.daltalia.mk.athen.nappi.ui.communication.INappiToolbarListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class NappiToolbarComposite extends Composite {
	
	ToolBar toolBar;
	/**
	 * The list does not check for duplicates, so a listener added twice is called twice.
	 */
	private List<INappiToolbarListener> toolbarListener = new ArrayList<INappiToolbarListener>();
	private ToolItem itemCreateConnector;
	
	public NappiToolbarComposite(Composite parent, int style) {
		super(parent, style);
		initLayout();
	}

	private void initLayout() {
		toolBar = new ToolBar(this, SWT.FLAT | SWT.WRAP | SWT.RIGHT);
		ToolItem itemCreateDocumentReader = new ToolItem(toolBar, SWT.PUSH);
		itemCreateDocumentReader.setText("Create Document Reader");
		// The check item is unticked after each listener call. setSelection fires no Selection
		// event, so listeners are not told about it through connectorModeChanged.
		itemCreateDocumentReader.addListener(SWT.Selection, e -> toolbarListener.stream().forEach(listener -> { 
			listener.addDocumentReader();
			deselectToolbarCheckItems();
		}));
		ToolItem itemCreateAnalysisEngine = new ToolItem(toolBar, SWT.PUSH);
		itemCreateAnalysisEngine.setText("Create Analysis Engine");
		itemCreateAnalysisEngine.addListener(SWT.Selection, e -> toolbarListener.stream().forEach(listener -> { 
			listener.addAnalysisEngine();
			deselectToolbarCheckItems();
		}));
		itemCreateConnector = new ToolItem(toolBar, SWT.CHECK);
		itemCreateConnector.setText("Create Connector");
		itemCreateConnector.addListener(SWT.Selection, e -> toolbarListener.stream().forEach(listener -> { 
			// Passes the item's state after the click: true when it is ticked on, false when it is
			// ticked off.
			listener.connectorModeChanged(itemCreateConnector.getSelection());
		}));
		ToolItem itemAccessOnlineReposiroty = new ToolItem(toolBar, SWT.PUSH);
		itemAccessOnlineReposiroty.setText("Access online repository");
		itemAccessOnlineReposiroty.addListener(SWT.Selection, e -> toolbarListener.stream().forEach(listener -> { 
			listener.accessOnlineRepository();
			deselectToolbarCheckItems();
		}));
		ToolItem itemDownloadRemoteJars = new ToolItem(toolBar, SWT.PUSH);
		itemDownloadRemoteJars.setText("Download Remote Jars");
		itemDownloadRemoteJars.addListener(SWT.Selection, e -> toolbarListener.stream().forEach(listener -> { 
			listener.downloadRemoteJars();
			deselectToolbarCheckItems();
		}));
		
		ToolItem itemSaveConfig = new ToolItem(toolBar, SWT.PUSH);
		itemSaveConfig.setText("Save Pipeline");
		itemSaveConfig.addListener(SWT.Selection, e -> toolbarListener.stream().forEach(listener -> {
			FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
			dlg.setText("Save Pipeline...");
			String[] filterExt = {"*.xml"};
			dlg.setFilterExtensions (filterExt);
	        String destination = dlg.open();
	        // A null result means the dialog was cancelled, and nothing is saved.
	        if(destination != null) {
	        		listener.savePipeline(destination);
	        }
		}));
		
		ToolItem itemLoadConfig = new ToolItem(toolBar, SWT.PUSH);
		itemLoadConfig.setText("Load Pipeline");
		itemLoadConfig.addListener(SWT.Selection, e -> toolbarListener.stream().forEach(listener -> {
			FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
			fd.setText("Search Nappi Configuration");
			String[] filterExt = {"*.xml"};
			fd.setFilterExtensions(filterExt);
			String selected = fd.open();
			// Unlike saving, loading also requires that the chosen file already exists.
			if(selected != null && new File(selected).exists()) {
				listener.loadPipeline(selected);
			}
		}));
		
		toolBar.pack();
		setLayout(new FillLayout());
		// On each resize the toolbar recomputes its height for the new width, so items that wrap
		// get extra rows.
		addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Rectangle clientArea = getClientArea();
				toolBar.setSize(toolBar.computeSize(clientArea.width, SWT.DEFAULT));
			}
		});
		
	}

	/**
	 * Only the connector item is a check item, so it is the only one to reset.
	 */
	private void deselectToolbarCheckItems() {
		itemCreateConnector.setSelection(false);
	}

	public void removeToolbarListener(INappiToolbarListener listener) {
		toolbarListener.remove(listener);
		
	}

	public void addToolbarListener(INappiToolbarListener listener) {
		toolbarListener.add(listener);
	}

}
