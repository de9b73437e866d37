/*
 * Lets the user decide which of two given annotations is the domain and which is the range of a
 * binary relation. The first entity starts as domain and the second as range. The swap button
 * exchanges them and relabels the domain and range buttons. The dialog opens modeless without
 * blocking, so callers read getDomain and getRange after the user acts.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;

public class BinaryRelationTwoEntitiesSelectionDialog extends Dialog {

	private OWLObjectProperty property;
	private OWLOntology ontology;
	/**
	 * The entities as passed in, used only for the initial button labels; domainAnno and rangeAnno
	 * carry the current choice after swaps.
	 */
	private AnnotationFS firstEntity;
	private AnnotationFS secondEntity;
	private Button buttonDomain;
	private Button buttonRange;
	private Button buttonSwap;
	private Label labelDomain;
	private Label labelRange;
	private AnnotationFS domainAnno;
	private AnnotationFS rangeAnno;

	/**
	 * We expect the firstEntity to be the domain and the secondEntity to be
	 * the range
	 * 
	 * @param parentShell
	 * @param property
	 * @param ontology
	 * @param firstEntity
	 * @param secondEntity
	 */
	public BinaryRelationTwoEntitiesSelectionDialog(Shell parentShell, OWLObjectProperty property,
			OWLOntology ontology, AnnotationFS firstEntity, AnnotationFS secondEntity) {
		super(parentShell);

		this.property = property;
		this.ontology = ontology;
		this.firstEntity = firstEntity;
		this.secondEntity = secondEntity;
		// Starts in the order passed in; only the swap button changes it.
		this.domainAnno = firstEntity;
		this.rangeAnno = secondEntity;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Choose Domain and Range");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, true));
		Composite subComp = new Composite(parent, SWT.NONE);
		subComp.setLayout(new GridLayout(3, true));
		labelDomain = new Label(subComp, SWT.NONE);
		labelDomain.setText("Domain(from):");
		// Invisible placeholder occupies the middle grid column so each label stands above its
		// button, with swap centred below the empty cell.
		Label labelDummy = new Label(subComp, SWT.NONE);
		labelDummy.setVisible(false);
		labelRange = new Label(subComp, SWT.NONE);
		labelRange.setText("Range(to):");
		
		ISharedImages images = JavaUI.getSharedImages();
		Image image = images.getImage("org.eclipse.jdt.ui.int_obj.gif");

		buttonDomain = new Button(subComp, SWT.FLAT);
		buttonDomain.setText(this.firstEntity.getCoveredText());
		buttonDomain.setImage(image);
		buttonSwap = new Button(subComp, SWT.PUSH);
		buttonSwap.setText("swap");
		buttonSwap.setImage(ApplicationUtil.createImage("icons/synchronize.png"));
		// Exchanges domain and range and relabels both buttons from the new fields, so the labels
		// always match what getDomain and getRange return; a second press restores the original
		// order.
		buttonSwap.addSelectionListener(new SelectionAdapter() {
			@Override 
			public void widgetSelected(SelectionEvent e) {
				AnnotationFS temp = domainAnno;
				domainAnno = rangeAnno;
				rangeAnno = temp;
				buttonDomain.setText(domainAnno.getCoveredText());
				buttonRange.setText(rangeAnno.getCoveredText());
			}
		});
		buttonRange = new Button(subComp, SWT.PUSH);
		buttonRange.setText(this.secondEntity.getCoveredText());
		buttonRange.setImage(image);
		
		return parent;
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// Ignores the requested style and always builds a modeless shell; with
		// setBlockOnOpen(false), open returns immediately instead of waiting for close.
		super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.RESIZE | SWT.TITLE);
		setBlockOnOpen(false);
	}

	/**
	 * Returns the annotation currently shown on the domain button, reflecting any swaps made so
	 * far.
	 */
	public AnnotationFS getDomain() {
		return domainAnno;
	}

	public AnnotationFS getRange() {
		return rangeAnno;
	}
}
