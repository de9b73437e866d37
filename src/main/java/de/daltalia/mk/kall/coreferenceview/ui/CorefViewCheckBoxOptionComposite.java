/*
 * Holds two checkboxes in two equal-width columns and passes each box's new checked state to the
 * CorefView part when the user toggles it. setInput must be called first, since it creates the
 * boxes and attaches the handlers.
 */
package de.daltalia.mk.kall.coreferenceview.ui;

import de.daltalia.mk.kall.coreferenceview.part.CorefView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CorefViewCheckBoxOptionComposite extends Composite {

	private CorefView part;

	private Button buttonShowJustCore;
	private Button buttonJumpToNext;

	public CorefViewCheckBoxOptionComposite(Composite parent, int style) {
		super(parent, style);
	}

	public void setInput(CorefView part) {
		this.part = part;
		initLayout();
		initHandler();
	}
	
	private void initLayout() {
		setLayout(new GridLayout(2, true));

		this.buttonShowJustCore = new Button(this, SWT.CHECK);
		this.buttonShowJustCore.setText("Draw just Core");
		
		this.buttonJumpToNext = new Button(this, SWT.CHECK);
		this.buttonJumpToNext.setText("Jump to next?");
		this.buttonJumpToNext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Setting the selection in code sends no selection event, so the part is not told of this
		// initial checked state here.
		this.buttonJumpToNext.setSelection(true);
	}
	
	private void initHandler() {
		this.buttonShowJustCore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checkbox's state after the click is passed on, so the part receives true
				// when the box becomes checked.
				CorefViewCheckBoxOptionComposite.this.part.toggleJustCoreVisibility(CorefViewCheckBoxOptionComposite.this.buttonShowJustCore.getSelection());
			}
		});
		this.buttonJumpToNext.addListener(SWT.Selection, e -> {
			this.part.toggleJumpToNext(this.buttonJumpToNext.getSelection());
		});
	}
	
}
