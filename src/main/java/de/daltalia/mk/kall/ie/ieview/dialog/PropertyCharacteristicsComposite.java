/*
 * Eight check boxes show and edit the characteristics of one OWL object property in one ontology.
 * setInput stores the property and the ontology, then calls updateLayout, which reads each flag
 * from the ontology into its box. Each box's listener writes the new state through OWLUtil
 * straight into the ontology. SWT's setSelection fires no selection event, so updateLayout never
 * writes back. The Construction box is the only one whose enabled state depends on the data: it is
 * locked for definite construction properties and for properties whose domain and range counts
 * don't fit.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;

public class PropertyCharacteristicsComposite extends Composite {

	private Button buttonIsFunctional;
	private Button buttonIsInverseFunctional;
	private Button buttonIsTransitive;
	private Button buttonIsSymmetric;
	private Button buttonIsAsymmetric;
	private Button buttonIsReflexive;
	private Button buttonisIrreflexive;
	private Button buttonIsConstructionProperty;

	/**
	 * Null until setInput; every listener and updateLayout use whatever pair is stored here.
	 */
	private OWLObjectProperty property;
	private OWLOntology ontology;

	public PropertyCharacteristicsComposite(Composite parent, int style) {
		super(parent, style);

		// Four columns, so the eight boxes fall into two rows of four in creation order.
		setLayout(new GridLayout(4, false));
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		setLayoutData(layoutData);

		initLayout();

	}

	private void initLayout() {

		// Creation order sets grid position: Functional through Symmetric form the first row,
		// Asymmetric through Construction the second.
		buttonIsFunctional = new Button(this, SWT.CHECK);
		buttonIsInverseFunctional = new Button(this, SWT.CHECK);
		buttonIsTransitive = new Button(this, SWT.CHECK);
		buttonIsSymmetric = new Button(this, SWT.CHECK);
		buttonIsAsymmetric = new Button(this, SWT.CHECK);
		buttonIsReflexive = new Button(this, SWT.CHECK);
		buttonisIrreflexive = new Button(this, SWT.CHECK);
		buttonIsConstructionProperty = new Button(this, SWT.CHECK);

		buttonIsFunctional.setText("Functional");
		buttonIsInverseFunctional.setText("Inverse Functional");
		buttonIsTransitive.setText("Transitive");
		buttonIsSymmetric.setText("Symmetric");
		buttonIsAsymmetric.setText("Asymmetric");
		buttonIsReflexive.setText("Reflexive");
		buttonisIrreflexive.setText("Irreflexive");
		buttonIsConstructionProperty.setText("Construction");

		buttonIsFunctional.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The box's new state is written at once; this composite has no apply or undo
				// step.
				OWLUtil.setIsFunctional(property, ontology,
						buttonIsFunctional.getSelection());
			}
		});

		buttonIsInverseFunctional.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OWLUtil.setIsInverseFunctionalProperty(property, ontology,
						buttonIsInverseFunctional.getSelection());
			}
		});

		buttonIsTransitive.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OWLUtil.setIsTransitiveProperty(property, ontology,
						buttonIsTransitive.getSelection());
			}
		});

		buttonIsSymmetric.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OWLUtil.setIsSymmetricProperty(property, ontology,
						buttonIsSymmetric.getSelection());
			}
		});

		buttonIsAsymmetric.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OWLUtil.setIsAsymmetricProperty(property, ontology,
						buttonIsAsymmetric.getSelection());
			}
		});

		buttonIsReflexive.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OWLUtil.setReflexiveProperty(property, ontology,
						buttonIsReflexive.getSelection());
			}
		});

		buttonisIrreflexive.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OWLUtil.setIrreflexiveProperty(property, ontology,
						buttonisIrreflexive.getSelection());
			}
		});

		buttonIsConstructionProperty.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OWLUtil.setConstructionProperty(property, ontology,
						buttonIsConstructionProperty.getSelection());
			}
		});

	}

	/**
	 * Must be called before any box is clicked, since the listeners use these fields.
	 */
	public void setInput(OWLObjectProperty property, OWLOntology ontology) {
		this.property = property;
		this.ontology = ontology;

		updateLayout();
	}



	public void updateLayout() {

		// Re-enables first, because a previous input may have left the box disabled and the steps
		// below can only disable it.
		buttonIsConstructionProperty.setEnabled(true);

		// Set isConstructionProperty
		boolean isConstructionPropety = OWLUtil.isConstructionProperty(
				property, ontology);
		buttonIsConstructionProperty.setSelection(isConstructionPropety);

		// Set isDefinitiveConstructionProperty
		boolean isDefinitiveConstructionProperty = OWLUtil
				.isDefiniteConstructionProperty(property, ontology);

		// A definite construction property always shows checked and cannot be unchecked, whatever
		// isConstructionProperty returned.
		if (isDefinitiveConstructionProperty) {
			buttonIsConstructionProperty.setSelection(true);
			buttonIsConstructionProperty.setEnabled(false);
		}

		// Set isConstructionProperty ability
		if (OWLUtil.getClassesInDomain(property, ontology).size() != 1
				|| OWLUtil.getClassesInRange(property, ontology).size() == 0) {
			// Enabled only for exactly one domain class and at least one range class. For example,
			// domain 1 and range 3 stays enabled, while domain 2 or range 0 disables the box. This
			// check only disables, so a definite property stays locked.
			buttonIsConstructionProperty.setEnabled(false);
		}

		// Set other properties
		buttonIsFunctional.setSelection(property.isFunctional(ontology));
		// The remaining boxes read their flags from the OWL API property itself, not through
		// OWLUtil.
		buttonIsInverseFunctional.setSelection(property
				.isInverseFunctional(ontology));
		buttonIsTransitive.setSelection(property.isTransitive(ontology));
		buttonIsSymmetric.setSelection(property.isSymmetric(ontology));
		buttonIsAsymmetric.setSelection(property.isAsymmetric(ontology));
		buttonIsReflexive.setSelection(property.isReflexive(ontology));
		buttonisIrreflexive.setSelection(property.isIrreflexive(ontology));

		layout();

	}

}
