/*
 * Builds an SWT panel that edits one OWL class of an IEOntology, shown beside a TreeViewer that
 * the caller supplies. It holds a name editor, a node-category combo, an attribute-type combo with
 * a negation checkbox, action buttons and an annotation editor. Each user choice is written
 * straight into the ontology as an annotation on the wrapped class, usually after the previous
 * annotation with the same property name is removed. setInput stores the ontology and class, and
 * updateLayout reads the stored annotations back into every control. Every handler dereferences
 * both fields, so setInput must run before the user can interact.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.athen.medie.owl.viewdialog.SelectClassesDialog;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tracker;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;

public class OWLClassEditingComposite extends Composite {
	
	/**
	 * Null until setInput; every listener and update method dereferences it.
	 */
	private IEOntology ontology;
	/**
	 * The class whose annotations are read and written; replaced on each setInput call.
	 */
	private OWLOntologyClassWrapper classToEdit;
	private OWLAnnotationEditComposite annotationComposite;
	private NameEditingComposite nameEditingComposite;
	private ComboViewer viewerNodeTypes;
	private ComboViewer viewerNodeCategories;
	private Composite compNodeCat;
	private Composite compNodeType;
	private TreeViewer viewer;
	private Button buttonAddDictionary;
	private Button buttonAddTemplate;
	private Button buttonAddCounter;
	private Button buttonAddPostProcessingNode;
	private Button buttonCheckUseNegation;
	private Label labelNodeType;
	private Label labelNodeCategory;
	private Button buttonSetParent;

	/**
	 * The one-column GridLayout stacks the children in creation order: name editor, then the row
	 * of combos and buttons, then the annotation editor. The viewer is refreshed after category or
	 * type changes so tree labels reflect the new annotations.
	 */
	public OWLClassEditingComposite(Composite parent, int style, TreeViewer viewer) {
		super(parent, style);
		this.viewer = viewer;
		GridLayout layout = new GridLayout(1,false);
		layout.marginBottom = 10;
		layout.marginTop = 10;
		layout.marginLeft = 15;
		layout.marginRight = 15;
		setLayout(layout);
		GridData gdTop = new GridData(GridData.FILL_HORIZONTAL);
		setLayoutData(gdTop);
		nameEditingComposite = new NameEditingComposite(this, SWT.NONE, true);
		nameEditingComposite.setTree(viewer);
		addComboBoxes();
		// drag to resize the split between the tree and this editor
		addListener(SWT.MouseDown, (Event e) -> {
				Composite viewParent = getParent();
				// The tree gets whatever height the editor leaves over, with 5 pixels reserved.
				// For example, with a parent 605 high, height is 600; if the dragged rectangle
				// ends 200 high, the tree gets 400.
				int height = viewParent.getBounds().height-5;
				Tracker tracker = new Tracker(viewParent, SWT.RESIZE | SWT.UP | SWT.DOWN);
				tracker.setStippled(true);
				Rectangle rectClassEditing = getBounds();
				// Takes the parent's first child to be the tree, so the editor must be created
				// after it in the same parent.
				Rectangle rectTree = viewParent.getChildren()[0].getBounds();
				tracker.setRectangles(new Rectangle[]{rectClassEditing});
				// Tracker.open returns false when the drag is cancelled, and then no bounds
				// change.
				if(tracker.open()) {
					Rectangle after = tracker.getRectangles()[0];
					rectTree.height = height-after.height;
					setBounds(after);
					viewParent.getChildren()[0].setBounds(rectTree);
					// The annotation editor is laid out again so its contents fit the new height.
					annotationComposite.layout();
				}
				tracker.dispose();
		});
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		annotationComposite = new OWLAnnotationEditComposite(this, SWT.BORDER);
		gd.horizontalSpan = 6;
		annotationComposite.setLayoutData(gd);
	}

	/**
	 * The grid has 7 columns. Row one is the category label, the hidden type label and five empty
	 * filler labels, exactly 7 cells. The controls below then start a new row, each under its
	 * column: category combo, type combo, negation checkbox, three action buttons, and the counter
	 * button as seventh cell when present.
	 */
	private void addComboBoxes() {
		Composite comboComp = new Composite(this, SWT.NONE);
		comboComp.setLayout(new GridLayout(7,false));
		labelNodeCategory = new Label(comboComp, SWT.NONE);
		labelNodeCategory.setText("Node Type:");
		labelNodeType = new Label(comboComp, SWT.NONE);
		labelNodeType.setText("Attribute Type:");
		labelNodeType.setVisible(false);
		new Label(comboComp, SWT.NONE);
		new Label(comboComp, SWT.NONE);
		new Label(comboComp, SWT.NONE);
		new Label(comboComp, SWT.NONE);
		new Label(comboComp, SWT.NONE);
		viewerNodeCategories = new ComboViewer(comboComp, SWT.READ_ONLY);
		viewerNodeCategories.getCombo().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		viewerNodeCategories.setContentProvider(ArrayContentProvider.getInstance());
		viewerNodeCategories.setInput(ESupportedNodeCategories.getSelectableConstants());
		// Removing the old category annotation first keeps one MEDIE_NODE_CATEGORY value per
		// class. The enum constant's name() is the stored literal, which updateComboSelection
		// later turns back into a constant with valueOf. JFace also runs this listener when
		// updateComboSelection selects a value in code, so the annotation is rewritten with the
		// value it just read.
		viewerNodeCategories.addSelectionChangedListener((SelectionChangedEvent event) -> {
			deleteNodeTypeAnnotation("MEDIE_NODE_CATEGORY");
			ESupportedNodeCategories firstElement = (ESupportedNodeCategories) viewerNodeCategories.getStructuredSelection().getFirstElement();
			String sel= firstElement.name();
			OWLAnnotation annotation = OWLUtil.createAnnotation("MEDIE_NODE_CATEGORY", sel, ontology.getOntology());
			if(annotation != null)
				OWLUtil.addAnnotationToEntity(annotation,classToEdit.getWrappedClass() , ontology.getOntology());
			// Attribute controls are hidden first, then shown again only for the attribute and
			// postprocessing categories.
			setAttributeBoxInvisible();
			if(firstElement == ESupportedNodeCategories.attribute 
					|| firstElement == ESupportedNodeCategories.postprocessing) {
				viewerNodeTypes.getCombo().setVisible(true);
				labelNodeType.setVisible(true);
				buttonCheckUseNegation.setVisible(true);
			}
			viewer.refresh();
		});
		viewerNodeTypes = new ComboViewer(comboComp, SWT.READ_ONLY);
		viewerNodeTypes.getCombo().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		viewerNodeTypes.setContentProvider(ArrayContentProvider.getInstance());
		viewerNodeTypes.setInput(ESupportedNodeTypes.values());
		viewerNodeTypes.getCombo().setVisible(false);
		buttonCheckUseNegation = new Button(comboComp, SWT.CHECK);
		buttonCheckUseNegation.setText("Negation?");
		buttonCheckUseNegation.setVisible(false);
		// Checked stores MEDIE_RESPECT_NEGATION with value "true"; unchecked leaves no such
		// annotation. updateUseNegationButtonSelection treats any annotation of that name as
		// checked.
		buttonCheckUseNegation.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteNodeTypeAnnotation("MEDIE_RESPECT_NEGATION");
				if(buttonCheckUseNegation.getSelection()) {
					OWLAnnotation annotation = OWLUtil.createAnnotation("MEDIE_RESPECT_NEGATION", String.valueOf(true), ontology.getOntology());
					if(annotation != null)
						OWLUtil.addAnnotationToEntity(annotation,classToEdit.getWrappedClass() , ontology.getOntology());
				}
				}
		}); 
		// Besides storing MEDIE_NODE_TYPE, this ties other controls to the chosen type. Add
		// Template is enabled only for choice. The counter button exists only while COUNTER is
		// chosen: a fresh one is built each time, after any earlier one is disposed, so at most
		// one is present.
		viewerNodeTypes.addSelectionChangedListener((SelectionChangedEvent event) -> {
			deleteNodeTypeAnnotation("MEDIE_NODE_TYPE");
			ESupportedNodeTypes firstElement = (ESupportedNodeTypes) viewerNodeTypes.getStructuredSelection().getFirstElement();
			String sel= firstElement.name();
			OWLAnnotation annotation = OWLUtil.createAnnotation("MEDIE_NODE_TYPE", sel, ontology.getOntology());
			buttonAddTemplate.setEnabled(true);
			if(firstElement != ESupportedNodeTypes.choice)
				buttonAddTemplate.setEnabled(false);
			if(firstElement == ESupportedNodeTypes.COUNTER) {
				if(buttonAddCounter != null && !buttonAddCounter.isDisposed())
					buttonAddCounter.dispose();
				addCounterButton(comboComp);
			}
			else {
				if(buttonAddCounter != null) {
					buttonAddCounter.dispose();
				}
			}
			if(annotation != null)
				OWLUtil.addAnnotationToEntity(annotation,classToEdit.getWrappedClass() , ontology.getOntology());
			// The annotation editor is reloaded because this class's annotation set has just
			// changed.
			updateAnnotationComposite();
			viewer.refresh();
		});
		addActionButtons(comboComp);
	}

	/**
	 * Hides the type combo, its label and the negation checkbox together; only the category
	 * listener shows them again.
	 */
	private void setAttributeBoxInvisible() {
		viewerNodeTypes.getCombo().setVisible(false);
		labelNodeType.setVisible(false);
		buttonCheckUseNegation.setVisible(false);
	}

	/**
	 * Each of the three buttons opens SelectClassesDialog with a filter for its category. On OK it
	 * stores each chosen class's IRI fragment under an annotation named after that category. No
	 * earlier annotation of that name is removed first.
	 */
	private void addActionButtons(Composite comboComp) {
		buttonAddDictionary = new Button(comboComp, SWT.PUSH);
		buttonAddDictionary.setText("Add Dict.");
		buttonAddDictionary.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SelectClassesDialog dialog = new SelectClassesDialog(Display.getCurrent().getActiveShell(), ontology, new OWLNodeCategoryTreeFilter(ontology, "DICTIONARY"));
				int open = dialog.open();
				if(open == IDialogConstants.OK_ID) {
					List<OWLClass> selectedClasses = dialog.getSelectedClasses();
					for(OWLClass oc : selectedClasses) {
						OWLAnnotation anno = OWLUtil.createAnnotation("DICTIONARY", oc.getIRI().getFragment(), ontology.getOntology());
						OWLUtil.addAnnotationToEntity(anno, classToEdit.getWrappedClass(), ontology.getOntology());
					}
				}
				// Runs on cancel too, which simply re-reads the class into all controls.
				updateLayout();
			}
		});
		buttonAddPostProcessingNode = new Button(comboComp, SWT.PUSH);
		buttonAddPostProcessingNode.setText("Add Postproc.");
		buttonAddPostProcessingNode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SelectClassesDialog dialog = new SelectClassesDialog(Display.getCurrent().getActiveShell(), ontology, new OWLNodeCategoryTreeFilter(ontology, "POSTPROCESSING"));
				int open = dialog.open();
				if(open == IDialogConstants.OK_ID) {
					List<OWLClass> selectedClasses = dialog.getSelectedClasses();
					for(OWLClass oc : selectedClasses) {
						OWLAnnotation anno = OWLUtil.createAnnotation("POSTPROCESSING", oc.getIRI().getFragment(), ontology.getOntology());
						OWLUtil.addAnnotationToEntity(anno, classToEdit.getWrappedClass(), ontology.getOntology());
						// Stops after the first selected class, so one POSTPROCESSING annotation
						// is added per click however many classes were chosen.
						break;
					}
				}
				updateLayout();
			}
		});
		buttonAddTemplate = new Button(comboComp, SWT.PUSH);
		buttonAddTemplate.setText("Add Template");
		buttonAddTemplate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SelectClassesDialog dialog = new SelectClassesDialog(Display.getCurrent().getActiveShell(), ontology, new OWLNodeCategoryTreeFilter(ontology, "TEMPLATE"));
				int open = dialog.open();
				if(open == IDialogConstants.OK_ID) {
					List<OWLClass> selectedClasses = dialog.getSelectedClasses();
					for(OWLClass oc : selectedClasses) {
						OWLAnnotation anno = OWLUtil.createAnnotation("TEMPLATE", oc.getIRI().getFragment(), ontology.getOntology());
						OWLUtil.addAnnotationToEntity(anno, classToEdit.getWrappedClass(), ontology.getOntology());
					}
				}
				updateLayout();
			}
		});		
	}

	private void refreshGrandparent() {
		Composite parent = viewer.getTree().getParent();
		if(parent instanceof TreeHierarchyComposite) {
			TreeHierarchyComposite comp = (TreeHierarchyComposite) parent;
			comp.refreshParent();
		}
	}

	/**
	 * Creates the seventh cell of the button row; the two layout calls make the new button appear
	 * at once. The dialog gets no filter, unlike the other buttons.
	 */
	private void addCounterButton(Composite comboComp) {
		buttonAddCounter = new Button(comboComp, SWT.PUSH);
		buttonAddCounter.setText("Select Counter Node");
		buttonAddCounter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SelectClassesDialog dialog = new SelectClassesDialog(Display.getCurrent().getActiveShell(), ontology, null);
				int open = dialog.open();
				if(open == IDialogConstants.OK_ID) {
					// The old COUNTER annotation is removed only after OK, so cancelling keeps it.
					// The loop then stores only the first selected class.
					deleteNodeTypeAnnotation("COUNTER");
					List<OWLClass> selectedClasses = dialog.getSelectedClasses();
					for(OWLClass oc : selectedClasses) {
						OWLAnnotation anno = OWLUtil.createAnnotation("COUNTER", oc.getIRI().getFragment(), ontology.getOntology());
						OWLUtil.addAnnotationToEntity(anno, classToEdit.getWrappedClass(), ontology.getOntology());
						break;
					}
				}
				updateLayout();
			}
		});
		comboComp.layout();
		layout();
	}
	
	/**
	 * Entry point each time another class is to be edited; it also re-reads every control from
	 * that class's annotations.
	 */
	public void setInput(IEOntology ontology, OWLOntologyClassWrapper classToEdit) {
		this.ontology = ontology;
		this.classToEdit = classToEdit;
		updateLayout();
	}
	private void updateLayout() {
		// Returns early if the name editor has been disposed.
		if(nameEditingComposite.isDisposed())
			return;
		// Order matters only in that updateComboSelection may hide the name editor again after its
		// input is set.
		nameEditingComposite.setInput(classToEdit.getWrappedClass(), ontology.getOntology());
		updateAnnotationComposite();
		updateComboSelection();
		updateUseNegationButtonSelection();
	}

	private void updateUseNegationButtonSelection() {
		List<OWLAnnotation> annos = OWLUtil.getAllAnnotationsOfType("MEDIE_RESPECT_NEGATION", classToEdit.getWrappedClass(), ontology.getOntology());
		buttonCheckUseNegation.setSelection(annos.size() > 0);
	}

	private void updateAnnotationComposite() {
		annotationComposite.setInput(ontology.getOntology(), classToEdit.getWrappedClass());
	}
	/**
	 * Starts by resetting the category choices to the full selectable list and showing every
	 * editing control, so settings from a previously edited class are undone. Then it narrows the
	 * combo to the stored category. For example, a class stored as "template" is offered only
	 * template and choice, and "property" also hides the name editor and action buttons.
	 */
	private void updateComboSelection() {
		OWLAnnotation annoNodeCategory = OWLUtil.getMEDIENodeCategoryAnnotation(classToEdit.getWrappedClass(), ontology.getOntology());
		OWLAnnotation annoNodeType = OWLUtil.getMEDIENodeTypeAnnotation(classToEdit.getWrappedClass(), ontology.getOntology());
		viewerNodeCategories.setInput(ESupportedNodeCategories.getSelectableConstants());
		nameEditingComposite.setVisible(true);
		if(buttonAddCounter != null && !buttonAddCounter.isDisposed())
			buttonAddCounter.setVisible(true);
		buttonAddDictionary.setVisible(true);
		buttonAddTemplate.setVisible(true);
		buttonAddPostProcessingNode.setVisible(true);
		if(annoNodeCategory != null) {
			String nodeCatgory = ((OWLLiteral)annoNodeCategory.getValue()).getLiteral();
			// The comparison ignores case, but valueOf below needs the literal to match a constant
			// name exactly. It throws IllegalArgumentException otherwise; literals written by the
			// category listener always match.
			if(nodeCatgory.toUpperCase().equals("DICTIONARY")) {
				viewerNodeCategories.setInput(new ESupportedNodeCategories[] {ESupportedNodeCategories.dictionary});
				viewerNodeCategories.refresh();
				setAttributeBoxInvisible();
			}
			if(nodeCatgory.toUpperCase().equals("TEMPLATE")) {
				viewerNodeCategories.setInput(new ESupportedNodeCategories[] {ESupportedNodeCategories.template,ESupportedNodeCategories.choice});
				viewerNodeCategories.refresh();
				setAttributeBoxInvisible();
			}
			if(nodeCatgory.toUpperCase().equals("POSTPROCESSING")) {
				viewerNodeCategories.setInput(new ESupportedNodeCategories[] {ESupportedNodeCategories.postprocessing});
				viewerNodeCategories.refresh();
			}
			if(nodeCatgory.toUpperCase().equals("PROPERTY")) {
				viewerNodeCategories.setInput(new ESupportedNodeCategories[] {ESupportedNodeCategories.property});
				viewerNodeCategories.refresh();
				// Hides the name editor and the action buttons. They are shown again when a class
				// of another category is loaded.
				updateLayoutForPropertyNode();
			}
			ISelection selection = new StructuredSelection(ESupportedNodeCategories.valueOf(nodeCatgory));
			viewerNodeCategories.setSelection(selection);
		} 
		// Without a MEDIE_NODE_TYPE annotation the type combo keeps whatever selection it had
		// before.
		if(annoNodeType != null) {
			String nodeType = ((OWLLiteral)annoNodeType.getValue()).getLiteral();
			ISelection selection = new StructuredSelection(ESupportedNodeTypes.valueOf(nodeType));
			viewerNodeTypes.setSelection(selection);
		}
		
	}
	
	/**
	 * Counterpart of the visibility reset at the start of updateComboSelection, which shows these
	 * controls again for the next class.
	 */
	private void updateLayoutForPropertyNode() {
		nameEditingComposite.setVisible(false);
		if(buttonAddCounter != null)
			buttonAddCounter.setVisible(false);
		buttonAddDictionary.setVisible(false);
		buttonAddTemplate.setVisible(false);
		buttonAddPostProcessingNode.setVisible(false);
	}
	private void setSelectedButtons() {
		OWLAnnotation annoNodeCategory = OWLUtil.getMEDIENodeCategoryAnnotation(classToEdit.getWrappedClass(), ontology.getOntology());
		OWLAnnotation annoNodeType = OWLUtil.getMEDIENodeTypeAnnotation(classToEdit.getWrappedClass(), ontology.getOntology());
		if(annoNodeCategory != null) {
			String nodeCatgory = ((OWLLiteral)annoNodeCategory.getValue()).getLiteral();
			for(Control c : compNodeCat.getChildren()) {
				if(c instanceof Button) {
					Button b = (Button) c;
					String nodeCategoryButton = (String)b.getData("MEDIE_NODE_CATEGORY");
					if(nodeCategoryButton.equals(nodeCatgory)) {
						b.setSelection(true);
					}
				}
			}
		}
		if(annoNodeType != null) {
			String nodeType = ((OWLLiteral)annoNodeType.getValue()).getLiteral();
			for(Control c : compNodeType.getChildren()) {
				if(c instanceof Button) {
					Button b = (Button) c;
					String nodeTypeButton = (String)b.getData("MEDIE_NODE_TYPE");
					if(nodeTypeButton.equals(nodeType)) {
						b.setSelection(true);
					}
				}
			}
		}
	}
	
	/**
	 * Matches on the fragment of the annotation property's IRI, for example MEDIE_NODE_CATEGORY,
	 * MEDIE_NODE_TYPE, MEDIE_RESPECT_NEGATION or COUNTER. It removes only the first match and does
	 * nothing when none exists. The handlers call it before adding, which keeps one value per name
	 * as long as at most one was present.
	 */
	private void deleteNodeTypeAnnotation(String annotationtype) {
		List<OWLAnnotation> annotationsOnEntity = OWLUtil.getAnnotationsOnEntity(classToEdit.getWrappedClass(), ontology.getOntology());
		OWLAnnotation nodeTypeAnno = null;
		for(OWLAnnotation annotation : annotationsOnEntity) {
			String type = annotation.getProperty().getIRI().getFragment();
			if(type.equals(annotationtype)) {
				nodeTypeAnno = annotation;
				break;
			} 
		}
		if(nodeTypeAnno != null)
			OWLUtil.deleteAnnotationFromOntology(nodeTypeAnno, classToEdit.getWrappedClass(), ontology.getOntology());
	}
}
