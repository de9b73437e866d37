package de.daltalia.mk.athen.textwidget.widget;

import de.daltalia.mk.athen.textwidget.struct.EditorLine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Utility methods for the {@link ATHENEditorWidget}
 */
public class ATHENEditorWidgetUtil {

	/**
	 * Returns the contours of the annotation in terms of the eclipse
	 * {@link Rectangle}
	 * 
	 * @param anno
	 *            the annotation to be rendered
	 * @param gc
	 *            the {@link GC} which has to reflect the widget font
	 * @return a list of the contours of the annotation. One rectangle
	 *         corresponds to one line in the {@link ATHENEditorWidget}
	 */
	public static List<Rectangle> getContours(AnnotationFS anno, GC gc, List<EditorLine> editorLines) {
		// The annotation end is exclusive, so end - 1 is the last covered character, and its line
		// is the last line.
		EditorLine firstLine = getLineForCharoffset(anno.getBegin(), editorLines);
		EditorLine lastLine = getLineForCharoffset(anno.getEnd() - 1, editorLines);

		if (firstLine == null || lastLine == null)
			throw new IllegalArgumentException("Cannot calculate contours for annotation " + anno);

		List<Rectangle> contours = new ArrayList<Rectangle>();

		// Spanning several lines gives one rectangle for the tail of the first line, one for each
		// visible middle line, and one for the head of the last line.
		if (!firstLine.equals(lastLine)) {
			Point spanBeg = firstLine.determineBoundsAtOffset(anno.getBegin(), gc);
			// getOffset().y is the exclusive end of the line. Bounds come back as (left x, right
			// x), so width = right of the last char - left of the first.
			Point spanEnd = firstLine.determineBoundsAtOffset(firstLine.getOffset().y - 1, gc);

			Point textExtent = gc
					.textExtent(anno.getCAS().getDocumentText()
							.substring(anno.getBegin(), firstLine.getOffset().y)
							.replaceAll("[\\n\\r]", ""));

			Rectangle inLineAnno = new Rectangle(spanBeg.x, firstLine.getTopYOffset(), spanEnd.y - spanBeg.x, textExtent.y);
			contours.add(inLineAnno);

			// This relies on each line's line number matching its index in editorLines.
			for (int i = firstLine.getLineNumber() + 1; i < lastLine.getLineNumber(); i++) {
				if (editorLines.get(i).isVisible()) {
					Rectangle contour = determineContourInLine(gc, editorLines, i);
					if (contour != null && editorLines.get(i).isVisible() && contour.y != -1)
						contours.add(contour);
				}
			}

			Point spanBegLast = lastLine.determineBoundsAtOffset(lastLine.getOffset().x, gc);
			Point spanEndLast = lastLine.determineBoundsAtOffset(anno.getEnd() - 1, gc);

			if (spanBegLast == null || spanEndLast == null)
				throw new IllegalArgumentException("Cannot locate the bounds at offset "
						+ (spanBegLast == null ? lastLine.getOffset().x : anno.getEnd() - 1));

			if (lastLine.isVisible()) {
				textExtent = gc.textExtent(anno.getCAS().getDocumentText()
						.substring(lastLine.getOffset().x, anno.getEnd())
						.replaceAll("[\\n\\r]", ""));

				Rectangle inLineAnnoLast = new Rectangle(spanBegLast.x, lastLine.getTopYOffset(), spanEndLast.y
						- spanBegLast.x, textExtent.y);
				if (inLineAnnoLast.y != -1)
					contours.add(inLineAnnoLast);
			}

		} else {

			Point spanBeg = firstLine.determineBoundsAtOffset(anno.getBegin(), gc);
			Point spanEnd = firstLine.determineBoundsAtOffset(anno.getEnd() - 1, gc);

			if (spanBeg == null || spanEnd == null)
				throw new IllegalArgumentException("Cannot locate the bounds at offset "
						+ (spanBeg == null ? anno.getBegin() : anno.getEnd() - 1));

			Point textExtent = gc.textExtent(anno.getCoveredText().replaceAll("[\\n\\r]", ""));

			Rectangle inLineAnno = new Rectangle(spanBeg.x, firstLine.getTopYOffset(), spanEnd.y - spanBeg.x, textExtent.y);
			if (firstLine.isVisible() && inLineAnno.y != -1)
				contours.add(inLineAnno);
		}

		// A top of -1 marks a line that has not been placed, so any such rectangle is dropped.
		Iterator<Rectangle> iterator = contours.iterator();
		while (iterator.hasNext()) {
			Rectangle next = iterator.next();
			if (next.y == -1)
				iterator.remove();
		}

		return contours;
	}

