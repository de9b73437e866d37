/*
 * Builds an SWT panel with a header row (a label, four buttons and a search field) above a tree of
 * ontology properties, and turns user actions into ontology edits or relation annotations in an
 * annotation editor. The tree viewer, its filter and its providers are created only on the first
 * setOntology call, so the button, search and editor-selection handlers depend on that call having
 * happened. Button handlers change the ontology through OWLUtil and then call refreshParent, which
 * asks an enclosing IEOntologyTreeComposite to reload. Double-clicking a property while text is
 * selected in the editor creates a relation annotation over that text and tries to fill its
 * from/to slots with entity annotations lying inside the selection.
 */
package de.daltalia.mk.kall.ie.ieview.widget;

import de.daltalia.mk.athen.medie.owl.view.widget.IEOntologyContentProvider;
import de.daltalia.mk.athen.medie.owl.view.widget.IEOntologyLabelProvider;
import de.daltalia.mk.athen.medie.owl.view.widget.IProviderConstants;
import de.daltalia.mk.athen.medie.owl.view.widget.OWLEntitiyTreeFilter;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.ie.ieview.dialog.BinaryRelationManyEntitiesSelectionDialog;
import de.daltalia.mk.kall.ie.ieview.dialog.BinaryRelationTwoEntitiesSelectionDialog;
import de.daltalia.mk.kall.ie.ieview.dialog.OWLPropertyWrapperEditDialog;
import de.daltalia.mk.kall.ie.ieview.widget.dragndrop.TreeRelationViewerDragListener;
import de.daltalia.mk.kall.ie.ieview.widget.dragndrop.TreeRelationViewerDropListener;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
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
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Widget for browsing the ontology, editing it and assigning relations.
 */
public class TreeRelationComposite extends Composite {

	/**
	 * The ontology being shown and edited; null until setOntology, which also hands it to the
	 * label provider, filter and drop listener so they all read the same model.
	 */
	private IEOntology ontology;
	private Label labelName;
	private Button buttonAddSibling;
	private Button buttonAddChild;
	private Button buttonDeleteNode;
	private Button buttonEditNode;
	/**
	 * Created lazily by updateLayout on the first setOntology call; every handler reads it without
	 * a null check.
	 */
	private TreeViewer viewer;
	/**
	 * Fed by both the search text and the editor's entity selection; each change is followed by
	 * viewer.refresh so the tree re-runs filtering.
	 */
	private OWLEntitiyTreeFilter filter;
	private TreeViewerAlphabeticalSorter treeSorter;
	/**
	 * May be null; double-click then always falls back to the property edit dialog.
	 */
	private AnnotationEditorWidget editor;
	private IEOntologyLabelProvider labelProvider;
	/**
	 * Kept as a field so later setOntology calls can pass a new ontology to the listener created
	 * in enableDragAndDrop.
	 */
	private TreeRelationViewerDropListener dropListener;

	public TreeRelationComposite(Composite parent, int style,
			AnnotationEditorWidget editor) {
		super(parent, style);
		// Five columns match the header row of label plus four buttons; the search label and a
		// field spanning four columns form the second row, and the tree spans all five.
		setLayout(new GridLayout(5, false));
		setLayoutData(new GridData(GridData.FILL_BOTH));
		// Only the header is built here; the tree waits for setOntology. The handlers read the
		// editor field when they fire, not now, so assigning it after this call still reaches
		// them.
		initTreeHeader();
		this.editor = editor;
	}

