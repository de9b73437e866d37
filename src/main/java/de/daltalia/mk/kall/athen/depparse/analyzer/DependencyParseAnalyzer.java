/*
 * Edits the dependency annotations of one sentence in a separate analyzer CAS and writes them back
 * to the editor CAS. initTypes resolves the editor-side type and features. On each caret change,
 * the base class builds a fresh CAS and calls initNewCasTypes, copyFromOldCASToNewCAS and
 * initAnalyzerTypings in that order. Mouse moves set a virtual head on the shared drawingStrategy,
 * and clicks use it to reassign the selected annotation's head. Every widget event except mouse
 * movement then runs synchronize, which replaces the sentence's editor annotations with shifted
 * copies.
 */
package de.daltalia.mk.kall.athen.depparse.analyzer;

import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.widget.editor.EEditorEvent;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.DependencyDrawingStrategy;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * This class implements an editor widget 
 * for editing the dependency parse of a sentence.
 */


public class DependencyParseAnalyzer extends AEditorSubordinateTextWidgetAnalyzer {
	
	
	/**
	 * Editor-side dependency type and features, filled by initTypes from the editor's CAS; copying
	 * and synchronizing both need them first.
	 */
	private Type typeDepParseOldCAS;
	
	private Feature featWordIndexOldCAS;		
	
	private Feature featHeadAnnoOldCAS;
	
	private Feature featDepRelOldCAS;	
	
	
	/**
	 * Receives the head's covered text in synchronize, alongside the head reference.
	 */
	private Feature featHeadnameOldCAS;
	
	
	/** DepParse in the (new) analyzer CAS */
	private Type typeDepParseNewCAS;
	
	/** Annotation that describes the parent (child has- feature that points to head anno) */
	private Feature featHeadAnnoNewCAS;	
	
	/** Describes dependency relation */
	private Feature featDepRelNewCAS;
	
	/**
	 * Holds the head's 1-based position among the sentence's dependency annotations; 0 marks an
	 * annotation with no head, as set in onWidgetClicked.
	 */
	private Feature featWordIndexNewCAS;

	/**
	 * A display-owned system cursor, so it is not disposed here, unlike colorOverlay.
	 */
	private Cursor cursorHand;

	/**
	 * Captured from the widget in copyFromOldCASToNewCAS, before any hand cursor is set, and
	 * restored whenever the pointer leaves every anchor.
	 */
	private Cursor cursorStandard;

	private ArrayList<AnnotationFS> annoList;
	
	
	/**
	 * Recreated by each initAnalyzerTypings call, so the virtual head, selection and all-arcs flag
	 * start empty for every new sentence.
	 */
	private DependencyDrawingStrategy drawingStrategy;
	
	/**
	 * Created once, on first styling, and reused across sentences; disposed in
	 * disposeOverlayColor.
	 */
	private Color colorOverlay;
	


	@Inject
	public DependencyParseAnalyzer() {
	}
	
