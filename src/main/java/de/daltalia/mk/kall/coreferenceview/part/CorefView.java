package de.daltalia.mk.kall.coreferenceview.part;

import de.daltalia.kalimachos.coref.paintingStrategies.BackgroundGCDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.athen.socialnetworks.GraphVisualizer;
import de.daltalia.mk.kall.athen.socialnetworks.NovelEdge;
import de.daltalia.mk.kall.athen.socialnetworks.NovelNode;
import de.daltalia.mk.kall.athen.socialnetworks.SocialNetWorkJungGenerator;
import de.daltalia.mk.kall.coreferenceview.ui.CoreMarkingDialog;
import de.daltalia.mk.kall.coreferenceview.ui.CorefPreferencesDialogue;
import de.daltalia.mk.kall.coreferenceview.ui.CorefViewComposite;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.NamedEntityDrawingStrategy;

import edu.uci.ics.jung.graph.Graph;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.event.Event;

/**
 * The coreference view: lists the named entities (mentions) of the active editor's document with
 * their chain ID, name and features, and edits them. Mentions lying under an annotation of the
 * override type count as handled (accepted). The types and features are the ones the settings of
 * {@link CorefPreferencesDialogue} name (keys ApplicationPreferences.COREFVIEW_*); the dialog is
 * opened when they do not name types of the document.
 */
public class CorefView extends AEditorSubordinateViewPart {

	/** The element id of the part in the application model. */
	public static final String VIEW_ID = "de.daltalia.mk.kall.coreferenceview.part.CorefView";

	/** The value a mention's core range holds when the core marking dialog had no word marked. */
	private static final String NO_CORE_SPAN = Integer.MAX_VALUE + ":-1";

	/** Number of mentions per chain ID. */
	public Map<String, Integer> freqMap = new HashMap<>();

	private Type neType;
	private Type ovType;
	private Feature idFeat;
	private Feature numerusFeat;
	private Feature genderFeat;
	private Feature pseudoFeat;
	private Feature nameFeat;
	private Feature coreFeat;
	private Feature coreRangeFeat;
	private Feature uncertainFeat;
	private Feature neTypeFeat;

	private NamedEntityDrawingStrategy neStrategy;

	private CorefViewComposite composite;

	private List<AnnotationFS> annoList = new ArrayList<>();
	private List<AnnotationFS> overrides = new ArrayList<>();

	private boolean jumpToNext = true;
	private boolean justCore;

