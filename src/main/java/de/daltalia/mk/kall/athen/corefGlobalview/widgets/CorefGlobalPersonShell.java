/*
 * Opens a standalone window for reviewing person coreference clusters. It shows a toolbar above
 * either a checkable table with one row per cluster struct from the view's model, or, in edit
 * mode, a table of one cluster's annotations. Edits made here write feature values on the UIMA
 * annotations and pass them to the editor widget. Merging checked clusters, renaming, toggling
 * gender or number, and moving single annotations in or out by arrow keys all work this way. The
 * two tables never coexist: initTableViewer and initViewerPerson each dispose every Table child
 * first, and the inspect button switches between them.
 */
package de.daltalia.mk.kall.athen.corefGlobalview.widgets;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.corefGlobalview.structs.CorefGlobalStruct;
import de.daltalia.mk.kall.athen.corefGlobalview.ui.CorefGlobalView;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Builds its whole window in the constructor, so creating an instance is enough to show it. The
 * shell uses Display.getCurrent(), which returns a display only on a UI thread.
 */
public class CorefGlobalPersonShell {

	/**
	 * Key under which the person table stores the ID of the cluster being edited; the two
	 * membership columns and the right-arrow rule compare annotation IDs against it.
	 */
	private static final String SELECTED_ID = "SELECTED_ID";

	/**
	 * Cluster table, replaced by a new viewer each time initTableViewer runs; the toolbar
	 * listeners read this field at click time, so they always reach the current viewer.
	 */
	private TableViewer viewer;
	/**
	 * Annotation table of the cluster opened for editing, used while the inspect button reads
	 * "Cluster fertig bearbeitet".
	 */
	private TableViewer viewerPerson;
	/**
	 * Comparator of the current cluster table, recreated in initTableViewer; every column header
	 * listener, including those of the person table, sets its column.
	 */
	private ColViewerComparatorCorefGlobalShell colViewerComp;

	IEventBroker broker;
	CorefGlobalView view;

	/**
	 * Editor widget taken from the view once at construction; every cluster-level change is handed
	 * to it through changeAnnotations.
	 */
	AnnotationEditorWidget editor;

	private Shell shell;
	/**
	 * Toolbar items are fields so updateToolbarButtons and initViewerPerson can enable and disable
	 * them after construction.
	 */
	private ToolItem itemMerge;
	private ToolItem itemInspect;
	private ToolItem itemShow;
	private ToolItem itemShowCore;
	private ToolItem itemShowApp;
	private ToolItem itemShowPron;

	/**
	 * Builds and opens the window right away; the view must already return its editor, since it is
	 * fetched before initUI runs.
	 */
	public CorefGlobalPersonShell(IEventBroker broker, CorefGlobalView view) {
		this.broker = broker;
		this.view = view;
		this.editor = this.view.getEditor();

		initUI();
	}

	private void initUI() {
		shell = new Shell(Display.getCurrent());
		shell.setText("Personeditingshell");

		shell.setLayout(new GridLayout(1, true));

		shell.setSize(900, 600);

		// The toolbar is created before the table so it takes the first row of the one-column
		// grid, and the table fills the rest.
		initToolbar();

		initTableViewer();

		shell.open();
	}

