/*
 * Edits one wrapped OWL class in a modeless dialog made of a name editor, a row of radio buttons
 * for the class's MEDIE_NODE_TYPE annotation, a singleton check box, an "Add Template" button and
 * an annotation table. Each control writes straight into the ontology through OWLUtil when clicked
 * and then calls syncTable, so the table is reloaded from the ontology rather than keeping its own
 * copy. createDialogArea builds the name editor, the buttons and the table, and only then sets the
 * radio state from existing annotations. It must go in that order because setSelectedRadioButton
 * ends with syncTable, which needs the table to exist.
 */
package de.daltalia.mk.athen.medie.owl.viewdialog;

import de.daltalia.mk.athen.medie.owl.view.widget.NameEditingComposite;
import de.daltalia.mk.athen.medie.owl.view.widget.OWLAnnotationEditComposite;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;

public class OWLClassWrapperEditDialog extends Dialog {

	private StyledText widget;
	private Shell shell;
	private IEOntology ontology;
	private OWLOntologyClassWrapper classToEdit;
	private OWLAnnotationEditComposite annotationComposite;
	private NameEditingComposite nameEditingComposite;

	/**
	 * Radio buttons for the node types; each carries its type string under the NODE_TYPE data key,
	 * the same string written as the annotation literal.
	 */
	private Button buttonIsAttribute;

	private Button buttonIsValue;

	private Button buttonIsStructure;

	private Button buttonIsNone;

	private Button buttonIsTemplate;

	private Button buttonAddTemplate;

	private Button buttonIsModality;

	/**
	 * Check box outside the radio group; its initial state comes from OWLUtil.isSingleton when the
	 * button row is built.
	 */
	private Button buttonIsSingleton;
	
	
	public OWLClassWrapperEditDialog(Shell parentShell, IEOntology ontology, OWLOntologyClassWrapper classToEdit) {
		super(parentShell);
		this.shell = parentShell;
		this.ontology = ontology;
		this.classToEdit = classToEdit;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText("Edit the class " + classToEdit.getWrappedClass().getIRI().getFragment());
		GridLayout layout = new GridLayout(1, false);
		layout.marginBottom = 10;
		layout.marginTop = 10;
		layout.marginLeft = 15;
		layout.marginRight = 15;
		parent.setLayout(layout);
		
		nameEditingComposite = new NameEditingComposite(parent, SWT.NONE, false);
		nameEditingComposite.setInput(classToEdit.getWrappedClass(), this.ontology.getOntology());
		
		// The buttons are created before the annotation table, but their listeners cannot fire
		// until the dialog is shown, and by then annotationComposite is set.
		addButtonComposite(parent);

		annotationComposite = new OWLAnnotationEditComposite(parent, SWT.BORDER);
		annotationComposite.setInput(this.ontology.getOntology(), classToEdit.getWrappedClass());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 5;
		annotationComposite.setLayoutData(gd);
		
		// Runs last because it ends with syncTable, which dereferences annotationComposite.
		setSelectedRadioButton();		
		return parent;
	}

