package de.daltalia.mk.athen.textwidget.drawingstrategies;

import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;

/**
 * 
 * A drawing strategy for annotations.
 * Such strategies draw in a line, starting from the top left corner of the line and can at most determine how much the line is heightened.
 *
 */
public interface IAnnotationDrawingStrategy {
	
	/**
	 * Interface constant, so every implementing strategy can read it without qualifying it.
	 */
	public static final int WIDGET_DEFAULT_LINEHEIGHT = 19;
	
	/** draws the given annotation onto the given gc; the supplied widget is the one the annotation is drawn on
	 * 
	 * @param anno
	 * @param widget
	 * @param gc
	 */
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc);
	
	/** returns the height (in pixels) that should be added to the lines for which getPreferredLineHeight of a known IAnnotationDrawingStrategy returned a positive value
	 * 
	 * @param anno
	 * @return  the preferred height of the given annotation
	 */
	public int getPreferredLineHeight(AnnotationFS anno);
	
	
	/** determines the exact {@link StyleRange}s to be applied to the annotation when text is displayed
	 * Thus, it has to be ensured that each character in [begin,end] is touched (if there is no text at the index, this doesn't matter).
	 * Also the widget can always assume that character indices in this are sorted ascending, which means the widget can make extensive use of a binary search in here.
	 * 
	 * @param anno
	 * @param editorWidget
	 * @param gc
	 * @return
	 */
	default List<StyleRange> determineStyleRanges(AnnotationFS anno, ATHENEditorWidget editorWidget, GC gc) {
		// The default returns a new, empty, mutable list. A strategy that only draws therefore
		// contributes no style ranges, and a caller may add to the result without affecting other
		// calls.
		return new ArrayList<>();
	}
	
	/**
	 * notifies the strategy that drawing of the supplied annotations is done
	 */
	default void annotationDrawingComplete() {};
}
