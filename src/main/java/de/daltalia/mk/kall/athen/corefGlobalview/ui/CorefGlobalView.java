/*
 * Lists the people of the active editor's document, each being the named entities that share one
 * ID value, and lets the user narrow the editor to one person's mentions. initTypes resolves the
 * type and features from the coreference settings through readSettings, then makes that type
 * visible and active in the editor. initLayout builds two buttons and a table whose rows are the
 * CorefGlobalStruct objects from getModel. Annotation events call renewPage, which rebuilds the
 * rows later on the UI thread. The resolved features are handed to CorefGlobalPersonShell and the
 * shell's comparator through the getters.
 */
package de.daltalia.mk.kall.athen.corefGlobalview.ui;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.corefGlobalview.structs.CorefGlobalStruct;
import de.daltalia.mk.kall.athen.corefGlobalview.widgets.CorefGlobalPersonShell;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.coreferenceview.ui.CorefPreferencesDialogue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.event.Event;

/**
 * The global person view: lists the persons (coreference chains: the named entities sharing an
 * ID) of the active editor's document and opens the person editing shell over them. A double
 * click on a person makes the editor show only its mentions; "Show all" shows all again. Types and
 * features are the coreference view's settings (ApplicationPreferences.COREFVIEW_*).
 */
public class CorefGlobalView extends AEditorSubordinateViewPart {

	/** The element id of the part in the application model. */
	public static final String VIEW_ID = "de.daltalia.mk.kall.athen.corefGlobalview.ui.CorefGlobalView";

	/**
	 * Set by resolveTypes; while it is null, initLayout and renewPage skip getModel.
	 */
	private Type neType;
	/**
	 * The only feature resolveTypes requires; the others may stay null when the type has no
	 * feature of the configured name.
	 */
	private Feature idFeature;
	private Feature genderFeature;
	private Feature numerusFeature;
	private Feature nameFeature;
	private Feature coreFeature;
	private Feature neTypeFeature;

	private TableViewer viewer;

	public CorefGlobalView() {
		viewId = VIEW_ID;
		class_this = CorefGlobalView.class;
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		// Kept as overlay, which renewPage uses for its display and disposal check.
		overlay = parent;
		overlay.setLayout(new GridLayout(2, false));
	}

	@Focus
	@Override
	public void onFocus() {
		super.onFocus();
	}

	@PreDestroy
	public void preDestroy() {
		decoupleFromPerspective();
	}

	private static String pref(String key) {
		// Unset keys give the empty string instead of null, so the lookups below never receive a
		// null name.
		return ApplicationUtil.getFromPreferences(key, "");
	}