	/**
	 * Creates six push items, all disabled until updateToolbarButtons sees a selection or checked
	 * rows. The four show buttons differ only in which annotation list of the first selected
	 * struct they pass to view.showPersons.
	 */
	private void initToolbar() {
		ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		itemMerge = new ToolItem(toolBar, SWT.PUSH);
		itemMerge.setText("Zusammenf\u00fchren");
		itemMerge.setEnabled(false);

		Image iconMerge = ApplicationUtil.createImage("icons/merge.png");
		Image iconFind = ApplicationUtil.createImage("icons/search.png");
		Image iconInspect = ApplicationUtil.createImage("icons/inspect.jpg");

		itemMerge.setImage(iconMerge);
		itemMerge.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checked rows are read straight from the table items in displayed order, so the
				// current sort decides which cluster comes first.
				TableItem[] items = viewer.getTable().getItems();

				List<CorefGlobalStruct> selectedStructs = new ArrayList<CorefGlobalStruct>();

				for (TableItem item : items) {
					if (item.getChecked()) {
						CorefGlobalStruct struct = (CorefGlobalStruct) item
								.getData();

						selectedStructs.add(struct);
					}
				}

				// The first checked cluster keeps its ID and lends it to all others; it must have
				// at least one annotation. Example: with checked rows whose IDs are 7 and 9 in
				// that order, every annotation of the cluster with ID 9 is set to 7.
				String idNew = selectedStructs.get(0).getAnnos().get(0)
						.getFeatureValueAsString(view.getIDFeature());

				List<AnnotationFS> toChange = new ArrayList<AnnotationFS>();

				// Starts at 1 because the first cluster's annotations already carry the target ID
				// and need no change.
				for (int i = 1; i < selectedStructs.size(); i++) {
					for (AnnotationFS anno : selectedStructs.get(i).getAnnos()) {
						anno.setFeatureValueFromString(view.getIDFeature(),
								idNew);

						toChange.add(anno);
					}
				}

				// All changed annotations of the other clusters are passed to the editor in one
				// call.
				editor.changeAnnotations(toChange);

				// Reloads the model from the view so the merged clusters are shown with their new
				// IDs.
				refreshViewer();
				shell.layout();
			}
		});

		itemInspect = new ToolItem(toolBar, SWT.PUSH);
		itemInspect.setText("Cluster bearbeiten");
		itemInspect.setImage(iconInspect);
		itemInspect.setEnabled(false);
		itemInspect.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The button text doubles as the mode flag: "Cluster bearbeiten" means the cluster
				// table is shown. The && stops the selection from being read in edit mode, where
				// the cluster viewer's table has been disposed.
				if (itemInspect.getText().equals("Cluster bearbeiten") &&
						!viewer.getSelection().isEmpty()) {

					initViewerPerson();
					itemInspect.setText("Cluster fertig bearbeitet");
				} else {
					// Covers leaving edit mode, and also rebuilds the cluster table if the button
					// is pressed with nothing selected.
					initTableViewer();
					itemInspect.setText("Cluster bearbeiten");
				}

				// Newly created tables get no size or position until the shell lays out its
				// children again.
				shell.layout();
			}
		});

		itemShow = new ToolItem(toolBar, SWT.PUSH);
		itemShow.setText("Zeige alle Personen");
		itemShow.setImage(iconFind);
		itemShow.setEnabled(false);
		itemShow.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();

				CorefGlobalStruct struct = (CorefGlobalStruct) sel
						.getFirstElement();

				// An empty selection gives a null first element; the button then does nothing.
				if (struct == null) {
					return;
				}

				view.showPersons(struct.getAnnos());
			}
		});

		itemShowCore = new ToolItem(toolBar, SWT.PUSH);
		itemShowCore.setText("Zeige Core Namen");
		itemShowCore.setImage(iconFind);
		itemShowCore.setEnabled(false);
		itemShowCore.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();

				CorefGlobalStruct struct = (CorefGlobalStruct) sel
						.getFirstElement();

				if (struct == null) {
					return;
				}

				view.showPersons(struct.getCores());
			}
		});

		itemShowApp = new ToolItem(toolBar, SWT.PUSH);
		itemShowApp.setText("Zeige Appellative");
		itemShowApp.setImage(iconFind);
		itemShowApp.setEnabled(false);
		itemShowApp.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();

				CorefGlobalStruct struct = (CorefGlobalStruct) sel
						.getFirstElement();

				if (struct == null) {
					return;
				}

				view.showPersons(struct.getAppellatives());
			}
		});

		itemShowPron = new ToolItem(toolBar, SWT.PUSH);
		itemShowPron.setText("Zeige Pronomen");
		itemShowPron.setImage(iconFind);
		itemShowPron.setEnabled(false);
		itemShowPron.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();

				CorefGlobalStruct struct = (CorefGlobalStruct) sel
						.getFirstElement();

				if (struct == null) {
					return;
				}

				view.showPersons(struct.getPronouns());
			}
		});

	}

	/**
	 * Rebuilds the cluster table from scratch, with a check box per row. Called at startup and on
	 * leaving edit mode.
	 */
	private void initTableViewer() {

		// Alles disposen außer toolbar
		for (Control c : shell.getChildren()) {
			// Only Table children are removed, which keeps the toolbar since it is a ToolBar, not
			// a Table.
			if (c instanceof Table) {
				c.dispose();
			}
		}

		viewer = new TableViewer(shell, SWT.SINGLE | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER);

		createColumns(viewer);

		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		viewer.setContentProvider(new ArrayContentProvider());

		// This listener is the only caller of updateToolbarButtons, so button states, including
		// the merge count of checked rows, are re-evaluated only on selection changes.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateToolbarButtons();
			}
		});

		// A new comparator per rebuild, so the sort order starts over each time the cluster table
		// is recreated.
		colViewerComp = new ColViewerComparatorCorefGlobalShell(view);
		viewer.setComparator(colViewerComp);

		viewer.getTable().addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Selektierte Spalte?
				ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
				// A double-click outside any cell yields no cell and is ignored.
				if (cell == null) {
					return;
				}
				int columnIndex = cell.getColumnIndex();

				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();

				CorefGlobalStruct struct = (CorefGlobalStruct) selection
						.getFirstElement();

				// Indexes 7 and 8 are the gender and number columns in creation order. Only these
				// change data, though the viewer is refreshed after a double-click on any column.
				if (columnIndex == 7) {
					// Gender?
					String gender = struct.getGender();

					// Gender cycles m, f, n and back to m. A missing value counts as m, so a
					// cluster shown as "null" becomes f.
					if (gender == null) gender = "m";

					String genderNew = "";

					if (gender.equals("m")) genderNew = "f";
					else if (gender.equals("f")) genderNew = "n";
					else genderNew = "m";

					// Every annotation of the cluster gets the same value, and all are handed to
					// the editor in one call.
					List<AnnotationFS> toChange = new ArrayList<AnnotationFS>();

					for (AnnotationFS anno : struct.getAnnos()) {
						anno.setFeatureValueFromString(view.getGenderFeature(),
								genderNew);

						toChange.add(anno);
					}

					editor.changeAnnotations(toChange);

				} else if (columnIndex == 8) {
					// Numerus?
					String numerus = struct.getNumerus();

					// Number toggles between pl and si. A missing value counts as pl and so
					// becomes si, and any value other than pl becomes pl.
					if (numerus == null) numerus = "pl";

					String numerusNew = "";

					if (numerus.equals("pl")) numerusNew = "si";
					else numerusNew = "pl";

					List<AnnotationFS> toChange = new ArrayList<AnnotationFS>();

					for (AnnotationFS anno : struct.getAnnos()) {
						anno.setFeatureValueFromString(view.getNumerusFeature(),
								numerusNew);

						toChange.add(anno);
					}

					editor.changeAnnotations(toChange);
				}

				refreshViewer();

				shell.layout();
			}
		});


		// ArrayContentProvider turns each element of the model array into one row.
		viewer.setInput(view.getModel());
	}

	/**
	 * Switches to edit mode for the first selected cluster, listing its annotations. An arrow key
	 * on a row moves that annotation out of or back into the cluster by rewriting its ID.
	 */
	private void initViewerPerson() {
		// Annotationen rein
		IStructuredSelection sel = (IStructuredSelection) viewer
				.getSelection();

		// The selection is read before the cluster table is disposed, since a disposed table can
		// no longer report it.
		CorefGlobalStruct struct = (CorefGlobalStruct) sel.getFirstElement();

		// Alles disposen außer toolbar
		for (Control c : shell.getChildren()) {
			if (c instanceof Table) {
				c.dispose();
			}
		}

		// Unlike the cluster table it has no check boxes; its rows are the cluster's annotations.
		viewerPerson = new TableViewer(shell, SWT.SINGLE | SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewerPerson.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		final Table tablePerson = viewerPerson.getTable();
		tablePerson.setHeaderVisible(true);
		tablePerson.setLinesVisible(true);
		viewerPerson.setContentProvider(new ArrayContentProvider());

		createColumnsPersonTable(viewerPerson);

		viewerPerson.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Item gewählt --> highlighten
				IStructuredSelection sel = (IStructuredSelection) viewerPerson
						.getSelection();

				AnnotationFS anno = (AnnotationFS) sel.getFirstElement();

				if (anno != null) {
					// highlightRange takes a start and a length, so the length is end minus begin:
					// an annotation from 120 to 131 highlights 11 characters starting at 120.
					view.getEditor().highlightRange(anno.getBegin(), anno.getEnd() - anno.getBegin(), true);
				}
			}
		});

		viewerPerson.getTable().addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewerPerson
						.getSelection();

				AnnotationFS firstElement = (AnnotationFS) sel.getFirstElement();

				if (firstElement == null) {
					return;
				}

				String id = firstElement.getFeatureValueAsString(view
						.getIDFeature());

				// Left arrow strips one leading x, putting an annotation marked as outside back
				// under its ID; IDs without x are left alone.
				if (e.keyCode == SWT.ARROW_LEFT) {
					// Pfeil nach links
					if (id.startsWith("x")) {
						// Zurücksetzen
						id = id.substring(1);

						firstElement.setFeatureValueFromString(
								view.getIDFeature(), id);

						// Single annotations go through changeAnnotation, and the refresh
						// recomputes both membership columns.
						view.getEditor().changeAnnotation(firstElement);

						viewerPerson.refresh();
					}
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					// Pfeil nach rechts

					if (!id.startsWith("x") ||
							(id.startsWith("x") &&
							id.equals(viewerPerson.getData(SELECTED_ID)))) {
						// Right arrow prefixes x, so the ID no longer equals the stored cluster ID
						// and the row moves to "Nicht im Cluster?". With cluster ID 12, 12 becomes
						// x12, and a second press leaves x12 unchanged. An ID already starting
						// with x is prefixed only if it equals the cluster ID, so x5 becomes xx5.
						id = "x" + id;

						firstElement.setFeatureValueFromString(
								view.getIDFeature(), id);

						view.getEditor().changeAnnotation(firstElement);
						viewerPerson.refresh();
					}
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		// The cluster ID comes from the first annotation when edit mode opens and stays fixed. The
		// membership columns keep comparing against it after rows are moved out.
		viewerPerson.setData(SELECTED_ID,
				struct.getAnnos().get(0)
						.getFeatureValueAsString(view.getIDFeature()));

		viewerPerson.setInput(struct.getAnnos().toArray(new AnnotationFS[0]));

		viewerPerson.refresh();

		// Buttons disablen bis wieder ein Cluster selektiert wird
		itemMerge.setEnabled(false);
		// itemInspect is left enabled, as it is the only way back to the cluster table.
		itemShow.setEnabled(false);
		itemShowApp.setEnabled(false);
		itemShowCore.setEnabled(false);
		itemShowPron.setEnabled(false);
	}

	/**
	 * Builds three columns: the covered text and two complementary marks, exactly one of which
	 * shows X for each annotation.
	 */
	private void createColumnsPersonTable(TableViewer viewerPerson) {
		TableViewerColumn colName = createTableViewerColumn("Text", 100, 0,
				viewerPerson);
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS anno = (AnnotationFS) element;

				return anno.getCoveredText();
			}
		});


		TableViewerColumn colInCluster = createTableViewerColumn(
				"Im Cluster?", 100, 0, viewerPerson);
		colInCluster.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS anno = (AnnotationFS) element;

				String id = anno.getFeatureValueAsString(view.getIDFeature());

				// Membership is plain string equality with the stored cluster ID, so an x-prefixed
				// ID counts as outside.
				if (id.equals(viewerPerson.getData(SELECTED_ID))) {
					return "X";
				} else {
					return "";
				}
			}
		});

		TableViewerColumn colOutCluster = createTableViewerColumn(
				"Nicht im Cluster?", 100, 0, viewerPerson);
		colOutCluster.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS anno = (AnnotationFS) element;

				String id = anno.getFeatureValueAsString(view.getIDFeature());

				if (!id.equals(viewerPerson.getData(SELECTED_ID))) {
					return "X";
				} else {
					return "";
				}
			}
		});
	}

	/**
	 * Fetches the model from the view on every call instead of reusing the old input, so changes
	 * made through the editor appear with their current values.
	 */
	private void refreshViewer() {
		CorefGlobalStruct[] model = view.getModel();

		viewer.setInput(model);

		viewer.refresh();
	}

	/**
	 * Merge needs at least two checked rows: one to keep its ID and one to take it. The other five
	 * items depend only on a non-empty selection.
	 */
	private void updateToolbarButtons() {
		TableItem[] items = viewer.getTable().getItems();

		ISelection selection = viewer.getSelection();

		// Merge button
		int amountCheckedItems = 0;

		for (TableItem item : items) {
			if (item.getChecked()) amountCheckedItems += 1;
		}

		if (amountCheckedItems > 1) {
			itemMerge.setEnabled(true);
		} else {
			itemMerge.setEnabled(false);
		}

		// Bearbeiten button
		if (!selection.isEmpty()) {
			itemInspect.setEnabled(true);
			itemShow.setEnabled(true);
			itemShowApp.setEnabled(true);
			itemShowCore.setEnabled(true);
			itemShowPron.setEnabled(true);
		} else {
			itemInspect.setEnabled(false);
			itemShow.setEnabled(false);
			itemShowApp.setEnabled(false);
			itemShowCore.setEnabled(false);
			itemShowPron.setEnabled(false);
		}
	}

	/**
	 * Creates the ten cluster columns, indexes 0 to 9. Only the name column is edited in place;
	 * gender and number, at 7 and 8, are changed by the double-click listener in initTableViewer.
	 */
	private void createColumns(TableViewer viewer) {

		TableViewerColumn colName = createTableViewerColumn(" Wahrer Name",
				100, 0, viewer);
		// The name is read from the first annotation only; the editing support writes it to all
		// annotations, which keeps them equal.
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return struct.getAnnos().get(0)
						.getFeatureValueAsString(view.getNameFeature());
			}
		});
		// Built on this.viewer, the field, not the parameter. Both are the same viewer because
		// initTableViewer assigns the field before calling createColumns.
		colName.setEditingSupport(new EditingSupport(this.viewer) {

			@Override
			protected void setValue(Object element, Object value) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				for (AnnotationFS anno : struct.getAnnos()) {
					anno.setFeatureValueFromString(view.getNameFeature(),
							String.valueOf(value));
				}

				// Renaming touches every annotation, so the whole list goes to the editor.
				editor.changeAnnotations(struct.getAnnos());

				refreshViewer();

				shell.layout();
			}

			@Override
			protected Object getValue(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				String name = struct.getAnnos().get(0)
						.getFeatureValueAsString(view.getNameFeature());
				// An unnamed person has no value, but the text cell editor takes only strings.
				return name == null ? "" : name;
			}

			// One text editor for this column, created lazily on the first edit and reused
			// afterwards.
			private TextCellEditor textEditor;

			@Override
			protected CellEditor getCellEditor(Object element) {
				TableViewer viewer = (TableViewer) this.getViewer();
				if (textEditor == null) {
					textEditor = new TextCellEditor(viewer.getTable());
				}
				return textEditor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});

		TableViewerColumn colAmountName = createTableViewerColumn("#Name",
				80, 1, viewer);
		colAmountName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getNrTrueName());
			}
		});
		colAmountName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				cell.setText(getText(element));

				// The light-shadow background shades columns 1 to 6. System colors belong to the
				// display, so they are not disposed here.
				cell.setBackground(Display.getDefault().getSystemColor(
						SWT.COLOR_WIDGET_LIGHT_SHADOW));
			}

			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;


				return String.valueOf(struct.getNrTrueName());
			}
		});

		TableViewerColumn colAmountAppel = createTableViewerColumn("#Appelative",
				80, 2, viewer);
		colAmountAppel.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getNrAppelatives());
			}
		});
		colAmountAppel.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				cell.setText(getText(element));

				cell.setBackground(Display.getDefault().getSystemColor(
						SWT.COLOR_WIDGET_LIGHT_SHADOW));
			}

			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;


				return String.valueOf(struct.getNrAppelatives());
			}
		});

		TableViewerColumn colAmountPron = createTableViewerColumn("#Pronomen",
				80, 3, viewer);
		colAmountPron.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getNrPron());
			}
		});
		colAmountPron.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				cell.setText(getText(element));

				cell.setBackground(Display.getDefault().getSystemColor(
						SWT.COLOR_WIDGET_LIGHT_SHADOW));
			}

			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getNrPron());
			}
		});

		TableViewerColumn colSystemname = createTableViewerColumn("Systemname",
				80, 4, viewer);
		colSystemname.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getSystemName());
			}
		});
		colSystemname.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				cell.setText(getText(element));

				cell.setBackground(Display.getDefault().getSystemColor(
						SWT.COLOR_WIDGET_LIGHT_SHADOW));
			}

			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getSystemName());
			}
		});

		TableViewerColumn colSynonyme = createTableViewerColumn("Synonyme",
				80, 5, viewer);
		colSynonyme.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getSynonyme());
			}
		});
		colSynonyme.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				cell.setText(getText(element));

				cell.setBackground(Display.getDefault().getSystemColor(
						SWT.COLOR_WIDGET_LIGHT_SHADOW));
			}

			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getSynonyme());
			}
		});

		TableViewerColumn colAppelative = createTableViewerColumn("Appleative",
				80, 6, viewer);
		colAppelative.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getAppelative());
			}
		});
		colAppelative.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				cell.setText(getText(element));

				cell.setBackground(Display.getDefault().getSystemColor(
						SWT.COLOR_WIDGET_LIGHT_SHADOW));
			}

			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getAppelative());
			}
		});

		TableViewerColumn colgender = createTableViewerColumn("Geschlecht", 80,
				7, viewer);
		colgender.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				// String.valueOf shows a missing gender as "null", while the double-click toggle
				// treats it as m.
				return String.valueOf(struct.getGender());
			}
		});

		TableViewerColumn colNumerus = createTableViewerColumn("Numerus", 80,
				8, viewer);
		colNumerus.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				// A missing number shows as "null", while the toggle treats it as pl.
				return String.valueOf(struct.getNumerus());
			}
		});

		TableViewerColumn colAlter = createTableViewerColumn("Alter", 80,
				9, viewer);
		colAlter.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CorefGlobalStruct struct = (CorefGlobalStruct) element;

				return String.valueOf(struct.getAge());
			}
		});
	}

	/**
	 * Every column is resizable and movable. columnIndex serves only for sorting, as the index
	 * given to the comparator on a header click.
	 */
	private TableViewerColumn createTableViewerColumn(String title, int width,
			int columnIndex, TableViewer viewer) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer,
				SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(width);
		column.setResizable(true);
		column.setMoveable(true);
		column.addSelectionListener(getSelectionAdapter(column, columnIndex,
				viewer));

		return viewerColumn;
	}

	private SelectionAdapter getSelectionAdapter(final TableColumn column,
			final int index, final TableViewer viewer) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index is the one captured at creation, not the visible position, so moving a
				// column does not change what it sorts by.
				colViewerComp.setColumn(index);
				int dir = colViewerComp.getDirection();
				// Direction and sort column only draw the header arrow; the refresh is what
				// reorders rows through the viewer's comparator.
				viewer.getTable().setSortDirection(dir);
				viewer.getTable().setSortColumn(column);
				viewer.refresh();
			}
		};
		return selectionAdapter;
	}

}