	@PostConstruct
	public void postConstruct(Composite parent, MPart part) {
		
		// The base class builds the analyzer widget on overlay in initLayout, so it must be set
		// before that runs.
		super.overlay = parent;
		super.part = part;
		
		cursorHand = Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND);
		
		
	}
	
		
	@PreDestroy
	private void disposeOverlayColor() {
		// A Color made with new holds an operating-system resource that SWT does not free on its
		// own.
		if(colorOverlay != null && !colorOverlay.isDisposed())
			colorOverlay.dispose();
		colorOverlay = null;
	}
	
	@Override
	@Focus
	public void onFocus()
	{
		super.onFocus();
	}
	
	
	


	@Override
	public void copyFromOldCASToNewCAS(CAS casOld, CAS casNew, AnnotationFS sentence) {
	
		// Offsets become sentence-relative: with the sentence at 120, an annotation at 125–130 is
		// copied as 5–10.
		int sentBegin = sentence.getBegin();
		
		List<AnnotationFS> covered= this.utilOld.getCovered(sentence, typeDepParseOldCAS);
		
		cursorStandard = this.analyzerWidget.getWidget().getCursor();
		
		ArrayList<AnnotationFS> depAnnoNew = new ArrayList<AnnotationFS>();
		
		for(AnnotationFS depAnno : covered )
		{
			
			AnnotationFS depCopy = casNew.createAnnotation(typeDepParseNewCAS, depAnno.getBegin() - sentBegin, depAnno.getEnd() - sentBegin);
			
			depCopy.setFeatureValueFromString(featDepRelNewCAS, depAnno.getFeatureValueAsString(featDepRelOldCAS));
			depCopy.setFeatureValueFromString(featWordIndexNewCAS, depAnno.getFeatureValueAsString(featWordIndexOldCAS));

			// The widget's CAS is the casNew passed in, since onEditorCaretChanged calls setInput
			// before this method.
			analyzerWidget.getCas().addFsToIndexes(depCopy);
			depAnnoNew.add(depCopy);
		}
		
		
		// A second pass is needed because a word index can point at an annotation copied later in
		// the list.
		for(AnnotationFS depAnno : depAnnoNew)
		{
			// depAnno is the annotation in the new cas whose head annotation is set from its word index
			int headWordNumber = Integer.parseInt(depAnno.getFeatureValueAsString(featWordIndexNewCAS));			
			
			// A word index of 3 with five copies links to depAnnoNew.get(2). Zero or out-of-range
			// values leave the head unset. This relies on the copies keeping getCovered's order.
			if(headWordNumber > 0 && (headWordNumber <= depAnnoNew.size()))
			{
				
				AnnotationFS head = depAnnoNew.get(headWordNumber-1);
				
				depAnno.setFeatureValue(featHeadAnnoNewCAS, head);				
			}
		}
		
		
	
	}
	

	@Override
	public void initNewCasTypes()
	{
	
		typeDepParseNewCAS = super.utilNew.getDependencyType();
		
	
		
		featDepRelNewCAS = super.utilNew.depRelFeature();
		
		// Looked up by base name on the type, unlike the other features, which come from utilNew.
		featHeadAnnoNewCAS = typeDepParseNewCAS.getFeatureByBaseName("HeadAnnotation");
		
		featWordIndexNewCAS = super.utilNew.getWordNumerFeature();
	}


	
	
	/**
	 * Gathers every editor dependency annotation in the whole document, not just the selected
	 * sentence.
	 */
	public void initModel()
	{
		annoList = new ArrayList<>();
		for(AnnotationFS anno : editor.getCas().getAnnotationIndex(typeDepParseOldCAS))
		{
			annoList.add(anno);
		}
	}
	
	@Override
	public void synchronize() {
		
		// Collected first, so the index that getCovered reads is not changed while it is being
		// walked.
		List<AnnotationFS> toDelete = new ArrayList<>();
	
		for(AnnotationFS dep : this.utilOld.getCovered(this.editorSelectedSentence, typeDepParseOldCAS))
		{
			toDelete.add(dep);
		}
		
		for(AnnotationFS a : toDelete)
			editor.getCas().removeFsFromIndexes(a);
		
		for(AnnotationFS depNew : this.analyzerWidget.getCas().getAnnotationIndex(typeDepParseNewCAS))
		{
			
			// Reverses the earlier shift: 5–10 with editorSentBegin 120 becomes 125–130 again.
			AnnotationFS dep = this.editor.getCas().createAnnotation(typeDepParseOldCAS, depNew.getBegin() +  editorSentBegin, depNew.getEnd() +  editorSentBegin);
			
			dep.setFeatureValueFromString(featDepRelOldCAS, depNew.getFeatureValueAsString(featDepRelNewCAS));
		
			dep.setFeatureValueFromString(featWordIndexOldCAS, depNew.getFeatureValueAsString(featWordIndexNewCAS));
			
			AnnotationFS featureValue = (AnnotationFS) depNew.getFeatureValue(featHeadAnnoNewCAS);			
			

			editor.getCas().addFsToIndexes(dep);

		}
		
		
		
		// Head references in the analyzer CAS point at analyzer annotations, so the editor's head
		// links are rebuilt from the stored word indices instead.
		List<AnnotationFS> depOldInSent = this.utilOld.getCovered(this.editorSelectedSentence, typeDepParseOldCAS);
		for(AnnotationFS depOld : depOldInSent)
		{		
			
			int headWordNumber = Integer.parseInt(depOld.getFeatureValueAsString(featWordIndexOldCAS));
			
			if(headWordNumber > 0 && (headWordNumber <= depOldInSent.size()))
			{				
				AnnotationFS head = depOldInSent.get(headWordNumber-1);				
				depOld.setFeatureValue(featHeadAnnoOldCAS, head);	
				depOld.setFeatureValueFromString(featHeadnameOldCAS, head.getCoveredText());
			}
		}
		// Only the first annotation is reported to the editor; a sentence without dependency
		// annotations triggers no notification.
		if(depOldInSent.size() > 0)
			editor.changeAnnotation(depOldInSent.get(0));
		
		
		
	}
	
	

	@Override
	public void initAnalyzerTypings() {
		
		StyleRange rangeOv = new StyleRange();
		
		// Lazy creation keeps a single colour for all sentences instead of leaking one per caret
		// change.
		if(colorOverlay == null)
			colorOverlay = new Color(this.overlay.getDisplay(),233,247,74);
		rangeOv.background = colorOverlay;
	
		
		drawingStrategy = new DependencyDrawingStrategy();
				
		AnnoStyle style2 = new AnnoStyle(drawingStrategy,rangeOv);
		this.analyzerWidget.changeStyle(typeDepParseNewCAS, style2);
			
		// Pushes the text line toward the bottom of the view, leaving the space above it. With a
		// client height of 200 and a line height of 15, the top margin is 200 - 30 - 19 = 151.
		this.analyzerWidget.getWidget().setTopMargin(super.overlay.getClientArea().height - this.analyzerWidget.getWidget().getEditorLines().get(0).getLineHeight() * 2 - 10 - 9);
		
		
		this.analyzerWidget.changeVisibility(this.typeDepParseNewCAS, true);
		this.analyzerWidget.changeLayer(this.typeDepParseNewCAS, 0);
		
	}
	
	
	
	
	/**
	 * Must run before any caret change, because utilOld and sentenceType are set only here; it
	 * returns false in every case.
	 */
	public boolean initTypes()
	{
		this.utilOld = new Util_impl(super.editor.getCas());
		super.sentenceType = this.utilOld.getSentenceType();		
		
	
		
		typeDepParseOldCAS = super.utilOld.getDependencyType();
		
		featDepRelOldCAS = this.utilOld.depRelFeature();
		
		featHeadAnnoOldCAS = this.typeDepParseOldCAS.getFeatureByBaseName("HeadAnnotation");
	
		
		featWordIndexOldCAS = this.utilOld.getWordNumerFeature();
		
		this.featHeadnameOldCAS = this.utilOld.getHeadWordFeature();
		
		return false;
	}
	
	
	

	/**
	 * Key presses, clicks and annotation events all lead to a full synchronize; mouse moves only
	 * update the hover state.
	 */
	public void performEditorChange(EEditorEvent eventType, Object changedObject) {	
		
		
		if(eventType == EEditorEvent.EDITOR_WIDGET_MOUSEDOWN)
		{
			onWidgetClicked((Point) changedObject);
		}
		
		
		if(eventType == EEditorEvent.EDITOR_MOUSE_MOVED)
		{
			onEditorMouseMoved(changedObject);
		}
		
		if(eventType != EEditorEvent.EDITOR_MOUSE_MOVED)
			synchronize();	
		
	
	}

	private void onEditorMouseMoved(Object changedObject) {
		Point p = (Point) changedObject;	
		
		// Adds the horizontal scroll position before the point is compared with the anchor areas.
		p.x+=this.analyzerWidget.getWidget().getHorizontalBar().getSelection();
		

		
		this.analyzerWidget.getWidget().setCursor(cursorStandard);
		
		// Remembered so that leaving all anchors triggers a redraw only if a virtual head was
		// actually shown.
		boolean hadVirtual = false;
		if(drawingStrategy.getVirtualHead() != null)
			hadVirtual=true;
		
		for(AnnotationFS dep : this.analyzerWidget.getCas().getAnnotationIndex(typeDepParseNewCAS))
		{
			// The end is reduced by one so the bounds cover the annotation's last character.
			Rectangle rectangle = this.analyzerWidget.getWidget().getTextBounds(dep.getBegin(), dep.getEnd() -1);
			Rectangle anchorArea = drawingStrategy.calculateAnchorArea(rectangle);
						
			// The first matching anchor wins, and the widget is redrawn only when the hovered
			// annotation differs from the previous one.
			if(anchorArea.contains(p))
			{
				boolean depChanged=false;
								
				if(!dep.equals(drawingStrategy.getVirtualHead()))
				{
					depChanged = true;
				}
									
				drawingStrategy.setVirtualHead(dep);

				this.analyzerWidget.getWidget().setCursor(cursorHand);
											
				if(depChanged)
					this.analyzerWidget.updateWidget();	
				
				return;
			}
			
			
			
			
			
			
		}
		
		drawingStrategy.setVirtualHead(null);
		this.analyzerWidget.getWidget().setCursor(cursorStandard);
		
		if(hadVirtual)
		this.analyzerWidget.updateWidget();	
		
		
	}

	private void onWidgetClicked(Point changedObject) {
		// A pending head assignment requires both a hovered anchor and a selected annotation;
		// otherwise the click is treated as selection.
		if(drawingStrategy.getVirtualHead() != null && this.drawingStrategy.getCurrentlySelectedAnno() != null )
		{
			AnnotationFS selectedAnno = this.drawingStrategy.getCurrentlySelectedAnno();
			
			// Clicking the selected annotation's own anchor removes its head and stores word index
			// 0.
			if(selectedAnno.equals(drawingStrategy.getVirtualHead()))
			{
				selectedAnno.setFeatureValue(this.featHeadAnnoNewCAS, null);
							
				selectedAnno.setFeatureValueFromString(this.featWordIndexNewCAS, String.valueOf(0));
				
				this.analyzerWidget.changeAnnotation(selectedAnno);		
				return;
			}
			
			selectedAnno.setFeatureValue(this.featHeadAnnoNewCAS, drawingStrategy.getVirtualHead());
					
			// Adding one turns this position into the stored 1-based word number read back in
			// copyFromOldCASToNewCAS.
			int index = utilNew.getIndexOfTypeInDocument(drawingStrategy.getVirtualHead());
			
			index++;
			
			selectedAnno.setFeatureValueFromString(this.featWordIndexNewCAS, String.valueOf(index));
		
			this.analyzerWidget.changeAnnotation(selectedAnno);		
			
			return;	
		}
		
		
	
		
		
		// A click above the first text line shows all arcs
		
		Rectangle textBounds = this.analyzerWidget.getWidget().getTextBounds(0, 0);
		
		
		int topCharacterLine = textBounds.y;
		
		// A click above the first character line switches to drawing every arc.
		if(changedObject.y < topCharacterLine)
		{
			this.drawingStrategy.setDrawAllArcs(true);
			analyzerWidget.updateWidget();
			return;			
		}
		
		
	
		
			
		// Otherwise the first selected dependency annotation becomes current, and only its arcs
		// are drawn.
		List<AnnotationFS> currentSelectionOfType = this.analyzerWidget.getCurrentSelectionOfType(this.typeDepParseNewCAS);
		
		if(currentSelectionOfType.size() >= 1)
		{
	
			
			
			drawingStrategy.setCurrentlySelectedAnno(currentSelectionOfType.get(0));
			drawingStrategy.setDrawAllArcs(false);
			analyzerWidget.changeAnnotation(currentSelectionOfType.get(0));
			
			
		
			
		}
		
	}


}
