/*
 * Stacks the button bar, the checkbox row and the entity table in a single column, handing the
 * same CorefView part to each. setInput must run before refresh, because the child composites
 * exist only after initLayout. refresh passes new annotation lists straight to the table.
 */
package de.daltalia.mk.kall.coreferenceview.ui;

import de.daltalia.mk.kall.coreferenceview.part.CorefView;

import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CorefViewComposite extends Composite {

	private CorefView part;

	private CorefViewButtonComposite corefViewButtonComposite;
	private CorefViewCheckBoxOptionComposite corefViewCheckboxComposite;
	private CorefViewTableComposite corefViewTableComposite;

	public CorefViewComposite(Composite parent, int style) {
		super(parent, style);
	}

	public void setInput(CorefView part) {
		this.part = part;
		initLayout();
	}

	private void initLayout() {
		
		setLayout(new GridLayout(1, true));

		this.corefViewButtonComposite = new CorefViewButtonComposite(this, SWT.BORDER);
		// Each child gets the part right after creation, which builds its widgets and wires its
		// handlers.
		this.corefViewButtonComposite.setInput(this.part);

		this.corefViewCheckboxComposite = new CorefViewCheckBoxOptionComposite(this, SWT.NONE);
		this.corefViewCheckboxComposite.setInput(this.part);
		
		this.corefViewTableComposite = new CorefViewTableComposite(this, SWT.BORDER);
		this.corefViewTableComposite.setInput(this.part);

		// Only the table fills the leftover space; the bars above keep their preferred size.
		GridData gd = new GridData(GridData.FILL_BOTH);
		this.corefViewTableComposite.setLayoutData(gd);
		
	}

	
	public void refresh(List<AnnotationFS> annoList, List<AnnotationFS> overrides) {
		this.corefViewTableComposite.refresh(annoList, overrides);
	}

}
