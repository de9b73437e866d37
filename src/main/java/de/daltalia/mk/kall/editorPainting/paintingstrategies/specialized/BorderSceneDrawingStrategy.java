/*
 * Draws a vertical bar near the left edge of the widget for each annotation, acting as a scaled
 * map of where the annotation sits in the whole text. The bar's top and bottom come from the
 * annotation's first and last characters, scaled from text pixels onto the widget height by
 * lineToPixel. The outline and fill colours come from the "Type" feature. A "Covered" value of
 * "true" gives a narrower, inset bar. Colours are created on every call and disposed before it
 * returns.
 */
package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.drawingstrategies.IBorderDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class BorderSceneDrawingStrategy implements IAnnotationDrawingStrategy, IBorderDrawingStrategy {

  /**
   * A Display must be current on the calling thread, since Display.getCurrent() supplies the
   * device for every colour.
   */
  @Override
  public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
    Color blue = new Color(Display.getCurrent(), new RGB(0, 0, 255));
    Color lightBlue = new Color(Display.getCurrent(), new RGB(144, 195, 212));
    Color orange =  new Color(Display.getCurrent(), new RGB(245, 73, 5));
    Color lightOrange =  new Color(Display.getCurrent(), new RGB(255, 178, 54));
    Color green =  new Color(Display.getCurrent(), new RGB(22, 148, 18));
    Color lightGreen =  new Color(Display.getCurrent(), new RGB(59, 232, 53));
    Color grey = new Color(Display.getCurrent(), new RGB(234, 234, 234));
    
    // check, if the annotation is marked as covered
    Feature featCovered = anno.getType().getFeatureByBaseName("Covered");
    // Only the exact string "true" selects the narrow bar; null or any other value gives the
    // default bar.
    String covered = anno.getFeatureValueAsString(featCovered);
    
    // Calculate Text Height (via difference between annos height and height of first line)
    Rectangle textBounds = widget.getTextBounds(0, 1);
    // Despite the names, lineTop and lineBottom are pixel distances: the y of the annotation's
    // first and last character, measured from the y of the document's first character, which goes
    // negative once the view is scrolled.
    int lineTop = Math.abs(widget.getTextBounds(anno.getBegin(), anno.getBegin()+1).y - textBounds.y);
    int lineBottom = Math.abs(widget.getTextBounds(anno.getEnd()-1, anno.getEnd()).y - textBounds.y);
    //Calculate Height of widget (difference between last and first line)
    Rectangle textBounds2 = widget.getTextBounds(widget.getText().length()-2, widget.getText().length()-1);
    // Likewise lineCnt is the pixel span from the first character to the second-to-last one. It
    // equals their difference only when the first is at or above y 0 and the other at or below it.
    // The text needs at least two characters for this offset pair.
    int lineCnt = Math.abs(textBounds.y) + Math.abs(textBounds2.y); 

    // translate into Pixels
    int topPixel = lineToPixel(widget.getBounds().height, lineTop, lineCnt);
    int bottomPixel = lineToPixel(widget.getBounds().height, lineBottom, lineCnt);
    
    // Sets the outline (foreground) and fill (background) colours from the Type feature and
    // returns the same gc.
    gc = updateGCColor(green, lightGreen, orange, lightOrange, blue, lightBlue, anno, gc);
    
    // draw Rectangle
    if (covered!=null && covered.equals("true")) {
    	// smaller Border
    	gc.drawRectangle(5, topPixel + 2, 6, bottomPixel - topPixel - 2);
    	// The fill starts one pixel right of and below the outline's corner and is one pixel
    	// smaller each way, so the outline stays visible. Here the outline covers x 5..11 and the
    	// fill x 6..10, both 2 px below the default bar's top.
    	gc.fillRectangle(new Rectangle(6, topPixel + 1 + 2, 5, bottomPixel - topPixel - 1 - 2));
    } else {
    	// default Border
    	gc.drawRectangle(3, topPixel, 10, bottomPixel - topPixel);
    	// The outline covers x 3..13 and the fill x 4..12.
    	gc.fillRectangle(new Rectangle(4, topPixel + 1, 9, bottomPixel - topPixel - 1));
    }
    
    blue.dispose();
    grey.dispose();
    orange.dispose();
    lightOrange.dispose();
    lightBlue.dispose();
    green.dispose();
    lightGreen.dispose();
  }
  
  private GC updateGCColor(Color  green,Color lightGreen, Color orange, Color lightOrange, Color blue, Color lightBlue, AnnotationFS anno, GC gc) {
	  //Set Border color according to feature type
	  String type = anno.getFeatureValueAsString(anno.getType().getFeatureByBaseName("Type"));
	  if (type.equals("Szene")) {
		  gc.setForeground(blue);
		  gc.setBackground(lightBlue);
	  	} else if (type.equals("Szenen\u00fcbergang")) {
	  		gc.setForeground(green);
	  		gc.setBackground(lightGreen);
	  	} else {
			gc.setForeground(orange);
			gc.setBackground(lightOrange);
	  	}
	  return gc;
  }

  public static int lineToPixel(int height, int line, int lineCnt){
    double frac = ((line + 0.0) / (lineCnt * 1.0));
    double pixel = height * frac;
    return (int)pixel;
  }

  
  /**
   * Fixed at 19, whatever the annotation.
   */
  @Override
  public int getPreferredLineHeight(AnnotationFS anno) {
    return 19;
  }

}