	/**
	 * Returns true only when the document's type system has the configured type and that type has
	 * the ID feature; each call overwrites all seven fields.
	 */
	private boolean resolveTypes() {
		neType = editor.getCas().getTypeSystem().getType(pref(ApplicationPreferences.COREFVIEW_NE_TYPE));
		if (neType == null)
			return false;
		idFeature = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_ID));
		genderFeature = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_GENDER));
		numerusFeature = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_NUMERUS));
		nameFeature = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_NAME));
		coreFeature = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_CORE));
		neTypeFeature = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_NETYPE));
		return idFeature != null;
	}

	/** Resolves the types, asking for the settings until they name a type of the document with an ID feature. */
	@Override
	public boolean initTypes() {
		// resolveTypes is passed as the check and CorefPreferencesDialogue's constructor as the
		// settings dialog.
		boolean valid = readSettings(this::resolveTypes, CorefPreferencesDialogue::new);
		if (valid) {
			// On success the editor shows annotations of the named-entity type and uses it as its
			// active mode.
			editor.changeVisibility(neType, true);
			editor.setActiveMode(neType);
		}
		return valid;
	}

	@Override
	protected void initLayout(Composite parent) {
		Button open = new Button(parent, SWT.PUSH);
		open.setText("Open person editing shell");
		// Each click builds a new shell, given the event broker and this view.
		open.addListener(SWT.Selection, e -> new CorefGlobalPersonShell(getBroker(), this));
		Button showAll = new Button(parent, SWT.PUSH);
		showAll.setText("Show all");
		// Passing null removes the filter, so every named entity is shown again.
		showAll.addListener(SWT.Selection, e -> showPersons(null));

		viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		viewer.getTable().setLayoutData(data);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Name and ID come from the chain's first mention; String.valueOf shows a missing name
		// value as the text "null".
		column("Name", 120, s -> String.valueOf(s.getAnnos().get(0).getFeatureValueAsString(nameFeature)));
		column("ID", 40, s -> s.getAnnos().get(0).getFeatureValueAsString(idFeature));
		column("Mentions", 60, s -> String.valueOf(s.getAnnos().size()));
		column("Synonyme", 200, CorefGlobalStruct::getSynonyme);
		// Narrows the editor to the double-clicked person's mentions; an empty selection gives
		// null and nothing happens.
		viewer.addDoubleClickListener(e -> {
			CorefGlobalStruct struct = (CorefGlobalStruct) ((IStructuredSelection) e.getSelection()).getFirstElement();
			if (struct != null)
				showPersons(struct.getAnnos());
		});
		// The table is filled here only if the type was already resolved; otherwise it stays empty
		// until a later refresh.
		if (neType != null)
			viewer.setInput(getModel());
	}

	private void column(String title, int width, java.util.function.Function<CorefGlobalStruct, String> text) {
		TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
		col.getColumn().setText(title);
		col.getColumn().setWidth(width);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((CorefGlobalStruct) element);
			}
		});
	}

	/** Refreshes the list of persons on the UI thread after the current event. */
	private void renewPage() {
		// Returns early when there is no composite yet or it is gone, since its display is needed
		// for asyncExec.
		if (overlay == null || overlay.isDisposed())
			return;
		// The rebuild is queued to run after the current event; the checks are repeated inside
		// because by then the table may be disposed or the editor or type cleared.
		overlay.getDisplay().asyncExec(() -> {
			if (viewer != null && !viewer.getTable().isDisposed() && editor != null && neType != null)
				viewer.setInput(getModel());
		});
	}

	@Override
	public void onAnnotationAdded(Event event) {
		renewPage();
	}

	@Override
	public void onAnnotationRemoved(Event event) {
		renewPage();
	}

	@Override
	public void onAnnotationChanged(Event event) {
		renewPage();
	}

	/** @return the persons of the document: the named entities grouped by ID, in order of their first mention */
	public CorefGlobalStruct[] getModel() {
		// Chains keep the order in which each ID first appears in the annotation index; IDs 2, 1,
		// 2 in index order give 2 → [a, c] and 1 → [b]. Mentions with a null or empty ID are left
		// out.
		Map<String, List<AnnotationFS>> chains = new LinkedHashMap<>();
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(neType)) {
			String id = a.getFeatureValueAsString(idFeature);
			if (id != null && !id.isEmpty())
				chains.computeIfAbsent(id, k -> new ArrayList<>()).add(a);
		}
		List<CorefGlobalStruct> model = new ArrayList<>();
		for (List<AnnotationFS> chain : chains.values())
			model.add(new CorefGlobalStruct(chain, genderFeature, numerusFeature, coreFeature, neTypeFeature));
		return model.toArray(new CorefGlobalStruct[0]);
	}

	/**
	 * The editor shows only the given mentions of the named-entity type and jumps to the first;
	 * null shows all.
	 */
	public void showPersons(List<AnnotationFS> annos) {
		// A set makes the membership test below fast; null means no filter.
		Set<AnnotationFS> shown = annos == null ? null : new HashSet<>(annos);
		// Each named entity is suppressed exactly when a filter is given and does not contain it,
		// so null unsuppresses all.
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(neType))
			editor.surpressAnnotation(a, shown != null && !shown.contains(a));
		// Highlights the first given mention by begin and length: begin 10 and end 15 give length
		// 5.
		if (annos != null && !annos.isEmpty())
			editor.highlightRange(annos.get(0).getBegin(), annos.get(0).getEnd() - annos.get(0).getBegin(), true);
	}

	public AnnotationEditorWidget getEditor() {
		return editor;
	}

	public Feature getIDFeature() {
		return idFeature;
	}

	public Feature getGenderFeature() {
		return genderFeature;
	}

	public Feature getNumerusFeature() {
		return numerusFeature;
	}

	public Feature getNameFeature() {
		return nameFeature;
	}
}
