/*
 * Wizard page showing a read-only wrapping text. The title argument becomes the page message,
 * which MappingWizard compares against its completion title. The body is shown by createControl,
 * and setText replaces it afterwards.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class MessagePage extends WizardPage {

	private Text text;

	private String message;

	public MessagePage() {
		super("");
		this.message = "";
	}

	public MessagePage(String title, String message) {
		super("");
		setMessage(title);
		this.message = message;
	}

	@Override
	public void createControl(Composite parent) {
		text = new Text(parent, SWT.READ_ONLY | SWT.WRAP);
		text.setText(message);
		setControl(text);
	}

	/**
	 * Writes to the Text control, so it needs createControl to have run.
	 */
	public void setText(final String message) {
		text.setText(message);
	}

}
