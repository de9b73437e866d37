/*
 * Shows one label with fixed text inside the Composite injected after construction.
 */
package de.daltalia.mkrug.kallimachos.annotationen.editor.parts;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RightTestPart {
	@Inject
	public RightTestPart() {
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		// Styled with SHADOW_ETCHED_IN rather than a border.
		Label l = new Label(parent, SWT.SHADOW_ETCHED_IN);
		l.setText("this is the right");
	}
}
