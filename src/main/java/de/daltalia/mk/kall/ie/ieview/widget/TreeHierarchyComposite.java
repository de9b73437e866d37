/*
 * An SWT panel that shows an ontology's class hierarchy as a tree and lets the user edit it. Above
 * the tree sit four buttons and a search field. The tree viewer and its providers are built on the
 * first setOntology call, not in the constructor. Add, delete and edit go through OWLUtil and then
 * call refreshParent, which asks an enclosing IEOntologyTreeComposite to reload. Double-clicking a
 * class ties it to the annotation editor: it sets the category of an existing gold entity, or
 * creates a new entity over the selected text.
 */
package de.daltalia.mk.kall.ie.ieview.widget;

import de.daltalia.mk.athen.medie.owl.view.widget.IEOntologyContentProvider;
import de.daltalia.mk.athen.medie.owl.view.widget.IEOntologyLabelProvider;
import de.daltalia.mk.athen.medie.owl.view.widget.IProviderConstants;
import de.daltalia.mk.athen.medie.owl.view.widget.OWLEntitiyTreeFilter;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.ie.ieview.dialog.AddAnnotationsDialog;
import de.daltalia.mk.kall.ie.ieview.dialog.OWLClassWrapperEditDialog;
import de.daltalia.mk.kall.ie.ieview.widget.dragndrop.TreeHierarchyViewerDragListener;
import de.daltalia.mk.kall.ie.ieview.widget.dragndrop.TreeHierarchyViewerDropListener;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObjectProperty;

public class TreeHierarchyComposite extends Composite {

	/**
	 * Null until setOntology runs; every add, delete, edit and double-click path dereferences it
	 * through getOntology().
	 */
	private IEOntology ontology;

	private Label labelName;

	private Button buttonAddSibling;

	private Button buttonAddChild;

	private Button buttonDeleteNode;

	private Button buttonEditNode;

	/**
	 * Created lazily by the first setOntology call, so viewer, filter, labelProvider and
	 * dropListener all stay null until then.
	 */
	private TreeViewer viewer;

	private OWLEntitiyTreeFilter filter;

	private TreeViewerAlphabeticalSorter treeSorter;

	private AnnotationEditorWidget editor;

	private IEOntologyLabelProvider labelProvider;

	private TreeHierarchyViewerDropListener dropListener;

	private Object[] expandedElements;

	/**
	 * The five-column grid puts the label and four buttons in one row, the search label and text
	 * (span 4) in the next, and the tree (span 5) below. The editor may be null; double-click then
	 * opens the edit dialog instead of annotating.
	 */
	public TreeHierarchyComposite(Composite parent, int style, AnnotationEditorWidget editor) {
		super(parent, style);

		setLayout(new GridLayout(5, false));
		setLayoutData(new GridData(GridData.FILL_BOTH));

		initTreeHeader();

		this.editor = editor;

	}