	private static Rectangle determineContourInLine(GC gc, List<EditorLine> editorLines, int i) {
		Point spanBegMiddle = editorLines.get(i).determineBoundsAtOffset(editorLines.get(i).getOffset().x, gc);
		Point spanEndMiddle = editorLines.get(i).determineBoundsAtOffset(editorLines.get(i).getOffset().y - 1, gc);

		if (spanBegMiddle == null || spanEndMiddle == null) {
			// Missing bounds are tolerated only for blank lines, which produce no rectangle.
			if (!editorLines.get(i).getContent().trim().isEmpty())
				throw new IllegalArgumentException("Cannot locate the bounds at offset "
						+ (spanBegMiddle == null ? editorLines.get(i).getOffset().x : editorLines.get(i).getOffset().y - 1));
			else
				return null;
		}

		Point textExtent = gc.textExtent(editorLines.get(i).getContent().replaceAll("[\\n\\r]", ""));

		return new Rectangle(spanBegMiddle.x, editorLines.get(i).getTopYOffset(), spanEndMiddle.y - spanBegMiddle.x, textExtent.y);
	}

	/**
	 * Returns the corresponding {@link EditorLine} object
	 * 
	 * @param charOffset
	 *            the text offset within the <b>text shown by the editor
	 *            widget</b>
	 * @return the corresponding {@link EditorLine} if available or
	 *         <code>null</code> if no line contains the offset
	 */
	public static EditorLine getLineForCharoffset(int charOffset, List<EditorLine> editorLines) {
		// Binary search: lines must be sorted by start and must not overlap. Each line covers the
		// half-open range [x, y). For example, with lines [0,10) and [10,25), offset 10 finds the
		// second line.
		int links = 0;
		int rechts = editorLines.size() - 1;
		int middle = ((rechts - links) / 2);

		while (links <= rechts) {
			middle = links + ((rechts - links) / 2);
			EditorLine editorLine = editorLines.get(middle);
			if (containsOffset(editorLine, charOffset)) {
				return editorLine;
			}

			if (editorLine.getOffset().x > charOffset) {
				rechts = middle - 1;
			} else
				links = middle + 1;
		}

		return null;
	}

	private static boolean containsOffset(EditorLine line, int x) {
		if (line.getOffset().x <= x && line.getOffset().y > x)
			return true;

		return false;
	}

	public static List<EditorLine> determineLinesForRange(int start, int end, List<EditorLine> editorLines) {
		List<EditorLine> lines = new ArrayList<EditorLine>();

		EditorLine firstLine = getLineForCharoffset(start, editorLines);
		// Here the end offset is inclusive. If either end has no line, an empty list is returned.
		EditorLine lastLine = getLineForCharoffset(end, editorLines);

		if (firstLine == null || lastLine == null) {
			System.out.println("Invalid range");
			return lines;
		}

		for (int i = firstLine.getLineNumber(); i <= lastLine.getLineNumber(); i++)
			lines.add(editorLines.get(i));
		return lines;

	}

