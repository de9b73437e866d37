package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.athen.medie.owl.view.MedIEOWLView;
import de.daltalia.mk.athen.medie.owl.view.dragndrop.TreeHierarchyViewerDragListener;
import de.daltalia.mk.athen.medie.owl.view.dragndrop.TreeHierarchyViewerDropListener;
import de.daltalia.mk.athen.medie.owl.viewdialog.ClassCreationDialog;
import de.daltalia.mk.athen.medie.owl.viewdialog.OWLClassWrapperEditDialog;
import de.daltalia.mk.athen.medie.owl.viewdialog.SelectClassesDialog;
import de.daltalia.mk.athen.medie.owl.viewdialog.ValueSpecificationDialog;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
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
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Wraps a TreeViewer into
 * a Composite without providing forms for
 * loading and saving an ontology file.
 *
 */
public class TreeHierarchyComposite extends Composite {
	
	
	/**
	 * This key holds a Boolean on the viewer telling whether Ctrl is currently held; readers get
	 * it through viewer.getData.
	 */
	public static final String VIEWER_CTRL_PRESSED = "VIEWER_CTRL_PRESSED";
	
	// fields stored for reference
		private IEOntology ontology;
		
		private Label labelName;
		private Button buttonAddSibling;
		private Button buttonAddChild;
		private Button buttonDeleteNode;
		private TreeViewer viewer;
		
		private Type segmentType;
		private String segmentTypeS = "de.daltalia.dw.segmentation.Segment";
		
		private OWLEntitiyTreeFilter filter;
		private TreeViewerAlphabeticalSorter treeSorter;
		
		private AnnotationEditorWidget editor;
		
		// Composite for editing class contents
		private OWLClassEditingComposite classEditingComposite;
		private IEOntologyLabelProvider labelProvider;
		private TreeHierarchyViewerDropListener dropListener;
		
		/**
		 * When false, selection changes only update the header buttons and no editing composite is
		 * built.
		 */
		private boolean showClassEditDialog;
		

		/**
		 * Constructor
		 * @param parent parent composite
		 * @param style see {@link org.eclipse.swt.widgets.Widget} for available styles
		 */
		public TreeHierarchyComposite(Composite parent, int style,
				AnnotationEditorWidget editor, boolean showClassEdit) {
			// The search listener uses filter and viewer, which are only created when setOntology
			// first runs.
			super(parent, style);
			
			// create basic layout for ontology components
			setLayout(new GridLayout(4, false));
			// layout of the form
			this.showClassEditDialog = showClassEdit;
			setLayoutData(new GridData(GridData.FILL_BOTH));
			
			initTreeHeader();
			
			// Without an editor, segmentType stays null and double-click opens the rename dialog
			// instead of annotating. UIMA returns null here if the type system lacks this type.
			if (editor != null)
				this.segmentType = editor.getCas().getTypeSystem().getType(segmentTypeS);
			
			this.editor = editor;
		}
		
