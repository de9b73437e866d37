/*
 * Edits the constituency tree of grammatical units for one sentence in a subordinate text widget
 * and mirrors it back into the main editor's CAS. copyFromOldCASToNewCAS copies the sentence's
 * units from the editor CAS into the widget CAS with sentence-relative offsets, relinks their
 * Parsefather features, then rebuilds child arrays and layers. Editor events reach
 * performEditorChange, which adds, removes, selects or relabels units in the widget CAS. After
 * every event except a mouse move, synchronize replaces the sentence's units in the editor CAS
 * with shifted copies. initTypes and initNewCasTypes must run before everything else, because
 * every method reads the feature handles they resolve.
 */
package de.daltalia.mk.kall.athen.depparse.analyzer;

import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.part.editor.dialog.EditorAnnotationChangeDialog;
import de.daltalia.mk.kall.athen.widget.editor.EEditorEvent;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.GrammarRealDrawingStrategy;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Works on two CASes held by the base class: the editor's document CAS ("old", absolute offsets)
 * and the analyzer widget's sentence CAS ("new", offsets relative to the sentence start in
 * editorSentBegin). The tree lives in the Parsefather feature. Parsechildren arrays and Layer
 * values are regenerated from it after each structural change.
 */
public class ConstituencyParseAnalyzer extends AEditorSubordinateTextWidgetAnalyzer {
	
	/**
	 * Cached units used for clearing IsSelected and for hit testing. initModel fills it from the
	 * editor CAS, and updateModel refills it from the widget CAS after each tree change.
	 */
	private List<AnnotationFS> annoList;
	
	@Inject
	private static IEventBroker broker;
	
	@Inject
	static
	EPartService partService;
	
	@Inject
	EModelService modelService;
	
	
	
	
	/**
	 * Feature handles for the unit type in the editor CAS, resolved by initTypes.
	 */
	private Type grammaticTypeOldCAS;
	private Feature featPhraseTypeOldCAS;
	private Feature featSemanticRoleOldCAS;
	private Feature featSyntacticRoleOldCAS;
	private Feature featIsSelectedOldCAS;
	private Feature featSyntacticHeadOldCAS;
	private Feature featLayerOldCAS;
	private Feature featParseChildrenOldCAS;
	private Feature featParseFatherOldCAS;
	
	
	
	/**
	 * The same type and feature base names resolved against the widget CAS by initNewCasTypes; a
	 * handle from one CAS type system is used only on units of that CAS.
	 */
	private Type grammaticTypeNewCAS;
	private Feature featPhraseTypeNewCAS;
	private Feature featSemanticRoleNewCAS;
	private Feature featSyntacticRoleNewCAS;
	private Feature featIsSelectedNewCAS;
	private Feature featSyntacticHeadNewCAS;
	private Feature featLayerNewCAS;
	private Feature featParseChildrenNewCAS;
	private Feature featParseFatherNewCAS;

	/**
	 * Highlight colour created lazily in initAnalyzerTypings and released in preDestroy, because
	 * SWT colours hold native resources until disposed.
	 */
	private Color grammarColor;


	@Inject
	public ConstituencyParseAnalyzer() {
		
	}
	
	/**
	 * Hands the injected parent composite, part, part service and event broker to the base class,
	 * which uses overlay as the host of the analyzer widget.
	 */
	@PostConstruct
	public void postConstruct(Composite parent, MPart part) {
		super.overlay = parent;
		super.part = part;
		super.partService = partService;
		super.setBroker(broker);
	}
	
	@PreDestroy
	public void preDestroy() {
		if(grammarColor != null && !grammarColor.isDisposed()) grammarColor.dispose();
	}

	@Override
	@Focus
	public void onFocus() {
		super.onFocus();
	}
	
	/**
	 * Resolves the unit type and its features in the widget CAS; a feature missing from the type
	 * system leaves its handle null.
	 */
	@Override
	public void initNewCasTypes() {
		grammaticTypeNewCAS = super.utilNew.getCas().getTypeSystem().getType("de.daltalia.kallimachos.coref.type.GrammaticUnit");
		featLayerNewCAS = grammaticTypeNewCAS.getFeatureByBaseName("Layer");
		featPhraseTypeNewCAS = grammaticTypeNewCAS.getFeatureByBaseName("Phrasetype");
		featSemanticRoleNewCAS = grammaticTypeNewCAS.getFeatureByBaseName("SemanticRole");
		featSyntacticRoleNewCAS = grammaticTypeNewCAS.getFeatureByBaseName("SyntacticRole");
		featSyntacticHeadNewCAS = grammaticTypeNewCAS.getFeatureByBaseName("SyntacticHead");
		featIsSelectedNewCAS = grammaticTypeNewCAS.getFeatureByBaseName("IsSelected");
		featParseChildrenNewCAS = grammaticTypeNewCAS.getFeatureByBaseName("Parsechildren");
		featParseFatherNewCAS = grammaticTypeNewCAS.getFeatureByBaseName("Parsefather");
	}
	
