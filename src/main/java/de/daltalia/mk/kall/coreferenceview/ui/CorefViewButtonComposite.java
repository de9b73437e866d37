/*
 * A bar of eight push buttons in a three-column grid, each forwarding its click to one action
 * method of the CorefView part. setInput must be called once after construction: it stores the
 * part, creates the buttons, then attaches listeners, which need the buttons to exist. The rows
 * are New, Is and Delete Entity; Add Relation, a hidden placeholder and Remove Relation; then
 * Preprocess, Delete Handled and Show social network.
 */
package de.daltalia.mk.kall.coreferenceview.ui;

import de.daltalia.mk.kall.coreferenceview.part.CorefView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CorefViewButtonComposite extends Composite {

	private Button buttonNewEntity;
	private Button buttonIsEntity;
	private Button buttonNoEntity;
	private Button buttonAddRelation;
	private Button buttonRemoveRelation;
	private Button buttonPreprocess;
	private Button buttonDeleteHandled;
	private Button buttonShowSocialNetwork;
	
	/**
	 * Target of all button actions; set only through setInput.
	 */
	private CorefView part;

	public CorefViewButtonComposite(Composite parent, int style) {
		super(parent, style);
	}

	public void setInput(CorefView part) {
		this.part = part;
		initLayout();
		initEventHandler();
	}

	private void initLayout() {
		setLayout(new GridLayout(3, false));

		this.buttonNewEntity = new Button(this, SWT.PUSH);
		this.buttonNewEntity.setText("New Entity");
		
		this.buttonIsEntity = new Button(this, SWT.PUSH);
		this.buttonIsEntity.setText("Is Entity");

		this.buttonNoEntity = new Button(this, SWT.PUSH);
		this.buttonNoEntity.setText("Delete Entity");

		this.buttonAddRelation = new Button(this, SWT.PUSH);
		this.buttonAddRelation.setText("Add Relation");

		// invisible placeholder to fill the grid cell
		Label l = new Label(this, SWT.NONE);
		// Hiding does not remove it from the grid, so it still takes the middle cell of the second
		// row.
		l.setVisible(false);
		
		this.buttonRemoveRelation = new Button(this, SWT.PUSH);
		this.buttonRemoveRelation.setText("Remove Relation");

		this.buttonPreprocess = new Button(this, SWT.PUSH);
		this.buttonPreprocess.setText("Preprocess");
		
		this.buttonDeleteHandled = new Button(this, SWT.PUSH);
		this.buttonDeleteHandled.setText("Delete Handled");
		
		this.buttonShowSocialNetwork = new Button(this, SWT.PUSH);
		this.buttonShowSocialNetwork.setText("Show social network");
	}
	
	private void initEventHandler() {
		
		// Each listener reads part when clicked, so it calls the part passed to setInput.
		this.buttonNewEntity.addListener(SWT.Selection, e -> {
			this.part.createNewEntity();
		});
		
		this.buttonIsEntity.addListener(SWT.Selection, e -> {
			this.part.entityAccepted();
		});
		
		this.buttonNoEntity.addListener(SWT.Selection, e -> {
			this.part.deleteEntity();
		});
		
		this.buttonAddRelation.addListener(SWT.Selection, e -> {
			this.part.addRelation();
		});
		this.buttonRemoveRelation.addListener(SWT.Selection, e -> {
			this.part.deleteRelation();
		});
		
		this.buttonPreprocess.addListener(SWT.Selection, e -> {
			this.part.preprocess();
		});
		
		this.buttonDeleteHandled.addListener(SWT.Selection, e -> {
			this.part.deleteAllHandled();
		});
		this.buttonShowSocialNetwork.addListener(SWT.Selection, e -> {
			this.part.showSocialNetwork();
		});
		
	}
}