	/**
	 * Returns the {@link Rectangle} spanning from the given from to "to" offset
	 * 
	 * @param from
	 *            the starting offset
	 * @param to
	 *            the ending offset
	 * @param widget
	 *            the widget itself
	 * @return the spanned {@link Rectangle}
	 */
	public static Rectangle getTextBounds(int from, int to, ATHENEditorWidget widget) throws IllegalArgumentException {
		// to must be below the text length. from is not checked against to.
		if (from < 0 || to >= widget.getText().length())
			throw new IllegalArgumentException("Expected a value that is between 0 and textlen-1");

		EditorLine lineFrom = getLineForCharoffset(from, widget.getEditorLines());
		EditorLine lineTo = getLineForCharoffset(to, widget.getEditorLines());

		if (lineFrom == null || lineTo == null) {
			System.out.println("Line could not be found for span !!" + from + "\t" + to);
			return null;
		}

		GC gc = new GC(widget);
		Point spanFrom = lineFrom.determineBoundsAtOffset(from, gc);
		Point spanTo = lineTo.determineBoundsAtOffset(to, gc);

		if (spanFrom == null || spanTo == null) {
			gc.dispose();
			throw new IllegalArgumentException("Cannot locate the bounds at offset " + (spanFrom == null ? from : to));
		}

		// Over several lines the rectangle spans the leftmost and rightmost extents. The height
		// runs from the top of the first line to the bottom of the last line.
		int xLeft = Math.min(spanFrom.x, spanTo.x);
		int xRight = Math.max(spanFrom.y, spanTo.y);
		int yTop = lineFrom.getTopYOffset();
		int height = lineTo.getTopYOffset() + lineTo.getAdjustedLineHeight() - yTop;
		// The GC is disposed before returning on the normal path.
		gc.dispose();
		return new Rectangle(xLeft, yTop, xRight - xLeft, height);
	}

	/**
	 * Wraps the given text into multiple lines according to the width
	 * 
	 * @param prelimLine
	 *            the text to wrap
	 * @param lineBeg
	 *            the offset of the given text
	 * @param gc
	 *            gc has to reflect the widget font
	 * @param widgetWidth
	 *            the current bounds of the widget
	 * @return a list of editor lines
	 */
	public static List<EditorLine> wrapLine(String prelimLine, int lineBeg, GC gc, int widgetWidth) {
		// Breaks fall only at whitespace, so a single word wider than widgetWidth stays whole.
		// Offsets are made document-relative by adding lineBeg.
		List<EditorLine> lines = new ArrayList<EditorLine>();

		int handledBegOffset = 0;
		int lastpossOffset = -1;
		int offset = 0;
		for (Character c : prelimLine.toCharArray()) {
			if (Character.isWhitespace(c)) {
				String substring = prelimLine.substring(handledBegOffset, offset);
				Point extent = gc.textExtent(substring);
				// The text up to this whitespace overflows, so the line is cut at the previous
				// whitespace. That whitespace starts the next line. For example, if "aaa bbb" fits
				// but "aaa bbb ccc" does not, the line is "aaa bbb" and the next line begins at "
				// ccc".
				if (extent.x > widgetWidth) {
					if (lastpossOffset != -1) {
						String content = prelimLine.substring(handledBegOffset, lastpossOffset);
						if (!content.isEmpty()) {
							Point contentExtent = gc.textExtent(content);
							EditorLine editorLine = new EditorLine(content, new Point(handledBegOffset + lineBeg,
									handledBegOffset + lineBeg + content.length()), contentExtent.y, contentExtent.x);
							lines.add(editorLine);
						}
						handledBegOffset = lastpossOffset;

					} else {
						// With no earlier whitespace, the whole overflowing run becomes one line.
						if (!substring.isEmpty()) {
							EditorLine editorLine = new EditorLine(substring, new Point(handledBegOffset + lineBeg,
									lineBeg + substring.length()), extent.y, extent.x);
							lines.add(editorLine);
						}
						handledBegOffset = offset;
					}

				}

				lastpossOffset = offset;
			}
			offset++;
		}

		// The rest after the last break becomes the final line, cut first at its last whitespace
		// if it overflows. An empty input yields an empty list.
		if (handledBegOffset < prelimLine.length()) {
			if (lastpossOffset > handledBegOffset
					&& gc.textExtent(prelimLine.substring(handledBegOffset)).x > widgetWidth) {
				String content = prelimLine.substring(handledBegOffset, lastpossOffset);
				Point contentExtent = gc.textExtent(content);
				lines.add(new EditorLine(content, new Point(handledBegOffset + lineBeg, lastpossOffset + lineBeg),
						contentExtent.y, contentExtent.x));
				handledBegOffset = lastpossOffset;
			}
			String content = prelimLine.substring(handledBegOffset, prelimLine.length());
			Point extent = gc.textExtent(content);
			if (!content.isEmpty()) {
				EditorLine editorLine = new EditorLine(content, new Point(handledBegOffset + lineBeg, lineBeg
						+ prelimLine.length()), extent.y, extent.x);
				lines.add(editorLine);
			}
		}

		return lines;
	}

}
