/*
 * Edits the annotations of one OWL class. A row of controls lets the user pick a type from
 * ESupportedOWLAnnotations and enter a value, and below it a table lists the annotations OWLUtil
 * finds on the class. Adding goes through OWLUtil.createAnnotation and addAnnotationToEntity, and
 * the Delete key goes through deleteAnnotationFromOntology. After each change the table input is
 * fetched again from the ontology, so the table shows the ontology's state rather than a local
 * list. setInput must run before Add or Delete is used, since both read the class and ontology
 * fields it sets.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.Iterator;

import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;

public class OWLAnnotationEditComposite extends Composite{

	private OWLClass classWithAnnos;
	private OWLOntology ontology;

	private Label labelNewAnnotation,labelValue;
	private ComboViewer comboViewer;
	private Text textValue;
	private Button buttonAdd;

	private TableViewer viewer;


	public OWLAnnotationEditComposite(Composite parent, int style) {
		super(parent, style);

		// The five grid columns take the five controls initButtons creates in order: label, combo,
		// label, text field and button.
		setLayout(new GridLayout(5,false));
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		setLayoutData(layoutData);

		initLayout();
	}

	public void setInput(OWLOntology ontology, OWLClass classWithAnnos) {
		this.classWithAnnos = classWithAnnos;
		this.ontology = ontology;
		updateTableInput();
	}

	private void updateTableInput() {
		viewer.setInput(OWLUtil.getAnnotationsOnEntity(classWithAnnos, ontology));
	}

	private void initLayout() {
		// initButtons runs first so the input controls fill the first grid row and the table is
		// placed below them.
		initButtons();
		initTable();
	}

	private void initTable() {
		viewer = new TableViewer(this, SWT.SINGLE | SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);


		GridData layoutDataTable = new GridData(GridData.FILL_HORIZONTAL);
		layoutDataTable.horizontalSpan = 6;
		layoutDataTable.heightHint = 200;
		viewer.getControl().setLayoutData(layoutDataTable);


		this.createColumns(viewer);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// the delete key removes the selected annotations from the ontology
		viewer.getTable().addKeyListener(new KeyAdapter() {
			public void keyReleased(final KeyEvent e) {
				// Acts when the Delete key is released: it deletes each selected annotation on its
				// own and skips any other element. It reloads the table once after the loop; with
				// an empty selection it only reloads.
				if (e.keyCode == SWT.DEL) {
					IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
					Iterator iterator = sel.iterator();
					while (iterator.hasNext()) {
						Object next = iterator.next();

						if(next instanceof OWLAnnotation) {
							OWLAnnotation anno = (OWLAnnotation) next;

							OWLUtil.deleteAnnotationFromOntology(anno, classWithAnnos, ontology);

						}
					}

					// Reloading from the ontology, rather than removing rows, keeps the table in
					// step with what OWLUtil actually deleted.
					updateTableInput();
				}
			}
		});

		viewer.setContentProvider(new ArrayContentProvider());
	}

	private void initButtons() {

		labelNewAnnotation = new Label(this, SWT.NONE);
		labelNewAnnotation.setText("New @nnotation:");

		comboViewer = new ComboViewer(this, SWT.None);
		// With no label provider set, the combo shows each constant's toString, which is its name.
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		comboViewer.setInput(ESupportedOWLAnnotations.values());
		// Preselects Synonym, so Add has a type even if the user never opens the combo.
		comboViewer.setSelection(new StructuredSelection(ESupportedOWLAnnotations.Synonym));

		labelValue = new Label(this, SWT.NONE);
		labelValue.setText("Value:");

		textValue = new Text(this, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textValue.setLayoutData(layoutData);

		buttonAdd = new Button(this, SWT.PUSH);
		buttonAdd.setText("Add");

		buttonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				IStructuredSelection sel = (IStructuredSelection)comboViewer.getSelection();

				// The instanceof check below also covers an empty selection, for which
				// getFirstElement returns null.
				Object firstElement = sel.getFirstElement();

				if(firstElement instanceof ESupportedOWLAnnotations) {
					ESupportedOWLAnnotations eType = (ESupportedOWLAnnotations)firstElement;

					// The constant's name is the type name, and the value text is passed as typed,
					// including empty text; a null result adds nothing and leaves the table
					// unchanged.
					OWLAnnotation annotation = OWLUtil.createAnnotation(eType.toString(), textValue.getText(), ontology);

					if(annotation != null) {
						OWLUtil.addAnnotationToEntity(annotation, classWithAnnos, ontology);
						updateTableInput();
					}

				}

			}
		});
	}

	private void createColumns(TableViewer viewer) {
		TableViewerColumn colAnnoName = createTableViewerColumn(
				"Type", 100, 0);
		colAnnoName.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				OWLAnnotation annotation = (OWLAnnotation) element;
				// Shows the fragment of the annotation property's IRI, such as the type name
				// chosen when the annotation was added.
				return annotation.getProperty().getIRI().getFragment();
			}

			@Override
			public Image getImage(Object element) {
				ISharedImages images = JavaUI.getSharedImages();
				Image image = images.getImage("org.eclipse.jdt.ui.annotation_obj.gif");
				return image;
			}

		});

		TableViewerColumn colAnnoValue = createTableViewerColumn(
				"Value", 300, 0);
		colAnnoValue.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				OWLAnnotation annotation = (OWLAnnotation) element;
				// Only literal values have text here; other annotation values, such as IRIs or
				// anonymous individuals, are shown as <UNKNOWN>.
				if(annotation.getValue() instanceof OWLLiteral) {
					return ((OWLLiteral)annotation.getValue()).getLiteral();
				}
				return "<UNKNOWN>";
			}
		});
	}


	/**
	 * Makes a resizable, movable column with the given header text and width, and attaches the
	 * header-click listener.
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

	private SelectionAdapter getSelectionAdapter(final TableColumn column,
			final int index) {
		// A header click marks that column as the sort column and refreshes the viewer.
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
