/*
 * Shows a read-only summary of an index configuration. Two label rows name the configured token
 * type and document-part type by their short names. Below them, a type browser without checkboxes
 * lists only the types and features that the configuration selects. The constructor sets the
 * parent's layout and then builds every control at once, so createControls expects a composite
 * that has no children yet.
 */
package de.daltalia.mk.kall.athen.luceneView.widget;

import de.daltalia.mk.kall.lucene.IndexTypeConfiguration;

import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class IndexTypeConfigView extends Composite {

	public IndexTypeConfigView(Composite parent, int style, TypeSystem ts, IndexTypeConfiguration config) {
		super(parent, style);

		// Replaces whatever layout the parent had with a single-column grid.
		parent.setLayout(new GridLayout());

		createControls(ts, config);
	}

	public void createControls(TypeSystem ts, IndexTypeConfiguration config) {

		// Setting Layout manager
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 7;
		this.setLayout(layout);

		// Label for Token Type
		Label lbToken = new Label(this, SWT.SHADOW_IN);
		lbToken.setText("Token Type:");
		GridData data = new GridData();
		data.horizontalIndent = 5;
		lbToken.setLayoutData(data);

		// Label for selected token type name
		Label lbTokenName = new Label(this, SWT.SHADOW_IN);
		// getTokenType must return non-null here, or construction fails before the remaining
		// controls are added.
		lbTokenName.setText(config.getTokenType().getShortName());

		// Label for DocumentPart Type
		Label lbDocpart = new Label(this, SWT.SHADOW_IN);
		lbDocpart.setText("DocumentPart Type:");
		GridData data1 = new GridData();
		data1.horizontalIndent = 5;
		lbDocpart.setLayoutData(data1);

		// Label for selected DocumentPart type name
		Label lbDocpartName = new Label(this, SWT.SHADOW_IN);
		lbDocpartName.setText(config.getDocumentPartType().getShortName());

		// TypeBrowserWidget to browse selected Types and Features
		TypeBrowserWidget widget = new TypeBrowserWidget(this, false);

		widget.setTypeSystem(ts);

		GridData data2 = new GridData(GridData.FILL_BOTH);
		// Spanning both columns places the browser below the two label rows at full width.
		data2.horizontalSpan = 2;
		widget.setLayoutData(data2);

		widget.getViewer().expandAll();

		// set Filter for TypeBrowserWidget to display only selected Types and
		// Features
		widget.getViewer().addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// The configuration is read again on every call, so each refresh consults
				// getTypesAndFeatures afresh.
				Map<Type, List<Feature>> map = config.getTypesAndFeatures();

				if (element instanceof Type)
					return map.keySet().contains(element);
				if (map.keySet().contains(parentElement) && map.get(parentElement).contains(element))
					return true;

				return false;
			}
		});

		// Label to inform user to use short names in Query
		Label lbNote = new Label(this, SWT.WRAP);
		lbNote.setText("Note: Use the types' short name for queries (the part after the last '.').");
		GridData data3 = new GridData(GridData.FILL_HORIZONTAL);
		data3.horizontalSpan = 2;
		lbNote.setLayoutData(data3);
	}
}
