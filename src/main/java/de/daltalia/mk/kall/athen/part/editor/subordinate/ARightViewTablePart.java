package de.daltalia.mk.kall.athen.part.editor.subordinate;

import de.daltalia.kalimachos.coref.paintingStrategies.BackgroundGCDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.appDelegation.hierarchie.APreferencesDialogue;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.NameFilter;
import de.daltalia.mk.kall.athen.part.editor.UnderlyingAnnotationFilter;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.ruta.rule.AnnotationComparator;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.event.Event;

/**
 * An abstract Part for the right table Views 
 */
public abstract class ARightViewTablePart extends AEditorSubordinateViewPart {
	
	/** The "delete one anno" button at the bottom */
	private Button buttonRemoveAnnotation;
	
	/** The "add one anno" button at the bottom */
	private Button buttonAddAnnotation;
	
	/** The "accept the selected anno" button at the bottom */
	private Button buttonAccept;
	
	/** the table viewer with the annotations */
	private TableViewer viewer;
	
	/** the text input field to create a new anno + value */
	private Text neuAnno;
	
	/** The columns shown in the table */
	protected List<TableColumnStruct> columns;
	
	/** Feature name to mark the text of the annotation */
	protected final static String FEAT_COVERED_TEXT = "FEAT_COVERED_TEXT";
	
	/** 	the type, that marks annotations as handled and is highlighted in the background */
	private Type typeHandled;

	/** the background color of handled spans, allocated once per part */
	private Color colorHandled;

	
	/** the name of the handled type */
	protected String typeHandledS;
	
	/** 	the type, that is selectable in the editor window */
	private Type typeModus;
	
	/** the name of the type, that is set as active and therefore clickable */
	protected String typeModusS;
	
	/** 	The Style of the type modus, that is shown in the text  */
	protected AnnoStyle styleModus;
	
	/** Filters out all annotations, that do not hold the pattern */
	NameFilter filter;
	
	/** holds the List with all annotations */
	private List<AnnotationFS> annoList;
	
	/**
	 * Static, so one instance is shared by every instance of every subclass; postConstruct passes
	 * broker on to the superclass.
	 */
	@Inject static EPartService partService;
	@Inject MApplication app;
	
	@Inject static IEventBroker broker;
	@Inject EModelService modelService;

	/** Checkbox "only handled" */
	private Button buttonOnlyThatAreHandled;

	/** Checkbox "jump to next?" selected > jump to the next annotation after the selected */
	private Button jumpButton;

	/** Filter that decides to display as per predicate */
	private UnderlyingAnnotationFilter ovFilter;	
	
	/**
	 * Constructor for ARightViewTablePart
	 * @param id the part ID
	 */
	public ARightViewTablePart(String id) {
		super();
		viewId = id;
	}
	
