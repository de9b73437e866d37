/*
 * Lets the user derive child classes of one ontology class from example text. A CAS is shown in an
 * annotation editor with gold and system entity types visible. Each text selection becomes a gold
 * entity annotation paired with an editable regex. On Next, a new OWL subclass is written that
 * carries one Regex annotation per mark. mark2Regex, shownMark and textRegex share state: the
 * editor's mouse-up listener adds marks and picks the shown one, and the Regex field's listener
 * writes back into the map for that mark. nextPressed consumes and resets all three before preview
 * reruns the extraction algorithm over the CAS.
 */
package de.daltalia.mk.athen.medie.owl.viewdialog;

import de.daltalia.dw.ie.algorithm.IMedicalInformationExtractionAlgorithm;
import de.daltalia.mk.athen.medie.owl.view.widget.ESupportedNodeTypes;
import de.daltalia.mk.athen.medie.owl.view.widget.NameEditingComposite;
import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.athen.widget.editor.EEditorEvent;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Shows the segments that hold manifestations of a class, with what the extraction algorithm
 * already finds there as system entities. The user marks spans (each becomes a regex, editable in
 * the Regex field) and names a new child class of the class; Next adds it with one Regex
 * annotation per mark, refreshes the tree and runs the algorithm again.
 */
public class ValueSpecificationDialog extends Dialog {

	/**
	 * The CAS is changed in place: marks are added to it, and preview deletes and regenerates its
	 * system annotations.
	 */
	private final CAS target;
	private final IEOntology ontology;
	private final OWLOntologyClassWrapper parent;
	private final TreeViewer viewer;
	private final IMedicalInformationExtractionAlgorithm algorithm;
	/**
	 * Constructed over target; it supplies the gold, system entity and relation types used
	 * throughout.
	 */
	private final Util_impl util;
	/** the marks, as gold entities, and the regex each one stands for */
	private final Map<AnnotationFS, String> mark2Regex = new LinkedHashMap<>();
	private AnnotationEditorWidget editor;
	private NameEditingComposite nameEditingComposite;
	private Text textRegex;
	/**
	 * The mark whose regex the Regex field currently edits. It is null until a mark is made or
	 * clicked, and is reset after Next.
	 */
	private AnnotationFS shownMark;

	public ValueSpecificationDialog(Shell parentShell, CAS target, IEOntology ontology, OWLOntologyClassWrapper parent,
			TreeViewer viewer, IMedicalInformationExtractionAlgorithm algorithm) {
		super(parentShell);
		this.target = target;
		this.ontology = ontology;
		this.parent = parent;
		this.viewer = viewer;
		this.algorithm = algorithm;
		this.util = new Util_impl(target);
		// Adds RESIZE to the default shell style so the editor area can grow.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parentComposite) {
		Composite composite = (Composite) super.createDialogArea(parentComposite);
		composite.getShell().setText("Add children to " + OWLUtil.getDisplayName(parent.getWrappedClass(), ontology.getOntology()));
		composite.setLayout(new GridLayout(2, false));

		nameEditingComposite = new NameEditingComposite(composite, SWT.NONE, false);
		GridData gdName = new GridData(GridData.FILL_HORIZONTAL);
		gdName.horizontalSpan = 2;
		nameEditingComposite.setLayoutData(gdName);
		// Seeds the name composite with a placeholder class named newconcept. nextPressed builds a
		// separate class from the IRI entered here.
		nameEditingComposite.setInput(OWLUtil.createNewClass(ontology.getOntology(), "newconcept"), ontology.getOntology());

		editor = new AnnotationEditorWidget(composite, SWT.BORDER);
		editor.setNotifyDocumentChange(false);
		editor.setInput(new CASEditorInput(target, null));
		// Gold entities (the user's marks) and system entities (algorithm output) are both made
		// visible, so marks and preview results appear together.
		editor.changeVisibility(util.getIEEntityGoldType(), true);
		editor.changeVisibility(util.getIEEntitySystemType(), true);
		GridData gdEditor = new GridData(GridData.FILL_BOTH);
		gdEditor.horizontalSpan = 2;
		gdEditor.widthHint = 800;
		gdEditor.heightHint = 500;
		editor.setLayoutData(gdEditor);
		// Every mouse-up runs markSelection, both after dragging a selection and after a plain
		// click.
		editor.addListener(EEditorEvent.EDITOR_WIDGET_MOUSEUP, (eventType, changed) -> markSelection());

		new Label(composite, SWT.NONE).setText("Regex:");
		textRegex = new Text(composite, SWT.BORDER);
		textRegex.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Edits in the field overwrite the shown mark's regex. setText in markSelection also fires
		// this listener, which rewrites the same value.
		textRegex.addModifyListener(e -> {
			if (shownMark != null)
				mark2Regex.put(shownMark, textRegex.getText());
		});

		// Runs the algorithm once on opening, so existing findings show before anything is marked.
		preview();
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parentComposite) {
		// Next is the default button and leaves the dialog open for further classes.
		createButton(parentComposite, IDialogConstants.NEXT_ID, IDialogConstants.NEXT_LABEL, true);
		createButton(parentComposite, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.NEXT_ID) {
			nextPressed();
		} else {
			// Any other button, including Close, returns OK. Classes already added by Next stay in
			// the ontology either way.
			setReturnCode(OK);
			close();
		}
	}

