/*
 * Edits the relation annotation of an AttributeStruct. setInput disposes the old children,
 * rebuilds the entity buttons, the From/To slot labels and the label text field, and writes
 * default From and To values. Button clicks go to setEntity, which writes the next slot and flips
 * the toggle. updateSlots then reads both features back into the slot labels. setEntity and
 * updateSlots read struct and the slot labels, so they need a prior setInput with a non-null
 * struct.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Fills the relation of an {@link AttributeStruct}: one button per entity in the selection; clicks
 * alternate between the From and the To slot (From first), and the Label field is the relation's
 * label. Every change is written onto the relation at once. From starts as the first entity and To
 * as the last.
 */
public class RelationCreationComposite extends Composite {

	private final Feature fromFeature;
	private final Feature toFeature;
	private final Feature labelFeature;
	private AttributeStruct struct;
	private Label labelFrom;
	private Label labelTo;
	/**
	 * Reset to true on each setInput, so after a rebuild the first click always lands in From.
	 */
	private boolean nextIsFrom = true;

	public RelationCreationComposite(Composite parent, int style, Feature from, Feature to, Feature label) {
		super(parent, style);
		this.fromFeature = from;
		this.toFeature = to;
		this.labelFeature = label;
		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public void setInput(AttributeStruct struct) {
		this.struct = struct;
		for (org.eclipse.swt.widgets.Control c : getChildren())
			c.dispose();
		nextIsFrom = true;
		// With no struct only a hint is shown and no buttons are built, so no click can reach
		// setEntity.
		if (struct == null) {
			new Label(this, SWT.NONE).setText("Select the text of the relation in the editor first.");
			layout();
			return;
		}
		AnnotationFS relation = struct.getRelationAnno();
		List<AnnotationFS> entities = struct.getCoveredEntities();

		Composite compEntities = new Composite(this, SWT.NONE);
		// One column per entity puts all buttons in one row, e.g. three entities give three
		// columns. Math.max keeps one column when the list is empty.
		compEntities.setLayout(new GridLayout(Math.max(1, entities.size()), false));
		for (AnnotationFS entity : entities) {
			Button button = new Button(compEntities, SWT.PUSH);
			button.setText(describe(entity));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setEntity(entity);
				}
			});
		}

		Composite compRelation = new Composite(this, SWT.NONE);
		compRelation.setLayout(new GridLayout(2, false));
		compRelation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(compRelation, SWT.NONE).setText("From:");
		labelFrom = new Label(compRelation, SWT.NONE);
		labelFrom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(compRelation, SWT.NONE).setText("To:");
		labelTo = new Label(compRelation, SWT.NONE);
		labelTo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(compRelation, SWT.NONE).setText("Label:");
		Text textLabel = new Text(compRelation, SWT.BORDER);
		textLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String label = relation.getFeatureValueAsString(labelFeature);
		textLabel.setText(label == null ? "" : label);
		textLabel.addModifyListener(e -> relation.setFeatureValueFromString(labelFeature, textLabel.getText()));

		// These defaults overwrite the relation's earlier From and To each time the input is set.
		// With one entity both slots get that entity; with none the features stay unchanged.
		if (!entities.isEmpty()) {
			relation.setFeatureValue(fromFeature, entities.get(0));
			relation.setFeatureValue(toFeature, entities.get(entities.size() - 1));
		}
		updateSlots();
		layout(true, true);
	}

	/** Puts the entity into the next slot: From, then To, then From again. */
	public void setEntity(AnnotationFS entity) {
		struct.getRelationAnno().setFeatureValue(nextIsFrom ? fromFeature : toFeature, entity);
		nextIsFrom = !nextIsFrom;
		updateSlots();
	}

	private void updateSlots() {
		AnnotationFS relation = struct.getRelationAnno();
		// The casts assume both features hold annotations. An unset feature gives null, which
		// describe shows as "-".
		labelFrom.setText(describe((AnnotationFS) relation.getFeatureValue(fromFeature)));
		labelTo.setText(describe((AnnotationFS) relation.getFeatureValue(toFeature)));
		labelFrom.getParent().layout();
	}

	private static String describe(AnnotationFS entity) {
		if (entity == null)
			return "-";
		// The feature is looked up on the entity's own type, so a type without "Category" shows
		// only the covered text, e.g. "fever" rather than "fever [Symptom]".
		Feature category = entity.getType().getFeatureByBaseName("Category");
		String cat = category == null ? null : entity.getFeatureValueAsString(category);
		return entity.getCoveredText() + (cat == null ? "" : " [" + cat + "]");
	}
}
