/*
 * Lets the user edit an OWL entity's display name and the ID fragment of its IRI, showing the
 * resulting full IRI and whether that IRI is free. setInput must come first, because checkIRI
 * reads the entity. Typing a display name rewrites the ID as the starting fragment plus that name.
 * Every ID change runs checkIRI, which rebuilds newIRI from the namespace and updates the IRI
 * label, the ID button and the validity flag. With buttons shown, the two Set buttons write
 * changes through OWLUtil and refresh the viewer given by setTree.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;

public class NameEditingComposite extends Composite{

	private Label labelName;
	private StyledText textName;
	private StyledText textDisplayName;
	private Label labelFullIRI;
	private Label labelDisplayName;
	private OWLOntology ontology;
	private Button buttonSetDisplayName, buttonSetID;
	
	private OWLEntity entity;
	private String newIRI, displayName;
	private boolean doesAlreadyExist;
	private boolean showButtons;
	private String iriFragmentAtStart;

	private TreeViewer viewer;
	
	public NameEditingComposite(Composite parent, int style, boolean showButtons) {
		super(parent, style);
		this.showButtons = showButtons;
		// A third column holds the Set buttons; the IRI label spans the full row in either layout.
		this.setLayout(new GridLayout(showButtons?3:2, false));
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		this.setLayoutData(layoutData);
		
		labelDisplayName = new Label(this,SWT.NONE);
		labelDisplayName.setText("DisplayName:");
		
		textDisplayName = new StyledText(this, SWT.BORDER);
		textDisplayName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textDisplayName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Example: starting fragment Node and display name Blood pressure give the ID
				// NodeBlood_pressure. Setting the ID text also runs checkIRI through its modify
				// listener.
				textName.setText(iriFragmentAtStart + textDisplayName.getText().replaceAll(" ", "_"));
				displayName = textDisplayName.getText();
				checkIRI();
			}
		});
		textDisplayName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			}
		});
		
		
		if(showButtons) {
			buttonSetDisplayName = new Button(this, SWT.PUSH);
			buttonSetDisplayName.setText("Set Name");
			buttonSetDisplayName.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					OWLUtil.setDisplayName(entity, ontology, textDisplayName.getText());
					if(viewer != null){
						viewer.refresh();
					}
				}
			});
		}
		
		labelName = new Label(this, SWT.NONE);
		labelName.setText("Node OWL-ID:");
	
		
		textName = new StyledText(this, SWT.BORDER);
		textName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textName.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
		
		if(showButtons) {
			buttonSetID = new Button(this, SWT.PUSH);
			buttonSetID.setText("Set ID");
			buttonSetID.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					OWLUtil.renameEntity(entity, ontology, newIRI);
					if(viewer != null){
						viewer.refresh();
					}
				}
			});
		}
		
		labelFullIRI= new Label(this,SWT.BORDER);
		GridData layoutDataIRI = new GridData(GridData.FILL_HORIZONTAL);
		layoutDataIRI.horizontalSpan = showButtons ? 3 : 2;
		labelFullIRI.setLayoutData(layoutDataIRI);
		
		// Every change to the ID text, whether typed or set from code, re-checks the IRI.
		textName.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				checkIRI();
			}
		});
	}
	
	
	public void setInput(OWLEntity entity, OWLOntology ontology){
		
		if(this.isDisposed()) {
			return;
		}
		
		this.ontology = ontology;
		this.entity = entity;
		
		iriFragmentAtStart = entity.getIRI().getFragment();
		textName.setText(iriFragmentAtStart);
		labelFullIRI.setText(entity.getIRI().toString());
		checkIRI();
		
		
		
		// Setting the display name text here does not fire keyReleased, so the ID is not rewritten
		// and displayName keeps its old value until the user types.
		textDisplayName.setText(OWLUtil.getDisplayName(entity, ontology));
		
	}
	
	public void checkIRI() {
		newIRI = entity.getIRI().getNamespace()+textName.getText();
		
		// With buttons shown, an unchanged fragment needs no rename: Set ID is disabled and the
		// existence check is skipped, which leaves doesAlreadyExist as it was.
		if(textName.getText().equals(entity.getIRI().getFragment()) && showButtons) {
			labelFullIRI.setText(newIRI);
			
			if(showButtons) {
				buttonSetID.setEnabled(false);
			}
			
			return;
		}
		else if (showButtons){
			buttonSetID.setEnabled(true);
		}
		
		// The text Thing is rejected like an existing entity; typing Thing shows the error message
		// and disables Set ID.
		doesAlreadyExist = OWLUtil.doesEntityExist( newIRI , ontology) || textName.getText().equals("Thing");
		if(!doesAlreadyExist && !newIRI.equals("Thing")) {
			labelFullIRI.setText(newIRI);
			layout();
			redraw();
			return;
		}
		else {
			labelFullIRI.setText("Entity does already exist! Please change the id!");
			if(showButtons) {
				buttonSetID.setEnabled(false);
			}
		}
			
		layout();
	}
	
	public String getNewIRI() {
		return newIRI;
	}
	
	public String getDisplayName() {
		return displayName;
	}


	public void setText(String newText) {
		if(newText != null) {
			this.textName.setText(newText);
		}
	}
	
	/**
	 * Reflects the last checkIRI call that reached the existence check.
	 */
	public boolean nameIsValid() {
		return !doesAlreadyExist;
	}
	
	public boolean setFocus() {
		// Selecting all first lets typed input replace the whole ID.
		textName.selectAll();
		return textName.setFocus();
	}


	/**
	 * After either Set button writes its change, this viewer is refreshed; if none is set, nothing
	 * is refreshed.
	 */
	public void setTree(TreeViewer viewer) {
		this.viewer = viewer;
		
	}
}