	private void initTreeHeader() {
		labelName = new Label(this, SWT.NONE);
		labelName.setText("Class Hierarchy");

		buttonAddChild = new Button(this, SWT.NONE);
		buttonAddChild.setText("Add Child");
		buttonAddChild.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addChildToSelectedNode();
			}
		});

		buttonAddSibling = new Button(this, SWT.NONE);
		buttonAddSibling.setText("Add Sibling");
		buttonAddSibling.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addSiblingToSelectedNode();
			}
		});

		buttonDeleteNode = new Button(this, SWT.NONE);
		buttonDeleteNode.setText("Delete");
		buttonDeleteNode.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteSelectedNode();
			}
		});

		buttonEditNode = new Button(this, SWT.NONE);
		buttonEditNode.setText("Edit");
		buttonEditNode.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editSelectedNode();
			}
		});
		
		Label labelSearch = new Label(this, SWT.NONE);
		labelSearch.setText("Search: ");
		
		Text textSearch = new Text(this, SWT.BORDER);
		GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		gdText.horizontalSpan = 4;
		textSearch.setLayoutData(gdText);
		// Refilters on every key release; filter and viewer are assigned only when setOntology has
		// run, so this handler relies on that call having happened first.
		textSearch.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				filter.setSearchText(textSearch.getText());
				viewer.refresh();
			}
		});

	}

	/**
	 * Pushes the ontology to the providers that already exist; on the first call they are still
	 * null and get it through their constructors in createViewer, reached via updateLayout.
	 */
	public void setOntology(IEOntology ontology) {
		this.ontology = ontology;

		if (labelProvider != null)
			labelProvider.setOntology(ontology);

		if (filter != null)
			filter.setOntology(ontology);

		if (dropListener != null)
			dropListener.setOntology(ontology);

		updateLayout();
	}

	private void updateLayout() {
		// Create viewer if not already created.
		if (viewer == null) {
			createTreeViewerAndAssignListener();
			// If the first call passes a null ontology, the viewer gets no input and the tree
			// stays empty until a later call.
			if (ontology != null) {
				viewer.setInput(ontology);
			}

		} else {
			// Expanded elements are captured before setInput and restored after, so the user's
			// open branches survive the new input; refresh then re-applies the filter and sorter.
			Object[] expandedElements = viewer.getExpandedElements();
			viewer.setInput(ontology);
			viewer.setExpandedElements(expandedElements);
			viewer.refresh();
		}

		// Relayouts this composite and its parent so a newly created tree gets its space.
		layout();
		getParent().layout();
	}

	/**
	 * createViewer must come first, since every later step attaches to viewer; enableDragAndDrop
	 * builds dropListener with the ontology current at that moment.
	 */
	private void createTreeViewerAndAssignListener() {
		createViewer();
		addKeyListener();
		addMenu();
		enableDragAndDrop();
		addSelectionListener();
		addMouseListener();
	}

	private void addMouseListener() {
		viewer.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
				if (cell == null) {
					return;
				}
				cell.getElement();

			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				if (!(sel.getFirstElement() instanceof OWLOntologyClassWrapper)) {
					return;
				}

				OWLOntologyClassWrapper wrappedClass = (OWLOntologyClassWrapper) sel.getFirstElement();

				// Wrappers without a wrapped class are ignored, since every branch below reads its
				// IRI fragment.
				if (wrappedClass.getWrappedClass() == null) {
					return;
				}

				if (editor != null) {
					Point actualSelectedText = editor.getSelectedRange();

					Util_impl util = new Util_impl(editor.getCas());
					// x and y are used as begin and end offsets, so equal values mean no text is
					// selected. With no text selected, the first gold entity from
					// getCurrentSelectionOfType is recategorised; if there is none, the class edit
					// dialog opens instead.
					if (actualSelectedText.x == actualSelectedText.y) {
						List<AnnotationFS> currentSelectionOfType = editor
								.getCurrentSelectionOfType(util.getIEEntityGoldType());
						if (currentSelectionOfType.size() != 0) {
							AnnotationFS annotationFS = currentSelectionOfType.get(0);
							annotationFS.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(),
									wrappedClass.getWrappedClass().getIRI().getFragment());
							editor.changeAnnotation(annotationFS);
						} else {
							editClass(wrappedClass);
						}
					} else {

						// A non-empty range, e.g. (12, 20), becomes a new gold entity covering
						// those offsets, with the class's IRI fragment as its category.
						AnnotationFS entity = editor.getCas().createAnnotation(util.getIEEntityGoldType(),
								actualSelectedText.x, actualSelectedText.y);
						entity.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(),
								wrappedClass.getWrappedClass().getIRI().getFragment());

						List<AnnotationFS> selectedEntities = getEditorSelectedEntities();

						if (selectedEntities != null) {
							List<OWLObjectProperty> constructionProperties = OWLUtil.getConstructionProperties(wrappedClass.getWrappedClass(),
									ontology.getOntology());

							// Only the first construction property whose range fits the selected
							// entities is stored in the constructed-by feature; the break skips
							// any later matches.
							for (OWLObjectProperty objProperty : constructionProperties) {
								if (constructionPropertyIsApplicable(objProperty, selectedEntities)) {
									entity.setFeatureValueFromString(util.getIEEntityGoldConstructedByFeature(),
											objProperty.getIRI().getFragment());

									break;
								}

							}

						}

						editor.addAnnotation(entity);
					}
				} else {

					editClass(wrappedClass);
				}

			}

		});
	}

	/**
	 * Matches the categories of the selected entities against the property's range classes. The
	 * counts must be equal, and each category must equal, or be a subclass of, some range class.
	 * With range {A, B}, entities {A1, B} where A1 is a subclass of A give true, while three
	 * entities against two range classes give false at the size check. Each entity is checked on
	 * its own, so two entities under A also pass against {A, B}.
	 */
	private boolean constructionPropertyIsApplicable(OWLObjectProperty objProperty,
			List<AnnotationFS> selectedEntities) {

		List<String> iriSetToMatch = new LinkedList<>();

		for (AnnotationFS anno : selectedEntities) {
			// A Util_impl bound to each annotation's own CAS reads that annotation's category
			// feature as a string.
			iriSetToMatch.add(anno.getFeatureValueAsString(new Util_impl(anno.getCAS()).getIEEntityGoldCategoryFeature()));
		}

		List<OWLClass> classesInRange = OWLUtil.getClassesInRange(objProperty, ontology.getOntology());

		List<String> iriSet = new LinkedList<>();

		for (OWLClass c : classesInRange) {
			iriSet.add(c.getIRI().getFragment());
		}

		if (iriSet.size() != iriSetToMatch.size()) {
			return false;
		}

		// now we have to take care about the fact that we have to accept
		// subclasses of the classes in the property construction

		for (String iriToMatch : iriSetToMatch) {
			// do we have a subclass?
			boolean subClassFound = false;
			for (OWLClass potentialParent : classesInRange) {
				// The subclass test is tried first; the fragment comparison below catches an
				// entity whose category is exactly the range class.
				if (OWLUtil.isSubClassOf(OWLUtil.getClassByIRI(iriToMatch, ontology.getOntology()), potentialParent,
						ontology.getOntology())) {
					subClassFound = true;
					break;
				}

				if (potentialParent.getIRI().getFragment().equals(iriToMatch)) {
					subClassFound = true;
					break;
				}
			}

			if (!subClassFound)
				return false;
		}

		return true;
	}

	/**
	 * Collects gold entities that lie fully inside the widget selection, comparing its x and y as
	 * begin and end. For selection (10, 30), an annotation spanning 12 to 18 is included, while
	 * one spanning 25 to 35 is not. An empty selection yields an empty list, never null.
	 */
	private List<AnnotationFS> getEditorSelectedEntities() {
		Util_impl util = new Util_impl(editor.getCas());
		Point selection = editor.getWidget().getSelection();

		List<AnnotationFS> annoSelection = new ArrayList<>();
		for (AnnotationFS anno : editor.getCas().getAnnotationIndex(util.getIEEntityGoldType())) {
			if (anno.getBegin() >= selection.x && anno.getEnd() <= selection.y) {
				annoSelection.add(anno);
			}
		}

		return annoSelection;
	}

	/**
	 * Drag and drop share the same operations and LocalSelectionTransfer. dropListener is kept in
	 * a field so later setOntology calls can hand it the new ontology.
	 */
	private void enableDragAndDrop() {
		int operations = DND.DROP_MOVE | DND.DROP_COPY;
		Transfer[] transferTypes = new Transfer[] { LocalSelectionTransfer.getTransfer() };

		viewer.addDragSupport(operations, transferTypes, new TreeHierarchyViewerDragListener(viewer));

		dropListener = new TreeHierarchyViewerDropListener(viewer, ontology);
		viewer.addDropSupport(operations, transferTypes, dropListener);
	}

	private void addSelectionListener() {
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateHeaderActivation();

			}
		});
	}

	/**
	 * setRemoveAllWhenShown rebuilds the menu on every opening, and nothing is added when the
	 * selection is empty, so that case shows an empty menu.
	 */
	private void addMenu() {
		MenuManager menuMgr = new MenuManager();
		Menu contextMenu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(contextMenu);
		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				if (viewer.getSelection().isEmpty())
					return;
				createMenu(manager);
			}
		});
		menuMgr.setRemoveAllWhenShown(true);
	}

	/**
	 * The entries call the same methods as the header buttons, so menu and buttons behave
	 * identically.
	 */
	private void createMenu(IMenuManager manager) {
		manager.add(new Action("Add Child") {
			@Override
			public void run() {
				addChildToSelectedNode();
			}
		});

		manager.add(new Action("Add Sibling") {
			@Override
			public void run() {
				addSiblingToSelectedNode();
			}
		});

		manager.add(new Action("Edit") {
			@Override
			public void run() {
				editSelectedNode();
			}
		});

		manager.add(new Action("Delete") {
			@Override
			public void run() {
				deleteSelectedNode();
			}
		});

		manager.add(new Separator());
	}

	/**
	 * Enter and Delete fire the Edit and Delete buttons' selection listeners, and only while those
	 * buttons are enabled, so keyboard, buttons and menu share one code path.
	 */
	private void addKeyListener() {
		viewer.getTree().addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent e) {

				if (e.keyCode == SWT.CR) {
					if (buttonEditNode.isEnabled()) {
						buttonEditNode.notifyListeners(SWT.Selection, new Event());
					}
				} // DEL
				else if (e.keyCode == SWT.DEL) {
					if (buttonDeleteNode.isEnabled()) {
						buttonDeleteNode.notifyListeners(SWT.Selection, new Event());
					}
				}
			}

		});
	}

	private void createViewer() {
		viewer = new TreeViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gdTree = new GridData(GridData.FILL_BOTH);
		gdTree.horizontalSpan = 5;
		// The height hint is half the parent's height at creation time and does not follow later
		// resizes.
		gdTree.heightHint = getParent().getBounds().height / 2;
		viewer.getTree().setLayoutData(gdTree);

		viewer.setContentProvider(new IEOntologyContentProvider(IProviderConstants.WIDGET_CLASS));

		// labelProvider and filter receive the ontology current at creation, possibly null;
		// setOntology updates them afterwards.
		labelProvider = new IEOntologyLabelProvider(ontology);
		viewer.setLabelProvider(labelProvider);

		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);

		filter = new OWLEntitiyTreeFilter(ontology);
		viewer.addFilter(filter);

		treeSorter = new TreeViewerAlphabeticalSorter(IProviderConstants.WIDGET_CLASS);
		viewer.setComparator(treeSorter);

	}

	private void updateHeaderActivation() {
	}

	/**
	 * Edits reach the tree only through this call; under any parent that is not an
	 * IEOntologyTreeComposite, nothing is reloaded.
	 */
	public void refreshParent() {
		Composite treeParent = getParent();
		if (treeParent instanceof IEOntologyTreeComposite) {
			IEOntologyTreeComposite compPar = (IEOntologyTreeComposite) treeParent;
			compPar.rehreshOntology();
		}
	}

	/**
	 * The subsumed classes are collected while the class is still in the ontology; then the class
	 * and each of them are deleted before the reload.
	 */
	private void deleteClass(OWLOntologyClassWrapper wrapper) {
		List<OWLClass> allSubsumedClasses = OWLUtil.getAllSubsumedClasses(wrapper.getWrappedClass(),
				ontology.getOntology());

		OWLUtil.deleteEntitiyFromOntology(wrapper.getWrappedClass(), ontology.getOntology());

		for (OWLClass ce : allSubsumedClasses) {
			OWLUtil.deleteEntitiyFromOntology(ce, ontology.getOntology());
		}

		refreshParent();
	}

	/**
	 * Renames only on OK and only when the dialog reports a new IRI; refreshParent runs on any OK,
	 * even without a rename.
	 */
	private void editClass(OWLOntologyClassWrapper wrappedClass) {

		OWLClassWrapperEditDialog dialog = new OWLClassWrapperEditDialog(Display.getCurrent().getActiveShell(),
				ontology, wrappedClass);
		int open = dialog.open();

		if (open == Window.OK) {
			if (dialog.getNewIRI() != null) {
				OWLUtil.renameEntity(wrappedClass.getWrappedClass(), ontology.getOntology(), dialog.getNewIRI());
			}
			refreshParent();
		}
	}
	

	/**
	 * Builds the pattern ".*(fragment|literal1|literal2).*" from the selected class's IRI fragment
	 * and its literal annotation values. For a class "Drug" labelled "medication", that gives
	 * ".*(Drug|medication).*". Sentences whose covered text matches are joined with the line
	 * separator into a fresh CAS, which AddAnnotationsDialog then opens. This needs a non-null
	 * editor and a wrapper as the first selected element.
	 */
	private void openAddAnnotationsDialog() {

		Object selection = viewer.getStructuredSelection().getFirstElement();
		OWLOntologyClassWrapper parentWrapper = (OWLOntologyClassWrapper) selection;

		StringBuilder sb = new StringBuilder();
		sb.append(".*(");
		sb.append(parentWrapper.getWrappedClass().getIRI().getFragment());

		parentWrapper.getWrappedClass().getAnnotations(ontology.getOntology()).forEach(anno -> {
			if (anno.getValue() instanceof OWLLiteral) {
				sb.append("|");
				sb.append(((OWLLiteral) anno.getValue()).getLiteral());
			}
		});

		sb.append(").*");

		List<String> sentences = new ArrayList<>();

		Util_impl util = new Util_impl(editor.getCas());
		AnnotationIndex<AnnotationFS> index = editor.getCas().getAnnotationIndex(util.getSentenceType());
		index.forEach(anno -> {
			if (anno.getCoveredText().matches(sb.toString())) {
				sentences.add(anno.getCoveredText());
			}
		});
		
		CAS target = DeserializeXMIHandler.createCas();
		target.setDocumentText(String.join(System.lineSeparator(), sentences));

		AddAnnotationsDialog dialog = new AddAnnotationsDialog(getShell(), target, ontology,
				parentWrapper, viewer); 

		dialog.open();
	}

	/**
	 * The new class is named by the dialog input and made a subclass of the selected class. The
	 * selected node is then expanded so the new child shows after the reload.
	 */
	private void addChildToSelectedNode() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel.getFirstElement() instanceof OWLOntologyClassWrapper) {
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) sel.getFirstElement();

			InputDialog dlg = new InputDialog(Display.getCurrent().getActiveShell(), "", "Enter a class name", "",
					null);
			if (dlg.open() == Window.OK) {
				OWLClass newClass = OWLUtil.createNewClass(ontology.getOntology(), dlg.getValue());
				OWLUtil.addEntityToOntology(newClass, ontology.getOntology());
				OWLUtil.assignAsSubclass(wrapper.getWrappedClass(), newClass, ontology.getOntology());
				
				if (wrapper.getWrappedClass() != null) {
					viewer.setExpandedState(wrapper, true);
				}
				
				refreshParent();
			}
		}
	}

	/**
	 * A sibling is created as a new child of the selected node's parent, so a node without a
	 * parent gets no sibling and no dialog appears.
	 */
	private void addSiblingToSelectedNode() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel.getFirstElement() instanceof OWLOntologyClassWrapper) {
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) sel.getFirstElement();
			OWLOntologyClassWrapper parent = wrapper.getParent();

			if (parent == null)
				return;

			InputDialog dlg = new InputDialog(Display.getCurrent().getActiveShell(), "", "Enter a class name", "",
					null);
			if (dlg.open() == Window.OK) {
				
				OWLClass newClass = OWLUtil.createNewClass(ontology.getOntology(), dlg.getValue());
				OWLUtil.addEntityToOntology(newClass, ontology.getOntology());
				OWLUtil.assignAsSubclass(parent.getWrappedClass(), newClass, ontology.getOntology());
				
				viewer.setExpandedState(parent, true);
				refreshParent();
			}
		}
	}

	/**
	 * Only the first selected element is deleted, together with all classes it subsumes.
	 */
	private void deleteSelectedNode() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel.getFirstElement() instanceof OWLOntologyClassWrapper) {
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) sel.getFirstElement();

			deleteClass(wrapper);
		}
	}

	private void editSelectedNode() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel.getFirstElement() instanceof OWLOntologyClassWrapper) {
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) sel.getFirstElement();

			editClass(wrapper);
		}
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	/**
	 * A viewer set here bypasses createViewer, so it carries none of this class's providers,
	 * filter or listeners, and updateLayout will then not create one.
	 */
	public void setViewer(TreeViewer viewer) {
		this.viewer = viewer;
	}

}
