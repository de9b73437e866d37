/*
 * Draws a labelled bracket above each non-empty annotation: two vertical legs joined by a top bar,
 * raised 30 px for each level above the first, as the Layer feature gives. A centred 8-point label
 * is built from phrase type, syntactic role and semantic role. Feature handles are looked up from
 * the annotation's type at the start of each drawAnnotation call and stored in fields that both
 * helpers read. The helpers are therefore valid only after that lookup for the same annotation.
 * The pen is blue when IsSelected is "true", otherwise green for NP and red for PP.
 */
package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public class GrammarRealDrawingStrategy implements IAnnotationDrawingStrategy{

	/** Vertical distance between two bracket layers. */
	private static final int LAYER_HEIGHT = 30;
	
	/** Height of a bracket. */
	private static final int BRACKET_HEIGHT = 10;
	
	/**
	 * These Feature fields are refreshed from the current annotation's type on every
	 * drawAnnotation call.
	 */
	private Feature featPhraseType;
	
	private Feature featSemanticRole;
	
	private Feature featSyntacticRole;
	
	private Feature featLayer;
	
	private Feature featIsSelected;
	
	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		
		featPhraseType = anno.getType().getFeatureByBaseName("Phrasetype");
		featSemanticRole = anno.getType().getFeatureByBaseName("SemanticRole");
		featSyntacticRole = anno.getType().getFeatureByBaseName("SyntacticRole");
		anno.getType().getFeatureByBaseName("SyntacticHead");
		featLayer = anno.getType().getFeatureByBaseName("Layer");
		featIsSelected = anno.getType().getFeatureByBaseName("IsSelected");
		
		
		Color orange = new Color(widget.getDisplay(), new RGB(250,156,32));
		Color green = new Color(widget.getDisplay(), new RGB(18,138,34));
		Color red = new Color(widget.getDisplay(), new RGB(250,10,32));
		Color blue = new Color(widget.getDisplay(), new RGB(0,0,255));
		
		
		int length = anno.getEnd() - anno.getBegin();
		// Empty spans return early, disposing the colours already created.
		if (length == 0) {
			// may not draw an empty annotation
			orange.dispose();
			green.dispose();
			red.dispose();
			blue.dispose();
			return;
		}
		
		// draw Annotation onto the image
		Font initialFont = widget.getFont();
		// Copies of the widget's font data at 8 pt build a temporary font, freed in the finally
		// block.
		FontData [] fontData = initialFont.getFontData();
		for (int i = 0; i<fontData.length; i++) {
			fontData[i].setHeight(8);
		}
		Font font = new Font(gc.getDevice(), fontData);
		gc.setFont(font);
		try {
		
		String layerS = anno.getFeatureValueAsString(featLayer);
		// A missing Layer means layer 1, the lowest. A non-numeric value makes parseInt throw, and
		// the finally block still disposes the resources.
		if(layerS == null){
			layerS= "1";
		}
		int layer = Integer.parseInt(layerS);
		
		// Here getEnd() is passed as the inclusive end, so the rectangle reaches through the
		// character at that offset; the right leg is drawn 5 px inside its right edge.
		Rectangle textBounds = widget.getTextBounds(anno.getBegin(), anno.getEnd());
		
		String drawingText = determinDrawingText(anno);
		
		setColorOfGc(gc, anno, blue, red, green);
		
		// Y value of the lower bracket ends
		int y1 = textBounds.y -1 - (layer-1) *LAYER_HEIGHT;
		// Y value of the upper bracket line
		int y2 = y1 - BRACKET_HEIGHT;
		
		// draw bracket
		gc.drawLine(textBounds.x, y1, textBounds.x, y2);
		gc.drawLine(textBounds.x,y2, textBounds.x + textBounds.width -5, y2);
		gc.drawLine(textBounds.x + textBounds.width - 5, y2, textBounds.x +textBounds.width -5, y1);
		
		// Write Drawing text
		Point stringExtent = gc.stringExtent(drawingText);
		// The label is centred horizontally on the bounds, with its bottom 2 px above the bracket
		// bar.
		gc.drawString(drawingText, 
				textBounds.x +  (textBounds.width/2)  - (stringExtent.x / 2), y2- 2- (stringExtent.y));

		
		} finally {
			font.dispose();
			orange.dispose();
			green.dispose();
			red.dispose();
			blue.dispose();
		}
	}

	/**
	 * Sets the foreground color of the gc: blue if selected, otherwise by phrase type.
	 */
	private void setColorOfGc(GC gc, AnnotationFS anno, Color blue, Color red, Color green) {
		// Any other phrase type, or none, leaves the GC's current foreground unchanged.
		String isSel = anno.getFeatureValueAsString(featIsSelected);
		
		if (isSel != null && isSel.equals("true")){
			gc.setForeground(blue);
			return;
		} else {
			String phrasenType = anno.getFeatureValueAsString(featPhraseType);
			if (phrasenType != null){
				if(phrasenType.equals("NP")){
					gc.setForeground(green);
				}else if (phrasenType.equals("PP")) {
					gc.setForeground(red);
				}
			}
		}
		
	}


	/**
	 * Builds the label from phrase type, syntactic role and semantic role.
	 */
	private String determinDrawingText(AnnotationFS anno) {
		// Examples: NP and Subj with no semantic role give "NP|Subj|", trimmed to "NP|Subj"; NP
		// and Agent alone give "NP|Agent"; nothing set gives "NOT_SET". Only one trailing bar is
		// removed.
		String text = "";
		
		String phrasenType = anno.getFeatureValueAsString(featPhraseType);
		if(phrasenType !=null){
			text += phrasenType + "|";
		}
		
		String syntacticType = anno.getFeatureValueAsString(featSyntacticRole);
		if(syntacticType !=null){
			text += syntacticType + "|";
		}
		
		String semanticType = anno.getFeatureValueAsString(featSemanticRole);
		if(semanticType !=null){
			text += semanticType;
		}
		
		if(text.endsWith("|")){
			text = text.substring(0, text.length()-1);
		}
		
		if(text.equals("")){
			text = "NOT_SET";
		}
		
		return text;
	}


	/**
	 * Fixed at 19 for every annotation.
	 */
	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 19;
	}

}