	/** A text selection becomes a mark; a click into a mark shows its regex. */
	private void markSelection() {
		Point range = editor.getWidget().getSelection();
		// An empty selection (x equals y) is a click. It only switches the shown mark; it never
		// creates one.
		if (range.x == range.y) {
			List<AnnotationFS> marks = editor.getCoveringAnnotationOfType(editor.getWidget().getCaretOffset(),
					util.getIEEntityGoldType());
			// Only the first gold entity covering the caret is checked. If the dialog did not
			// create it, the shown mark stays unchanged.
			if (!marks.isEmpty() && mark2Regex.containsKey(marks.get(0))) {
				shownMark = marks.get(0);
				textRegex.setText(mark2Regex.get(shownMark));
			}
			return;
		}
		// Example: selecting offsets 10 to 17 creates a gold entity over [10,17). Its covered text
		// becomes the initial regex verbatim, without escaping.
		AnnotationFS mark = target.createAnnotation(util.getIEEntityGoldType(), range.x, range.y);
		mark2Regex.put(mark, mark.getCoveredText());
		editor.addAnnotation(mark);
		shownMark = mark;
		textRegex.setText(mark.getCoveredText());
	}

	private void nextPressed() {
		// At least one mark and a valid name are both required. Otherwise nothing changes and the
		// marks are kept.
		if (mark2Regex.isEmpty() || !nameEditingComposite.nameIsValid()) {
			MessageDialog.openError(getShell(), "Invalid Input",
					"Mark at least one manifestation in the text and give the class an unused id.");
			return;
		}
		OWLOntology ont = ontology.getOntology();
		// Only the fragment of the entered IRI is used as the new class name.
		OWLClass newClass = OWLUtil.createNewClass(ont, IRI.create(nameEditingComposite.getNewIRI()).getFragment());
		OWLUtil.addEntityToOntology(newClass, ont);
		// A display name is set only when a non-empty one was entered.
		if (nameEditingComposite.getDisplayName() != null && !nameEditingComposite.getDisplayName().isEmpty())
			OWLUtil.setDisplayName(newClass, ont, nameEditingComposite.getDisplayName());
		// The LinkedHashMap yields values in insertion order, so the Regex annotations follow the
		// order in which the spans were marked.
		for (String regex : mark2Regex.values())
			OWLUtil.addAnnotationToEntity(OWLUtil.createAnnotation("Regex", regex, ont), newClass, ont);
		OWLUtil.assignAsSubclass(parent.getWrappedClass(), newClass, ont);
		assignAccordingNodeType(newClass, parent.getWrappedClass());
		// The viewer is optional; without one the tree is not refreshed.
		if (viewer != null)
			viewer.refresh();

		// Marks are removed from the editor one by one and then forgotten, so the next class
		// starts with no marks.
		for (AnnotationFS mark : new ArrayList<>(mark2Regex.keySet()))
			editor.removeAnnotation(mark);
		mark2Regex.clear();
		shownMark = null;
		// shownMark is nulled before the field is cleared, so the modify listener does not store
		// an empty regex.
		textRegex.setText("");
		nameEditingComposite.setText("newconcept");
		nameEditingComposite.setFocus();
		// Rerunning the algorithm with the extended ontology shows what the new class now finds.
		preview();
	}

	/** The node type follows the parent, as for a child made in the tree. */
	private void assignAccordingNodeType(OWLClass newClass, OWLClass parentClass) {
		OWLOntology ont = ontology.getOntology();
		// The checks run in order, so a parent that tests as a template is treated as one even if
		// a later test would also match. Any other parent makes the child an attribute with the
		// BOOLEAN node type.
		if (OWLUtil.isMedicalTemplateClass(parentClass, ont)) {
			OWLUtil.changeToTemplate(newClass, ont);
		} else if (OWLUtil.isMedicalDictionaryClass(parentClass, ont)) {
			OWLUtil.changeToDictionary(newClass, ont);
		} else if (OWLUtil.isMedicalPostprocessingClass(parentClass, ont)) {
			OWLUtil.changeToPostProcessing(newClass, ont);
		} else {
			OWLUtil.changeToAttribut(newClass, ont);
			OWLUtil.addAnnotationToEntity(
					OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_TYPE, ESupportedNodeTypes.BOOLEAN.toString(), ont),
					newClass, ont);
		}
	}

	/** Runs the algorithm on the segments, so what the terminology already finds is shown. */
	private void preview() {
		// Without an algorithm, the system annotations are left as they are.
		if (algorithm == null)
			return;
		Type[] systemTypes = { util.getIEEntitySystemType(), util.getIERelationSystemType() };
		for (Type type : systemTypes) {
			// Annotations are collected into a list first and removed afterwards, so the index is
			// not changed while it is being iterated.
			List<AnnotationFS> old = new ArrayList<>();
			target.getAnnotationIndex(type).forEach(old::add);
			old.forEach(target::removeFsFromIndexes);
		}
		// The system types were emptied just before, so output from earlier runs does not pile up.
		algorithm.extract(target, ontology.getOntology());
		editor.updateWidget();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(900, 750);
	}
}