	/**
	 * Finds the unit in the given index that corresponds to anno in the other CAS: same covered
	 * text, begin shifted by the sentence start, and equal Layer strings. Layer tells apart units
	 * with the same span and text. Example: with the sentence at 100, an editor unit at 120
	 * matches a widget unit at 20 (oldToNew true), and a widget unit at 20 matches an editor unit
	 * at 120 (false). The scan is linear and returns null when nothing matches, so callers check
	 * for null before linking.
	 */
	private AnnotationFS findAccordingAnno(AnnotationFS anno, AnnotationIndex<AnnotationFS> annotationIndex, boolean oldToNew) {
		int begIndex = anno.getBegin();
		if(oldToNew) {
			begIndex = anno.getBegin() - editorSelectedSentence.getBegin();
		} else {
			begIndex = anno.getBegin() + editorSelectedSentence.getBegin();
		}
		
		for(AnnotationFS a : annotationIndex) {
			if(anno.getCoveredText().equals(a.getCoveredText()) && begIndex == a.getBegin()) {
				if(oldToNew) {
					// Two units that both lack a Layer are taken as a match before the string
					// comparison.
					if(anno.getFeatureValueAsString(featLayerOldCAS) == null && a.getFeatureValueAsString(featLayerNewCAS) == null) return a;
					if(anno.getFeatureValueAsString(featLayerOldCAS).equals(a.getFeatureValueAsString(featLayerNewCAS))) return a;
				} else {
					if(anno.getFeatureValueAsString(featLayerNewCAS) == null && a.getFeatureValueAsString(featLayerOldCAS) == null) return a;
					if(anno.getFeatureValueAsString(featLayerNewCAS).equals(a.getFeatureValueAsString(featLayerOldCAS))) return a;
				}
			}
		}
		System.out.println("Should nto happen");
		return null;
	}
	
	/**
	 * Loads the units of the whole editor CAS, not just the current sentence, into annoList.
	 */
	public void initModel() {
		annoList = new ArrayList<>();
		for(AnnotationFS anno : super.editor.getCas().getAnnotationIndex(grammaticTypeOldCAS)) {
			annoList.add(anno);
		}
		
	}

	/**
	 * Creates the editor-side util, takes the sentence type from it and resolves every editor-CAS
	 * unit feature; it returns true on every path.
	 */
	public boolean initTypes() {
		super.utilOld = new Util_impl(super.editor.getCas());
		
		super.sentenceType = super.utilOld.getSentenceType();
		
		grammaticTypeOldCAS = super.utilOld.getCas().getTypeSystem().getType("de.daltalia.kallimachos.coref.type.GrammaticUnit");
		featPhraseTypeOldCAS = grammaticTypeOldCAS.getFeatureByBaseName("Phrasetype");
		featSemanticRoleOldCAS = grammaticTypeOldCAS.getFeatureByBaseName("SemanticRole");
		featSyntacticRoleOldCAS = grammaticTypeOldCAS.getFeatureByBaseName("SyntacticRole");
		featSyntacticHeadOldCAS = grammaticTypeOldCAS.getFeatureByBaseName("SyntacticHead");
		
		featLayerOldCAS = grammaticTypeOldCAS.getFeatureByBaseName("Layer");
		featIsSelectedOldCAS = grammaticTypeOldCAS.getFeatureByBaseName("IsSelected");
		featParseChildrenOldCAS = grammaticTypeOldCAS.getFeatureByBaseName("Parsechildren");
		featParseFatherOldCAS = grammaticTypeOldCAS.getFeatureByBaseName("Parsefather");
		
		return true;
	}

	/**
	 * Dispatches one editor event; the event kinds are distinct, so at most one branch runs. Mouse
	 * moves return at once, and every other event, including unhandled ones, ends in synchronize,
	 * so the editor CAS is rewritten after each key press or click.
	 */
	public void performEditorChange(EEditorEvent eventType, Object changedObject) {


		if(eventType == EEditorEvent.EDITOR_MOUSE_MOVED) return;
		if(eventType == EEditorEvent.EDITOR_ANNOTATION_ADDED) {
			onAnnotationAdded((AnnotationFS) changedObject, false);
			
		}
		
		if(eventType == EEditorEvent.EDITOR_ANNOTATION_REMOVED) {
			onAnnotationRemoved((AnnotationFS) changedObject);	
		}

		if(eventType == EEditorEvent.EDITOR_WIDGET_MOUSEDOWN) {
			onWidgetClicked((Point)changedObject);
		}
		if(eventType == EEditorEvent.EDITOR_WIDGET_DOUBLECLICKED) {
			onWidgetDoubleClicked((Point) changedObject);
		}
		
		if(eventType == EEditorEvent.EDITOR_ALT_ENTER_PRESSED) {
			Point selection = super.analyzerWidget.getWidget().getSelection();
			// Only a non-empty selection creates a unit (null: nothing selected). It is indexed
			// before onAnnotationAdded, so the tree search sees it.
			if(selection != null && selection.y-selection.x != 0) {
				AnnotationFS fs = super.analyzerWidget.getCas().createAnnotation(grammaticTypeNewCAS, selection.x, selection.y);
				super.analyzerWidget.getCas().addFsToIndexes(fs);
				onAnnotationAdded(fs, true);
			}
		}
		
		if(eventType == EEditorEvent.EDITOR_KEY_PRESSED) {
			onEditorKeyPressed((Character) changedObject);
		}
		
		if(eventType == EEditorEvent.EDITOR_CTRL_PRESSED) {
			onEditorCTRLPressed(changedObject);
		}
		
		
		
	
		// Mirrors whatever the branch above changed in the widget CAS back into the editor CAS.
		synchronize();		
	}

