/*
 * Reads the editor's style structure twice: once to fill a check list sorted by layer and then
 * short name, and once in okPressed to compare each row's check with the current visibility. Only
 * types whose check differs are passed to changeVisibility, so untouched rows cause no calls. The
 * selected type is tracked apart from the checks and stays readable after the dialog closes.
 */
package de.daltalia.mk.kall.athen.part.editor.dialog;

import de.daltalia.mk.athen.textwidget.struct.TypeStyleDataStructure;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.uima.cas.Type;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the editor's annotation types (by layer) with their visibility. The user picks a type
 * (getSelectedType) and may switch types visible or invisible; OK applies the visibility.
 */
public class AnnotationStyleEditingDialog extends Dialog {

	private final AnnotationEditorWidget editor;

	private CheckboxTableViewer viewer;

	/**
	 * The type of the last selected row; stays null if no row is selected.
	 */
	private Type selectedType;

	public AnnotationStyleEditingDialog(Shell parentShell, AnnotationEditorWidget editor) {
		super(parentShell);
		this.editor = editor;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Annotation Types");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		viewer = CheckboxTableViewer.newCheckList(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 300;
		gd.widthHint = 350;
		viewer.getTable().setLayoutData(gd);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				TypeStyleDataStructure ds = (TypeStyleDataStructure) element;
				return ds.getAnnotationType().getShortName() + " [" + ds.getLayer() + "]";
			}
		});
		// The list is sorted in place below; e.g. Token [2], Sentence [1] and Chunk [1] end up as
		// Chunk [1], Sentence [1], Token [2].
		List<TypeStyleDataStructure> styles = editor.getStyleStruct().getStylesFromLowestLayerToHighest();
		// within a layer by name
		styles.sort(Comparator.comparingInt(TypeStyleDataStructure::getLayer)
				.thenComparing(ds -> ds.getAnnotationType().getShortName()));
		viewer.setInput(styles);
		Set<Type> visible = editor.getStyleStruct().getVisibleTypes();
		for (TypeStyleDataStructure ds : styles)
			viewer.setChecked(ds, visible.contains(ds.getAnnotationType()));
		// Selecting a row only records its type; visibility comes from the check boxes alone.
		viewer.addSelectionChangedListener(e -> {
			Object first = ((IStructuredSelection) e.getSelection()).getFirstElement();
			selectedType = first == null ? null : ((TypeStyleDataStructure) first).getAnnotationType();
		});
		// Double click confirms like OK, applying the current checks and closing the dialog.
		viewer.addDoubleClickListener(e -> okPressed());
		return area;
	}

	@Override
	protected void okPressed() {
		Set<Type> visible = editor.getStyleStruct().getVisibleTypes();
		// Walks the sorted input list, so every listed type is compared with the visibility set.
		for (Object o : (List<?>) viewer.getInput()) {
			Type t = ((TypeStyleDataStructure) o).getAnnotationType();
			boolean checked = viewer.getChecked(o);
			if (checked != visible.contains(t))
				editor.changeVisibility(t, checked);
		}
		// Closes with OK only after the visibility is applied; Cancel never reaches this method,
		// so it changes nothing.
		super.okPressed();
	}

	/** @return the type chosen, or null */
	public Type getSelectedType() {
		return selectedType;
	}
}
