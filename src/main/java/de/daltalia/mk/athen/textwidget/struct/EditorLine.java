package de.daltalia.mk.athen.textwidget.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * 
 * Class representing an editor line, with its string contents and an integer offset describing its position in the complete text.
 *
 */
public class EditorLine {

	private String content;
	/**
	 * x is the index of the line's first character in the full text and y is the exclusive end, so
	 * the last character is at y-1.
	 */
	private Point offset;
	private int lineHeight;
	private int lineWidth;
	
	private Map<Integer, Point> charOffset;		// Maps character offset -> x coordinates in pixels (used to determine character offset for clicks, etc.)
	private int topYOffset;	// where this line starts, i.e., where it's top edge lies (in pixels)
	private int lineNumber; // line number within widget (as visually)
	private boolean isVisible;
	
	private List<StyleRange> styleRanges;
	
	public EditorLine(String content, Point offset, int lineheight, int linewidth){
		this.content = content;
		this.offset = offset;
		this.lineHeight = lineheight;
		lineWidth = linewidth;
		// Rejects empty and reversed ranges, e.g. (10,10) or (12,10), so a line always covers at
		// least one character.
		if (offset.x>=offset.y) {
			throw new IllegalArgumentException("Invalid offset! "+offset+" for content "+content);
		}
		
		styleRanges = new ArrayList<>();
	}
	
	/**
	 * Creates (and stores) for each character in the line's text its offset -- i.e., the point in pixels the character begins and ends respectively.
	 * Does nothing if the offsets have already been assigned.
	 * A following call to {@link EditorLine#getCharoffsetForPoint(Point, GC)} will only then be able to give correct results.
	 * @param gc
	 */
	public void assignCharOffsets(GC gc){
		// Bounds are computed once. A later setContent does not rebuild them, so they keep
		// describing the text present at the first call.
		if(charOffset!=null) return;
		
		charOffset = new HashMap<Integer, Point>();
		int lastX = 0;
		for(int i=0; i<content.length(); i++){
			
			// Each character is measured on its own and the bounds accumulate, e.g. widths 7 and 5
			// give (0,7) and (7,12).
			Point textExtent = gc.textExtent(String.valueOf(content.charAt(i)));
			charOffset.put(i, new Point(lastX, lastX+textExtent.x));
			lastX += textExtent.x;
		}
	}
	
	/**
	 * Returns the offset of a character in the text, on which the given point lies
	 * @param p a mouse click point
	 * @param gc
	 * @return text offset of character at point p
	 */
	public int getCharoffsetForPoint(Point p, GC gc){
		
		if(charOffset==null) assignCharOffsets(gc);
		
		for(Map.Entry<Integer, Point> entry:charOffset.entrySet()){
			// The left edge is exclusive and the right edge inclusive. At most one interval
			// matches, so map order does not matter. Returns -1 when no interval matches, e.g.
			// beyond the last character.
			if(entry.getValue().x < p.x && entry.getValue().y >= p.x){
				return entry.getKey()+offset.x;
			}
		}
		
		return -1;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Point getOffset() {
		return offset;
	}

	public void setOffset(Point offset) {
		this.offset = offset;
	}

	public int getTopYOffset() {
		return topYOffset;
	}

	public void setTopYOffset(int topYOffset) {
		this.topYOffset = topYOffset;
	}

	public Point determineBoundsAtOffset(int documentOffset, GC gc) {
		if(charOffset == null)
			assignCharOffsets(gc);
		// Converts an absolute text offset to an index within this line. The map returns null when
		// that index falls outside the line.
		int localOffset = documentOffset - this.offset.x;
		return charOffset.get(localOffset);
	}

	public int getLength() {
		return getContent().length();
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
		// -1 marks that a hidden line has no vertical position.
		if (!isVisible)
			topYOffset = -1;
	}

	public int getIndex() {
		return lineNumber;
	}
	
	public int getLineNumber() {
		return lineNumber;
	}
	
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
	
	/**
	 * Adds the style range to this line's {@link StyleRange}s, taking into account/modifying the style ranges already set
	 * @param sr
	 */
	public void addStyleRange(StyleRange sr) {
		
		// End is exclusive: start 4 and length 3 give 7. Ranges lying fully inside the new one are
		// dropped, partly overlapping ones are changed in place, and the new range is appended
		// last. List order is therefore insertion order, not start order.
		int srEnd = sr.start + sr.length;
		
		List<StyleRange> toAdd = new ArrayList<>();
		List<StyleRange> toDelete = new ArrayList<>();
		toAdd.add(sr);
		
		for(StyleRange range : styleRanges) {
			int end = range.start + range.length;
			
			// existing style range lies completely inside the new one - mark for deletion
			if(range.start >= sr.start && end <= srEnd) {
				toDelete.add(range);
			}
			// existing style range overlaps the start of the new one - shorten the existing one
			else if(range.start < sr.start && end <= srEnd && end >= sr.start) {
				range.length = sr.start - range.start;
			}
			// existing style range overlaps the end of the new one - move the start of the existing one
			else if(range.start >= sr.start && end > srEnd && range.start <= srEnd) {
				range.length = end - srEnd;
				range.start = srEnd;
			}
		}
		
		styleRanges.removeAll(toDelete);
		styleRanges.addAll(toAdd);
	}
	
	public List<StyleRange> getStyleRanges(){
		return styleRanges;
	}
	
	public int getNearestOffsetForPoint(Point point, GC gc) {

		if(charOffset == null) assignCharOffsets(gc);
		
		Point boundsLeft = determineBoundsAtOffset(offset.x, gc);
		if(point.x <= boundsLeft.x) return offset.x;
		
		Point boundsRight = determineBoundsAtOffset(offset.y-1, gc);
		if(point.x >= boundsRight.y) return offset.y-1;
		
		return -1;
	}
	
	// returns half lineheight if this line is a paragraph break
	public int getAdjustedLineHeight(){
		
		// Integer division rounds down, e.g. 19 gives 9.
		return content.endsWith("\n") ? lineHeight / 2 : lineHeight;
	}

	public int getLineWidth() {
		
		return lineWidth;
	}
	
	public int getPixelIndexOfLastChar(){
		
		// Until character bounds are measured, the stored line width stands in for the right edge
		// of the last character.
		if(charOffset == null) return getLineWidth();
		
		return charOffset.get(content.length() -1).y;
	}
}
