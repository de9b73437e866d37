/*
 * e4 part that builds the pipeline editor in a one-column grid, with the toolbar on top and the
 * drawing canvas filling the rest. It wires the toolbar's events to the canvas. It also passes the
 * canvas its local and online repository lists, read from the preferences.
 */
package de.daltalia.mk.athen.nappi.ui.parts;

import de.daltalia.mk.athen.nappi.ui.components.NappiDrawingComposite;
import de.daltalia.mk.athen.nappi.ui.components.NappiToolbarComposite;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The pipeline editor: the toolbar above the canvas, which gets the local repositories (the
 * settings' list and the workspace's nappi repository) and the online repositories from the
 * settings. Lists in the settings are separated by ";".
 */
public class NappiPipelinePart {

	public static final String ID = "de.daltalia.mk.athen.nappi.ui.part.pipeline";

	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		NappiToolbarComposite toolbar = new NappiToolbarComposite(parent, SWT.NONE);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		NappiDrawingComposite drawing = new NappiDrawingComposite(parent, SWT.NONE);
		drawing.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Toolbar actions reach the canvas through this listener.
		toolbar.addToolbarListener(drawing);

		List<String> localRepos = split(ApplicationUtil.getFromPreferences(ApplicationPreferences.LOCAL_REPOSITORY_LOCATIONS, ""));
		// The workspace's nappi repository is always appended after the preference entries.
		localRepos.add(ApplicationUtil.getLocalNappiRepository().getAbsolutePath());
		List<String> onlineRepos = split(ApplicationUtil.getFromPreferences(ApplicationPreferences.ONLINE_REPOSITORY_LOCATIONS, ""));
		// Two preference keys are merged, the online locations first.
		onlineRepos.addAll(split(ApplicationUtil.getFromPreferences(ApplicationPreferences.NAPPI_ONLINE_REPOSITORY, "")));
		drawing.setOnlineRepos(onlineRepos.toArray(new String[0]));
		drawing.setLocalRepos(localRepos.toArray(new String[0]));
	}

	private static List<String> split(String locations) {
		List<String> list = new ArrayList<String>();
		// Entries are trimmed and blanks are dropped, e.g. " a; ;b" gives [a, b], and an empty
		// preference gives an empty list.
		for (String location : locations.split(";")) {
			if (!location.trim().isEmpty()) {
				list.add(location.trim());
			}
		}
		return list;
	}
}