	/**
	 * Init the part with parent component
	 * @param parent the parent composite
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		// The parent is kept as overlay. Every later layout rebuilds overlay's children, and
		// renewPage uses its display.
		overlay = parent;
		super.setBroker(broker);
	}

	@Override
	public void coupleToPerspective() {
		// Subscriptions are keyed by the concrete subclass, so each table view keeps its own
		// subscription.
		standardSubscribeToEditorDocumentChangedEvents(this.getClass());
		super.coupleToPerspective();
	}
	
	@Override
	public void decoupleFromPerspective() {
		// With the editor reference cleared, the next onFocus asks for the active editor again.
		editor = null;
		standardUnsubscribeFromEditorDocumentChangedEvents(this.getClass());
		super.decoupleFromPerspective();
	}
	
	@Override
	public void onEditorClosed(Event event) {
		// The children are disposed only while overlay is still alive. After the flag is reset, a
		// later onFocus with an editor rebuilds the view and resubscribes.
		if (overlay != null && !overlay.isDisposed())
			for (Control c : overlay.getChildren())
				c.dispose();
		super.standardUnsubscribeFromEditorEvents(this.getClass()); 
		isSubscribedToEditorEvents = false;
		editor = null;
	}

	
	@Override
	public void onEditorInputChanged(AnnotationEditorWidget editor) {
		// The editor is stored even when this part is not the visible tab, so onFocus can rebuild
		// from it later.
		super.editor = editor;
		
		MUIElement selectedElement = null;
		
		if(part!=null){
			MElementContainer<MUIElement> parent = part.getParent();
			selectedElement = parent.getSelectedElement();
		}
		
		// Only the part currently selected in its stack builds its UI. If part is null,
		// selectedElement stays null and this falls through to unsubscribing.
		if (selectedElement != null && selectedElement.getElementId().equals(part.getElementId())) {
			// Types must be resolved before initModel and initLayout, because both read typeModus
			// and typeHandled. A subclass returns false when its settings name no type of this
			// document and its settings dialog was cancelled (readSettings).
			boolean typesValid = initTypes();
			// The old controls go first; otherwise the grid would hold both the old and the new
			// set.
			for (Control c : overlay.getChildren())
				c.dispose();
			if (!typesValid) {
				super.standardUnsubscribeFromEditorEvents(this.getClass());
				return;
			}
			
			initModel();
			initLayout(overlay);
			if (!isSubscribedToEditorEvents)
				super.standardSubscribeToEditorEvents(this.getClass()); 
			// renewPage defers its work with asyncExec, so the rows are filled after this method
			// and both layout calls have returned.
			viewer.getTable().pack();
			try {
				renewPage();
			} catch (CASException e) {
				e.printStackTrace();
			}
			overlay.layout();
			overlay.getParent().layout();
			
		} else {
			super.standardUnsubscribeFromEditorEvents(this.getClass()); 
		}	
	}
	
	/**
	 * Resolves the handled and modus types and sets their visibility and styles in the editor
	 */
	@Override
	public boolean initTypes() {
		// typeHandledS and typeModusS must name types in the CAS type system; getType returns null
		// otherwise.
		this.typeHandled = editor.getCas().getTypeSystem()
				.getType(typeHandledS);
		this.typeModus = editor.getCas().getTypeSystem().getType(typeModusS);
		
		// All styles are hidden first, so only the modus and handled types stay visible.
		editor.allStylesInvisible();
		editor.changeVisibility(typeModus, true);
		editor.changeVisibility(typeHandled, true);
		editor.changeLayer(typeHandled, 1);

		StyleRange rangeHandled = new StyleRange();

		// RGB background used to mark handled spans.
		if (colorHandled == null)
			colorHandled = new Color(this.overlay.getDisplay(), 233, 247, 74);
		rangeHandled.background = colorHandled; // background color
		AnnoStyle styleHandled = new AnnoStyle(
				new BackgroundGCDrawingStrategy(rangeHandled), rangeHandled);
		editor.changeStyle(typeHandled, styleHandled);
		editor.changeStyle(typeModus, styleModus);
		// Only typeModus annotations can be clicked in the editor.
		editor.setActiveMode(typeModus);
		return true;
	}

	/**
	 * Reads the view's settings (typeModusS, typeHandledS, columns) until the editor's document has
	 * their types and column features (see {@link AEditorSubordinateViewPart#readSettings})
	 * @param read reads the settings from the preferences
	 * @param dialog creates the view's settings dialog
	 * @return false if the dialog is cancelled
	 */
	protected boolean readSettings(Runnable read, Function<Shell, APreferencesDialogue> dialog) {
		return readSettings(() -> {
			read.run();
			return settingsFit();
		}, dialog);
	}

