package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.athen.widget.editor.EEditorEvent;
import de.daltalia.mk.kall.athen.widget.editor.IAnnotationEditorListener;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;

/**
 * Dialog for marking text spans in the CAS and turning them into a new ontology class. Each marked
 * span becomes an annotation of markType whose regex, initially the covered text, can be edited;
 * "Next" adds the class as a subclass of parent, with one Regex annotation per mark.
 */
public class AddAnnotationsDialog extends Dialog {

	/**
	 * Data key on txtRegex holding the annotation whose regex the field currently shows and edits.
	 */
	private static final String text_annotation_key = "corresponding annotation";
	private CAS cas;
	private Type markType;
	private IEOntology ontology;
	private OWLOntologyClassWrapper parent;
	private OWLClass currentClass;
	private AnnotationEditorWidget editor;
	private NameEditingComposite nameEditingComposite;
	private Text txtRegex;
	private Viewer viewerToRefresh;
	// saves for each annotation the corresponding regex
	private Map<AnnotationFS, String> anno2Regex;

	public AddAnnotationsDialog(Shell parentShell, CAS cas, IEOntology ontology, OWLOntologyClassWrapper parent,
			Viewer viewerToRefresh) {
		super(parentShell);
		this.cas = cas;
		this.ontology = ontology;
		this.parent = parent;
		this.viewerToRefresh = viewerToRefresh;
		// Marks live in the shared CAS as annotations of this type. clearPage and inputIsValid
		// therefore see every annotation of this type in the CAS, not only those created here.
		markType = new Util_impl(cas).getSentenceType();
		anno2Regex = new HashMap<AnnotationFS, String>();
	}

	/**
	 * @wbp.parser.clearEndOfMethod
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);

		// the name editing composite
		nameEditingComposite = new NameEditingComposite(composite, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		nameEditingComposite.setLayoutData(gd);

		// Must run after nameEditingComposite exists, since it sets the composite's input.
		createCurrentClass();

		editor = new AnnotationEditorWidget(composite, SWT.BORDER);
		editor.setNotifyDocumentChange(false);
		editor.setInput(new CASEditorInput(cas, null));
		editor.changeVisibility(markType, true);
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		gd1.widthHint = 1000;
		gd1.heightHint = 700;
		gd1.grabExcessHorizontalSpace = true;
		editor.setLayoutData(gd1);

		Label lbRegex = new Label(composite, SWT.NONE);
		lbRegex.setText("Regex:");
		GridData gd2 = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		lbRegex.setLayoutData(gd2);
		txtRegex = new Text(composite, SWT.BORDER);
		GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
		gd3.grabExcessHorizontalSpace = true;
		txtRegex.setLayoutData(gd3);
		
		IAnnotationEditorListener editorListener = new IAnnotationEditorListener() {
			
			@Override
			public void performEditorChange(EEditorEvent eventType, Object changedObject) {
				// if mouse button is released, which signals in this case that maybe a
				// selection changed
				if (EEditorEvent.EDITOR_WIDGET_MOUSEUP.equals(eventType)) {
					propagateEditorMarking();
				} else if (EEditorEvent.EDITOR_ANNOTATION_REMOVED.equals(eventType)) {
					// Keep the map and the text field in step with the editor. The field is
					// cleared only if it was showing the removed annotation.
					AnnotationFS anno = (AnnotationFS) changedObject;
					anno2Regex.remove(anno);
					Object data = txtRegex.getData(text_annotation_key);
					if (data != null && data.equals(anno)) {
						txtRegex.setData(text_annotation_key, null);
						txtRegex.setText("");
					}
				}
			}
		};
		editor.addListener(EEditorEvent.EDITOR_WIDGET_MOUSEUP, editorListener);
		editor.addListener(EEditorEvent.EDITOR_ANNOTATION_REMOVED, editorListener);
		
		// add a modify listener for changes in the regex text field
		txtRegex.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				Object data = txtRegex.getData(text_annotation_key);
				if (data != null && data instanceof AnnotationFS) {
					// replace only updates existing keys, so edits made after the shown annotation
					// was removed create no entry.
					anno2Regex.replace((AnnotationFS) data, txtRegex.getText());
				}
			}
		});

		return composite;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Next is the default button, so Enter in the dialog adds the current input.
		Button btNext = createButton(parent, IDialogConstants.NEXT_ID, IDialogConstants.NEXT_LABEL, true);
		btNext.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				nextClicked();				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		Button btClose = createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
		btClose.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Invalid input is discarded without asking. Valid input is added only if the user
				// confirms.
				if (inputIsValid()) {
					boolean addInput = MessageDialog.openQuestion(getShell(), "Add current input?",
							"Do you want to add the current input to the ontology?");
					if (addInput) {
						nextClicked();
					}
				}
				close();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	private void createCurrentClass() {
		// create basic new class
		currentClass = OWLUtil.createNewClass(ontology.getOntology(), "newconcept");
		nameEditingComposite.setInput(currentClass, ontology.getOntology());
		nameEditingComposite.setFocus();

	}

	private void addCurrentClass() {
		// create a new class
		OWLClass owlClass = OWLUtil.createNewClass(ontology.getOntology(), nameEditingComposite.getNewIRI());

		// add regex annotations
		anno2Regex.values().forEach(value -> addAnnotationToClass(ESupportedOWLAnnotations.Regex, value, owlClass));

		// add the annotated class the ontology
		OWLUtil.addEntityToOntology(owlClass, ontology.getOntology());

		// assign this class as a subclass of the parent
		OWLUtil.assignAsSubclass(parent.getWrappedClass(), owlClass, ontology.getOntology());

		// refresh the viewer
		if (viewerToRefresh != null) {
			viewerToRefresh.refresh();
		}
	}

	private void addAnnotationToClass(ESupportedOWLAnnotations type, String value, OWLClass owlClass) {
		OWLAnnotation annotation = OWLUtil.createAnnotation(type.toString(), value, ontology.getOntology());
		// A null annotation is skipped without notice.
		if (annotation != null) {
			OWLUtil.addAnnotationToEntity(annotation, owlClass, ontology.getOntology());
		}
	}

	/**
	 * Mark the current selection in both, the annotation editor and the regex
	 * field
	 */
	private void propagateEditorMarking() {
		String text = editor.getWidget().getSelectionText();
		if (text == null) {
			return;
		}
		// special case for empty markings
		if (text.trim().isEmpty()) {
			// An empty selection selects an existing mark at the caret instead of creating one.
			// With no mark of this dialog there, the field is left unchanged.
			List<AnnotationFS> oldAnnos = editor.getCoveringAnnotationOfType(editor.getWidget().getCaretOffset(),
					markType);
			// if there is an old annotation at this position, use its regex
			if (oldAnnos.isEmpty() || !anno2Regex.containsKey(oldAnnos.get(0))) {
				return;
			} else {
				// setData must come before setText, because setText fires the modify listener,
				// which writes into the annotation stored here.
				txtRegex.setData(text_annotation_key, oldAnnos.get(0));
				txtRegex.setText(anno2Regex.get(oldAnnos.get(0)));
			}
		} else {
			Point range = editor.getWidget().getSelection();
			int start = range.x;
			int end = range.y;
			// add the annotation to the editor
			AnnotationFS annotation = cas.createAnnotation(markType, start, end);
			anno2Regex.put(annotation, text);
			editor.addAnnotation(annotation);
			// set the caret to the end position
			editor.getWidget().setSelectionRange(end, 0);
			// add the regex
			txtRegex.setData(text_annotation_key, annotation);
			txtRegex.setText(text);
		}
	}