	/**
	 * Ctrl shortcuts that create a labelled unit spanning the widget selection from x to y and
	 * hand it to the widget's addAnnotation.
	 */
	private void onEditorCTRLPressed(Object changedObject) {
		KeyEvent event = (KeyEvent) changedObject;
		System.out.println(event.keyCode);
		// y, x and c create NP, PP and KONJ units. With nothing selected they create nothing; an
		// empty selection yields a zero-length unit.
		if(super.analyzerWidget.getWidget().getSelection() == null) {
			return;
		}
		// keyCode is compared with lower-case characters, so only those key codes match.
		if(event.keyCode == 'y') {
			AnnotationFS gUNew = super.analyzerWidget.getCas().createAnnotation(grammaticTypeNewCAS, 
					super.analyzerWidget.getWidget().getSelection().x, super.analyzerWidget.getWidget().getSelection().y);
			gUNew.setFeatureValueFromString(featPhraseTypeNewCAS, "NP");
			super.analyzerWidget.addAnnotation(gUNew);
		} else if (event.keyCode == 'x') {
			AnnotationFS gUNew = super.analyzerWidget.getCas().createAnnotation(grammaticTypeNewCAS, 
					super.analyzerWidget.getWidget().getSelection().x, super.analyzerWidget.getWidget().getSelection().y);
			gUNew.setFeatureValueFromString(featPhraseTypeNewCAS, "PP");
			super.analyzerWidget.addAnnotation(gUNew);
		} else if(event.keyCode == 'c') {
			AnnotationFS gUNew = super.analyzerWidget.getCas().createAnnotation(grammaticTypeNewCAS, 
					super.analyzerWidget.getWidget().getSelection().x, super.analyzerWidget.getWidget().getSelection().y);
			gUNew.setFeatureValueFromString(featPhraseTypeNewCAS, "KONJ");
			super.analyzerWidget.addAnnotation(gUNew);
		}
	}

	

	/**
	 * Handles plain keys: Delete removes the selected unit, 'a' and 'd' step the selection
	 * backwards and forwards.
	 */
	private void onEditorKeyPressed(Character changedObject) {
		int key = changedObject;
		// 127 is the delete key: remove the currently selected annotation
		if(key == SWT.DEL) {
			for(AnnotationFS guNew : super.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
				String isSel = guNew.getFeatureValueAsString(featIsSelectedNewCAS);
				// matches on a literal needs the whole value to be exactly "true", and only the
				// first such unit in index order is removed.
				if(isSel != null && isSel.matches("true")) {
					super.analyzerWidget.removeAnnotation(guNew);
					break;
				}
			}
		}
		
		// Character is unboxed for the comparison with the char literal; a null key would throw
		// here.
		if(changedObject == 'a') {
			this.highlightPreviousSelection();
		}
		
		if(changedObject == 'd') {
			this.highlightNextSelection();
		}
		
	}

	/**
	 * Moves the selection to the unit the util reports as next. With nothing selected it selects
	 * the first unit covered by the whole document text. With no units it does nothing, and at the
	 * last unit a null from the util leaves the selection as it is.
	 */
	private void highlightNextSelection() {
		
		Util_impl util = new Util_impl(analyzerWidget.getCas());
		AnnotationFS selected = this.getCurrentUserSelection();
		// Both directions start from the first unit when nothing is selected yet.
		if(selected == null) {
			List<AnnotationFS> covered = util.getCovered(0, this.analyzerWidget.getCas().getDocumentText().length(), this.grammaticTypeNewCAS);
			if(covered.size() == 0) return;
			this.updateUserSelection(covered.get(0));
			
		} else {
			AnnotationFS nextAnnotation = util.getNextAnnotation(selected);
			if(nextAnnotation != null)
				this.updateUserSelection(nextAnnotation);
		}
	}
	
	/**
	 * Mirrors highlightNextSelection using the util's previous annotation; with no selection it
	 * also starts at the first unit.
	 */
	private void highlightPreviousSelection() {
		
		Util_impl util = new Util_impl(analyzerWidget.getCas());
		AnnotationFS selected = this.getCurrentUserSelection();
		if(selected == null) {
			List<AnnotationFS> covered = util.getCovered(0, this.analyzerWidget.getCas().getDocumentText().length(), this.grammaticTypeNewCAS);
			if(covered.size() == 0) return;
			this.updateUserSelection(covered.get(0));
			
		} else {
			AnnotationFS previousAnnotation = util.getPreviousAnnotation(selected);
			if(previousAnnotation != null)
				this.updateUserSelection(previousAnnotation);
		}
	}

	/**
	 * Makes anno the single selected unit: clears IsSelected on every cached unit, sets it to
	 * "true" on anno, and notifies the widget. Units not in annoList keep their flag.
	 */
	private void updateUserSelection(AnnotationFS anno) {
		if(anno == null) return;
		
		for(AnnotationFS a : this.annoList) {
			a.setFeatureValueFromString(this.featIsSelectedNewCAS, "");
		}
		
		anno.setFeatureValueFromString(this.featIsSelectedNewCAS, "true");
		this.analyzerWidget.changeAnnotation(anno);
		// Highlights from the unit's end with length 0.
		analyzerWidget.highlightRange(anno.getEnd(), 0, true);
	}

	/**
	 * Returns the first unit in index order whose IsSelected starts with "tr", or null; the check
	 * is looser than the exact match used for Delete.
	 */
	private AnnotationFS getCurrentUserSelection() {
		for(AnnotationFS guNew : super.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
			String selectedFeat = guNew.getFeatureValueAsString(featIsSelectedNewCAS);
			
			if(selectedFeat != null && selectedFeat.startsWith("tr")) return guNew;
		}
		return null;
	}
	

