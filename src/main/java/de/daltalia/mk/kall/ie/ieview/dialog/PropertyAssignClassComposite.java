/*
 * Shows the classes in the domain or in the range of one object property in a table, and lets the
 * user add classes through SelectClassesDialog or remove the selected ones with a button or the
 * Delete key. The constructor's behaviourString fixes the mode once. setInput, add and remove each
 * compare it against the two DomainAndRangeComposite constants, so a string matching neither gives
 * a table that is never filled and buttons that change nothing. setInput must run before Add or
 * Remove, because both read the property and ontology it stores. After each change,
 * refreshGranparent pushes the same pair into an enclosing PropertyEditingComposite so its views
 * re-read the ontology.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.semanticweb.owlapi.model.OWLClass;

public class PropertyAssignClassComposite extends Composite {

	/**
	 * Set only by setInput and null until then, so every handler that reads it depends on setInput
	 * having run first.
	 */
	private OWLOntologyPropertyWrapper property;
	private IEOntology ontology;
	/**
	 * Mode key compared with DomainAndRangeComposite.DOMAIN_BEHAVIOUR and RANGE_BEHAVIOUR; it
	 * never changes after construction.
	 */
	private String behaviourString;

	private TableViewer tableViewer;
	private Button buttonRemove;
	private Button buttonAdd;

	public PropertyAssignClassComposite(Composite parent, int style, String behaviourString) {
		super(parent, style);

		this.behaviourString = behaviourString;

		// Two columns: the labelled table on the left and the button column on the right.
		setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		setLayoutData(gridData);

		Composite leftComposite = new Composite(this, SWT.NONE);
		leftComposite.setLayout(new GridLayout(1, false));
		leftComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label labelBehaviour = new Label(leftComposite, SWT.NONE);
		// The label shows only the text before the first underscore, or the whole string if it has
		// none.
		labelBehaviour.setText(behaviourString.split("_")[0]);

		// Created without SWT.MULTI, so at most one row can be selected, although the removal loop
		// handles any number.
		tableViewer = new TableViewer(leftComposite, SWT.BORDER);
		tableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Rows show only the IRI fragment, so two classes with the same fragment in
				// different namespaces look alike.
				return ((OWLClass) element).getIRI().getFragment();
			}

			@Override
			public Image getImage(Object element) {
				ISharedImages images = JavaUI.getSharedImages();
				// Every row gets the same JDT shared image, looked up by its key on each call.
				Image image = images
						.getImage("org.eclipse.jdt.ui.innerclass_public_obj.gif");

				return image;
			}
		});

		Composite rightComposite = new Composite(this, SWT.NONE);
		rightComposite.setLayout(new FillLayout(SWT.VERTICAL));

		buttonRemove = new Button(rightComposite, SWT.PUSH);
		buttonRemove.setText("Remove");
		// Starts disabled; the selection listener below enables it only while a row is selected.
		buttonRemove.setEnabled(false);
		buttonRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The anonymous handlers use the constructor parameter, which holds the same value
				// as the field.
				removeSelectedClasses(behaviourString);
			}

		});

		buttonAdd = new Button(rightComposite, SWT.PUSH);
		buttonAdd.setText("Add");
		buttonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				SelectClassesDialog dialog = new SelectClassesDialog(Display
						.getCurrent().getActiveShell(), ontology);
				// Cancelling or closing the dialog leaves the ontology untouched.
				int open = dialog.open();
				if (open == Window.OK) {
					List<OWLClass> selectedClasses = dialog
							.getSelectedClasses();
					// Each chosen class is added on its own and refreshGranparent runs after each
					// one, so picking three classes rebuilds the enclosing editor three times.
					for (OWLClass cl : selectedClasses) {
						if (behaviourString.equals(DomainAndRangeComposite.DOMAIN_BEHAVIOUR)) {
							OWLUtil.addClassToDomain(property
									.getWrappedProperty(), ontology
									.getOntology(), cl);
							refreshGranparent();
						} else if (behaviourString.equals(DomainAndRangeComposite.RANGE_BEHAVIOUR)) {
							OWLUtil.addClassToRange(
									property.getWrappedProperty(), ontology
											.getOntology(), cl);
							refreshGranparent();
						}
					}

					// Re-reads the domain or range from the ontology so the table includes the
					// classes just added.
					setInput(property, ontology);

				}

			}
		});

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = tableViewer.getSelection();
				// Keeps Remove in step with the table: it is enabled only for a non-empty
				// selection.
				if (selection.isEmpty())
					buttonRemove.setEnabled(false);
				else
					buttonRemove.setEnabled(true);

			}
		});

		tableViewer.getTable().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// The Delete key bypasses the button's enabled check; with an empty selection the
				// loop does nothing, but the grandparent refresh still runs.
				if (e.character == SWT.DEL) {
						removeSelectedClasses(behaviourString);
				}
			}

		});

	}

	/**
	 * Stores the pair for later edits and loads the table with the domain or range classes
	 * currently in the ontology; a second call replaces all rows.
	 */
	public void setInput(OWLOntologyPropertyWrapper property,
			IEOntology ontology) {
		this.property = property;
		this.ontology = ontology;

		if (behaviourString.equals(DomainAndRangeComposite.DOMAIN_BEHAVIOUR)) {
			List<OWLClass> classesInDomain = OWLUtil.getClassesInDomain(
					property.getWrappedProperty(), ontology.getOntology());
			tableViewer.setInput(classesInDomain);
		} else if (behaviourString.equals(DomainAndRangeComposite.RANGE_BEHAVIOUR)) {
			List<OWLClass> classesInRange = OWLUtil.getClassesInRange(
					property.getWrappedProperty(), ontology.getOntology());
			tableViewer.setInput(classesInRange);
		}

		updateLayout();
	}

	private void updateLayout() {

		// Redraws the rows from the list that setInput just handed to the viewer.
		tableViewer.refresh();

	}

	/**
	 * Removes each selected OWLClass from the range or the domain, as the mode says, and skips
	 * other elements. Unlike Add, it does not call setInput, so the table changes only if the
	 * grandparent refresh reaches this composite.
	 */
	private void removeSelectedClasses(String behaviourString) {
		IStructuredSelection sel = (IStructuredSelection) tableViewer
				.getSelection();
		for (Iterator<?> iterator = sel.iterator(); iterator.hasNext();) {

			Object next = iterator.next();
			if (next instanceof OWLClass) {
				OWLClass owlClass = (OWLClass) next;
				if (behaviourString.equals(DomainAndRangeComposite.RANGE_BEHAVIOUR))
					OWLUtil.removeClassFromRange(property.getWrappedProperty(),
							owlClass, ontology.getOntology());
				else if (behaviourString.equals(DomainAndRangeComposite.DOMAIN_BEHAVIOUR)) {
					OWLUtil.removeClassFromDomain(property
							.getWrappedProperty(), owlClass, ontology
							.getOntology());
				}

			}

		}

		refreshGranparent();

	}

	private void refreshGranparent() {
		// Expects the nesting this composite, then its parent, then a PropertyEditingComposite;
		// with any other nesting the instanceof check fails and nothing is refreshed.
		Composite grandparent = getParent().getParent();
		if (grandparent instanceof PropertyEditingComposite) {
			PropertyEditingComposite grandfather = (PropertyEditingComposite) grandparent;
			// Re-feeds all of the editor's child views from the ontology, not just this one.
			grandfather.setInput(property, ontology);
		}
	}

}
