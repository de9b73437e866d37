/*
 * Lets the user map each object of a left collection onto at most one object of a right collection
 * by choosing it in a combo box. Until setInput is called the widget is only an empty two-column
 * grid. Each setInput call disposes the previous rows and builds one row per left object: a label
 * and a read-only combo. The combo lists a blank entry followed by the right objects. A selection
 * edits the caller's mapping collection in place and then notifies every registered listener.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Widget allowing the definition of a one-way mapping of the elements of one set onto another potentially overlapping set.
 */
public class MappingWidget<C> extends Composite {

	/**
	 * The key under which the mapped object is stored in the combo elements
	 */
	private static final String KEY_LEFT_OBJECT = "left mapping object";

	/**
	 * Rows created by the last setInput call, kept so the next call can dispose them; label and
	 * combo come in pairs.
	 */
	private Map<Label, ComboViewer> controls;

	/**
	 * Blank first entry in every combo. The label provider and the selection listener recognise it
	 * by identity (==), not by equals.
	 */
	private String dummyDeselection = "";

	/**
	 * A HashSet, so a listener added twice is stored and notified only once.
	 */
	private Collection<Listener> mappingChangedListeners;

	public MappingWidget(Composite parent, int style) {
		super(parent, style);
		controls = new HashMap<>();
		mappingChangedListeners = new HashSet<>();
		createControl();
	}

	private void createControl() {
		setLayout(new GridLayout(2, true));
	}

	/**
	 * Sets the new input for the view.
	 */
	public void setInput(final Collection<C> leftObjects, final Collection<C> rightObjects, final ILabelProvider labelProvider, final Collection<Pair<C, C>> mapping) {
		// Old rows must be disposed first, or they would stay in the grid ahead of the new ones.
		controls.forEach((label, combo) -> {
			label.dispose();
			combo.getControl().dispose();
		});
		controls.clear();

		// Shows the blank entry as empty text and lets the caller's provider label every right
		// object.
		ILabelProvider extendedLabelProvider = new LabelProvider() {
			@Override
			public String getText(Object obj) {
				if (obj == dummyDeselection) {
					return "";
				} else {
					return labelProvider.getText(obj);
				}
			}
		};
		// One list is shared as input by all combos. The blank entry sits first, so it is the top
		// choice in each drop-down.
		final ArrayList<Object> list = new ArrayList<>();
		list.add(dummyDeselection);
		list.addAll(rightObjects);
		// A single listener serves every combo. It finds the row's left object through the data
		// stored under KEY_LEFT_OBJECT.
		ISelectionChangedListener listener = ev -> {
			if (ev.getSelection() instanceof IStructuredSelection && ev.getSource() instanceof ComboViewer) {
				IStructuredSelection selection = (IStructuredSelection) ev.getSelection();
				// Picking the blank entry resets the combo to an empty selection, which fires this
				// listener again. Returning here keeps that second event from touching the mapping
				// or notifying anyone.
				if (selection.isEmpty()) {
					return;
				}

				ComboViewer source = (ComboViewer) ev.getSource();
				Object leftObject = source.getData(KEY_LEFT_OBJECT);

				// delete the previous entry from the mapping and update mapping as appropriate
				Optional<Pair<C, C>> optional = mapping.stream().filter(pair -> pair.getFirstElement().equals(leftObject)).findFirst();
				// Only the first pair whose left element equals the row's object is removed, so
				// each row ends with at most the one pair added below.
				optional.ifPresent(pair -> mapping.remove(pair));

				// Picking the blank entry leaves the row unmapped and clears the combo. For
				// example, with (a, x) in the mapping, choosing blank in row a removes that pair
				// and adds nothing.
				if (selection.getFirstElement() == dummyDeselection) {
					source.setSelection(StructuredSelection.EMPTY);
				} else {
					Object element = source.getStructuredSelection().getFirstElement();
					mapping.add(new Pair<C, C>((C) leftObject, (C) element));
				}
				// Listeners get a null event, so they must not read it.
				mappingChangedListeners.forEach(mcl -> mcl.handleEvent(null));
			}
		};
		// Rows appear in the iteration order of leftObjects. Labels use the caller's provider
		// directly, because they never show the blank entry.
		for (C obj : leftObjects) {
			Label label = new Label(this, SWT.NONE);
			label.setText(labelProvider.getText(obj));
			label.setData(obj);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			ComboViewer combo = new ComboViewer(this, SWT.DROP_DOWN | SWT.READ_ONLY);
			combo.setContentProvider(ArrayContentProvider.getInstance());
			combo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			combo.setData(KEY_LEFT_OBJECT, obj);
			combo.setLabelProvider(extendedLabelProvider);
			combo.setInput(list);
			combo.addSelectionChangedListener(listener);
			controls.put(label, combo);
		}
		// Lays out the new children; without this, rows added after the first display would not be
		// sized or placed.
		layout();
	}


	public void addMappingChangedListener(Listener listener) {
		mappingChangedListeners.add(listener);
	}

	public void removeMappingChangedListener(Listener listener) {
		mappingChangedListeners.remove(listener);
	}

}
