/*
 * Paints an annotation's background in the editor in a color picked by the annotator label that
 * the annotation maps to. The constructor takes a style range and a map from annotations to
 * labels. drawAnnotation looks the annotation up in that map, sets the GC background to one of
 * five fixed colors, then hands the fill to EditorDrawingUtil. Annotations without a label are not
 * painted at all. The map passed in is kept by reference, so updateAnnotations adds entries to the
 * caller's map too.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.ui;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.editorPainting.util.EditorDrawingUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class GoldstandardAnalyzerDrawingStrategy implements IAnnotationDrawingStrategy{


	/**
	 * a styleRange that will be used for drawing the annotation
	 */
	private StyleRange styleRange;

	private String annotator = "";

	/**
	 * The colors below are all created against this display when the strategy is built.
	 */
	private Device device = Display.getCurrent();

	//TP
	private Color yellowgreen = new Color(device,154, 205, 50);

	private Color red = new Color(device,255, 0, 0);

	private Color firebrick = new Color(device,178,34,34);

	private Color indianred = new Color(device,205,92,92);

	private Color orangered = new Color(device,255, 69, 0);

	/**
	 * The constructor replaces this empty map with the caller's map.
	 */
	private Map<AnnotationFS, String> annotators = new HashMap<AnnotationFS, String>();

	public GoldstandardAnalyzerDrawingStrategy(StyleRange styleRange, Map<AnnotationFS, String> annotators) {
		this.styleRange = styleRange;
		this.annotators = annotators;
	}

	/**
	 * getter of styleRange
	 * @return
	 */
	public StyleRange getStyleRange(){
		return styleRange;
	}

	/**
	 * setter of styleRange
	 * @param styleRange
	 */
	public void setStyleRange(StyleRange styleRange){
		this.styleRange = styleRange;
	}

	public void updateAnnotations(Map<AnnotationFS, String> newAnnotators) {
		this.annotators.putAll(newAnnotators);
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		// The foreground comes from the style range's background; only the fill color depends on
		// the annotator.
		gc.setForeground(styleRange.background);

		if(annotators.containsKey(anno)){
		}

		annotator = this.annotators.get(anno);

		// With no label for the annotation, return before anything is filled.
		if(annotator == null){
			return;
		}

		// A label that none of these branches match leaves the GC background as it was, and the
		// annotation is still filled with it.
		if(annotator.equals("Annotatortp")){
			gc.setBackground(yellowgreen);
		}
		else if(annotator.equals("Annotator0")){
			gc.setBackground(red);
		}

		else if(annotator.equals("Annotator1")){
			gc.setBackground(firebrick);

		}

		else if(annotator.equals("Annotator2")){
			gc.setBackground(indianred);

		}

		else if(annotator.equals("Annotator3")){
			gc.setBackground(orangered);
		}


		EditorDrawingUtil.fillBackgroundOfAnnotation(anno, widget, gc);



	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		// Returns 0 for every annotation.
		return 0;
	}
}