	/**
	 * Creates the Header of the widget.
	 */
	private void initTreeHeader() {
		labelName = new Label(this, SWT.NONE);
		labelName.setText("Properties Hierarchy");

		buttonAddChild = new Button(this, SWT.NONE);
		buttonAddChild.setText("Add Child");
		buttonAddChild.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();
				// Only the first selected element is used even though the tree allows
				// multi-selection; selections of any other element type are ignored.
				if (sel.getFirstElement() instanceof OWLOntologyPropertyWrapper) {
					OWLOntologyPropertyWrapper wrapper = (OWLOntologyPropertyWrapper) sel
							.getFirstElement();
					InputDialog dlg = new InputDialog(Display.getCurrent()
							.getActiveShell(), "", "Enter a property name", "",
							null);
					if (dlg.open() == Window.OK) {
						// The new property is created, added to the ontology and then made a
						// sub-property of the selected wrapper's property, all before the tree is
						// reloaded.
						OWLObjectProperty newProperty = OWLUtil
								.createNewProperty(
										ontology.getOntology(),
										dlg.getValue());
						OWLUtil
								.addEntityToOntology(newProperty, ontology
										.getOntology());
						OWLUtil.assignAsSubObjectProperty(
								wrapper.getWrappedProperty(), newProperty,
								ontology.getOntology());
						// Opens the selected node so the new child is visible after the reload;
						// wrappers without a property are not expanded.
						if (wrapper.getWrappedProperty() != null)
							viewer.setExpandedState(wrapper, true);
						refreshParent();
					}
				}

			}
		});

		buttonAddSibling = new Button(this, SWT.NONE);
		buttonAddSibling.setText("Add Sibling");
		buttonAddSibling.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();
				if (sel.getFirstElement() instanceof OWLOntologyPropertyWrapper) {
					OWLOntologyPropertyWrapper wrapper = (OWLOntologyPropertyWrapper) sel
							.getFirstElement();
					// A sibling is a new child of the selected node's parent, so a wrapper with no
					// parent gets nothing and no dialog is shown.
					OWLOntologyPropertyWrapper parent = wrapper.getParent();
					if (parent == null)
						return;
					InputDialog dlg = new InputDialog(Display.getCurrent()
							.getActiveShell(), "", "Enter a property name", "",
							null);
					if (dlg.open() == Window.OK) {
						OWLObjectProperty newProperty = OWLUtil
								.createNewProperty(
										ontology.getOntology(),
										dlg.getValue());
						OWLUtil
								.addEntityToOntology(newProperty, ontology
										.getOntology());
						OWLUtil.assignAsSubObjectProperty(parent
								.getWrappedProperty(), newProperty, ontology
								.getOntology());
						if (parent.getWrappedProperty() != null)
							viewer.setExpandedState(parent, true);
						refreshParent();
					}
				}
			}

		});

		buttonDeleteNode = new Button(this, SWT.NONE);
		buttonDeleteNode.setText("Delete");
		buttonDeleteNode.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();
				if (sel.getFirstElement() instanceof OWLOntologyPropertyWrapper) {
					OWLOntologyPropertyWrapper wrapper = (OWLOntologyPropertyWrapper) sel
							.getFirstElement();
					// Deletes the whole subtree: the subsumed properties are looked up while the
					// selected property is still in the ontology, then it and each of them are
					// deleted.
					List<OWLObjectProperty> allSubsumedProperties = OWLUtil
							.getAllSubsumedProperties(wrapper
									.getWrappedProperty(), ontology
									.getOntology());

					OWLUtil.deleteEntitiyFromOntology(wrapper
							.getWrappedProperty(), ontology.getOntology());

					for (OWLObjectProperty ce : allSubsumedProperties) {
						OWLUtil.deleteEntitiyFromOntology(ce, ontology
								.getOntology());
					}
					refreshParent();
				}
			}
		});
		buttonEditNode = new Button(this, SWT.NONE);
		buttonEditNode.setText("Edit");
		buttonEditNode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();
				if (sel.getFirstElement() instanceof OWLOntologyPropertyWrapper) {
					OWLOntologyPropertyWrapper wrapper = (OWLOntologyPropertyWrapper) sel
							.getFirstElement();
					editProperty(wrapper);
				}
			}
		});

		Label labelSearch = new Label(this, SWT.NONE);
		labelSearch.setText("Search: ");
		Text textSearch = new Text(this, SWT.BORDER);
		GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning four columns puts the field beside the search label and fills the rest of the
		// second grid row.
		gdText.horizontalSpan = 4;
		textSearch.setLayoutData(gdText);
		textSearch.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				filter.setSearchText(textSearch.getText());
				viewer.refresh();
			}
		});
	}

	/**
	 * Sets the list of selected entities of the editor for the filter
	 * 
	 * @param selectedEntities
	 *            the AnnotationFS
	 */
	public void setEditorSelection(List<AnnotationFS> selectedEntities) {
		// Hands the entity list to the tree filter and re-runs filtering; needs the viewer and
		// filter created by setOntology.
		filter.setEditorSelection(selectedEntities);
		viewer.refresh();
	}

	/**
	 * Sets the ontology for all widgets.
	 * 
	 * @param editorOnto
	 *            the ontology
	 */
	public void setOntology(IEOntology editorOnto) {
		// The providers and listener are null before the first call and are then created from this
		// ontology in createViewer and enableDragAndDrop, so only later calls need the explicit
		// hand-over.
		ontology = editorOnto;
		if (labelProvider != null)
			labelProvider.setOntology(ontology);
		if (filter != null)
			filter.setOntology(ontology);
		if (dropListener != null)
			dropListener.setOntology(ontology);
		updateLayout();
	}

	/**
	 * Updates the layout of the widget
	 */
	private void updateLayout() {
		// The first call builds the viewer with all its listeners; later calls only swap the
		// input.
		if (viewer == null) {
			createTreeViewerAndAssignListener();
			if (ontology != null)
				viewer.setInput(ontology);
		} else {
			// setInput drops the expansion state, so the expanded elements are saved and restored;
			// restored nodes are matched by equality against the new input's elements.
			Object[] expandedElements = viewer.getExpandedElements();
			viewer.setInput(ontology);
			viewer.setExpandedElements(expandedElements);
			viewer.refresh();
		}
		layout();
		// The parent is laid out as well so a freshly created tree gets its space in the enclosing
		// layout.
		getParent().layout();
	}

	/**
	 * Creates the tree and assigns listeners to it.
	 */
	private void createTreeViewerAndAssignListener() {
		// The viewer must exist before the other steps, since they all attach to its tree or
		// control.
		createViewer();
		addKeyListener();
		addMenu();
		enableDragAndDrop();
		addSelectionListener();
		addMouseListener();
	}

	/**
	 * Listener to manage the user interactions.
	 */
	private void addMouseListener() {
		viewer.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
				if (cell == null)
					return;
				cell.getElement();
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer
						.getSelection();
				if (!(sel.getFirstElement() instanceof OWLOntologyPropertyWrapper))
					return;
				OWLOntologyPropertyWrapper wrappedProperty = (OWLOntologyPropertyWrapper) sel
						.getFirstElement();
				// Wrappers without a property and the top object property cannot be used for
				// relations or edited by double click.
				if (wrappedProperty.getWrappedProperty() == null)
					return;
				if (wrappedProperty.getWrappedProperty().isOWLTopObjectProperty())
					return;
				// With an editor, an empty text range (x == y) opens the property dialog only when
				// no relation annotation is selected in the editor, while a non-empty range
				// creates a new relation annotation.
				if (editor != null) {
					Point actualSelectedText = editor.getSelectedRange();
					Util_impl util = new Util_impl(editor.getCas());
					if (actualSelectedText.x == actualSelectedText.y) {
						List<AnnotationFS> currentSelectionOfType = editor
								.getCurrentSelectionOfType(util
										.getIERelationGoldType());
						if (currentSelectionOfType.size() != 0) {
							AnnotationFS fs = currentSelectionOfType.get(0);
						} else {
							editProperty(wrappedProperty);
						}

					} else {
						// Entity annotations lying fully inside the editor's widget selection;
						// when there are none, no relation is created.
						List<AnnotationFS> selectedEntities = getEditorSelectedEntities(editor
								.getWidget().getSelection());
						if (selectedEntities.size() == 0)
							return;

						// The relation spans exactly the selected text, and its label feature gets
						// the property IRI's fragment, e.g. an IRI ending in "#partOf" gives
						// "partOf".
						AnnotationFS entity = editor.getCas()
								.createAnnotation(
										util.getIERelationGoldType(),
										actualSelectedText.x,
										actualSelectedText.y);
						entity.setFeatureValueFromString(util
								.getIERelationGoldLabelFeature(),
								wrappedProperty
										.getWrappedProperty().getIRI()
										.getFragment());
						// Slots are filled before the annotation is passed to the editor, so it is
						// added already linked.
						performSlotFilling(entity, selectedEntities,
								wrappedProperty.getWrappedProperty());
						editor.addAnnotation(entity);
					}

				} else {
					editProperty(wrappedProperty);
				}

			}

			private void performSlotFilling(AnnotationFS entity,
					List<AnnotationFS> selectedEntities,
					OWLObjectProperty wrappedProperty) {
				// Slots are filled only for properties that are neither frame, definite
				// construction nor construction properties, and that have exactly one domain class
				// and one range class; in every other case the relation is added without from/to
				// values.
				if (!(OWLUtil.isFrameProperty(wrappedProperty, ontology
						.getOntology())
						|| OWLUtil.isDefiniteConstructionProperty(
								wrappedProperty, ontology.getOntology()) || OWLUtil
						.isConstructionProperty(wrappedProperty, ontology
								.getOntology()))) {
					if (!(OWLUtil.getClassesInDomain(wrappedProperty,
							ontology.getOntology()).size() == 0 && OWLUtil
							.getClassesInRange(wrappedProperty,
									ontology.getOntology()).size() == 0)) {
						if (OWLUtil.getClassesInDomain(wrappedProperty,
								ontology.getOntology()).size() == 1
								&& OWLUtil.getClassesInRange(wrappedProperty,
										ontology.getOntology()).size() == 1) {
							// Fix domain and range
							if (selectedEntities.size() < 2)
								return;
							else if (selectedEntities.size() == 2) {
								fillSlots(selectedEntities,
										wrappedProperty, entity);
							} else {
								// With three or more entities the user picks domain and range in a
								// dialog; Cancel leaves both slots unset.
								BinaryRelationManyEntitiesSelectionDialog dialog = new BinaryRelationManyEntitiesSelectionDialog(
										Display.getCurrent().getActiveShell(),
										selectedEntities
												.toArray(new AnnotationFS[0]));
								if (dialog.open() == Window.OK) {
									Util_impl util = new Util_impl(dialog
											.getDomain().getCAS());
									AnnotationFS domainAnno = dialog
											.getDomain();
									AnnotationFS rangeAnno = dialog.getRange();
									entity
											.setFeatureValue(
													util
															.getIERelationGoldEntityFromFeature(),
													domainAnno);
									entity
											.setFeatureValue(
													util
															.getIERelationGoldEntityToFeature(),
													rangeAnno);
								}
							}
						}
					}

				}

			}

			private void fillSlots(List<AnnotationFS> selectedEntities,
					OWLObjectProperty wrappedProperty, AnnotationFS entity) {
				Util_impl util = new Util_impl(entity.getCAS());

				// Only the first domain class and first range class are checked, which the caller
				// guarantees are the only ones.
				boolean firstEntityFitsDomain = checkIfAppropiate(
						OWLUtil.getClassesInDomain(wrappedProperty,
								ontology.getOntology()).get(0), selectedEntities
								.get(0));
				boolean firstEntityFitsRange = checkIfAppropiate(
						OWLUtil.getClassesInRange(wrappedProperty,
								ontology.getOntology()).get(0), selectedEntities
								.get(0));
				boolean secondEntityFitsDomain = checkIfAppropiate(
						OWLUtil.getClassesInDomain(wrappedProperty,
								ontology.getOntology()).get(0), selectedEntities
								.get(1));
				boolean secondEntityFitsRange = checkIfAppropiate(
						OWLUtil.getClassesInRange(wrappedProperty,
								ontology.getOntology()).get(0), selectedEntities
								.get(1));
				// Plain & on two already computed booleans gives the same result as &&.
				boolean firstEntityFitsBoth = firstEntityFitsDomain
						& firstEntityFitsRange;
				boolean secondEntityFitsBoth = secondEntityFitsDomain
						& secondEntityFitsRange;
				// When exactly the first entity fits both roles, the second takes the role it
				// fits: e.g. second fits only domain gives from=second, to=first; second fits
				// neither gives from=first, to=second.
				if (firstEntityFitsBoth && !secondEntityFitsBoth) {
					if (secondEntityFitsDomain) {
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityFromFeature(),
										selectedEntities.get(1));
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityToFeature(),
										selectedEntities.get(0));
					} else {
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityFromFeature(),
										selectedEntities.get(0));
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityToFeature(),
										selectedEntities.get(1));
					}
				} else if (!firstEntityFitsBoth && secondEntityFitsBoth) {
					// Mirror case: the second entity fits both, so the first goes to "from" if it
					// fits the domain, otherwise to "to".
					if (firstEntityFitsDomain) {
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityFromFeature(),
										selectedEntities.get(0));
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityToFeature(),
										selectedEntities.get(1));
					} else {
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityFromFeature(),
										selectedEntities.get(1));
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityToFeature(),
										selectedEntities.get(0));
					}
				} else if (!firstEntityFitsBoth && !secondEntityFitsBoth) {
					// Neither fits both roles: the first becomes "from" only if it fits the
					// domain; otherwise the order is reversed, even when neither entity fits
					// anything.
					if (firstEntityFitsDomain) {
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityFromFeature(),
										selectedEntities.get(0));
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityToFeature(),
										selectedEntities.get(1));
					} else {
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityFromFeature(),
										selectedEntities.get(1));
						entity
								.setFeatureValue(
										util
												.getIERelationGoldEntityToFeature(),
										selectedEntities.get(0));
					}
				} else {
					// Both entities fit both roles, so the order cannot be decided and the user
					// chooses; Cancel leaves both slots unset.
					BinaryRelationTwoEntitiesSelectionDialog dialog = new BinaryRelationTwoEntitiesSelectionDialog(
							Display.getCurrent().getActiveShell(),
							wrappedProperty, ontology.getOntology(),
							selectedEntities.get(0), selectedEntities.get(1));
					if (dialog.open() == Window.OK) {
						AnnotationFS domainAnno = dialog.getDomain();
						AnnotationFS rangeAnno = dialog.getRange();
						entity.setFeatureValue(util
								.getIERelationGoldEntityFromFeature(),
								domainAnno);
						entity.setFeatureValue(util
								.getIERelationGoldEntityToFeature(), rangeAnno);
					}
				}

			}

			// An entity fits a class when its category feature equals the class's IRI fragment;
			// otherwise the category is resolved with getClassByIRI and tested with isSubClassOf.
			// A missing category never fits.
			private boolean checkIfAppropiate(OWLClass owlClass,
					AnnotationFS entity) {
				Util_impl util = new Util_impl(entity.getCAS());
				String category = entity
						.getFeatureValueAsString(util
								.getIEEntityGoldCategoryFeature());
				if (category == null) {
					return false;
				} else if (owlClass.getIRI().getFragment().equals(category))
					return true;
				else
					return OWLUtil.isSubClassOf(OWLUtil.getClassByIRI(category,
							ontology.getOntology()), owlClass, ontology
							.getOntology());
			}
		});

	}

	private void enableDragAndDrop() {
		// Copy and move through LocalSelectionTransfer, so drags carry the tree selection within
		// the same application.
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transferTypes = new Transfer[] { LocalSelectionTransfer
				.getTransfer() };
		viewer.addDragSupport(operations, transferTypes,
				new TreeRelationViewerDragListener(viewer));
		// Created with the ontology just set, and stored so setOntology can update it later.
		dropListener = new TreeRelationViewerDropListener(viewer, ontology);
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

	private void addMenu() {
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		menuMgr.addMenuListener(new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {
				if (viewer.getSelection().isEmpty())
					return;
			}
		});
		// The menu is emptied each time before it is shown, so any items would have to be added
		// again in menuAboutToShow.
		menuMgr.setRemoveAllWhenShown(true);

	}

	private void addKeyListener() {
		viewer.getTree().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter and Delete act like the Edit and Delete buttons by firing their selection
				// listeners, and only while those buttons are enabled.
				if (e.keyCode == SWT.CR) {
					if (buttonEditNode.isEnabled())
						buttonEditNode.notifyListeners(SWT.Selection, new Event());
				} else if (e.keyCode == SWT.DEL) {
					if (buttonDeleteNode.isEnabled())
						buttonDeleteNode.notifyListeners(SWT.Selection, new Event());
				}
			}
		});

	}

	private void createViewer() {
		// SWT.MULTI allows several selected rows, but the button and double-click handlers use
		// only the first.
		viewer = new TreeViewer(this, SWT.V_SCROLL | SWT.MULTI | SWT.H_SCROLL);
		GridData gdTree = new GridData(GridData.FILL_BOTH);
		gdTree.horizontalSpan = 5;
		// Half the parent's height, computed once when the tree is created.
		gdTree.heightHint = getParent().getBounds().height / 2;
		viewer.getTree().setLayoutData(gdTree);

		// The content provider and the sorter are given the same
		// IProviderConstants.WIDGET_PROPERTIES mode.
		viewer.setContentProvider(new IEOntologyContentProvider(
				IProviderConstants.WIDGET_PROPERTIES));

		labelProvider = new IEOntologyLabelProvider(ontology);
		viewer.setLabelProvider(labelProvider);

		// Turns on cell tooltips supplied by the label provider.
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
		filter = new OWLEntitiyTreeFilter(ontology);
		viewer.addFilter(filter);

		treeSorter = new TreeViewerAlphabeticalSorter(
				IProviderConstants.WIDGET_PROPERTIES);
		viewer.setComparator(treeSorter);

	}

	private void updateHeaderActivation() {
	}

	/**
	 * Refreshes the ontology
	 */
	public void refreshParent() {
		// The reload is delegated to the enclosing tree composite; under any other parent nothing
		// is reloaded after an edit.
		Composite treeParent = getParent();
		if (treeParent instanceof IEOntologyTreeComposite) {
			IEOntologyTreeComposite compPar = (IEOntologyTreeComposite) treeParent;
			compPar.rehreshOntology();
		}
	}

	/**
	 * Opens the dialog to edit a OWLOntologyPropertyWrapper
	 * 
	 * @param wrapper
	 *            the wrapper
	 */
	private void editProperty(OWLOntologyPropertyWrapper wrapper) {
		OWLPropertyWrapperEditDialog dialog = new OWLPropertyWrapperEditDialog(
				Display.getCurrent().getActiveShell(),
				ontology, wrapper);
		// A rename happens only when the dialog returns a new IRI, but the reload runs on every
		// OK.
		int open = dialog.open();
		if (open == Window.OK) {
			if (dialog.getNewIRI() != null)
				OWLUtil.renameEntity(wrapper.getWrappedProperty(), ontology
						.getOntology(), dialog.getNewIRI());
			refreshParent();
		}
	}

	/**
	 * @return the viewer
	 */
	public TreeViewer getViewer() {
		return viewer;
	}

	/**
	 * Sets the selection of the editor as filter
	 * 
	 * @param selection
	 *            the selection of the editor
	 */
	public void setEditorTextSelection(Point selection) {
		// Converts the text range into the entity annotations lying fully within it, then filters
		// the tree by them.
		List<AnnotationFS> annoSelection = getEditorSelectedEntities(selection);
		setEditorSelection(annoSelection);
	}

	private List<AnnotationFS> getEditorSelectedEntities(Point selection) {
		// Reads the editor's CAS, so this path needs a non-null editor.
		Util_impl util = new Util_impl(editor.getCas());
		List<AnnotationFS> annoSelection = new ArrayList<AnnotationFS>();
		for (AnnotationFS anno : editor.getCas().getAnnotationIndex(
				util.getIEEntityGoldType())) {
			// Containment is inclusive at both ends: for range 10..20, an annotation 12..20 is
			// taken, while 8..15 and 15..22 are not.
			if (anno.getBegin() >= selection.x && anno.getEnd() <= selection.y)
				annoSelection.add(anno);
		}
		return annoSelection;
	}

}