	private void addButtonComposite(Composite parent) {
		Composite compAtt=new Composite(parent, SWT.NULL);
		// Eight equal columns hold the six radio buttons, the singleton check box and the push
		// button in one row.
		compAtt.setLayout(new GridLayout(8, true));
		
		buttonIsAttribute = new Button(compAtt, SWT.RADIO);
		buttonIsAttribute.setText("Attribute");
		buttonIsAttribute.setData("NODE_TYPE", "ATTRIBUTE");
		buttonIsAttribute.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// SWT sends a selection event both to the radio button that gains selection and to
				// the one that loses it. The losing button removes the current node-type
				// annotation, and the gaining one adds a new annotation carrying its own type.
				if(!buttonIsAttribute.getSelection()){
					// Delete node type annotation
					deleteNodeTypeAnnotation();
				} else {
					OWLAnnotation annotation = OWLUtil.createAnnotation("MEDIE_NODE_TYPE", "ATTRIBUTE", ontology.getOntology());
					// createAnnotation may return null; in that case nothing is added, but the
					// table is still refreshed.
					if(annotation != null){
						OWLUtil.addAnnotationToEntity(annotation, classToEdit.getWrappedClass(), ontology.getOntology());
					}
					syncTable();
				}
			}
		});
		buttonIsValue = new Button(compAtt, SWT.RADIO);
		buttonIsValue.setText("Value");
		buttonIsValue.setData("NODE_TYPE", "VALUE");
		buttonIsValue.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if(!buttonIsValue.getSelection()){
					// Delete node type annotation
					deleteNodeTypeAnnotation();
				} else {
					OWLAnnotation annotation = OWLUtil.createAnnotation("MEDIE_NODE_TYPE", "VALUE", ontology.getOntology());
					if(annotation != null){
						OWLUtil.addAnnotationToEntity(annotation, classToEdit.getWrappedClass(), ontology.getOntology());
					}
					syncTable();
				}
			}
		});
		buttonIsStructure = new Button(compAtt, SWT.RADIO);
		buttonIsStructure.setText("Structure");
		buttonIsStructure.setData("NODE_TYPE", "STRUCTURE");
		buttonIsStructure.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if(!buttonIsStructure.getSelection()){
					// Delete node type annotation
					deleteNodeTypeAnnotation();
				}else{
					OWLAnnotation annotation = OWLUtil.createAnnotation("MEDIE_NODE_TYPE", "STRUCTURE", ontology.getOntology());
					if(annotation != null){
						OWLUtil.addAnnotationToEntity(annotation, classToEdit.getWrappedClass(), ontology.getOntology());
					}
					syncTable();
				}
			}
		});
		buttonIsTemplate = new Button(compAtt, SWT.RADIO);
		buttonIsTemplate.setText("Template");
		buttonIsTemplate.setData("NODE_TYPE", "TEMPLATE");
		buttonIsTemplate.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if(!buttonIsTemplate.getSelection()){
					// Delete node type annotation
					deleteNodeTypeAnnotation();
				}else{
					OWLAnnotation annotation = OWLUtil.createAnnotation("MEDIE_NODE_TYPE", "TEMPLATE", ontology.getOntology());
					if(annotation != null){
						OWLUtil.addAnnotationToEntity(annotation, classToEdit.getWrappedClass(), ontology.getOntology());
					}
					syncTable();
				}
			}
		});
		buttonIsModality = new Button(compAtt, SWT.RADIO);
		buttonIsModality.setText("Modality");
		buttonIsModality.setData("NODE_TYPE", "MODALITY");
		buttonIsModality.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if(!buttonIsModality.getSelection()){
					// Delete node type annotation
					deleteNodeTypeAnnotation();
				}else{
					OWLAnnotation annotation = OWLUtil.createAnnotation("MEDIE_NODE_TYPE", "MODALITY", ontology.getOntology());
					if(annotation != null){
						OWLUtil.addAnnotationToEntity(annotation, classToEdit.getWrappedClass(), ontology.getOntology());
					}
					syncTable();
				}
			}
		});
		buttonIsNone = new Button(compAtt, SWT.RADIO);
		buttonIsNone.setText("None");
		buttonIsNone.setData("NODE_TYPE", "NONE");
		buttonIsNone.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// None writes nothing when it gains selection, because the button losing selection
				// clears the node-type annotation; None only clears it itself when it loses
				// selection.
				if(!buttonIsNone.getSelection()){
					// Delete node type annotation
					deleteNodeTypeAnnotation();
				}
				syncTable();
			}
		});
		
		this.buttonIsSingleton = new Button(compAtt,SWT.CHECK);
		buttonIsSingleton.setText("Singleton");
		buttonIsSingleton.addSelectionListener(new SelectionAdapter(){

			public void widgetSelected(SelectionEvent e) {
				// Passes the check box's new state straight to OWLUtil.setSingletonAttribute for
				// the wrapped class, then reloads the table.
				OWLUtil.setSingletonAttribute(OWLClassWrapperEditDialog.this.classToEdit.getWrappedClass(), OWLClassWrapperEditDialog.this.ontology.getOntology(), OWLClassWrapperEditDialog.this.buttonIsSingleton.getSelection());
				syncTable();
				
			}
			
		});
		// set state of singleton button
		if(OWLUtil.isSingleton(this.classToEdit.getWrappedClass(), ontology.getOntology())) buttonIsSingleton.setSelection(true);
		
		buttonAddTemplate = new Button(compAtt, SWT.PUSH);
		buttonAddTemplate.setText("Add Template");
		buttonAddTemplate.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// No category filter is passed, so the chooser's tree gets no filter added.
				SelectClassesDialog dialog = new SelectClassesDialog(Display.getCurrent().getActiveShell(), ontology, null);
				int open = dialog.open();
				if(open == Dialog.OK){
					List<OWLClass> selectedClasses = dialog.getSelectedClasses();
					
					for(OWLClass c : selectedClasses){
						// A class is never made a template of itself: any entry whose IRI equals
						// the edited class's IRI is skipped. Each other class adds one TEMPLATE
						// annotation whose value is its IRI fragment, so a selected class ending
						// in #Tumor yields the value "Tumor".
						if(c.getIRI().equals(classToEdit.getWrappedClass().getIRI())) continue;
						OWLAnnotation anno = OWLUtil.createAnnotation("TEMPLATE", c.getIRI().getFragment(), ontology.getOntology());
						OWLUtil.addAnnotationToEntity(anno, classToEdit.getWrappedClass(), ontology.getOntology());
					}
					
				syncTable();
				}

			}
		});
		
	}

	

	/**
	 * Removes only the first annotation whose property IRI fragment is MEDIE_NODE_TYPE, and any
	 * further such annotations stay. Matching is by fragment alone, so a property from any
	 * namespace with that local name counts.
	 */
	private void deleteNodeTypeAnnotation() {
		List<OWLAnnotation> annotationsOnEntity = OWLUtil.getAnnotationsOnEntity(classToEdit.getWrappedClass(), ontology.getOntology());
		OWLAnnotation nodeTypeAnno = null;
		for(OWLAnnotation a : annotationsOnEntity){
			String type = a.getProperty().getIRI().getFragment();
			if(type.equals("MEDIE_NODE_TYPE")){
				nodeTypeAnno = a;
				break;
			}
		}
		if(nodeTypeAnno != null){
			OWLUtil.deleteAnnotationFromOntology(nodeTypeAnno, classToEdit.getWrappedClass(), ontology.getOntology());
		}
	}

	/**
	 * Starts from None and selects the button named by each MEDIE_NODE_TYPE literal found. A
	 * literal outside the five known types selects None, and non-literal values are ignored, so a
	 * class with no node-type annotation shows as None.
	 */
	private void setSelectedRadioButton() {
		List<OWLAnnotation> annotationsOnEntity = OWLUtil.getAnnotationsOnEntity(classToEdit.getWrappedClass(), ontology.getOntology());
		
		// initialize mutually exclusive radiobuttons
		this.buttonIsNone.setSelection(true);
		
		for(OWLAnnotation a : annotationsOnEntity){
			String type = a.getProperty().getIRI().getFragment();
			if(type.equals("MEDIE_NODE_TYPE")){
				if(a.getValue() instanceof OWLLiteral){
					OWLLiteral literal = (OWLLiteral) a.getValue();
					String s = literal.getLiteral();
					if(s.equals("ATTRIBUTE")){
						buttonIsAttribute.setSelection(true);
						buttonIsNone.setSelection(false);
					}else if(s.equals("STRUCTURE")){
						buttonIsStructure.setSelection(true);
						buttonIsNone.setSelection(false);
					}else if(s.equals("VALUE")){
						buttonIsValue.setSelection(true);
						buttonIsNone.setSelection(false);
					}else if(s.equals("MODALITY")){
						buttonIsModality.setSelection(true);
						buttonIsNone.setSelection(false);
					}else if(s.equals("TEMPLATE")){
						buttonIsTemplate.setSelection(true);
						buttonIsNone.setSelection(false);
					}else {
						buttonIsNone.setSelection(true);
					}
				}
			}
		}
		syncTable();
	}

	private void syncTable() {
		annotationComposite.setInput(ontology.getOntology(), classToEdit.getWrappedClass());		
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// The requested style is ignored: the dialog is always resizable, titled, closable and
		// modeless, and setBlockOnOpen(false) makes open() return at once instead of waiting for
		// the dialog to close.
		super.setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.MODELESS | SWT.BORDER);
		setBlockOnOpen(false);
	}
	
	/**
	 * Get new IRI that was defined on dialog input
	 * @return IRI string
	 */
	public String getNewIRI() {
			// Reads the composite's value at call time; since open() does not block, a caller gets
			// whatever is typed at that moment.
			return nameEditingComposite.getNewIRI();
	}
	

}
