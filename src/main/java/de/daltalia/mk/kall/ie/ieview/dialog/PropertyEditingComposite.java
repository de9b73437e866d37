/*
 * Stacks the characteristics editor above the domain and range editor for one property and feeds
 * both from setInput. PropertyAssignClassComposite calls setInput again after every domain or
 * range edit, so this is where all child views get re-read from the ontology.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class PropertyEditingComposite extends Composite {

	private PropertyCharacteristicsComposite propertyCharacteristicsComposite;
	private DomainAndRangeComposite domainAndRangeComposite;

	private OWLOntologyPropertyWrapper propertyToEdit;
	private IEOntology ontology;

	public PropertyEditingComposite(Composite parent, int style) {
		super(parent, style);

		setLayout(new GridLayout(1, false));
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		setLayoutData(layoutData);

		/* Property Characteristics Composite */
		propertyCharacteristicsComposite = new PropertyCharacteristicsComposite(
				this, SWT.BORDER);
		GridData characteristicsData = new GridData(GridData.FILL_HORIZONTAL);
		characteristicsData.horizontalSpan = 2;
		// Replaces the FILL_HORIZONTAL layout data that the child set in its own constructor.
		propertyCharacteristicsComposite.setLayoutData(characteristicsData);

		/* Domain and Range Composite */
		domainAndRangeComposite = new DomainAndRangeComposite(this, SWT.BORDER);
		GridData domainAndRangeData = new GridData(GridData.FILL_BOTH);
		domainAndRangeData.horizontalSpan = 2;
		domainAndRangeComposite.setLayoutData(domainAndRangeData);

	}

	public void setInput(OWLOntologyPropertyWrapper property,
			IEOntology ontology) {
		this.propertyToEdit = property;
		this.ontology = ontology;

		// The characteristics view gets the unwrapped property and ontology, while the domain and
		// range view gets the wrappers.
		propertyCharacteristicsComposite.setInput(property
				.getWrappedProperty(), ontology.getOntology());

		domainAndRangeComposite.setInput(property, ontology);

		layout();
	}

}
