/*
 * Shows, for one OWL class, a table of the object properties that
 * OWLUtil.getConstructionProperties returns for it, with the classes in each property's range
 * drawn beside it. The constructor builds the empty table, and setInput then stores the ontology
 * and class and hands the property list to the viewer. The first column labels each property by
 * its IRI fragment. The second column is owner-drawn: each time a cell is painted, it asks OWLUtil
 * again for the property's range classes, using the ontology held in the field.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.List;

import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;

public class ComplexClassComposite extends Composite{

	/**
	 * Both fields are null until setInput runs; updateTableInput and the paint callback of the
	 * second column read them.
	 */
	private OWLClass classWithAnnos;
	private IEOntology ontology;

	private Button buttonAdd;

	private TableViewer viewer;


	public ComplexClassComposite(Composite parent, int style) {
		super(parent, style);

		setLayout(new GridLayout(2,false));
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		initLayout();
	}

	/**
	 * Replaces every row in the table; a null ontology fails at ontology.getOntology() inside
	 * updateTableInput.
	 */
	public void setInput(IEOntology ontology, OWLClass classWithAnnos) {
		this.classWithAnnos = classWithAnnos;
		this.ontology = ontology;
		updateTableInput();
	}


	private void initLayout() {
		initTable();
	}

	private void updateTableInput() {
		// ArrayContentProvider turns each element of the returned list into one row, and both
		// label providers cast that element to OWLObjectProperty.
		viewer.setInput(OWLUtil.getConstructionProperties(classWithAnnos, ontology.getOntology()));
	}


	private void initTable() {
		viewer = new TableViewer(this, SWT.SINGLE | SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

		GridData layoutDataTable = new GridData(GridData.FILL_HORIZONTAL);
		layoutDataTable.horizontalSpan = 6;
		// Fixes the table's preferred height at 200 pixels, whatever the number of rows.
		layoutDataTable.heightHint = 200;
		viewer.getControl().setLayoutData(layoutDataTable);

		this.createColumns(viewer);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		viewer.setContentProvider(new ArrayContentProvider());
	}

	private void createColumns(TableViewer viewer) {
		TableViewerColumn colAnnoProperty = createTableViewerColumn(
				"Property", 100, 0);
		colAnnoProperty.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public Image getImage(Object element) {
				ISharedImages images = JavaUI.getSharedImages();
				Image image = images.getImage("org.eclipse.jdt.ui.envvar_obj.gif");
				return image;
			}

			@Override
			public String getText(Object element) {
				OWLObjectProperty prop = (OWLObjectProperty) element;
				// The text is the fragment after the namespace, so a property whose IRI ends in
				// "#hasPart" is shown as "hasPart".
				return element == null ? "" : prop.getIRI().getFragment();
			}

		});


		TableViewerColumn colAnnoConstruction = createTableViewerColumn(
				"Construction", 300, 0);
		colAnnoConstruction.setLabelProvider(new OwnerDrawLabelProvider() {

			@Override
			protected void measure(Event event, Object element) {
				ISharedImages images = JavaUI.getSharedImages();
				Image image = images.getImage("org.eclipse.jdt.ui.class_obj.gif");
				Rectangle rectangle = image.getBounds();
				event.setBounds(new Rectangle(event.x, event.y, rectangle.width + 200, rectangle.height));
			}

			@Override
			protected void paint(Event event, Object element) {
				Rectangle bounds = event.getBounds();

				OWLObjectProperty prop = (OWLObjectProperty) element;

				// The range classes are queried on every paint call rather than cached with the
				// row.
				List<OWLClass> classesInRange = OWLUtil.getClassesInRange(prop, ontology.getOntology());

				ISharedImages images = JavaUI.getSharedImages();
				Image image = images.getImage("org.eclipse.jdt.ui.class_obj.gif");


				int offsetX = bounds.x + 5;
				int offSetY = bounds.y;


				for(OWLClass c : classesInRange) {

					event.gc.drawImage(image, offsetX, offSetY);

					Point point = event.gc.stringExtent(c.getIRI().getFragment());
					// The text starts 3 pixels to the right of the icon.
					event.gc.drawText(c.getIRI().getFragment(), offsetX + image.getBounds().width + 3, offSetY);

					// Moves past text width + 9 + icon width, which leaves a 6-pixel gap after the
					// text; for example, a 16-pixel icon and a 40-pixel name put the text at
					// offsetX+19 and the next icon at offsetX+65.
					offsetX += point.x + 9 + image.getBounds().width;


				}

			}
		});
	}



	/**
	 * Makes a resizable, movable column with the given header text and width, and registers the
	 * header-click listener from getSelectionAdapter.
	 */
	private TableViewerColumn createTableViewerColumn(String title, int bound, final int colNumber) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer,
				SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(true);
		column.setMoveable(true);
		column.addSelectionListener(getSelectionAdapter(column, colNumber));
		return viewerColumn;
	}

	/**
	 * Clicking a header marks that column as the table's sort column and refreshes the viewer,
	 * which runs the label providers again.
	 */
	private SelectionAdapter getSelectionAdapter(final TableColumn column,
			final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				viewer.getTable().setSortColumn(column);
				viewer.refresh();
			}
		};
		return selectionAdapter;
	}

}