	/**
	 * Replaces the current sentence's units in the editor CAS with copies of the widget's units.
	 * Offsets are shifted by editorSentBegin, and Layer, Phrasetype and the two role features are
	 * copied. SyntacticHead, IsSelected and the child arrays are not copied; fathers are relinked
	 * afterwards.
	 */
	@Override
	public void synchronize() {
		//clear the old CAS
		Util_impl util_old = new Util_impl(super.editor.getCas());

		List<AnnotationFS> toDelete = new ArrayList<>();
		for(AnnotationFS gUOld : util_old.getCovered(super.editorSelectedSentence, this.grammaticTypeOldCAS)) {
			toDelete.add(gUOld);
		}
		
		for(AnnotationFS del : toDelete) {
			// Deletion collects first and removes afterwards, because changing an index while
			// iterating over it is not allowed.
			super.editor.getCas().removeFsFromIndexes(del);
		}

		// The editor is notified once, with the first removed unit, rather than once per unit.
		if(toDelete.size() > 0) super.editor.removeAnnotation(toDelete.get(0));
		
		//now add new annotations 
		List<AnnotationFS> toAdd = new ArrayList<>();
		for(AnnotationFS gU : super.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
			// Example: with the sentence at 100, a widget unit from 3 to 7 becomes an editor unit
			// from 103 to 107.
			AnnotationFS fs = super.editor.getCas().createAnnotation(grammaticTypeOldCAS, gU.getBegin() + super.editorSentBegin, gU.getEnd() + super.editorSentBegin);
			fs.setFeatureValueFromString(featLayerOldCAS, gU.getFeatureValueAsString(featLayerNewCAS));
			fs.setFeatureValueFromString(featPhraseTypeOldCAS, gU.getFeatureValueAsString(featPhraseTypeNewCAS));
			fs.setFeatureValueFromString(featSemanticRoleOldCAS, gU.getFeatureValueAsString(featSemanticRoleNewCAS));
			fs.setFeatureValueFromString(featSyntacticRoleOldCAS, gU.getFeatureValueAsString(featSyntacticRoleNewCAS));
			toAdd.add(fs);
		}
		
		// All copies must be indexed before the father pass, because findAccordingAnno searches
		// the editor's index.
		for(AnnotationFS a : toAdd) super.editor.getCas().addFsToIndexes(a);
		
		
		
		// Rebuilds each father link in the editor CAS by matching both the unit and its father by
		// text, begin and Layer. A link is dropped when either side has no match.
		for(AnnotationFS newGU : this.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
		
			AnnotationFS father = (AnnotationFS) newGU.getFeatureValue(this.featParseFatherNewCAS);
			
			if(father != null) {
				AnnotationFS oldGu = findAccordingAnno(newGU, editor.getCas().getAnnotationIndex(grammaticTypeOldCAS), false);
				AnnotationFS fatherOld = findAccordingAnno(father, editor.getCas().getAnnotationIndex(grammaticTypeOldCAS), false);
				if(oldGu != null && fatherOld != null) oldGu.setFeatureValue(featParseFatherOldCAS,fatherOld);
			}
		}
		
		// One change notification for the added units; none is sent when the sentence has no
		// units.
		if(toAdd.size() > 0) super.editor.changeAnnotation(toAdd.get(0));
	}

	/**
	 * Opens the unit edit dialog for the unit under the double-click and does nothing when no unit
	 * is hit.
	 */
	private void onWidgetDoubleClicked(Point changedObject) {
		AnnotationFS sel = this.determineMouseSelectedAnno(changedObject);
		
		if(sel == null) return;
		
		EditorAnnotationChangeDialog dialog = new EditorAnnotationChangeDialog(super.analyzerWidget.getShell(), sel, super.analyzerWidget);
		if(dialog.open() == SWT.OK) {
			super.analyzerWidget.updateWidget();
		}
		
		// Sends a synthetic MouseUp to the widget's listeners whatever the dialog returned.
		super.analyzerWidget.getWidget().notifyListeners(SWT.MouseUp, new Event());
	}

	/**
	 * Selects the unit under the click the same way updateUserSelection does, but without
	 * highlighting a range; a miss leaves the selection unchanged.
	 */
	private void onWidgetClicked(Point p) {
		
		
		AnnotationFS sel = this.determineMouseSelectedAnno(p);
		
		
		if(sel != null) {
			for(AnnotationFS a : this.annoList) a.setFeatureValueFromString(featIsSelectedNewCAS, "");
			sel.setFeatureValueFromString(this.featIsSelectedNewCAS, "true");
			super.analyzerWidget.changeAnnotation(sel);
		} else return;
		

	}


	/**
	 * Maps a click to a unit. The vertical distance above the first text line, in 30-pixel bands,
	 * gives the layer, and the caret offset gives the position. Example: base 200 and click y 150
	 * give (50 / 30) + 1 = layer 2; y 190 gives layer 1. Below the text, y 230 gives -1 + 1 = 0
	 * and returns null, while y 210 still gives layer 1 because integer division truncates toward
	 * zero.
	 */
	private AnnotationFS determineMouseSelectedAnno(Point p) {
		int base = super.analyzerWidget.getWidget().getTextBounds(0, 1).y;
		int layerHeight  = 30;
		int layerNr = (base - p.y) / layerHeight + 1;
		if(layerNr < 1) return null;
		// The click's x coordinate is not used; the caret offset stands for the horizontal
		// position.
		int offset = super.analyzerWidget.getWidget().getCaretOffset();
		
		AnnotationFS sel = null;
		for(AnnotationFS a : this.annoList) {
			// Both ends are inclusive, so a caret just after a unit's last character still hits
			// it.
			if(a.getBegin() > offset || a.getEnd() < offset) continue;
			String layer = a.getFeatureValueAsString(featLayerNewCAS);
			if(layer != null && layer.equals(String.valueOf(layerNr))) {
				sel = a;
				break;
			}
		}
		return sel;
	}

