/*
 * Builds the annotation table panel of the coreference view: two filter check boxes and a search
 * field above a sortable, multi-select table whose rows are AnnotationFS objects. All cell texts
 * come from the CorefView part. Each user action (check box, search key, header click, context
 * menu item, shortcut, double click or drag and drop between rows) goes to one of the three viewer
 * filters, to the comparator, or to a method of the part. setInput must run first, because it
 * stores the part and then creates the widgets and listeners. refresh later supplies the rows and
 * passes the same lists to the filters.
 */
package de.daltalia.mk.kall.coreferenceview.ui;

import de.daltalia.mk.kall.athen.part.editor.NameFilter;
import de.daltalia.mk.kall.athen.part.editor.UnderlyingAnnotationFilter;
import de.daltalia.mk.kall.coreferenceview.part.CorefView;
import de.daltalia.mk.kall.coreferenceview.ui.helper.ColViewerComparator;
import de.daltalia.mk.kall.coreferenceview.ui.helper.IDFilter;
import de.daltalia.mk.kall.coreferenceview.ui.helper.TableViewerDragListener;
import de.daltalia.mk.kall.coreferenceview.ui.helper.TableViewerDropListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class CorefViewTableComposite extends Composite {

	// Buttons
	private Button buttonUseIDFilter;
	private Button buttonShowOnlyHandled;
	
	// Label
	private Label labelSearch;
	
	// Text
	private Text textSearch;

	// TableViewer
	private TableViewer viewer;

	/**
	 * Supplies every cell text and the data the filters and comparator read, and receives every
	 * menu and key action; it is null until setInput runs.
	 */
	private CorefView part;
	
	private MenuItem menuDelete;
	private MenuItem menuCore;
	private MenuItem menuNumerus;
	private MenuItem menuUncertain;
	private MenuItem menuNeType;
	private MenuItem menuPseudo;
	private MenuItem menuGoTo;

	/**
	 * Kept as fields so the check boxes, the search field and refresh can update them; the viewer
	 * shows a row only when all three filters accept it.
	 */
	private NameFilter filter;
	private UnderlyingAnnotationFilter ovFilter;
	private IDFilter idFilter;
	private ColViewerComparator colViewerComp;
	
	public CorefViewTableComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	/**
	 * Call this once before use. part is assigned first because createTable passes it to the drop
	 * listener, IDFilter and comparator. initLayout must precede initHandler because the handlers
	 * attach to widgets it creates.
	 */
	public void setInput(CorefView part){
		this.part = part;
		
		initLayout();
		initHandler();
	}
	
	private void initLayout(){
		
		// In the two-column grid the two check boxes share the first row, and the search label and
		// field share the second; the table spans both columns below them.
		setLayout(new GridLayout(2, false));
		
		buttonUseIDFilter = new Button(this, SWT.CHECK);
		buttonUseIDFilter.setText("Use ID Filter");

		buttonUseIDFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		buttonShowOnlyHandled = new Button(this, SWT.CHECK);
		buttonShowOnlyHandled.setText("Show only handled");
		//default is on, shows only the ones that are under a reference always
		buttonShowOnlyHandled.setSelection(true);

		
		labelSearch = new Label(this, SWT.NONE);
		labelSearch.setText("Search: ");
		
		textSearch = new Text(this, SWT.BORDER | SWT.SEARCH );
		textSearch.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createTable();
		
	}

	private void createTable() {
		// MULTI lets several rows be selected, so menu actions and shortcuts receive lists of
		// annotations.
		viewer = new TableViewer(this, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData layoutDataTable = new GridData(GridData.FILL_BOTH);
		layoutDataTable.horizontalSpan = 2;
		viewer.getTable().setLayoutData(layoutDataTable);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);

		// The table is both drag source and drop target for LocalSelectionTransfer, so rows can be
		// dragged onto other rows of the same table.
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transferTypes = new Transfer[]{LocalSelectionTransfer.getTransfer()};
		viewer.addDragSupport(operations, transferTypes, new TableViewerDragListener(viewer));
		viewer.addDropSupport(operations, transferTypes, new TableViewerDropListener(viewer, part));

		createColumns(viewer);
		initTableMenu();
		
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		filter = new NameFilter();
		viewer.addFilter(filter);
		ovFilter = new UnderlyingAnnotationFilter();
		viewer.addFilter(ovFilter);
		idFilter = new IDFilter(part);
		viewer.addFilter(idFilter);
		
		colViewerComp = new ColViewerComparator(part);
		// The comparator starts on column 0 and descending, so the first display is sorted by name
		// in descending order until a header is clicked.
		viewer.setComparator(colViewerComp);
	}	
	
	private void createColumns(TableViewer viewer) {
		// colNumber is the index the comparator sorts by; only 0 to 4 have their own comparison,
		// and columns 5 to 8 sort by name.
		createTableViewerColumn("Name", 100, 0, annotation -> part.determineName(annotation));
		createTableViewerColumn("Freq.", 30, 1, annotation -> part.determineFrequency(annotation));
		createTableViewerColumn("ID", 30, 2, annotation -> part.determineID(annotation));
		createTableViewerColumn("Synonyme", 90, 3, annotation -> part.getCoveredText(annotation));
		createTableViewerColumn("Type", 60, 4, annotation -> part.determineNEType(annotation));
		createTableViewerColumn("Uncertain?", 30, 5, annotation -> part.determineUncertainFeature(annotation));
		createTableViewerColumn("Numerus", 30, 6, annotation -> part.determineNumber(annotation));
		
		createTableViewerColumn("Gender", 30, 7, annotation -> part.determineGender(annotation));

		createTableViewerColumn("Pseudo", 30, 8, annotation -> part.determinePseudoFeature(annotation));
	}
	
	/**
	 * The cell text is function applied to the row, so every row element must be an AnnotationFS.
	 * colNumber stays bound to the header listener even after the user moves the column.
	 */
	private TableViewerColumn createTableViewerColumn(String title, int width, int colNumber, Function<AnnotationFS, String> function) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(width);
		column.setResizable(true);
		column.setMoveable(true);
		column.addSelectionListener(getSelectionAdapter(column, colNumber));
		
		viewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS anno = (AnnotationFS) element;
				return function.apply(anno);
			}
		});
		return viewerColumn;
	}
	
	/**
	 * Clicking the same header again flips the direction, and a different header starts
	 * descending. For example, a first click on Freq. shows SWT.DOWN and a second shows SWT.UP;
	 * refresh then re-sorts the rows.
	 */
	private SelectionAdapter getSelectionAdapter(final TableColumn column, final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				colViewerComp.setColumn(index);
				int dir = colViewerComp.getDirection();
				viewer.getTable().setSortDirection(dir);
				viewer.getTable().setSortColumn(column);
				viewer.refresh();
			}
		};
		return selectionAdapter;
	}
	
	private void initTableMenu(){
		// The menu belongs to the table control. The shortcuts named in the item labels are
		// handled separately in handleTableKeyDown.
		Menu menu = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		
		menuDelete = new MenuItem(menu, SWT.NONE);
		menuDelete.setText("Delete Selected Annotation");
		
		menuCore = new MenuItem(menu, SWT.NONE);
		menuCore.setText("Change CoreFeatureValue (Strg + k)");
		menuNumerus = new MenuItem(menu, SWT.NONE);
		menuNumerus.setText("Change NumberFeature (Strg + u)");
		menuUncertain = new MenuItem(menu, SWT.NONE);
		menuUncertain.setText("Change Uncertain Feature (Strg + c)");
		menuNeType = new MenuItem(menu, SWT.NONE);
		menuNeType.setText("Change NEType Feature (Strg + t)");
		menuPseudo = new MenuItem(menu, SWT.NONE);
		menuPseudo.setText("Change PseudoFeatureValue (Strg + p)");
		
		menuGoTo = new MenuItem(menu, SWT.NONE);
		menuGoTo.setText("GoTo Selected Annotation");		
	}
	
	private void initHandler(){
		
		// The check boxes only switch their filter on or off and then ask the part to renew the
		// page instead of refreshing the viewer directly.
		buttonUseIDFilter.addListener(SWT.Selection, e -> {
			idFilter.setFilterActive(buttonUseIDFilter.getSelection());
			part.renewPage();
		});
		
		buttonShowOnlyHandled.addListener(SWT.Selection, e -> {
			ovFilter.setActive(buttonShowOnlyHandled.getSelection());
			part.renewPage();
		});
		
		// The name filter is updated on every key release, whether typing or deleting, and the
		// viewer re-filters the rows it already holds.
		textSearch.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				filter.setSearchText(textSearch.getText());
				refreshTable();
			}
		});
		
		// Each item reads the selection at click time; with nothing selected, the part receives an
		// empty list.
		menuDelete.addListener(SWT.Selection, e -> part.deleteAnnotations(getSelectedAnnotationsFromTable()));
		menuCore.addListener(SWT.Selection, e -> part.changeCoreFeature(getSelectedAnnotationsFromTable()));
		menuNumerus.addListener(SWT.Selection, e -> part.toggleNumber(getSelectedAnnotationsFromTable()));
		menuUncertain.addListener(SWT.Selection, e -> part.toggleUncertainFeature(getSelectedAnnotationsFromTable()));
		menuNeType.addListener(SWT.Selection, e -> part.toggleNEType(getSelectedAnnotationsFromTable()));
		menuPseudo.addListener(SWT.Selection, e -> part.togglePseudoType(getSelectedAnnotationsFromTable()));

		menuGoTo.addListener(SWT.Selection, e -> part.goToAnnotation(getSelectedAnnotationsFromTable()));

		viewer.getTable().addListener(SWT.KeyDown, e -> handleTableKeyDown(e));
		viewer.getTable().addListener(SWT.MouseDoubleClick, e -> handleMouseDoubleClicked(e));
	}

	/**
	 * Only the first selected annotation is passed on, and an empty selection does nothing.
	 */
	private void handleMouseDoubleClicked(Event e) {
		List<AnnotationFS> annos = getSelectedAnnotationsFromTable();
		
		if( annos == null || annos.isEmpty()){
			return;
		}else{
			part.tableAnnotationDoubleClicked(annos.get(0));
		}
	}

	private void handleTableKeyDown(Event e) {
		// Keys pressed with nothing selected are ignored, so none of the part methods below
		// receives an empty list.
		if(( (IStructuredSelection) viewer.getSelection()).getFirstElement() == null) {
			return;
		}
		
		List<AnnotationFS> selectedAnnos = getSelectedAnnotationsFromTable();
		
		// Enter edits the name with no modifier check. The Ctrl tests use a bitmask, so Ctrl held
		// together with Shift still matches. Ctrl+g toggles gender, which has no menu item.
		if( e.keyCode == SWT.CR ){
			part.changeNameFeature(selectedAnnos);
		} 
		// CTRL + u
		else if( ((e.stateMask & SWT.CTRL) == SWT.CTRL) && (e.keyCode == 'u') ){
			part.toggleNumber(selectedAnnos);
		} 
		// CTRL + c
		else if( ((e.stateMask & SWT.CTRL) == SWT.CTRL) && (e.keyCode == 'c') ){
			part.toggleUncertainFeature(selectedAnnos);
		}
		// CTRL + g
		else if( ((e.stateMask & SWT.CTRL) == SWT.CTRL) && (e.keyCode == 'g') ){
			part.toggleGenderFeature(selectedAnnos);
		}		
		// CTRL + p
		else if( ((e.stateMask & SWT.CTRL) == SWT.CTRL) && (e.keyCode == 'p') ){
			part.togglePseudoType(selectedAnnos);
		} 
		// CTRL + t
		else if( ((e.stateMask & SWT.CTRL) == SWT.CTRL) && (e.keyCode == 't') ){
			part.toggleNEType(selectedAnnos);
		} 
		// CTRL + k
		else if( ((e.stateMask & SWT.CTRL) == SWT.CTRL) && (e.keyCode == 'k') ){
			part.changeCoreFeature(selectedAnnos);
		}
	}
	
	/**
	 * Keeps only selected elements that are AnnotationFS and returns an empty list, not null, when
	 * nothing is selected.
	 */
	private List<AnnotationFS> getSelectedAnnotationsFromTable() {
		List<AnnotationFS> selectedAnnos = new ArrayList<>();
		for( Iterator<?> iterator = (viewer.getStructuredSelection()).iterator(); iterator.hasNext(); ){
			Object next = iterator.next();
			if( next instanceof AnnotationFS ) selectedAnnos.add((AnnotationFS) next);
		} 
		return selectedAnnos;
	}

	private void refreshTable() {
		viewer.refresh();
	}
	
	/**
	 * The filters get the new lists before setInput, because setInput refreshes the viewer and the
	 * filters must already hold the data for the new rows.
	 */
	public void refresh( List<AnnotationFS> annoList, List<AnnotationFS> overrides ){
		idFilter.setAnnotations(annoList, overrides);
		ovFilter.setAnnotations(overrides);
		viewer.setInput(annoList);
	}

}