	/**
	 * Action to be executed, when the "next" button is clicked.
	 */
	private void nextClicked() {
		if (!inputIsValid()) {
			displayInvalidInputMessage();
			return;
		}

		// add the current class if valid and clear the page so that the
		// procedure has not to run again
		addCurrentClass();
		// Must follow addCurrentClass, which reads anno2Regex before it is emptied here.
		clearPage();

		// set the name and focus to modify it again
		nameEditingComposite.setText("newconcept");
		nameEditingComposite.setFocus();
	}

	/**
	 * Clear the page, so that everything which was added before is deleted.
	 */
	private void clearPage() {
		anno2Regex.clear();
		AnnotationIndex<AnnotationFS> index = cas.getAnnotationIndex(markType);
		// Copy the index first so annotations are not removed from it while it is being iterated.
		List<AnnotationFS> annos = new ArrayList<AnnotationFS>();
		index.forEach(annotation -> annos.add(annotation));
		annos.forEach(annotation -> editor.removeAnnotation(annotation));

	}

	/**
	 * Checks, if the input is valid, i.e. the name is valid and something is
	 * selected
	 * 
	 * @return whether input is valid
	 */
	private boolean inputIsValid() {
		if (!nameEditingComposite.nameIsValid()) {
			return false;
		} else if (cas.getAnnotationIndex(markType).size() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Show a message dialog, that explains that invalid input was given
	 */
	private void displayInvalidInputMessage() {
		MessageDialog.openError(getShell(), "Invalid Input",
				"The input is invalid. This can have several causes: " + "\n" + 
						"1. The name is invalid. " + "\n" +
				"2. There is nothing selected in the text.");
	}
}