	/** @return whether the document has the modus and handled types and each column's feature as a primitive feature of the modus type */
	private boolean settingsFit() {
		TypeSystem ts = editor.getCas().getTypeSystem();
		Type modus = ts.getType(typeModusS);
		if (modus == null || ts.getType(typeHandledS) == null)
			return false;
		for (TableColumnStruct col : columns) {
			if (col.getFeat().equals(FEAT_COVERED_TEXT))
				continue;
			Feature f = modus.getFeatureByBaseName(col.getFeat());
			if (f == null || !f.getRange().isPrimitive())
				return false;
		}
		return true;
	}

	/** @return the stored value of a setting, "null" if there is none */
	protected static String setting(String key) {
		return ApplicationUtil.getFromPreferences(key, "null");
	}

	/**
	 * Creates and set the layout of a table view part
	 * creates buttons, table viewer, adds a context menu to the table viewer, filters and listeners
	 * @param parent the composite, to which the layout is set
	 */
	@Override
	protected void initLayout(Composite parent) {

		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 2;
		layout.verticalSpacing = 5;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		overlay.setLayout(layout);

		Composite buttonPanel = new Composite(overlay, SWT.BORDER);
		buttonPanel.setVisible(true);
		GridLayout initialLayout = new GridLayout();
		GridData buttonPanelData = new GridData();
		buttonPanelData.horizontalSpan = 2;
		buttonPanelData.grabExcessHorizontalSpace = true;
		buttonPanelData.horizontalAlignment = GridData.FILL;
		buttonPanel.setLayout(initialLayout);
		buttonPanel.setLayoutData(buttonPanelData);

		// Add Annotation button
		GridLayout buttonPanelLayout = new GridLayout(2, false);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonAddAnnotation = new Button(buttonPanel, SWT.NONE);
		buttonAddAnnotation.setText("New Annotation:");
		buttonAddAnnotation.addSelectionListener(new SelectionListener() {
			// This only creates an annotation when no typeModus annotation is selected. If several
			// typeModus annotations are selected, the loop keeps the last one.
			public void widgetSelected(SelectionEvent e) {

				AnnotationFS selected = null;

				// Check, if there is a selected annotation that is typeModus
				if (editor.getSelectionOfVisibleAnnotations().size() > 0)
					for (AnnotationFS anno : editor
							.getSelectionOfVisibleAnnotations())
						if (anno.getType().equals(typeModus))
							selected = anno;

				CAS cas = editor.getCas();
				Type type = typeModus;
				if (selected == null) {
					// The Selection Mechanism for when no annotation is
					// selected yet
					Point selection = editor.getSelectedRange();
					// x and y are the start and end offsets. When they are equal the selection is
					// empty and nothing is created.
					if (selection != null && selection.x != selection.y) {
						AnnotationFS anno = cas.createAnnotation(type,
								selection.x, selection.y);
						// This also creates a typeHandled annotation over the same span.
						addAnnotation(anno);
						
						if (jumpButton.getSelection()) {
							AnnotationFS nextToHighLight = getNextToHighLight(anno);
							if (nextToHighLight != null)
								editor.highlightRange(nextToHighLight.getBegin(),
										nextToHighLight.getEnd()
												- nextToHighLight.getBegin(),
										true);
						}
					}

				}
			}

			// Default selection (for example Enter) behaves like a click.
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

		});

		neuAnno = new Text(buttonPanel, SWT.BORDER);
		neuAnno.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Accept the selected annotation of 'typeModus'
		buttonAccept = new Button(buttonPanel, SWT.PUSH);
		buttonAccept.setText("Accept Annotation");
		buttonAccept.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				AnnotationFS selected = null;

				// Check, if there is a selected annotation that is typeModus
				if (editor.getSelectionOfVisibleAnnotations().size() > 0)
					for (AnnotationFS anno : editor
							.getSelectionOfVisibleAnnotations())
						if (anno.getType().equals(typeModus))
							selected = anno;

				if (selected != null) {

					// Matches must have exactly the same begin and end; overlapping spans are
					// kept. Removal happens after the loop so the index is not changed while it is
					// being iterated.
					List<AnnotationFS> toDelete = new ArrayList<AnnotationFS>();
					// Remove all 'typeHandled' annotations that cover the
					// actual_selected_annotation
					for (AnnotationFS handled : editor.getCas()
							.getAnnotationIndex(typeHandled))
						if (handled.getBegin() == selected.getBegin()
								&& handled.getEnd() == selected.getEnd())
							toDelete.add(handled);
					for (AnnotationFS handled : toDelete)
						editor.getCas().removeFsFromIndexes(handled);

					// Create new 'typeHandled'
					AnnotationFS handledNew = editor.getCas()
							.createAnnotation(typeHandled,
									selected.getBegin(),
									selected.getEnd());
					editor.addAnnotation(handledNew);
					// Highlight length is end minus begin. For example, begin 10 and end 15
					// highlights 5 characters.
					if (jumpButton.getSelection()) {
						AnnotationFS nextToHighLight = getNextToHighLight(selected);
						if (nextToHighLight != null) {
							editor.highlightRange(nextToHighLight.getBegin(),
									nextToHighLight.getEnd()
											- nextToHighLight.getBegin(), true);
						}
					}
				}
			}
		});

		buttonRemoveAnnotation = new Button(buttonPanel, SWT.NONE);
		buttonRemoveAnnotation.setText("Remove Annotation");
		buttonRemoveAnnotation.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				AnnotationFS selected = null;
				// Check, if there is a selected annotation that is typeModus
				if (editor.getSelectionOfVisibleAnnotations().size() > 0)
					for (AnnotationFS anno : editor
							.getSelectionOfVisibleAnnotations())
						if (anno.getType().equals(typeModus))
							selected = anno;
				if (selected != null) {

					deleteAnnotation(selected);
					if (jumpButton.getSelection()) {
						AnnotationFS nextToHighLight = getNextToHighLight(selected);
						if (nextToHighLight != null)
							editor.highlightRange(nextToHighLight.getBegin(),
									nextToHighLight.getEnd()
											- nextToHighLight.getBegin(), true);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		// Set Layout for Table
		buttonPanel.setSize(overlay.getSize());
		Composite filterPanel = new Composite(overlay, SWT.NONE);
		filterPanel.setVisible(true);
		GridLayout filterLayout = new GridLayout(2, false);
		filterPanel.setLayout(filterLayout);

		// checkbox - only handled annotations
		buttonOnlyThatAreHandled = new Button(filterPanel, SWT.CHECK);
		buttonOnlyThatAreHandled.setText("Only handled");
		buttonOnlyThatAreHandled.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ovFilter.setActive(buttonOnlyThatAreHandled.getSelection());
				try {
					renewPage();
				} catch (CASException e1) {
					e1.printStackTrace();
				}
			}
		});
		// Checkbox - jump to the next annotation after the selected one
		jumpButton = new Button(filterPanel, SWT.CHECK);
		jumpButton.setText("Jump to next?:");
		jumpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Jumping is on by default.
		jumpButton.setSelection(true);

		// Search Label
		Label searchLabel = new Label(filterPanel, SWT.NONE);
		searchLabel.setText("Search: ");
		// Search field
		final Text searchText = new Text(filterPanel, SWT.BORDER | SWT.SEARCH);
		searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Table Viewer with all columns
		viewer = new TableViewer(filterPanel, SWT.MULTI | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// Needs columns filled and typeModus resolved, because each column looks up its feature on
		// typeModus.
		createColumns(viewer);
		// Menu on Table Viewer
		Menu menu = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menu);

		// Add context menu entry "delete Annotation"
		MenuItem deleteItem = new MenuItem(menu, SWT.NONE);
		deleteItem.setText("Delete Selected Annotation");
		deleteItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				// Only the first selected row is deleted. With an empty selection nothing happens.
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();
				AnnotationFS firstElement = (AnnotationFS) sel
						.getFirstElement();
				if (firstElement == null)
					return;
				deleteAnnotation(firstElement);
				try {
					renewPage();
				} catch (CASException e) {
					e.printStackTrace();
				}
			}
		});

		// Add context menu entry "goto annotation"
		MenuItem goTo = new MenuItem(menu, SWT.NONE);
		goTo.setText("GoTo Selected Annotation");
		goTo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();
				AnnotationFS firstElement = (AnnotationFS) sel
						.getFirstElement();
				if (firstElement == null)
					return;
				int beg = firstElement.getBegin();
				// changeHighlighting takes an end offset and converts it to a length.
				changeHighlighting(beg, firstElement.getEnd(), true);
			}
		});

		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		viewer.setContentProvider(new ArrayContentProvider());
		GridData tableData = new GridData(GridData.FILL_VERTICAL);
		tableData.horizontalSpan = 2;
		tableData.grabExcessHorizontalSpace = true;
		tableData.grabExcessVerticalSpace = true;
		tableData.horizontalAlignment = SWT.FILL;
		viewer.getControl().setLayoutData(tableData);
		filterPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// filter is assigned below, but this listener only runs on a key release, after initLayout
		// has finished.
		searchText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent ke) {
				filter.setSearchText(searchText.getText());
				viewer.refresh();
			}
		});

		// A row is shown only if both filters accept it.
		filter = new NameFilter();
		viewer.addFilter(filter);
		ovFilter = new UnderlyingAnnotationFilter();
		ovFilter.setActive(buttonOnlyThatAreHandled.getSelection());
		viewer.addFilter(ovFilter);
		// finally create table viewer
		createTableViewer();
		ColumnViewerToolTipSupport.enableFor(viewer,
				ToolTip.NO_RECREATE);

	}
	
	/**
	 * Create all columns in the TableViewer
	 * @param viewer the TableViewer
	 */
	private void createColumns(TableViewer viewer) {

		int colIndex = 0;
		// For every Column in the List of Columns
		for (final TableColumnStruct struct : columns) {
			final TableViewerColumn colName = createTableViewerColumn(
					struct.getColName(), struct.getColSize(), colIndex);
			
			// Stores the feature base name on the column; it is read back below to decide whether
			// the column is editable.
			colName.getColumn().setData("FEATURE", struct.getFeat());
			colName.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					AnnotationFS annotation = (AnnotationFS) element;
					String feat = struct.getFeat();

					// FEAT_COVERED_TEXT is a pseudo-feature: it shows the covered text and is
					// never editable. Any other name is looked up on typeModus by base name.
					if(feat.equals(FEAT_COVERED_TEXT))
						return annotation.getCoveredText();
					else{
						Feature featureByBaseName = typeModus.getFeatureByBaseName(feat);
						return annotation.getFeatureValueAsString(featureByBaseName);
					}
				}
			});
			
			// If the column feature does not equal to annotation text feature than enable edit for the columns
			String colFeat = (String) colName.getColumn().getData("FEATURE");
			if(!colFeat.equals(FEAT_COVERED_TEXT)) 
				colName.setEditingSupport(new RightViewTableEditingSupport(
						viewer, typeModus.getFeatureByBaseName(colFeat),
						editor));
			colIndex++;
		}
	}
	
	/**
	 * Create new column to the TableViewer
	 * @param columnTitle 
	 * @param width
	 * @param colNumber the number, that indicate the index of the column 
	 * @return
	 */
	private TableViewerColumn createTableViewerColumn(final String columnTitle,
			final int width, final int colNumber) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer,
				SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(columnTitle);

		column.setWidth(width);
		column.setResizable(true);
		column.setMoveable(true);
		column.addSelectionListener(getSelectionAdapter(column, colNumber));
		return viewerColumn;
	}
	
	/**
	 * SelectionAdapter that marks a column of the TableViewer as sort column
	 * @param column which column should be marked
	 * @param index the index of the column
	 * @return
	 */
	private SelectionAdapter getSelectionAdapter(final TableColumn column,
			final int index) {
		final SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Marks the clicked header as the table's sort column and refreshes.
				viewer.getTable().setSortColumn(column);
				viewer.refresh();
			}
		};
		return selectionAdapter;
	}
	
	/*
	 * If the stack is changed also the editor input listener should change
	 */
	@Override
	public void onViewStackChanged(Event event) {		
		// A null result means the part is no longer in the model.
		MPart findPart = partService.findPart(part.getElementId());
		
		if(findPart==null){
			return;
		}
		
		MElementContainer<MUIElement> parent = findPart.getParent();
		MUIElement selectedElement = parent.getSelectedElement();
		
		// When another part in the same stack is selected, this one stops listening. onFocus
		// subscribes again.
		if (!selectedElement.getElementId().equals(part.getElementId()))
			super.standardUnsubscribeFromEditorEvents(this.getClass()); 
	}

	@PreDestroy
	public void preDestroy() {
	}

	/**
	 * Set focus to the part 
	 */
	@Focus
	@Override
	public void onFocus() {
		
		// IEventBroker.send delivers synchronously, so handlers run before this method continues.
		broker.send("VIEW_STACK_FOCUS_CHANGED", "");
		
		if (!isSubscribedToEditorEvents && editor != null)
			onEditorInputChanged(editor);
		if (editor == null) {
			// With no editor yet, this requests the active one and listens for document changes.
			broker.send("REQUEST_ACTIVE_EDITOR", this);
			super.standardSubscribeToEditorDocumentChangedEvents(this.getClass());
		}
		
	}

	@Persist
	public void save() {

	}

	@Override
	public void onAnnotationAdded(Event e) {
		// Any add, remove or change rebuilds annoList and re-renders the whole table.
		updateModel();
	}

	@Override
	public void onAnnotationRemoved(Event event) {
		updateModel();
	}

	@Override
	public void onAnnotationChanged(Event event) {
		updateModel();
	}

	@Override
	public void onAnnotationSelectionChanged(Event event) {
		// Nothing to do here		
	}

	@Override
	public void onEditorDoubleClicked(Event event) {
		// Nothing to do here		
	}

	@Override
	public void onEditorWasScrolled(Event event) {
		// Nothing to do here		
	}
	
	/** When clicked on editor, the GUI should jump to the corresponding point */
	@Override
	public void onEditorCaretChanged(Event event) {
		AnnotationFS selected = null;
		
		// Ignored while a mouse drag is in progress.
		if(editor.getMouseDrag())
			return;
		
		int caretOffset = editor.getWidget().getCaretOffset();
		for(AnnotationFS anno : annoList){
			// Both ends are inclusive: an annotation from 10 to 15 matches caret offsets 10
			// through 15. The first match in annoList order wins.
			if(anno.getBegin() <= caretOffset && anno.getEnd() >= caretOffset){
				selected = anno;
				break;
			}
		}		
		if(selected!=null)
			viewer.setSelection(new StructuredSelection(selected), true);
	}
	@Override
	public void onEditorMouseUp(Event event) {
		// Nothing to do here				
	}
	@Override
	public void onEditorMouseDown(Event event) {
		// Nothing to do here				
	}
	@Override
	public void onEditorTextSelectionChanged(Event event) {
		// Nothing to do here		
	}
	@Override
	public void onEditorMouseMoved(Event e) {
		// Nothing to do here		
	}

	/** 
	 * Put the renew into the ui thread
	 * Renews the Page with new content - all columns
	 * @throws CASException
	 */
	public void renewPage() throws CASException {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (viewer == null || viewer.getControl().isDisposed())
					return;
				createTableViewer();
			}
		};
		// The table is rebuilt later on the UI thread, so it reflects the CAS as it is when the
		// runnable runs, not when it was scheduled.
		this.overlay.getDisplay().asyncExec(r);
	}

	/**
	 * Starts the refreshment operation, that renews the content of all columns of table viewer
	 * Sets all annotations to the filter "reference" to this table viewer
	 */
	private void createTableViewer() {		
		// annoList is reloaded from the CAS first, so the input always matches the current
		// typeModus index.
		initModel();
		
		this.viewer.setInput(annoList);
		List<AnnotationFS> handled = new ArrayList<AnnotationFS>();
		for (AnnotationFS anno : editor.getCas().getAnnotationIndex(typeHandled))
			handled.add(anno);
		
		// ovFilter receives a fresh list of handled annotations on every refresh.
		this.ovFilter.setAnnotations(handled);
		this.viewer.refresh();
	}

	/**
	 * Gets all annotations for the right table view from the 
	 * selected CAS in <code>typeModus</code> into <code>annoList</code>
	 */
	@Override
	public void initModel() {
		// A new list is created; the viewer keeps the old one until setInput is called.
		annoList = new ArrayList<AnnotationFS>();
		for(AnnotationFS anno : editor.getCas().getAnnotationIndex(typeModus)){
			annoList.add(anno);
		}
	}
	
	/**
	 * Updates the current GUI with the new annotation model
	 */
	private void updateModel() {
		AnnotationIndex<AnnotationFS> annotationIndex = editor.getCas().getAnnotationIndex(typeModus);
		FSIterator<AnnotationFS> iterator = annotationIndex.iterator();
		
		annoList = new ArrayList<AnnotationFS>();
		while(iterator.hasNext()){
			annoList.add(iterator.next());
		}
		
		try {
			renewPage();
		} catch (CASException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Method for deleting an annotation from the editor CAS and GUI
	 * @param firstElement the annotation to be deleted
	 */
	private void deleteAnnotation(AnnotationFS firstElement) {
		// Removes every typeHandled annotation with exactly the same span, then the annotation
		// itself.
		AnnotationIndex<AnnotationFS> annotationIndex = editor.getCas().getAnnotationIndex(typeHandled);
		
		ArrayList<AnnotationFS> toDelete = new ArrayList<AnnotationFS>();
		for(AnnotationFS anno: annotationIndex){
			if(anno.getBegin()==firstElement.getBegin() && anno.getEnd()==firstElement.getEnd()){
				toDelete.add(anno);
				
			}
		}
		
		for(AnnotationFS annotation:toDelete){
			editor.removeAnnotation(annotation);
		}
		
		editor.removeAnnotation(firstElement);
	}
	
	/**
	 * Adds an annotation to the editor CAS and marks it automatically as handled 
	 * @param anno
	 */
	private void addAnnotation(AnnotationFS anno) {
		editor.addAnnotation(anno);
		CAS cas = editor.getCas();
		// The handled annotation uses the same offsets, so accept and delete can find it by exact
		// begin and end.
		AnnotationFS fs = cas.createAnnotation(typeHandled, anno.getBegin(),anno.getEnd());
		editor.addAnnotation(fs);
	}
	private void changeHighlighting(int beg, int end, boolean change) {
		editor.highlightRange(beg, end-beg, change);
	}
	
	/**
	 * Gets the first annotation in the annoList after the starting annotation after begin
	 * @param actual
	 * @return
	 */
	private AnnotationFS getNextToHighLight(AnnotationFS actual) {
		// Besides reloading annoList, this schedules a full table refresh.
		updateModel();
		Collections.sort(annoList, new AnnotationComparator());
		for (int i = 0; i < annoList.size(); i++) {
			// The begin must be strictly greater, so annotations starting at the same offset are
			// skipped. For begins 3, 10, 10, 20 and an actual annotation at 10, this returns the
			// one at 20. It returns null when the actual annotation starts last.
			if (actual.getBegin() < annoList.get(i).getBegin())
				return annoList.get(i);
		}
		return null;
	}


}
