/*
 * Lets the user pick which of several annotations is the domain and which is the range of a binary
 * relation. A row with one button per entity assigns the clicked entity to range and domain in
 * turn, and a swap button exchanges the two choices. Both actions relabel the domain and range
 * buttons. The dialog opens modeless without blocking, so callers read getDomain and getRange
 * after the user acts.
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

public class BinaryRelationManyEntitiesSelectionDialog extends Dialog {

	/**
	 * Key under which each entity button stores its annotation, read back by that button's
	 * selection listener.
	 */
	private static final String BUTTON_DATA_ANNOTATION_FS = "ANNOTATION_FS";
	/**
	 * Which side the next entity click replaces: false means range and true means domain. It
	 * starts false and flips after each click.
	 */
	private boolean exchangeDomain;
	private Button buttonDomain;
	private Button buttonRange;
	private Button buttonSwap;
	private Label labelDomain;
	private Label labelRange;
	private AnnotationFS domainAnno;
	private AnnotationFS rangeAnno;
	private AnnotationFS[] entities;

	/**
	 * We expect the first entity to be the domain and the second entity to be the range
	 * 
	 * @param parentShell
	 * @param entities
	 */
	public BinaryRelationManyEntitiesSelectionDialog(Shell parentShell, AnnotationFS... entities) {
		super(parentShell);

		// With fewer than two entities, domain and range stay null.
		if (entities.length >= 2) {
			this.domainAnno = entities[0];
			this.rangeAnno = entities[1];
		}
		this.entities = entities;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Choose Domain and Range");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, true));
		Composite subComp1 = new Composite(parent, SWT.NONE);
		// One grid column per entity puts all entity buttons in a single row.
		subComp1.setLayout(new GridLayout(this.entities.length, false));
		for(AnnotationFS entity : this.entities) {
			Button buttonEnt = new Button(subComp1, SWT.PUSH);
			buttonEnt.setText(entity.getCoveredText());
			buttonEnt.setData(BUTTON_DATA_ANNOTATION_FS, entity);
			buttonEnt.addSelectionListener(new SelectionAdapter() {
				@Override 
				public void widgetSelected(SelectionEvent e) {
					updateSelection((AnnotationFS)buttonEnt.getData(BUTTON_DATA_ANNOTATION_FS));
				}
			});
		}
		Composite subComp = new Composite(parent, SWT.NONE);
		subComp.setLayout(new GridLayout(3, true));
		labelDomain = new Label(subComp, SWT.NONE);
		labelDomain.setText("Domain(from):");
		// Invisible placeholder fills the middle column so the labels sit above the domain and
		// range buttons, with swap between them.
		Label labelDummy = new Label(subComp, SWT.NONE);
		labelDummy.setVisible(false);
		labelRange = new Label(subComp, SWT.NONE);
		labelRange.setText("Range(to):");
		
		ISharedImages images = JavaUI.getSharedImages();
		Image image = images.getImage("org.eclipse.jdt.ui.int_obj.gif");

		buttonDomain = new Button(subComp, SWT.FLAT);
		buttonDomain.setText(this.entities[0].getCoveredText());
		buttonDomain.setImage(image);
		buttonSwap = new Button(subComp, SWT.PUSH);
		buttonSwap.setText("swap");
		buttonSwap.setImage(ApplicationUtil.createImage("icons/synchronize.png"));
		// Exchanges the two current choices and relabels both buttons; pressing it twice restores
		// the earlier assignment.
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
		buttonRange.setText(this.entities[1].getCoveredText());
		buttonRange.setImage(image);
		
		return parent;
	}


	@Override
	protected void setShellStyle(int newShellStyle) {
		// Ignores the requested style and always makes the shell modeless; with
		// setBlockOnOpen(false), open returns at once instead of waiting for the dialog to close.
		super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.RESIZE | SWT.TITLE);
		setBlockOnOpen(false);
	}

	public AnnotationFS getDomain() {
		return domainAnno;
	}

	public AnnotationFS getRange() {
		return rangeAnno;
	}
	
	/**
	 * Clicks alternate sides, starting with range: clicking entities A, B and C in turn sets range
	 * to A, domain to B, then range to C, leaving domain B and range C.
	 */
	private void updateSelection(AnnotationFS data) {
		if(exchangeDomain) {
			domainAnno = data;
			buttonDomain.setText(data.getCoveredText());
			exchangeDomain = !exchangeDomain;
		} else {
			rangeAnno = data;
			buttonRange.setText(data.getCoveredText());
			exchangeDomain = !exchangeDomain;

		}
	}
}