	/**
	 * Removes a unit from the tree by handing its direct children to its own father. Example: with
	 * S over X over NP, removing X makes S the father of NP, and a removed root leaves its
	 * children without a father. Child arrays and layers are then rebuilt.
	 */
	private void onAnnotationRemoved(AnnotationFS changedObject) {
		ArrayFS array = (ArrayFS) changedObject.getFeatureValue(this.featParseChildrenNewCAS);
		AnnotationFS father = (AnnotationFS) changedObject.getFeatureValue(this.featParseFatherNewCAS);
		int size = array == null ? 0 : array.size();
		//direct children of deleted component must be updated as well
		if(array != null) {
			for(int i = 0; i < size; i++) {
				AnnotationFS child = (AnnotationFS)array.get(i);
				this.setFather(father, child);
			}
		}

		//update children of the other annotations in the tree
		for(AnnotationFS newGu : this.analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS)) {
			this.updateChildrenFor(newGu);
		}
		
		updateModel();
		analyzerWidget.updateWidget();
	}

	
	

	/**
	 * Refreshes annoList from the widget CAS, logs suspicious roots, then recomputes Layer for
	 * each unit. This must run after the child arrays are rebuilt, because determineLayer reads
	 * them.
	 */
	private void updateModel() {
		annoList = new ArrayList<>();
		for(AnnotationFS anno : super.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
			annoList.add(anno);
		}
		
		performConfidenceChecks();
		
		for(AnnotationFS anno : super.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
			// Layer is stored as a decimal string, the form that hit testing and findAccordingAnno
			// compare.
			int layer = determineLayer(anno);
			anno.setFeatureValueFromString(featLayerNewCAS, String.valueOf(layer));
		}
	}
	
	/**
	 * Diagnostic only: prints a message for each fatherless unit that some other unit contains,
	 * and changes nothing.
	 */
	private void performConfidenceChecks() {
		for(AnnotationFS gu : analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS)) {
			FeatureStructure featureValue = gu.getFeatureValue(this.featParseFatherNewCAS);
			if(featureValue == null) {
				List<AnnotationFS> candidates = determineSmallestContainingAnno(gu);
				if(candidates.size() > 0) System.out.println("There should be a parent for: " + gu.getCoveredText());
			}
		}
	}

	/**
	 * Compacts each child array that holds null entries into a new array of the non-null ones in
	 * their original order. Example: [A, null, B] becomes [A, B].
	 */
	private void removeChildArrayNullValues() {
		for(AnnotationFS anno : super.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
			ArrayFS array = (ArrayFS) anno.getFeatureValue(this.featParseChildrenNewCAS);
			if(array == null) continue;
			int amountNull = 0;
			for(int i = 0; i < array.size(); i++) {
				AnnotationFS a = (AnnotationFS) array.get(i);
				if(a == null) amountNull++;
			}
			
			if(amountNull > 0) {
				ArrayFS createArrayFS = super.analyzerWidget.getCas().createArrayFS(array.size() - amountNull);
				int arrayIndex = 0;
				for(int i = 0; i < array.size(); i++) {
					AnnotationFS a = (AnnotationFS) array.get(i);
					if(a != null) {
						createArrayFS.set(arrayIndex, a);
						arrayIndex++;
					}
				}
				
				anno.setFeatureValue(featParseChildrenNewCAS, createArrayFS);
			}
			
		}
	}

	/**
	 * Replaces anno's child array with a fresh array of all units whose father is anno, in index
	 * order; a unit without children gets an empty array, not null.
	 */
	private void updateChildrenFor(AnnotationFS anno) {
		List<AnnotationFS> children = determineChildrenFor(anno);
		ArrayFS arrayFS = this.analyzerWidget.getCas().createArrayFS(children.size());
		for(int i = 0; i < children.size(); i++) {
			arrayFS.set(i, children.get(i));
		}
		
		anno.setFeatureValue(this.featParseChildrenNewCAS, arrayFS);
	}

	
	
	/**
	 * Trims leading and trailing whitespace from unit spans in place. Example: " der Hund " at 10
	 * gives firstIndex 1, so the span becomes 11 to 19. A span of only whitespace trims to "",
	 * indexOf returns 0, and the unit collapses to zero length at its old begin.
	 */
	private void rescaleWhiteSpaces() {
		List<AnnotationFS> toRescale = new ArrayList<>();
		for(AnnotationFS anno : this.analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS)) {
			if(!anno.getCoveredText().equals(anno.getCoveredText().trim())) toRescale.add(anno);
		}
		
		for(AnnotationFS anno : toRescale) {
			String trimmedText = anno.getCoveredText().trim();
			int firstIndex = anno.getCoveredText().indexOf(trimmedText);
			int begNew = anno.getBegin() + firstIndex;
			int endNew = anno.getBegin()  + firstIndex + trimmedText.length();
			Feature begFeature = anno.getType().getFeatureByBaseName("begin");
			// Begin and end are index keys, so the unit is taken out of the indexes before they
			// change and put back afterwards.
			this.analyzerWidget.getCas().removeFsFromIndexes(anno);
			anno.setIntValue(begFeature, begNew);
			
			Feature endFeature = anno.getType().getFeatureByBaseName("end");
			anno.setIntValue(endFeature, endNew);
			this.analyzerWidget.getCas().addFsToIndexes(anno);
		}
	}
	
	/**
	 * Trims whitespace like rescaleWhiteSpaces but replaces each affected unit with a new one. The
	 * new unit copies the features and takes over the old unit's children as their father.
	 */
	private void rescaleAnnotations() {
		List<AnnotationFS> toDelete = new ArrayList<>();
		List<AnnotationFS> toAdd = new ArrayList<>();
		for(AnnotationFS anno : this.analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS)) {
			if(!anno.getCoveredText().equals(anno.getCoveredText().trim())) {
				System.out.println("Rescale");
				toDelete.add(anno);
				String trimmedText = anno.getCoveredText().trim();
				int firstIndex = anno.getCoveredText().indexOf(trimmedText);
				
				AnnotationFS fs = this.analyzerWidget.getCas().createAnnotation(this.grammaticTypeNewCAS, anno.getBegin() + firstIndex, anno.getBegin() + firstIndex +  trimmedText.length());
				fs.setFeatureValueFromString(featLayerNewCAS, anno.getFeatureValueAsString(featLayerNewCAS));
				fs.setFeatureValueFromString(featPhraseTypeNewCAS, anno.getFeatureValueAsString(featPhraseTypeNewCAS));
				fs.setFeatureValueFromString(featSemanticRoleNewCAS, anno.getFeatureValueAsString(featSemanticRoleNewCAS));
				fs.setFeatureValueFromString(featSyntacticRoleNewCAS, anno.getFeatureValueAsString(featSyntacticRoleNewCAS));
				fs.setFeatureValue(featSyntacticHeadNewCAS, anno.getFeatureValue(featSyntacticHeadNewCAS));
				fs.setFeatureValue(featParseFatherNewCAS, anno.getFeatureValue(featParseFatherNewCAS));
				// The new unit shares the old unit's child array structure rather than a copy of
				// it.
				fs.setFeatureValue(featParseChildrenNewCAS, anno.getFeatureValue(featParseChildrenNewCAS));
				
				ArrayFS childArray = (ArrayFS) anno.getFeatureValue(featParseChildrenNewCAS);
				if(childArray != null) {
					for(int i = 0; i < childArray.size(); i++) {
						AnnotationFS child = (AnnotationFS) childArray.get(i);
						if(child != null) {
							this.setFather(fs, child);
						}
						
					}
				}
				
				
				toAdd.add(fs);
			}
		}
		
		// Replacements are indexed before the originals leave the index, and both happen after the
		// scan is finished.
		for(AnnotationFS add : toAdd) this.analyzerWidget.getCas().addFsToIndexes(add);
		for(AnnotationFS del : toDelete) this.analyzerWidget.getCas().removeFsFromIndexes(del);
	}

	/**
	 * Computes a unit's height in the tree: a leaf is 1, otherwise one more than its highest
	 * child. Example: NP with no children is 1, a unit over NP is 2, and S above that is 3. Child
	 * entries equal to the unit itself are ignored.
	 */
	private int determineLayer(AnnotationFS anno) {
		ArrayFS array = (ArrayFS) anno.getFeatureValue(this.featParseChildrenNewCAS);
		if(array == null || array.size() == 0) {
			return 1;
		} else {
			int max = -1;
			for(int i = 0; i < array.size(); i++) {
				AnnotationFS child = (AnnotationFS) array.get(i);
				if(!child.equals(anno)) {
					int layChild = this.determineLayer(child);
					if(layChild > max) max = layChild;
				}
			}
			return max + 1;
		}	
	}

	/**
	 * Scans every unit, so the cost grows with the square of the unit count when called for each
	 * unit.
	 */
	private List<AnnotationFS> determineChildrenFor(AnnotationFS anno) {
		List<AnnotationFS> children = new ArrayList<>();
		
		for(AnnotationFS a : this.analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS)) {
			AnnotationFS father = (AnnotationFS) a.getFeatureValue(this.featParseFatherNewCAS);
			if(father != null && father.equals(anno)) {
				children.add(a);
			}
			
		}
		
		return children;
		
	}

	/**
	 * Sets a missing father to the single smallest containing unit, provided its span differs. An
	 * existing father is re-applied through setFather, which replaces a self-reference.
	 */
	private void updateParentFeature(AnnotationFS anno) {
		AnnotationFS oldFather = (AnnotationFS) anno.getFeatureValue(this.featParseFatherNewCAS);
		List<AnnotationFS> biggerAnno = determineSmallestContainingAnno(anno);
		
		if(oldFather != null) {
			this.setFather(oldFather, anno);
			return;
		}
		
		// Several equal-span candidates, or none, leave the father unset.
		if(biggerAnno.size() == 1) {
			if(biggerAnno.get(0).getBegin() != anno.getBegin() || biggerAnno.get(0).getEnd() != anno.getEnd()) {
				anno.setFeatureValue(this.featParseFatherNewCAS, biggerAnno.get(0));
			}
		}
	}

	/**
	 * Lets the user pick a father among biggerAnno in a dialog; cancelling or picking nothing
	 * leaves the tree unchanged.
	 */
	private void askUserForFather(AnnotationFS anno, List<AnnotationFS> biggerAnno) {
		AnnoSelectionDialog dialog = new AnnoSelectionDialog(Display.getCurrent().getActiveShell(), biggerAnno,this.featPhraseTypeNewCAS, anno);
		int open = dialog.open();
		if(open == Window.OK) {
			AnnotationFS sel = dialog.getSelectedAnno();
			if(sel != null) this.setFather(sel, anno);
		}
		
	}

	/**
	 * Returns every unit, other than anno, whose span equals that of the tightest unit containing
	 * anno. The index runs by begin ascending, then end descending, so the widest container
	 * usually comes first and is narrowed. Example: for units S from 0 to 20 and NP from 0 to 5
	 * and anno from 2 to 4, S is taken first, NP replaces it, and the result is [NP]. A root that
	 * contains itself first and has no equal-span twin gets an empty list.
	 */
	private List<AnnotationFS> determineSmallestContainingAnno(AnnotationFS anno) {
		List<AnnotationFS> smallestContaining = new ArrayList<>();
		
		AnnotationFS smallest = null;
		for(AnnotationFS a : this.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
			if(a.getBegin() <= anno.getBegin() && a.getEnd() >= anno.getEnd()) {
				// The first container taken is not checked, so it can be anno itself.
				if(smallest == null) {
					smallest = a;
				} else if(a.getBegin() >= smallest.getBegin() && a.getEnd() <= smallest.getEnd() && !a.equals(anno)) {
					FeatureStructure fatherAnno = anno.getFeatureValue(featParseFatherNewCAS);
					FeatureStructure fatherA = a.getFeatureValue(featParseFatherNewCAS);
					
					// A direct father-or-child link between anno and a candidate keeps that
					// candidate from becoming the smallest.
					if((fatherAnno != null && fatherAnno.equals(a)) || (fatherA != null && fatherA.equals(anno))) continue;
					
					
					smallest = a;
				} 
			}
		}
		
		for(AnnotationFS a : this.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {
			if(a.getBegin() == smallest.getBegin() && a.getEnd() == smallest.getEnd() && !anno.equals(a)) 
				smallestContaining.add(a);
		}
		
		return smallestContaining;
	}

	/**
	 * Inserts anno into the tree. Units inside it become its children and the nearest enclosing
	 * ancestor becomes its father. Example: with S from 0 to 20 over NP from 0 to 5, adding X from
	 * 0 to 10 gives X the father S, and S's old child array makes NP a child of X. The result is S
	 * over X over NP, with layers 3, 2 and 1.
	 */
	private void onAnnotationAdded(AnnotationFS anno, boolean rescale) {
		
		int oldBeg = anno.getBegin();
		int oldEnd = anno.getEnd();
	
		Feature begFeature = anno.getType().getFeatureByBaseName("begin");
		Feature endFeature = anno.getType().getFeatureByBaseName("end");
		
		// For units created with Alt+Enter, begin moves back one character, but not below 0, while
		// the tree is searched, so units starting one character earlier also count as inside anno.
		// Re-indexing is required because begin is an index key.
		if(rescale) {
			super.analyzerWidget.getCas().removeFsFromIndexes(anno);
			anno.setIntValue(begFeature, Math.max(0, oldBeg - 1));
			super.analyzerWidget.getCas().addFsToIndexes(anno);
		}
	
		
		for(AnnotationFS a : super.analyzerWidget.getCas().getAnnotationIndex(grammaticTypeNewCAS)) {

			if(anno.getBegin() <= a.getBegin() && anno.getEnd() >= a.getEnd()) {
				
				if(anno.getBegin() == a.getBegin() && anno.getEnd() == a.getEnd()) continue;
			
				
				AnnotationFS parent = (AnnotationFS) a.getFeatureValue(this.featParseFatherNewCAS);
				// A fatherless unit inside anno is adopted by anno directly.
				if(parent == null) this.setFather(anno, a);
				
				// Walks up the contained unit's ancestors to the first one that encloses anno,
				// which becomes anno's father. That ancestor's children lying inside anno move
				// under anno; its child array still predates this insertion.
				while(parent != null) {
					if(parent.getBegin() <= anno.getBegin() && parent.getEnd() >= anno.getEnd()) {
						if(!parent.equals(anno)) setFather(parent, anno);
						
						ArrayFS array = (ArrayFS) parent.getFeatureValue(this.featParseChildrenNewCAS);
						if(array != null) {
							for(int i = 0; i < array.size(); i++) {
								AnnotationFS c = (AnnotationFS)array.get(i);
								if(c.getBegin() >= anno.getBegin() && c.getEnd() <= anno.getEnd() && !c.equals(anno)) {
									this.setFather(anno, c);
								}
							}
						}
						
						break;
					} else {
						parent = (AnnotationFS) parent.getFeatureValue(this.featParseFatherNewCAS);
					}
				}
				
			}
			
			//find a father for anno if it has none yet
			AnnotationFS fa = (AnnotationFS) anno.getFeatureValue(featParseFatherNewCAS);
			// This check runs once per loop pass, so anno gets a father from the smallest
			// enclosing units as soon as it still lacks one.
			if(fa == null) {
				List<AnnotationFS> possibleFather = this.determineSmallestContainingAnno(anno);
				if(possibleFather != null && !possibleFather.isEmpty()) {
					AnnotationFS father = possibleFather.get(0);
					this.setFather(father, anno);
				}
			}
			
		}
		
		// Child arrays are derived from the father links set above, so they are rebuilt for every
		// unit.
		for(AnnotationFS newGu : this.analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS)) {
			this.updateChildrenFor(newGu);
		}

		// Restores the original begin so the temporary widening does not stay in the stored span.
		if(rescale) {
			super.analyzerWidget.getCas().removeFsFromIndexes(anno);
			anno.setIntValue(begFeature, oldBeg);
			super.analyzerWidget.getCas().addFsToIndexes(anno);
		}

		// Trimming runs before layers are recomputed, but it changes only spans, not father links.
		rescaleWhiteSpaces();
		
		updateModel();
		analyzerWidget.updateWidget();
	}
	
	/**
	 * Sets child's father, refusing a self-reference: when father is the child itself, the first
	 * smallest enclosing unit is used instead, and with none the old value stays.
	 */
	private void setFather(AnnotationFS father, AnnotationFS child) {
		
		if(child.equals(father)) {
			System.out.println("hjkhhkhjkh");
			List<AnnotationFS> annos = determineSmallestContainingAnno(child);
			if(annos.size() > 0) {
				child.setFeatureValue(featParseFatherNewCAS, annos.get(0));
			}
		} else {
			child.setFeatureValue(featParseFatherNewCAS, father);	
		}
		
		
	}

	/**
	 * Rebuilds father's child array without child and without nulls. Going through a HashSet drops
	 * duplicates but does not keep the original order.
	 */
	private void removeChild(AnnotationFS father, AnnotationFS child) {
		ArrayFS children = (ArrayFS) father.getFeatureValue(featParseChildrenNewCAS);
		if(children == null) return;
		
		Set<AnnotationFS> uniqueChildren = new HashSet<>();
		for(int i = 0; i < children.size(); i++) {
			AnnotationFS c = (AnnotationFS) children.get(i);
			if(c != null && !c.equals(child)) {
				uniqueChildren.add(c);
			}	
		}
		
		ArrayFS arrayNew = this.createArrayFrom(uniqueChildren);
		
		father.setFeatureValue(featParseChildrenNewCAS, arrayNew);
	}

	/**
	 * Rebuilds father's child array with child added. Nulls, duplicates and any entry equal to
	 * father are dropped, and the order follows HashSet iteration.
	 */
	private void addChild(AnnotationFS father, AnnotationFS child) {
		ArrayFS children = (ArrayFS) father.getFeatureValue(featParseChildrenNewCAS);
		
		Set<AnnotationFS> uniqueAnnos = new HashSet<>();
		if(children != null) {
			for(int i = 0; i < children.size(); i++) {
				AnnotationFS c = (AnnotationFS) children.get(i);
				if(c != null && !c.equals(father)) {
					uniqueAnnos.add(c);
				}
			}
		}
		uniqueAnnos.add(child);
		
		ArrayFS arrayNew = this.createArrayFrom(uniqueAnnos);
		
		father.setFeatureValue(this.featParseChildrenNewCAS, arrayNew);
		
	}

	/**
	 * Copies the set into a new array of exactly its size, in the set's iteration order.
	 */
	private ArrayFS createArrayFrom(Set<AnnotationFS> uniqueAnnos) {
		ArrayFS array = analyzerWidget.getCas().createArrayFS(uniqueAnnos.size());
		int index = 0;
		for(AnnotationFS a : uniqueAnnos) {
			array.set(index, a);
			index++;
		}
		return array;
	}


	/**
	 * Loads the units of one sentence from the editor CAS into the widget CAS with
	 * sentence-relative offsets and the same Layer, phrase type and roles. It then relinks fathers
	 * by matching text, begin and Layer, and derives child arrays and layers from those links.
	 * SyntacticHead and IsSelected are not copied.
	 */
	@Override
	public void copyFromOldCASToNewCAS(CAS casOld, CAS casNew, AnnotationFS sentence) {
		
		
		//Copy all grammatic units within sentence
		
		List<AnnotationFS> covered = this.utilOld.getCovered(sentence, grammaticTypeOldCAS);
	
		this.analyzerWidget.getWidget().setBottomMargin(0);
		
		for(AnnotationFS c : covered) {
			// Example: with the sentence at 100, an editor unit from 120 to 128 becomes 20 to 28.
			AnnotationFS gUCopy = casNew.createAnnotation(this.grammaticTypeNewCAS, c.getBegin() - super.editorSentBegin, c.getEnd() - super.editorSentBegin);
			gUCopy.setFeatureValueFromString(this.featPhraseTypeNewCAS, c.getFeatureValueAsString(this.featPhraseTypeOldCAS));
			gUCopy.setFeatureValueFromString(this.featLayerNewCAS, c.getFeatureValueAsString(this.featLayerOldCAS));
			gUCopy.setFeatureValueFromString(this.featSyntacticRoleNewCAS, c.getFeatureValueAsString(this.featSyntacticRoleOldCAS));
			gUCopy.setFeatureValueFromString(this.featSemanticRoleNewCAS, c.getFeatureValueAsString(this.featSemanticRoleOldCAS));
			
			this.analyzerWidget.getCas().addFsToIndexes(gUCopy);
		}
		
		// Father links can be matched only after every copy is indexed, which is why this is a
		// second pass.
		SEARCH:for(AnnotationFS oldGU : covered) {
			AnnotationFS father = (AnnotationFS) oldGU.getFeatureValue(this.featParseFatherOldCAS);
			if(father == null) {
				continue SEARCH;
				
			} else {
				
				AnnotationFS newGu = this.findAccordingAnno(oldGU, this.analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS), true);
				AnnotationFS fatherNew = this.findAccordingAnno(father, this.analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS), true);
				if(newGu != null && fatherNew != null) this.setFather(fatherNew, newGu);
			}
		}
		
		// Child arrays copied from the editor would point into the other CAS, so they are derived
		// afresh from the new father links.
		for(AnnotationFS newGu : this.analyzerWidget.getCas().getAnnotationIndex(this.grammaticTypeNewCAS)) {
			this.updateChildrenFor(newGu);
		}
		
		this.updateModel();
	}

	/**
	 * Registers the highlight colour and drawing strategy for units in the widget and makes them
	 * visible. The top margin pushes the text to the bottom of the overlay, leaving space above
	 * the first line where hit testing counts layers upward.
	 */
	@Override
	public void initAnalyzerTypings() {
	
		StyleRange rangeOv = new StyleRange();
		// A colour that is still live is reused rather than recreated on each call.
		if(grammarColor == null || grammarColor.isDisposed()) grammarColor = new Color(super.overlay.getDisplay(),233,247,74);
		rangeOv.background = grammarColor;
		AnnoStyle style2 = new AnnoStyle(new GrammarRealDrawingStrategy(), rangeOv);
		
		super.analyzerWidget.changeStyle(grammaticTypeNewCAS, style2);
		
		// The margin is the client height minus two line heights and 5 pixels. Example: 300 pixels
		// with 20-pixel lines gives a margin of 255.
		super.analyzerWidget.getWidget().setTopMargin(super.overlay.getClientArea().height - analyzerWidget.getWidget().getEditorLines().get(0).getLineHeight() * 2 - 5);
				
	
		super.analyzerWidget.changeVisibility(grammaticTypeNewCAS, true);
		super.analyzerWidget.changeLayer(grammaticTypeNewCAS , 0);
	}

}