	public CorefView() {
		viewId = VIEW_ID;
		class_this = CorefView.class;
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		overlay = parent;
		overlay.setLayout(new FillLayout());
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

	// ---- types and page

	private String pref(String key) {
		return ApplicationUtil.getFromPreferences(key, "");
	}

	/**
	 * Resolves the types and features the settings name in the editor's type system.
	 * @return whether the named-entity and override types exist
	 */
	private boolean resolveTypes() {
		neType = editor.getCas().getTypeSystem().getType(pref(ApplicationPreferences.COREFVIEW_NE_TYPE));
		ovType = editor.getCas().getTypeSystem().getType(pref(ApplicationPreferences.COREFVIEW_OV_TYPE));
		if (neType == null || ovType == null)
			return false;
		idFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_ID));
		numerusFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_NUMERUS));
		genderFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_GENDER));
		pseudoFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_PSEUDO));
		nameFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_NAME));
		coreFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_CORE));
		coreRangeFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_CORERANGE));
		uncertainFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_UNCERTAIN));
		neTypeFeat = neType.getFeatureByBaseName(pref(ApplicationPreferences.COREFVIEW_NE_NETYPE));
		return true;
	}

	/**
	 * Resolves the types, asking for the settings until they name types of the document (or the
	 * user cancels), and sets the editor's styles: only the named entities (drawn by
	 * NamedEntityDrawingStrategy, the only clickable type) and the handled spans are shown.
	 */
	@Override
	public boolean initTypes() {
		boolean valid = readSettings(this::resolveTypes, CorefPreferencesDialogue::new);
		if (!valid)
			return false;

		editor.allStylesInvisible();
		StyleRange rangeHandled = new StyleRange();
		rangeHandled.background = new Color(overlay.getDisplay(), 233, 247, 74);
		editor.changeStyle(ovType, new AnnoStyle(new BackgroundGCDrawingStrategy(rangeHandled), rangeHandled));
		editor.changeVisibility(ovType, true);
		editor.changeLayer(ovType, 0);

		StyleRange rangeNE = new StyleRange();
		rangeNE.background = new Color(overlay.getDisplay(), 17, 103, 194);
		neStrategy = new NamedEntityDrawingStrategy(rangeNE, baseName(idFeat), baseName(coreFeat),
				baseName(pseudoFeat), numerusFeat, genderFeat, baseName(coreRangeFeat));
		editor.changeStyle(neType, new AnnoStyle(neStrategy, rangeNE));
		editor.changeVisibility(neType, true);
		editor.changeLayer(neType, 1);
		editor.setActiveMode(neType);
		return true;
	}

	private static String baseName(Feature f) {
		return f == null ? null : f.getShortName();
	}

	/** Reads the mentions, the handled spans and the chain frequencies from the editor's CAS. */
	@Override
	public void initModel() {
		annoList = new ArrayList<>();
		overrides = new ArrayList<>();
		freqMap = new HashMap<>();
		if (neType == null || editor == null || editor.getCas() == null)
			return;
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(neType)) {
			annoList.add(a);
			freqMap.merge(determineID(a), 1, Integer::sum);
		}
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(ovType))
			overrides.add(a);
	}

	@Override
	protected void initLayout(Composite parent) {
		composite = new CorefViewComposite(parent, SWT.NONE);
		composite.setInput(this);
		if (neType != null)
			composite.refresh(annoList, overrides);
		applyJustCore();
	}

	/** Re-reads the model and refreshes the table, on the UI thread after the current event. */
	public void renewPage() {
		if (overlay == null || overlay.isDisposed())
			return;
		overlay.getDisplay().asyncExec(() -> {
			if (composite == null || composite.isDisposed() || editor == null)
				return;
			initModel();
			composite.refresh(annoList, overrides);
			applyJustCore();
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

	/** A mention selected in the editor is drawn together with the mention it is resolved to. */
	@Override
	public void onAnnotationSelectionChanged(Event event) {
		if (neStrategy == null)
			return;
		AnnotationFS selected = getSelectedEntity();
		neStrategy.setSelectedAnno(selected);
		editor.getWidget().redraw();
	}

	// ---- columns

	private String value(AnnotationFS anno, Feature f) {
		if (f == null)
			return "";
		String v = anno.getFeatureValueAsString(f);
		return v == null ? "" : v;
	}

	public String determineName(AnnotationFS anno) {
		return value(anno, nameFeat);
	}

	public String determineFrequency(AnnotationFS anno) {
		Integer freq = freqMap.get(determineID(anno));
		return String.valueOf(freq == null ? 0 : freq);
	}

	public String determineID(AnnotationFS anno) {
		return value(anno, idFeat);
	}

	public String getCoveredText(AnnotationFS anno) {
		return anno.getCoveredText();
	}

	public String determineNEType(AnnotationFS anno) {
		return value(anno, neTypeFeat);
	}

	public String determineUncertainFeature(AnnotationFS anno) {
		return value(anno, uncertainFeat);
	}

	public String determineNumber(AnnotationFS anno) {
		return value(anno, numerusFeat);
	}

	public String determineGender(AnnotationFS anno) {
		return value(anno, genderFeat);
	}

	public String determinePseudoFeature(AnnotationFS anno) {
		return value(anno, pseudoFeat);
	}

	// ---- buttons

	/** @return the mention of the editor's selection, or null */
	private AnnotationFS getSelectedEntity() {
		AnnotationFS selected = null;
		for (AnnotationFS anno : editor.getSelectionOfVisibleAnnotations())
			if (anno.getType().equals(neType))
				selected = anno;
		return selected;
	}

	/** A new ID: one more than the largest numeric ID of the document. */
	private String newID() {
		int max = 0;
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(neType)) {
			try {
				max = Math.max(max, Integer.parseInt(determineID(a)));
			} catch (NumberFormatException e) {
				// IDs that are no numbers do not count
			}
		}
		return String.valueOf(max + 1);
	}

	/** Marks the span of the mention as handled (replacing handled annotations of the same span). */
	private void markHandled(AnnotationFS anno) {
		removeHandled(anno);
		editor.addAnnotation(editor.getCas().createAnnotation(ovType, anno.getBegin(), anno.getEnd()));
	}

	private void removeHandled(AnnotationFS anno) {
		List<AnnotationFS> toDelete = new ArrayList<>();
		for (AnnotationFS handled : editor.getCas().getAnnotationIndex(ovType))
			if (handled.getBegin() == anno.getBegin() && handled.getEnd() == anno.getEnd())
				toDelete.add(handled);
		for (AnnotationFS handled : toDelete)
			editor.removeAnnotation(handled);
	}

	/** With "Jump to next?" on, highlights the mention that begins after the given one. */
	private void jumpToNext(AnnotationFS actual) {
		if (!jumpToNext)
			return;
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(neType)) {
			if (a.getBegin() > actual.getBegin()) {
				editor.highlightRange(a.getBegin(), a.getEnd() - a.getBegin(), true);
				return;
			}
		}
	}

	/** A new entity with a new ID over the editor's text selection, marked as handled. */
	public void createNewEntity() {
		Point selection = editor.getSelectedRange();
		if (selection == null || selection.x == selection.y)
			return;
		CAS cas = editor.getCas();
		AnnotationFS anno = cas.createAnnotation(neType, selection.x, selection.y);
		if (idFeat != null)
			anno.setFeatureValueFromString(idFeat, newID());
		editor.addAnnotation(anno);
		markHandled(anno);
		jumpToNext(anno);
		renewPage();
	}

	/** The mention selected in the editor is accepted: marked as handled. */
	public void entityAccepted() {
		AnnotationFS selected = getSelectedEntity();
		if (selected == null)
			return;
		markHandled(selected);
		jumpToNext(selected);
		renewPage();
	}

	/** The mention selected in the editor is no entity: removed with its handled mark. */
	public void deleteEntity() {
		AnnotationFS selected = getSelectedEntity();
		if (selected == null)
			return;
		deleteAnnotations(List.of(selected));
		jumpToNext(selected);
	}

	/**
	 * Resolves the last mention within the editor's text selection to the first one: the
	 * ResolvedReference of the later mention is set to the earlier.
	 */
	public void addRelation() {
		Feature resolved = neType.getFeatureByBaseName("ResolvedReference");
		Point selection = editor.getSelectedRange();
		if (resolved == null || selection == null)
			return;
		List<AnnotationFS> within = new ArrayList<>();
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(neType))
			if (a.getBegin() >= selection.x && a.getEnd() <= selection.y)
				within.add(a);
		if (within.size() < 2)
			return;
		AnnotationFS anaphor = within.get(within.size() - 1);
		anaphor.setFeatureValue(resolved, within.get(0));
		editor.changeAnnotation(anaphor);
		renewPage();
	}

	/** The mention selected in the editor is resolved to nothing. */
	public void deleteRelation() {
		Feature resolved = neType.getFeatureByBaseName("ResolvedReference");
		AnnotationFS selected = getSelectedEntity();
		if (resolved == null || selected == null)
			return;
		selected.setFeatureValue(resolved, null);
		editor.changeAnnotation(selected);
		renewPage();
	}

	/** Gives every mention without an ID a new one, so that each is a chain of its own. */
	public void preprocess() {
		if (idFeat == null)
			return;
		List<AnnotationFS> changed = new ArrayList<>();
		for (AnnotationFS a : annoListOfCas()) {
			if (determineID(a).isEmpty()) {
				a.setFeatureValueFromString(idFeat, newID());
				changed.add(a);
			}
		}
		editor.changeAnnotations(changed);
		renewPage();
	}

	/** Removes all handled marks. */
	public void deleteAllHandled() {
		List<AnnotationFS> handled = new ArrayList<>();
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(ovType))
			handled.add(a);
		editor.removeAnnotations(handled);
		renewPage();
	}

	/** Opens the social network of the document's persons in a window of its own. */
	public void showSocialNetwork() {
		SocialNetWorkJungGenerator generator = new SocialNetWorkJungGenerator(editor, overlay.getShell());
		// the visualizer starts with all sentences, a window of one sentence and the 10 most
		// frequent persons
		Graph<NovelNode, NovelEdge> graph = generator.updateGraph(0, generator.getMaxAmountOfSentences(), 1, 10,
				false);
		EventQueue.invokeLater(() -> new GraphVisualizer<NovelNode, NovelEdge>(graph, generator));
	}

	private List<AnnotationFS> annoListOfCas() {
		List<AnnotationFS> l = new ArrayList<>();
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(neType))
			l.add(a);
		return l;
	}

	// ---- checkboxes

	public void toggleJustCoreVisibility(boolean justCore) {
		this.justCore = justCore;
		applyJustCore();
	}

	public void toggleJumpToNext(boolean jumpToNext) {
		this.jumpToNext = jumpToNext;
	}

	/** With "Draw just Core" on, the editor draws only the mentions whose core feature is "true". */
	private void applyJustCore() {
		if (neType == null || editor == null || editor.getCas() == null)
			return;
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(neType))
			editor.surpressAnnotation(a, justCore && !"true".equals(value(a, coreFeat)));
	}

	// ---- table actions

	public void deleteAnnotations(List<AnnotationFS> annos) {
		for (AnnotationFS anno : annos) {
			removeHandled(anno);
			editor.removeAnnotation(anno);
		}
		renewPage();
	}

	/**
	 * Lets the user mark the core words of the (first) mention: the core range becomes
	 * "begin:end" of the marked words and the core feature "true"; with no word marked the mention
	 * has no core ("false", no range).
	 */
	public void changeCoreFeature(List<AnnotationFS> annos) {
		if (annos.isEmpty())
			return;
		AnnotationFS anno = annos.get(0);
		CoreMarkingDialog dialog = new CoreMarkingDialog(overlay.getShell(), anno);
		if (dialog.open() != Window.OK)
			return;
		String span = dialog.getCoreSpan();
		boolean hasCore = !NO_CORE_SPAN.equals(span);
		if (coreRangeFeat != null)
			anno.setFeatureValueFromString(coreRangeFeat, hasCore ? span : null);
		if (coreFeat != null)
			anno.setFeatureValueFromString(coreFeat, String.valueOf(hasCore));
		editor.changeAnnotation(anno);
		renewPage();
	}

	private void change(List<AnnotationFS> annos, Feature f, java.util.function.UnaryOperator<String> next) {
		if (f == null || annos.isEmpty())
			return;
		for (AnnotationFS anno : annos)
			anno.setFeatureValueFromString(f, next.apply(anno.getFeatureValueAsString(f)));
		editor.changeAnnotations(annos);
		renewPage();
	}

	/** Numerus pl -> si, anything else -> pl (unset counts as pl). */
	public void toggleNumber(List<AnnotationFS> annos) {
		change(annos, numerusFeat, v -> v == null || v.equals("pl") ? "si" : "pl");
	}

	public void toggleUncertainFeature(List<AnnotationFS> annos) {
		change(annos, uncertainFeat, v -> String.valueOf(!"true".equals(v)));
	}

	/** Mention type: Name (proper name) -> App (appellative) -> Pron (pronoun) -> Name. */
	public void toggleNEType(List<AnnotationFS> annos) {
		change(annos, neTypeFeat, v -> "Name".equals(v) ? "App" : "App".equals(v) ? "Pron" : "Name");
	}

	public void togglePseudoType(List<AnnotationFS> annos) {
		change(annos, pseudoFeat, v -> String.valueOf(!"true".equals(v)));
	}

	/** Gender m -> f -> n -> m (unset counts as m). */
	public void toggleGenderFeature(List<AnnotationFS> annos) {
		change(annos, genderFeat, v -> v == null || v.equals("m") ? "f" : v.equals("f") ? "n" : "m");
	}

	/** Asks for the name of the entity and gives it to every mention of the selected chains. */
	public void changeNameFeature(List<AnnotationFS> annos) {
		if (nameFeat == null || annos.isEmpty())
			return;
		InputDialog dialog = new InputDialog(overlay.getShell(), "Name", "Name of the entity",
				determineName(annos.get(0)), null);
		if (dialog.open() != Window.OK)
			return;
		Set<String> ids = new HashSet<>();
		for (AnnotationFS a : annos)
			ids.add(determineID(a));
		List<AnnotationFS> chain = new ArrayList<>();
		for (AnnotationFS a : annoListOfCas())
			if (annos.contains(a) || (!determineID(a).isEmpty() && ids.contains(determineID(a))))
				chain.add(a);
		change(chain, nameFeat, v -> dialog.getValue());
	}

	public void goToAnnotation(List<AnnotationFS> annos) {
		if (!annos.isEmpty())
			tableAnnotationDoubleClicked(annos.get(0));
	}

	/** Shows the mention in the editor and selects it. */
	public void tableAnnotationDoubleClicked(AnnotationFS anno) {
		editor.highlightRange(anno.getBegin(), anno.getEnd() - anno.getBegin(), true);
		editor.setSelection(anno);
	}

	/**
	 * A row dropped on another row: the dragged mention's chain joins the target's chain (all its
	 * mentions take the target's ID). Dropped outside the rows: the mention leaves its chain and
	 * gets a new ID.
	 */
	public void performDragnDropChange(AnnotationFS from, AnnotationFS to) {
		if (from == null || idFeat == null || from.equals(to))
			return;
		if (to == null) {
			change(List.of(from), idFeat, v -> newID());
			return;
		}
		String fromID = determineID(from);
		List<AnnotationFS> chain = new ArrayList<>();
		for (AnnotationFS a : annoListOfCas())
			if (a.equals(from) || (!fromID.isEmpty() && fromID.equals(determineID(a))))
				chain.add(a);
		String toID = determineID(to);
		change(chain, idFeat, v -> toID);
	}
}
