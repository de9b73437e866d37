/*
 * Combines a case-insensitive name filter field with a type tree that can optionally show
 * checkboxes. In checkbox mode, checked types and features are recorded in checkedItems. A type is
 * stored as itself, and a feature is stored as a [type, feature] list key. Those entries are used
 * to re-check items after the filter rebuilds the tree or a type is expanded. getSelectedElements
 * turns the entries into a map from each checked type to its checked features, and setTypeSystem
 * supplies the tree's input.
 */
package de.daltalia.mk.kall.athen.luceneView.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class TypeBrowserWidget extends Composite {

	private TreeViewer viewer;

	private ViewerFilter typeNameFilter;

	/**
	 * Current filter text; the empty string matches every type because contains("") is always
	 * true.
	 */
	private String typeNamePart = "";

	/**
	 * Keeps check state apart from the TreeItems, so it can be reapplied to items the viewer
	 * rebuilds on refresh or expansion.
	 */
	private Set<Object> checkedItems = new HashSet<Object>();

	public TypeBrowserWidget(Composite parent, boolean displayCheckboxes) {
		super(parent, SWT.BORDER);

		createControls(displayCheckboxes);
	}

	public void createControls(boolean displayCheckboxes) {

		setLayout(new GridLayout(2, false));

		Label lbFilter = new Label(this, SWT.NONE);
		lbFilter.setText("Filter by Name:");

		Text tfFilter = new Text(this, SWT.NONE);
		tfFilter.setMessage("Enter Name to filter by");
		GridData gdTfFilter = new GridData(GridData.FILL_HORIZONTAL);
		gdTfFilter.horizontalSpan = 1;
		gdTfFilter.grabExcessHorizontalSpace = true;
		tfFilter.setLayoutData(gdTfFilter);
		tfFilter.addModifyListener(e -> {
			typeNamePart = tfFilter.getText();
			// refresh(false) rebuilds the structure under the new filter without relabeling
			// existing items. Items that reappear are new and unchecked, so the stored state is
			// reapplied next.
			viewer.refresh(false);

			TreeItem[] items = viewer.getTree().getItems();

			// Only top-level type items are restored here; feature checks are restored when their
			// type is expanded.
			checkStatus(items, 0, items.length);
		});

		// Check listeners exist only in checkbox mode, so otherwise checkedItems stays empty and
		// getSelectedElements returns an empty map.
		if (displayCheckboxes) {
			viewer = new CheckboxTreeViewer(this, SWT.H_SCROLL | SWT.V_SCROLL);

			createTreeListener();
			createCheckListener();
		}
		else {
			viewer = new TreeViewer(this, SWT.H_SCROLL | SWT.V_SCROLL);
		}

		GridData gdViewer = new GridData(GridData.FILL_BOTH);
		gdViewer.heightHint = 300;
		gdViewer.horizontalSpan = 2;
		viewer.getTree().setLayoutData(gdViewer);

		viewer.setContentProvider(new TypeBrowserContentProvider());
		viewer.setLabelProvider(new TypeBrowserLabelProvider());

		createTypeNameFilter();
		viewer.addFilter(typeNameFilter);

		viewer.setComparator(new ViewerComparator());
		viewer.getTree().setSortDirection(SWT.UP);
	}

	private void createTypeNameFilter() {

		typeNameFilter = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {

				if (element instanceof Type) {
					// Only types are tested, and features always pass, so a matching type keeps
					// all its features visible. For example, "tok" matches de.x.Token but not
					// de.x.Sentence.
					if (!((Type)element).getName().toLowerCase().contains(typeNamePart.toLowerCase()))
						return false;
				}
				return true;
			}
		};
	}

	/**
	 * Restores checked status of children when an item is expanded
	 */
	private void createTreeListener() {

		viewer.addTreeListener(new ITreeViewerListener() {

			@Override
			public void treeExpanded(TreeExpansionEvent event) {

				Object element = event.getElement();

				checkStatusOfChildren(element);
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
			}
		});
	}

	/**
	 * Listens to selection changes to store checked Elements in a Set
	 */
	private void createCheckListener() {
		viewer.getTree().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Reacts only to checkbox toggles, not to plain row selection.
				if (e.item instanceof TreeItem && e.detail == SWT.CHECK) {
					TreeItem item = (TreeItem) e.item;

					// Unchecking a type unchecks its loaded child items and forgets their feature
					// keys, so no feature stays recorded under an unchecked type.
					if (item.getData() instanceof Type && item.getChecked() == false) {
						for (TreeItem child : item.getItems()) {
							child.setChecked(item.getChecked());
							checkedItems.remove(featureKey(item.getData(), child.getData()));
						}
					}
					else if (item.getData() instanceof Feature && item.getChecked() == true) {
						// Checking a feature forces its parent type checked and recorded, because
						// getSelectedElements reports features only under recorded types.
						item.getParentItem().setChecked(true);
						checkedItems.add(item.getParentItem().getData());
					}

					// A feature's key is built from its parent item's type, so the same feature
					// listed under two types is recorded separately for each.
					Object key = item.getData() instanceof Feature
							? featureKey(item.getParentItem().getData(), item.getData()) : item.getData();
					if (item.getChecked())
						checkedItems.add(key);
					else
						checkedItems.remove(key);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	private void checkStatus(TreeItem[] items, int start, int stop) {

		// Clamps the range to the array bounds, so arguments outside it are tolerated.
		if (start < 0)
			start = 0;
		if (stop > items.length)
			stop = items.length;

		for (int i = start; i < stop; i++) {
			if (checkedItems.contains(items[i].getData())) {
				TreeItem item = items[i];
				item.setChecked(true);
			}
		}
	}

	private void checkStatusOfChildren(Object element) {
		TreeItem item = null;

		for (TreeItem ti : viewer.getTree().getItems()) {
			// Only root items are searched, which suffices because types are always roots in this
			// tree.
			if (element.equals(ti.getData())) {
				item = ti;
				break;
			}
		}

		// Children of an unchecked type are left alone, since unchecking it already removed their
		// keys.
		if (item == null || item.getChecked() == false)
			return;

		for (TreeItem child : item.getItems()) {
			if (checkedItems.contains(featureKey(item.getData(), child.getData()))) {
				child.setChecked(true);
			}
		}
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public void setTypeSystem(TypeSystem system) {
		viewer.setInput(system);
	}

	public Map<Type,List<Feature>> getSelectedElements() {

		Map<Type, List<Feature>> map = new HashMap<>();

		for (Object obj : checkedItems) {
			// Feature keys are lists and are skipped here. Each recorded type becomes a map key
			// even when none of its features is checked, giving an empty list.
			if (!(obj instanceof Type))
				continue;

			Type type = (Type) obj;
			List<Feature> features = collectSelectedFeatures(type);

			map.put(type, features);
		}

		return map;
	}

	private List<Feature> collectSelectedFeatures(Type type) {

		List<Feature> list = new ArrayList<Feature>();

		for (Feature feat : type.getFeatures()) {
			if (this.checkedItems.contains(featureKey(type, feat)))
				list.add(feat);
		}

		return list;
	}

	private static Object featureKey(Object type, Object feature) {
		// List equality compares elements, so two keys built from the same type and feature are
		// equal and match in the HashSet.
		return Arrays.asList(type, feature);
	}
}
