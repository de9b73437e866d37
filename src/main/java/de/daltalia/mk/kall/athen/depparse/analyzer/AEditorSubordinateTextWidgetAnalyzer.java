package de.daltalia.mk.kall.athen.depparse.analyzer;

import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.athen.widget.editor.EEditorEvent;
import de.daltalia.mk.kall.athen.widget.editor.IAnnotationEditorListener;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.event.Event;

/**
 * This is a generic abstract class that takes care of all the information transfer from the main editor to 
 * an instance of the Analyzer Widget and back.
 * Whenever the caret changes in the editor, the selected sentence is copied into a new CAS
 * that is shown in the analyzer widget.
 */


public abstract class AEditorSubordinateTextWidgetAnalyzer extends AEditorSubordinateViewPart implements IAnnotationEditorListener{
	
	protected AnnotationEditorWidget analyzerWidget;
	
	protected Util_impl utilNew;
	
	protected Util_impl utilOld;	
	
	
	// The underlying CAS instances of the host editor and this analyzer widget
	protected CAS casOld;
	protected CAS casNew;
	
	
	// The type of the sentence annotation
	protected Type sentenceType;
	
	protected AnnotationFS editorSelectedSentence;

	private Composite parent;

	protected int editorSentBegin;	

	
	
	/** You can use this method to transfer information from the old CAS to the new CAS. 
	 * The old CAS is the CAS of the editor. The new
	 * CAS is the one associated with the widget that is created.
	 */
	public abstract void copyFromOldCASToNewCAS(CAS casOld, CAS casNew, AnnotationFS sentence);
	

	/**
	 * This method initializes all analyzer types and features. It is called whenever a new sentence is selected in the editor
	 * i. e. the underlying cas is renewed.
	 */
	public abstract void initNewCasTypes();
	
	
	/**
	 * Synchronizes the information transfer from the analyzerWidget to the editor again. Mainly you
	 * delete annotations in the old casOld, and copy changed ones from the casNew.
	 * Generally, one wants to include access points here:
	 * - look up a certain feature value in the analyzerWidget cas
	 * - set the feature value in the old cas and require a redrawing of affected regions
	 */
	public abstract void synchronize();
	

	
	public void onEditorCaretChanged(Event event)
	{
				
		CAS cas = Util_impl.createCas();
		
		List<AnnotationFS> sentenceSelection= super.editor.getCurrentSelectionOfType(sentenceType);

		// Zero or several selected sentences leave the widget showing its previous sentence.
		if(sentenceSelection.size() != 1)
			return;
		
		// Each line feed becomes one space, so the text keeps its length and new-CAS offsets are
		// editor offsets minus the sentence begin.
		cas.setDocumentText(sentenceSelection.get(0).getCoveredText().replaceAll("\\n", " "));

		utilNew = new Util_impl(cas);
		// Runs after utilNew points at the new CAS, because subclasses resolve their types through
		// utilNew.
		initNewCasTypes();
		
		
		// Added back to every offset when annotations are written into the editor CAS.
		editorSentBegin = sentenceSelection.get(0).getBegin();
		editorSelectedSentence =  sentenceSelection.get(0);
		
		
		
		// Derive a file name for the selected sentence from the opened file
		int sentIndex = utilOld.getIndexOfTypeInDocument(sentenceSelection.get(0));
		File openedFile = editor.getOpenedFile();
		// Example: "/data/doc.xmi" becomes "/data/doc", giving "/data/docsentNr[3].xmi" for index
		// 3.
		String openedFileName = openedFile.getAbsolutePath().replaceAll("\\.xmi$", "");
		openedFileName = openedFileName.replaceAll("\\.xml$", "");
		openedFileName = openedFileName.replaceAll("\\.txt$", "");

		File newFile = new File(openedFileName + "sentNr[" + sentIndex + "].xmi");	
		
		
		// The input is set before copying, because subclasses add the copies to
		// analyzerWidget.getCas().
		analyzerWidget.setInput(new CASEditorInput(cas, newFile));
		System.out.println("Ana " + this.analyzerWidget.getWidget().getHorizontalBar());
	
		copyFromOldCASToNewCAS(editor.getCas(), cas, editorSelectedSentence);
		
		analyzerWidget.getWidget().setWordWrap(false);		
		analyzerWidget.getWidget().setBottomMargin(0);
		

		// Runs only once the widget holds text, since subclasses may read its editor lines.
		initAnalyzerTypings();
		
		analyzerWidget.getWidget().drawWidget();
	}
	
	
	
	
	
	public abstract void initAnalyzerTypings();

	protected void initLayout(Composite parent) {
		
		this.parent = parent;

	    parent.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL |
	               GridData.VERTICAL_ALIGN_FILL |
	               GridData.GRAB_HORIZONTAL |
	               GridData.GRAB_VERTICAL));		
		
		
		// Word wrap is turned off, so the sentence stays on one line and scrolls horizontally.
		analyzerWidget = new AnnotationEditorWidget(super.overlay, SWT.H_SCROLL);
		
		
		analyzerWidget.setNotifyDocumentChange(false);
				
		// All these events reach this object through IAnnotationEditorListener.
		analyzerWidget.addListener(EEditorEvent.EDITOR_ANNOTATION_REMOVED, this);
		analyzerWidget.addListener(EEditorEvent.EDITOR_ANNOTATION_ADDED, this);		
		analyzerWidget.addListener(EEditorEvent.EDITOR_WIDGET_MOUSEDOWN, this);	
		analyzerWidget.addListener(EEditorEvent.EDITOR_WIDGET_DOUBLECLICKED, this);
		analyzerWidget.addListener(EEditorEvent.EDITOR_ANNOTATION_CHANGED, this);	
		analyzerWidget.addListener(EEditorEvent.EDITOR_ALT_ENTER_PRESSED, this);
		analyzerWidget.addListener(EEditorEvent.EDITOR_KEY_PRESSED, this);
		analyzerWidget.addListener(EEditorEvent.EDITOR_CTRL_PRESSED, this);
		analyzerWidget.addListener(EEditorEvent.EDITOR_MOUSE_MOVED, this);

		
	}
	
	@Persist
	public void save()
	{
		
		

	}
	
	
	public void onAnnotationAdded(Event event) {
		renewPage();
	}

	public void onAnnotationRemoved(Event event) {
		renewPage();		
	}

	public void onAnnotationChanged(Event event) {
		renewPage();		
	}



	public void renewPage() {
		// Needs initLayout to have run first, which sets parent.
		parent.layout();
	}	
}
