/*
 * Lets the user edit the local name of an OWL entity while keeping its namespace, and reports
 * whether the resulting IRI is already taken. setInput fills the text field with the entity's IRI
 * fragment and the label with its full IRI. Every change to the text runs checkIRI, which builds
 * the candidate IRI and asks OWLUtil whether an entity with that IRI exists. getNewIRI and
 * nameIsValid report the outcome of the latest check.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;

public class NameEditingComposite extends Composite {

	private Label labelName, labelFullIRI;
	private StyledText textName;
	private OWLOntology ontology;
	private OWLEntity entity;

	/**
	 * Hold the outcome of the latest checkIRI; they are null and false until the first check runs.
	 */
	private String newIRI;
	private boolean doesAlreadyExist;

	public NameEditingComposite(Composite parent, int style) {
		super(parent, style);

		setLayout(new GridLayout(2, false));
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		setLayoutData(layoutData);

		labelName = new Label(this, SWT.None);
		labelName.setText("Name");
		textName = new StyledText(this, SWT.BORDER);
		// Gets its own GridData instance that also fills horizontally.
		textName.setLayoutData((new GridData(GridData.FILL_HORIZONTAL)));
		textName.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));

		labelFullIRI = new Label(this, SWT.BORDER);
		GridData layoutDataIRI = new GridData(GridData.FILL_HORIZONTAL);
		layoutDataIRI.horizontalSpan = 2;
		labelFullIRI.setLayoutData((layoutDataIRI));


		// Fires on any text change, including setText called from setInput or from the public
		// setText, so those also run the check.
		textName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				checkIRI();
			}
		});
	}

	public void setInput(OWLEntity entity, OWLOntology ontology) {
		// The fields are assigned before textName.setText because setText can fire the modify
		// listener, and checkIRI reads both fields.
		this.ontology = ontology;
		this.entity = entity;
		this.textName.setText(entity.getIRI().getFragment());
		this.labelFullIRI.setText(entity.getIRI().toString());

		// After this call, labelFullIRI shows either the rebuilt IRI or the exists message,
		// replacing the full IRI set just above.
		checkIRI();
	}

	// TODO check on validity of name (no whitespaces etc)
	public void checkIRI() {
		// Namespace plus typed text: a namespace "ns#" with the text "Human" gives "ns#Human".
		newIRI = entity.getIRI().getNamespace() + textName.getText();

		doesAlreadyExist = OWLUtil.doesEntityExist(newIRI, ontology);

		// On a clash the label shows a message, but newIRI still holds the taken IRI, so callers
		// need nameIsValid before using getNewIRI.
		if(doesAlreadyExist) {
			labelFullIRI.setText("Entity does already exist!");
			layout();
			return;
		}

		labelFullIRI.setText(newIRI);
		layout();
		redraw();

	}

	public String getNewIRI() {
		return newIRI;
	}

	/**
	 * A null text is ignored; any other text goes to the field and runs checkIRI through the
	 * modify listener.
	 */
	public void setText(String text) {
		if(text != null) {
			textName.setText(text);
		}
	}

	/**
	 * Reflects only the latest check; before any check it returns true, since the field starts as
	 * false.
	 */
	public boolean nameIsValid() {
		return !doesAlreadyExist;
	}

	@Override
	public boolean setFocus() {
		// Only a text that takes the focus selects all; while the dialog closes it takes none.
		boolean focused = textName.setFocus();
		if (focused)
			textName.selectAll();
		return focused;
	}


}
