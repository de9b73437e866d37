/*
 * Places two PropertyAssignClassComposite children side by side in equal-width grid columns, one
 * built with the domain behaviour key and one with the range key. setInput passes the same
 * property and ontology to both children and then lays them out again.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DomainAndRangeComposite extends Composite {

    private PropertyAssignClassComposite domainComposite, rangeComposite;
    private OWLOntologyPropertyWrapper property;
    private IEOntology ontology;

    /**
     * These keys are passed to the two children; the domain child is created first, so it takes
     * the left grid cell.
     */
    public static final String DOMAIN_BEHAVIOUR = "Domain_BEHAVIOUR";
    public static final String RANGE_BEHAVIOUR = "Range_BEHAVIOUR";

    public DomainAndRangeComposite(Composite parent, int style) {
        super(parent, style);

        setLayout(new GridLayout(2, true));

        domainComposite = new PropertyAssignClassComposite(this, SWT.None, DOMAIN_BEHAVIOUR);
        rangeComposite = new PropertyAssignClassComposite(this, SWT.None, RANGE_BEHAVIOUR);

    }

    public void setInput(OWLOntologyPropertyWrapper property, IEOntology ontology) {
        this.property = property;
        this.ontology = ontology;
        updateLayout();
    }

    private void updateLayout() {
        domainComposite.setInput(property, ontology);
        rangeComposite.setInput(property, ontology);
        // Runs after both children have their input, so the grid takes any new child sizes into
        // account.
        layout();
    }

}
