/*
 * Shows one bordered label with fixed text inside the Composite that the container injects.
 */
package de.daltalia.mkrug.kallimachos.annotationen.editor.parts;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class BottomTestPart {
	@Inject
	public BottomTestPart() {
	}

	/**
	 * Runs after construction, once the parent Composite is available.
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		Label l = new Label(parent, SWT.BORDER);
		l.setText("Hello WOrld!");
	}
}