		/**
		 * create the header of the form
		 */
		private void initTreeHeader() {
			this.labelName = new Label(this, SWT.NONE);
			this.labelName.setText("Class Hierarchy");
			
			buttonAddChild = new Button(this, SWT.NONE);
			buttonAddChild.setText("Add Child");
			buttonAddChild.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					addChildToSelectedNode();
				}
			});
			
			buttonAddSibling = new Button(this, SWT.NONE);
			buttonAddSibling.setText("Add Sibling");
			buttonAddSibling.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					addSiblingToSelectedNode();
				}
			});
			
			buttonDeleteNode = new Button(this, SWT.NONE);
			buttonDeleteNode.setText("Delete");
			buttonDeleteNode.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					deleteSelectedNode();
				}
			});
			
			Label labelSearch = new Label(this, SWT.NONE);
			labelSearch.setText("Search: ");
			
			Text textSearch = new Text(this, SWT.BORDER);
			GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
			gdText.horizontalSpan = 3;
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
		 * Sets an ontology to display in the composite.
		 * @param ontology ontology to display.
		 */
		public void setOntology(IEOntology ontology) {
			// On the first call the helpers below are still null and get the ontology through
			// createViewer instead. The field must be set before updateLayout, because
			// createViewer reads it.
			this.ontology = ontology;
			if (this.labelProvider != null) {
				this.labelProvider.setOntology(ontology);
			}
			
			if (this.filter != null) {
				this.filter.setOntology(ontology);
			}
			
			if (this.dropListener != null) {
				this.dropListener.setOntology(ontology);
			}
			
			if (this.treeSorter != null) {
				// The sorter takes the inner OWL ontology, so a non-null ontology is required once
				// the viewer exists.
				this.treeSorter.setOntology(ontology.getOntology());
			}
			
			// refresh the view
			updateLayout();
		}
		
		/**
		 * updates the layout of the Composite according to the given ontology
		 */
		private void updateLayout() {
			// create editable tree
			System.out.println(ontology);
			// Viewer and listeners are built only once, on the first call; later calls only swap
			// the input.
			if (this.viewer == null) {
				createTreeViewerAndAssignListener();
				if (ontology != null) {
					this.viewer.setInput(ontology);
				}
			} else {
				// setInput collapses the tree, so the expanded nodes are saved and restored around
				// it.
				Object[] expandedElements = viewer.getExpandedElements();
				viewer.setInput(ontology);
				viewer.setExpandedElements(expandedElements);
				viewer.refresh();
				System.out.println("adapt");
				
			}
			
			
			layout();
			getParent().layout();
		}

		/**
		 * Creates the viewer and assign the listeners such as drag-n-drop and others
		 */
		private void createTreeViewerAndAssignListener() {
			// basic creation of the table viewer
			createViewer();
			// add key listener
			addKeyListener();
			// context menu
			addMenu();
			// enable drag and drop
			enableDragAndDrop();
			// add selection listener
			addSelectionListener();
			// add mouse listener
			addMouseListener();
		}

		/**
		 * Adds a listener to the tree
		 */
		private void addMouseListener() {
			// tree mouse listener
			this.viewer.getTree().addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
					if (cell == null)
						return;
						
					cell.getElement();
				}
				
				public void mouseDoubleClick(MouseEvent e) {
					IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
					if (!(sel.getFirstElement() instanceof OWLOntologyClassWrapper))
						return;
					
					OWLOntologyClassWrapper wrappedClass = (OWLOntologyClassWrapper) sel.getFirstElement();
					
					if (wrappedClass.getWrappedClass() == null)
						return;
					
					if (editor != null) {
						// Annotate Text
						Point actualSelectedText = editor.getSelectedRange();
						Util_impl util = new Util_impl(editor.getCas());
						// With an empty text selection, the first gold entity at the caret is
						// updated instead of creating a new one. If none is there, nothing
						// happens.
						if (actualSelectedText.x == actualSelectedText.y) {
							List<AnnotationFS> currentSelectionOfType = editor.getCurrentSelectionOfType(util.getIEEntityGoldType());
							
							if (currentSelectionOfType.size() == 0) {
								return;
							} else {
								AnnotationFS annotationFS = currentSelectionOfType.get(0);
								
								// assign node category
								annotationFS.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), OWLUtil.getDisplayName(wrappedClass.getWrappedClass(), ontology.getOntology()));
								
								// assign datatype
								OWLAnnotation medieNodeTypeAnnotation = OWLUtil.getMEDIENodeTypeAnnotation(wrappedClass.getWrappedClass(), ontology.getOntology());
								// This requires the class to carry a node type annotation whose
								// value is a literal; otherwise this line throws.
								String val = ((OWLLiteral)medieNodeTypeAnnotation.getValue()).getLiteral();
								annotationFS.setFeatureValueFromString(util.getIEEntityGoldType().getFeatureByBaseName("datatype"), val);
								
								// assign owl id
								annotationFS.setFeatureValueFromString(
										util.getIEEntityGoldType().getFeatureByBaseName("owlid"),
										wrappedClass.getWrappedClass().getIRI().getFragment());
								
								editor.changeAnnotation(annotationFS);
							}
						} else {
							AnnotationFS entity = editor.getCas().createAnnotation(util.getIEEntityGoldType(), actualSelectedText.x, actualSelectedText.y);
							
							// assign node category
							entity.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), OWLUtil.getDisplayName(wrappedClass.getWrappedClass(), ontology.getOntology()));
							
							// assign datatype
							OWLAnnotation medieNodeTypeAnnotation = OWLUtil.getMEDIENodeTypeAnnotation(wrappedClass.getWrappedClass(), ontology.getOntology());
							String val = ((OWLLiteral)medieNodeTypeAnnotation.getValue()).getLiteral();
							entity.setFeatureValueFromString(util.getIEEntityGoldType().getFeatureByBaseName("datatype"), val);
							
							// assign owl id
							entity.setFeatureValueFromString(
									util.getIEEntityGoldType().getFeatureByBaseName("owlid"),
									wrappedClass.getWrappedClass().getIRI().getFragment());
							
							// For boolean node types, a relation over the same span is also added,
							// with the entity as both its source and its target and the class's
							// display name as its label, as the system relations have. The
							// comparison ignores case.
							if (val.toLowerCase().equals(ESupportedNodeTypes.BOOLEAN.getDisplayName().toLowerCase())) {
								AnnotationFS fs = editor.getCas().createAnnotation(util.getIERelationGoldType(), actualSelectedText.x, actualSelectedText.y);
								fs.setFeatureValue(util.getIERelationGoldEntityFromFeature(), entity);
								fs.setFeatureValue(util.getIERelationGoldEntityToFeature(), entity);
								fs.setFeatureValueFromString(util.getIERelationGoldLabelFeature(), OWLUtil.getDisplayName(wrappedClass.getWrappedClass(), ontology.getOntology()));
								editor.addAnnotation(fs);
							}
							
							// we need to check if we may have selected text which has a construction relation
							// with the new entity
							List<AnnotationFS> selectedEntities = getEditorSelectedEntities();
							
							if (selectedEntities != null) {
								List<OWLObjectProperty> constructionProperties = OWLUtil.getConstructionProperties(wrappedClass.getWrappedClass(), ontology.getOntology());
								// The first applicable property is enough. The value written does
								// not depend on which property matched, only on the double-clicked
								// class.
								for (OWLObjectProperty objProperty: constructionProperties) {
									if (constructionPropertyIsApplicable(objProperty, selectedEntities)) {
										entity.setFeatureValueFromString(util.getIEEntityGoldConstructedByFeature(), OWLUtil.getDisplayName(wrappedClass.getWrappedClass(), ontology.getOntology()));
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
		 * Checks whether or not a construction property is applicable for the given entities and a
		 * {@link OWLObjectProperty}.
		 * 
		 * @param objProperty the objectproperty
		 * @param selectedEntities IE entities
		 * @return true if objprop is applicable
		 */
		private boolean constructionPropertyIsApplicable(OWLObjectProperty objProperty,
				List<AnnotationFS> selectedEntities) {
			List<String> iriSetToMatch = new LinkedList<>();
			for (AnnotationFS anno: selectedEntities) {
				iriSetToMatch.add(anno.getFeatureValueAsString(new Util_impl(anno.getCAS()).getIEEntityGoldType().getFeatureByBaseName("owlid")));
			}
			
			List<OWLClass> classesInRange = OWLUtil.getClassesInRange(objProperty, ontology.getOntology());
			List<String> iriSet = new LinkedList<>();
			for (OWLClass cl: classesInRange) {
				iriSet.add(cl.getIRI().getFragment());
			}
			
			// Every entity must fall under some range class, and the counts must be equal.
			// Matching is not one-to-one: range {A, B} with two entities both of category A still
			// passes.
			if (iriSet.size() != iriSetToMatch.size()) {
				return false;
			}
			
			for (String iriToMatch: iriSetToMatch) {
				boolean subClassFound = false;
				for (OWLClass potentialParent: classesInRange) {
					if (OWLUtil.isSubClassOf(OWLUtil.getClassByIRI(iriToMatch, ontology.getOntology()), potentialParent, ontology.getOntology())) {
						subClassFound = true;
						break;
					} else if (potentialParent.getIRI().getFragment().equals(iriToMatch)) {
						subClassFound = true;
						break;
					}
				}
				
				if (!subClassFound) {
					return false;
				}
			}
			
			return true;
		}

		/**
		 * Only entities lying completely inside the widget selection are returned. The result is
		 * empty, never null, when there are none.
		 */
		private List<AnnotationFS> getEditorSelectedEntities() {
			Util_impl util = new Util_impl(editor.getCas());
			Point selection = editor.getWidget().getSelection();
			List<AnnotationFS> annoSelection = new ArrayList<>();
			for (AnnotationFS anno: editor.getCas().getAnnotationIndex(util.getIEEntityGoldType())) {
				if (anno.getBegin() >= selection.x && anno.getEnd() <= selection.y) {
					annoSelection.add(anno);
				}
			}
			return annoSelection;
		}

		/**
		 * Enables drag and drop in the viewer
		 */
		private void enableDragAndDrop() {
			// Transfer
			int operations = DND.DROP_COPY | DND.DROP_MOVE;
		    // LocalSelectionTransfer only works within this process; the drag carries the viewer
		    // selection itself.
		    Transfer[] transferTypes = new Transfer[]{LocalSelectionTransfer.getTransfer()};
		    
		    viewer.addDragSupport(operations, transferTypes, new TreeHierarchyViewerDragListener(viewer));
		    // The drop listener starts with the current ontology; setOntology keeps it updated
		    // later.
		    this.dropListener = new TreeHierarchyViewerDropListener(viewer, this.ontology);
		    viewer.addDropSupport(operations, transferTypes, this.dropListener);
		}

		/**
		 * Adds selection listener for class editing and header activation
		 */
		private void addSelectionListener() {			
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					// Header buttons follow the selection even when no editing composite is shown.
					updateHeaderActivation();
					if (!showClassEditDialog)
						return;
					
					ITreeSelection structuredSelection = viewer.getStructuredSelection();
					
					Rectangle oldBounds = null;
					Rectangle oldBoundsTree = null;
					
					// The editing composite is rebuilt on every selection change. The old sizes of
					// it and of the first sibling are saved because layout() below would reset any
					// sizes the user set.
					if (classEditingComposite != null && !classEditingComposite.isDisposed()) {
						// save old size to restore it later
						oldBounds = classEditingComposite.getBounds();
						oldBoundsTree = viewer.getTree().getParent().getParent().getChildren()[0].getBounds();
						classEditingComposite.dispose();
					}
					
					Object firstElement = structuredSelection.getFirstElement();
					if (firstElement != null && firstElement instanceof OWLOntologyClassWrapper) {
						OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper)firstElement;
						// owl:Thing gets no editing composite.
						if (!wrapper.getWrappedClass().isOWLThing()) {
							classEditingComposite = new OWLClassEditingComposite(viewer.getTree().getParent().getParent(), SWT.BORDER, viewer);
							classEditingComposite.setInput(ontology, (OWLOntologyClassWrapper) structuredSelection.getFirstElement());
						}
					}
					
					viewer.getTree().getParent().getParent().layout();
					
					
					// Sizes are restored only when an earlier composite existed and a new one was
					// built; selecting owl:Thing leaves the panel removed.
					if (oldBounds != null && classEditingComposite != null && !classEditingComposite.isDisposed()) {
						classEditingComposite.setBounds(oldBounds);
						viewer.getTree().getParent().getParent().getChildren()[0].setBounds(oldBoundsTree);
					}
				}
			});
		}

		/**
		 * Context menu and listener for the view
		 */
		private void addMenu() {
			// handle context menu
			MenuManager menuMgr = new MenuManager();
			Menu menu = menuMgr.createContextMenu(viewer.getControl());
			viewer.getControl().setMenu(menu);
			menuMgr.addMenuListener(new IMenuListener() {
				@Override
				public void menuAboutToShow(IMenuManager manager) {
					// check if we have selected a node, if not, do not show a context menu
					if (viewer.getSelection().isEmpty())
						return;
					
					// create menu context
					createMenu(manager);
				}

				
			});
			// The menu is emptied before each showing, so createMenu rebuilds it every time; with
			// an empty selection it stays empty and nothing appears.
			menuMgr.setRemoveAllWhenShown(true);
		}
		
		/**
		 * Creates the content of the menu
		 * @param manager
		 */
		private void createMenu(IMenuManager manager) {
			// add child
			manager.add(new Action("Add Child") {
				@Override
				public void run() {
					addChildToSelectedNode();
				}
			});
			
			// add sibling
			manager.add(new Action("Add Sibling") {
				@Override
				public void run() {
					addSiblingToSelectedNode();
				}
			});
			
			// edit class
			manager.add(new Action("Edit") {
				@Override
				public void run() {
					editSelectedNode();
				}
			});
			
			// remove class
			manager.add(new Action("Delete") {
				@Override
				public void run() {
					deleteSelectedNode();
				}
			});
			
			manager.add(new Separator());
			
			// add list of entities
			manager.add(new Action("Add children...") {
				@Override
				public void run() {
					// return if no element is selected
					if (viewer.getSelection().isEmpty())
						return;
					
					openAddAnnotationsDialog();
				}
			});
			
			
			// set parent of class
			manager.add(new Action("Set parent") {
				public void run() {
					// return if no element is selected
					if (viewer.getSelection().isEmpty())
						return;
					
					SelectClassesDialog dialog = new SelectClassesDialog(Display.getCurrent().getActiveShell(),
							ontology, new OWLNodeCategoryTreeFilter(ontology, "STRUCTURE"));
					int open = dialog.open();
					List<OWLOntologyClassWrapper> previousParents = new ArrayList<>();
					List<OWLOntologyClassWrapper> selectedNodes = new ArrayList<>();
					
					// On cancel nothing is reassigned, and previousParents stays empty, so the
					// method returns after the refresh.
					if (open == Window.OK) {
						Iterator<?> iterator = viewer.getStructuredSelection().iterator();
						
						while (iterator.hasNext()) {
							Object next = iterator.next();
							if (!(next instanceof OWLOntologyClassWrapper))
								continue;
							
							OWLOntologyClassWrapper classToEdit = (OWLOntologyClassWrapper)next;
							selectedNodes.add(classToEdit);
							// The old parent must be read before assignAsParent detaches the class
							// from it.
							previousParents.add(classToEdit.getParent());
							List<OWLClass> selectedClasses = dialog.getSelectedClasses();
							// assign the newly selected class as parent
							for (OWLClass oc: selectedClasses) {
								assignAsParent(oc, classToEdit);
							}
						}
					}
					
					updateLayout();
					ITreeContentProvider contentProvider = (ITreeContentProvider) viewer.getContentProvider();
					
					if (previousParents == null || previousParents.size() == 0)
						return;
					
					// Only the first moved node's former parent is used. Its children are sorted
					// with the viewer's comparator so the order matches the tree, and the sibling
					// shown just before the first moved node is revealed. If no moved node is
					// still among them, the last child is revealed.
					Object[] children = contentProvider.getChildren(previousParents.get(0));
					viewer.getComparator().sort(viewer, children);
					Object lastSel = null;
					for (Object o: children) {
						if (selectedNodes.contains(o)) {
							break;
						}
						lastSel = o;
					}
					
					if (lastSel != null)
						viewer.reveal(lastSel);
				}
				
				
			});
		}

		/**
		 * Assigns the given parent to the selected {@link OWLClass}.
		 * 
		 * @param toNode class to assign as the new parent.
		 * @param classToEdit class that gets the new parent.
		 */
		private void assignAsParent(OWLClass toNode, OWLOntologyClassWrapper classToEdit) {
			// return if one of the classes is null
			if (classToEdit == null || toNode == null || toNode.equals(classToEdit.getWrappedClass()))
				return;
			
			List<OWLClass> allSubsumedClasses = OWLUtil.getAllSubsumedClasses(classToEdit.getWrappedClass(), ontology.getOntology());
			
			// A class below classToEdit cannot become its parent; that would make the hierarchy
			// cyclic.
			if (allSubsumedClasses.contains(toNode))
				return;
			
			if (classToEdit.getWrappedClass().equals(OWLUtil.getOWLThing(ontology.getOntology())))
				return;
			
			// ok seems to be valid
			
			// remove previous parent
			OWLUtil.removeChildClass(classToEdit.getParent().getWrappedClass(), classToEdit.getWrappedClass(), ontology.getOntology());
			// add new parent
			OWLUtil.assignAsSubclass(toNode, classToEdit.getWrappedClass(), ontology.getOntology());
		}

		/**
		 * Keylistener for pressing Del to delete a class and tracking the Ctrl key.
		 */
		private void addKeyListener() {
			viewer.getTree().addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					// Del goes through the Delete button, so it is ignored whenever the button is
					// disabled, e.g. for owl:Thing or medical property classes.
					if (e.keyCode == SWT.DEL) {
						if (buttonDeleteNode.isEnabled())
							buttonDeleteNode.notifyListeners(SWT.Selection, new Event());
					}
					
					viewer.setData(VIEWER_CTRL_PRESSED, false);
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					// Any other key press clears the flag; only Ctrl itself sets it, and every key
					// release clears it again.
					viewer.setData(VIEWER_CTRL_PRESSED, false);
					if (e.keyCode == SWT.CTRL) {
						viewer.setData(VIEWER_CTRL_PRESSED, true);
					}
				}
				
			});
		}
		
		/**
		 * Creates the table viewer used
		 * to edit the ontology.
		 */
		private void createViewer() {
			this.viewer = new TreeViewer(this, SWT.MULTI | SWT.H_SCROLL
					| SWT.V_SCROLL);

			GridData gdTree = new GridData(GridData.FILL_BOTH);
			gdTree.horizontalSpan = 5;
			// Height is half of the parent's height when the viewer is built, e.g. a 600 px parent
			// gives 300.
			gdTree.heightHint = getParent().getBounds().height / 2;
			this.viewer.getTree().setLayoutData(gdTree);

			// set providers
			this.viewer.setContentProvider(new IEOntologyContentProvider(
					IProviderConstants.WIDGET_CLASS));
			// set label provider
			this.labelProvider = new IEOntologyLabelProvider(this.ontology);
			this.viewer.setLabelProvider(labelProvider);
			
			// RECREATE builds a new tooltip per cell, so each element shows its own tooltip text
			// from the label provider.
			ColumnViewerToolTipSupport.enableFor(this.viewer, ToolTip.RECREATE);
			
			// add a tree filter
			this.filter = new OWLEntitiyTreeFilter(this.ontology);
			this.viewer.addFilter(filter);
			
			// add a tree sorter to sort leaf nodes alphabetically
			this.treeSorter = new TreeViewerAlphabeticalSorter(IProviderConstants.WIDGET_CLASS, ontology.getOntology());
			this.viewer.setComparator(this.treeSorter);
		}


		
		/**
		 * Updates the header buttons according to the selected class.
		 */
		private void updateHeaderActivation() {
			// Buttons are enabled by default and disabled for an empty selection, for owl:Thing
			// and for medical property classes. The cast assumes the first selected element is a
			// class wrapper.
			this.setButtonHeaderEnabled(true);
			
			ITreeSelection structuredSelection = viewer.getStructuredSelection();
			if (structuredSelection == null || structuredSelection.isEmpty()) {
				this.setButtonHeaderEnabled(false);
				return;
			}
			
			
			OWLOntologyClassWrapper classWrapper = (OWLOntologyClassWrapper) structuredSelection.getFirstElement();
			OWLClass owlClass = classWrapper.getWrappedClass();
			
			if (owlClass.isOWLThing())
				this.setButtonHeaderEnabled(false);
			
			// Normal class hierarchy or medical property?
			if (OWLUtil.isMedicalPropertyClass(owlClass, ontology.getOntology()))
				this.setButtonHeaderEnabled(false);
		}
		
		/**
		 * Sets the header buttons to enabled or disabled
		 * @param isEnabled
		 */
		private void setButtonHeaderEnabled(boolean isEnabled) {
			this.buttonAddChild.setEnabled(isEnabled);
			this.buttonAddSibling.setEnabled(isEnabled);
			this.buttonDeleteNode.setEnabled(isEnabled);
		}
		
		public void refreshParent() {
			// A refresh only happens when the direct parent is an IEOntologyTreeComposite.
			Composite treeParent = getParent();
			if (treeParent instanceof IEOntologyTreeComposite) {
				IEOntologyTreeComposite compPar = (IEOntologyTreeComposite) treeParent;
				compPar.rehreshOntology();
			}
		}
		
		/**
		 * Deletes the class and all its subsumed classes from the ontology.
		 * @param wrapper class to delete
		 */
		private void deleteClass(OWLOntologyClassWrapper wrapper, boolean refresh) {
			// Descendants are collected while the class is still in the ontology; every one of
			// them is then deleted along with it.
			List<OWLClass> allSubsumedClasses = OWLUtil.getAllSubsumedClasses(wrapper.getWrappedClass(), ontology.getOntology());
			
			OWLUtil.deleteEntitiyFromOntology(wrapper.getWrappedClass(), ontology.getOntology());
			
			for (OWLClass ce: allSubsumedClasses) {
				OWLUtil.deleteEntitiyFromOntology(ce, ontology.getOntology());
			}
			
			if (refresh)
				refreshParent();
		}
		
		/**
		 * Shows a dialog for changing the name of the
		 * class.
		 * @param wrappedClass class to edit.
		 */
		private void editClass(OWLOntologyClassWrapper wrappedClass) {
			OWLClassWrapperEditDialog dialog = new OWLClassWrapperEditDialog(Display.getCurrent().getActiveShell(), ontology, wrappedClass);
			
			int open = dialog.open();
			if (open == Window.OK) {
				// The rename happens only for a non-null IRI that does not exist yet; otherwise
				// nothing changes, but the parent is refreshed anyway.
				if (dialog.getNewIRI() != null && !OWLUtil.doesEntityExist(dialog.getNewIRI(), ontology.getOntology())) {
					OWLUtil.renameEntity(wrappedClass.getWrappedClass(), ontology.getOntology(), dialog.getNewIRI());
				}
				refreshParent();
			}
		}

		/**
		 * Opens a dialog for editing values (e.g. of a dictionary)
		 */
		private void openAddAnnotationsDialog() {
			// get our class to edit
			Object selection = viewer.getStructuredSelection().getFirstElement();
			OWLOntologyClassWrapper parentWrapper = (OWLOntologyClassWrapper) selection;
			
			// look for possible manifestations in the segments
			StringBuilder sb = new StringBuilder();
			// The manifestations become one alternation wrapped in .* on both sides, e.g.
			// ["fever","pyrexia"] gives ".*(fever|pyrexia).*". String.matches needs the whole text
			// to match, so this keeps any segment containing one of them. Without DOTALL, a
			// segment spanning a line break never matches. An empty list gives ".*().*", which
			// keeps every single-line segment.
			sb.append(".*(");
			List<String> manifestationsAsRegexList = OWLUtil.getManifestationsAsRegexList(parentWrapper.getWrappedClass(), ontology.getOntology());
			String join = String.join("|", manifestationsAsRegexList);
			sb.append(join);
			sb.append(").*");
			
			// use normal java to get the matched terms
			List<String> sentences = new ArrayList<>();
			
			if (editor != null) {
				new Util_impl(editor.getCas());
				AnnotationIndex<AnnotationFS> index = editor.getCas().getAnnotationIndex(segmentType);
				index.forEach((anno) -> {
					if (anno.getCoveredText().matches(sb.toString())) {
						sentences.add(anno.getCoveredText());
					}
				});
			}
			
			// convert the matched sentences to UIMA sentences for further use
			CAS target = DeserializeXMIHandler.createCas();
			// Matched segments are joined by the line separator, so each segment keeps its own
			// text but gets a new offset in the target CAS.
			target.setDocumentText(String.join(System.lineSeparator(), sentences));
			if (editor != null)
				addRequiredUIMAAnnotations(target);
			
			// our dialog to open
			ValueSpecificationDialog dialog = new ValueSpecificationDialog(
					getShell(), target, ontology, parentWrapper, viewer, MedIEOWLView.ieAlgorithm);
			dialog.open();
		}

		/**
		 * Transfers sentence and POS annotations of the editor CAS into the target CAS.
		 * @param target the cas to be enrich with informations from the editor cas
		 */
		private void addRequiredUIMAAnnotations(CAS target) {
			Util_impl util = new Util_impl(editor.getCas());
			Util_impl utilTarget = new Util_impl(target);
			for (AnnotationFS sentence: editor.getCas().getAnnotationIndex(segmentType)) {
				// indexOf finds only the first occurrence, so repeated segment texts all map to
				// one offset, and a short segment contained in a longer matched one is also found
				// and annotated inside it.
				int indexOf = target.getDocumentText().indexOf(sentence.getCoveredText());
				if (indexOf == -1) {
					continue;
				}
				
				// create a new sentence annotation
				AnnotationFS sentAnno = target.createAnnotation(utilTarget.getSentenceType(), indexOf, indexOf + sentence.getCoveredText().length());
				target.addFsToIndexes(sentAnno);
				
				// additionally assign pos tags
				for (AnnotationFS posCAS: util.getCovered(sentence, util.getPOSType())) {
					// POS spans move with their sentence to its position in the target text.
					AnnotationFS posTarget = target.createAnnotation(utilTarget.getPOSType(), posCAS.getBegin() - sentence.getBegin() + indexOf, posCAS.getEnd() - sentence.getBegin() + indexOf);
					posTarget.setFeatureValueFromString(utilTarget.getPOSTagFeature(), posCAS.getFeatureValueAsString(util.getPOSTagFeature()));
					target.addFsToIndexes(posTarget);
				}
			}
		}

		private void addChildToSelectedNode() {
			IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
			
			if (!(sel.getFirstElement() instanceof OWLOntologyClassWrapper))
				return;
			
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) sel.getFirstElement();
			ClassCreationDialog dialog = new ClassCreationDialog(getShell(), ontology.getOntology(), wrapper.getWrappedClass());
			if (dialog.open() == Window.OK) {
				
				String newIRI = dialog.getNewIRI();
				String displayName = dialog.getDisplayName();
				// some checks before creating a new class
				if (OWLUtil.doesEntityExist(newIRI, ontology.getOntology())) {
					MessageDialog informDialog = new MessageDialog(getShell(), "IRI duplicate", null,
							"Class could not be created because the entered IRI does already exist", MessageDialog.ERROR, new String[]{"OK"}, 0);
					informDialog.open();
					return;
				}	
				
				// The duplicate check uses the full entered string, but the class is created from
				// its fragment only.
				OWLClass newClass = OWLUtil.createNewClass(ontology.getOntology(), IRI.create(newIRI).getFragment());
				OWLUtil.setDisplayName(newClass, ontology.getOntology(), displayName);
				OWLUtil.addEntityToOntology(newClass, ontology.getOntology());
				OWLUtil.assignAsSubclass(wrapper.getWrappedClass(), newClass, ontology.getOntology());

				// The node type follows the parent: template, dictionary or postprocessing, else
				// an attribute that defaults to boolean.
				assignAccordingNodeType(newClass, wrapper.getWrappedClass());
				
				// expand tree
				if (wrapper.getWrappedClass() != null)
					viewer.setExpandedState(wrapper, true);
				refreshParent();
			}
		}

		/**
		 * Finds out the correct node type of the new class and assigns it.
		 */
		private void assignAccordingNodeType(OWLClass newClass, OWLClass parentClass) {
			
			if (OWLUtil.isMedicalTemplateClass(parentClass, ontology.getOntology())) {
				OWLUtil.changeToTemplate(newClass, ontology.getOntology());
			} else if (OWLUtil.isMedicalDictionaryClass(parentClass, ontology.getOntology())) {
				OWLUtil.changeToDictionary(newClass, ontology.getOntology());
			} else if (OWLUtil.isMedicalPostprocessingClass(parentClass, ontology.getOntology())) {
				OWLUtil.changeToPostProcessing(newClass, ontology.getOntology());
			} else {
				// we have an arbitrary property 
				OWLUtil.changeToAttribut(newClass, ontology.getOntology());
				// set boolean as default
				OWLAnnotation anno = OWLUtil.createAnnotation("MEDIE_NODE_TYPE", ESupportedNodeTypes.BOOLEAN.toString(), ontology.getOntology());
				OWLUtil.addAnnotationToEntity(anno, newClass, ontology.getOntology());
			}
		}

		private void addSiblingToSelectedNode() {
			IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
			
			if (!(sel.getFirstElement() instanceof OWLOntologyClassWrapper))
				return;
			
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) sel.getFirstElement();
			
			OWLOntologyClassWrapper parent = wrapper.getParent();
			// A root class has no parent, so nothing can be added beside it.
			if (parent == null)
				return;
			
			// The dialog gets the selected class, not the parent the sibling will go under.
			ClassCreationDialog dialog = new ClassCreationDialog(getShell(), ontology.getOntology(), wrapper.getWrappedClass());
			if (dialog.open() == Window.OK) {
				String newIRI = dialog.getNewIRI();
				String displayName = dialog.getDisplayName();
				// some checks before creating a new class
				if (OWLUtil.doesEntityExist(newIRI, ontology.getOntology())) {
					MessageDialog informDialog = new MessageDialog(getShell(), "IRI duplicate", null,
							"Class could not be created because the entered IRI does already exist", MessageDialog.ERROR, new String[]{"OK"}, 0);
					informDialog.open();
					return;
				}	
				
				OWLClass newClass = OWLUtil.createNewClass(ontology.getOntology(), IRI.create(newIRI).getFragment());
				// null when only the ID was typed
				if (displayName != null)
					OWLUtil.setDisplayName(newClass, ontology.getOntology(), displayName);
				OWLUtil.addEntityToOntology(newClass, ontology.getOntology());
				OWLUtil.assignAsSubclass(parent.getWrappedClass(), newClass, ontology.getOntology());
				
				// we expand the tree here for fast input of sibling
				viewer.setExpandedState(parent, true);
				
				assignAccordingNodeType(newClass, parent.getWrappedClass());
				refreshParent();
			}
		}

		private void deleteSelectedNode() {
			IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
			
			
			
			Iterator<?> iterator = sel.iterator();
			
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (!(next instanceof OWLOntologyClassWrapper))
					continue;
				
				// refresh only after the last deleted class
				if (iterator.hasNext())
					deleteClass((OWLOntologyClassWrapper) next, false);
				else
					deleteClass((OWLOntologyClassWrapper) next, true);
			}
			
			
		}

		private void editSelectedNode() {
			IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
			
			if (!(sel.getFirstElement() instanceof OWLOntologyClassWrapper))
				return;
			
			OWLOntologyClassWrapper wrapper = (OWLOntologyClassWrapper) sel.getFirstElement();
		}
		
		public TreeViewer getViewer() {
			return viewer;
		}
		
		/**
		 * Only the reference is replaced; listeners, filter and sorter stay attached to the old
		 * viewer.
		 */
		public void setViewer(TreeViewer viewer) {
			this.viewer = viewer;
		}

		public TreeViewer getTreeViewer() {
			return viewer;
		}

}
