/*
 * Draws a dependency tree over the text. Each token gets an outline and, below it, a red anchor
 * square with a plus sign. From the head's top edge a line rises, runs horizontally at a height
 * set by the word-index distance, and drops with an arrowhead onto the token; the relation is
 * printed in an oval on the way. A token with no head and word index 0 gets a tall line marked
 * ROOT instead. Three externally set fields steer every paint: the selected annotation is outlined
 * in blue and, when drawAllArcs is false, limits which arcs appear; a virtual head adds a red arc.
 * isInAnchorYRange repeats calculateAnchorArea's geometry for hit-testing.
 */
package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class DependencyDrawingStrategy implements IAnnotationDrawingStrategy {

	private static final String ROOT = "ROOT";

	/**
	 * Vertical pixels per arc level: an arc of level n runs its bar n * 15 px above the tokens'
	 * top edges.
	 */
	private static final int levelHeight = 15;

	/**
	 * Public so that hit-testing uses the same anchor height as the drawn square.
	 */
	public static final int ANCHOR_HEIGHT = 9;

	/**
	 * A null value means nothing is selected; when drawAllArcs is false, that suppresses every
	 * arc.
	 */
	private AnnotationFS currentlySelectedAnno = null;

	/**
	 * Candidate head, drawn in red and only while drawing the selected annotation's own arc.
	 */
	private AnnotationFS virtualHead = null;

	private boolean drawAllArcs = true;

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {

		// Built per call from the annotation's CAS. It supplies the dependency features and the
		// annotation's position among annotations of its type.
		Util_impl util = new Util_impl(anno.getCAS());

		Color blue = new Color(widget.getDisplay(), new RGB(0, 0, 255));
		Color red = new Color(widget.getDisplay(), new RGB(255, 0, 0));

		// getTextBounds takes an inclusive end offset, hence getEnd() - 1 to cover exactly the
		// span.
		Rectangle textBounds = widget.getTextBounds(anno.getBegin(), anno.getEnd() - 1);
		Rectangle bounds = textBounds;

		// The selection is matched by span, not identity. The foreground stays blue for the rest
		// of this token and is restored before returning.
		Color foreground = gc.getForeground();
		if (currentlySelectedAnno != null && currentlySelectedAnno.getBegin() == anno.getBegin() && currentlySelectedAnno.getEnd() == anno.getEnd()) {
			gc.setForeground(blue);
		}

		gc.drawRectangle(bounds);

		Color background = gc.getBackground();
		gc.setBackground(red);

		// Worked geometry: bounds x 100, y 20, width 40, height 10 give (int)(20 + 14) = 34, so
		// the anchor is the 9 x 9 square at x 116, y 38. The two lines below draw a plus over it:
		// horizontal at y 34 + 9 - 1 = 42 from x 116 to 124, and vertical at x 120 from y 38 to
		// 46.
		Rectangle rectangle = calculateAnchorArea(bounds);
		gc.fillRectangle(rectangle);

		gc.drawLine(bounds.x + (bounds.width / 2) - 4, (int) (bounds.y + (bounds.height * 1.4)) + ANCHOR_HEIGHT - 1, bounds.x + (bounds.width / 2) + 4,
				(int) (bounds.y + (bounds.height * 1.4)) + ANCHOR_HEIGHT - 1);

				gc.drawLine(bounds.x + bounds.width / 2, (int) (bounds.y + (bounds.height * 1.4)) + 4, bounds.x + bounds.width / 2, (int) (bounds.y + (bounds.height * 1.4)) + ANCHOR_HEIGHT + 4 - 1);

		// Restores the background before any arc is drawn. drawArc changes it again, and the final
		// restore below covers that.
		gc.setBackground(background);

		AnnotationFS head = (AnnotationFS)anno.getFeatureValue(util.getDependencyHeadAnnoFeature());
		String depRel = anno.getFeatureValueAsString(util.depRelFeature());
		// The feature must hold an integer string, or parseInt throws. The value is passed to
		// drawArc as the head's index, where 0 marks a root token.
		int wordIndexHead = Integer.parseInt(anno.getFeatureValueAsString(util.getWordNumerFeature()));
		int indexAnno = util.getIndexOfTypeInDocument(anno);

		// With drawAllArcs false, an arc is drawn only for the selected token itself or for a
		// token whose head is the selection. Unlike the outline test above, these checks use
		// equals rather than span matching.
		if (!drawAllArcs) {
			if (currentlySelectedAnno == null) {
				gc.setForeground(foreground);
				gc.setBackground(background);
				blue.dispose();
				red.dispose();
				return;
			}
			if (currentlySelectedAnno.equals(anno)) {
				drawArc(depRel, wordIndexHead, head, gc, anno, widget, bounds, indexAnno, util, red);
			} else if (head != null && currentlySelectedAnno.equals(head)) {
				drawArc(depRel, wordIndexHead, head, gc, anno, widget, bounds, indexAnno, util, red);
			}
		} else {
			drawArc(depRel, wordIndexHead, head, gc, anno, widget, bounds, indexAnno, util, red);
		}

		gc.setForeground(foreground);
		gc.setBackground(background);
		blue.dispose();
		red.dispose();
	}

	public Rectangle calculateAnchorArea(Rectangle bounds) {
		Rectangle rectangle = new Rectangle(bounds.x + (bounds.width / 2) - 4, (int) (bounds.y + (bounds.height * 1.4)) + 4, 9, ANCHOR_HEIGHT);
		return rectangle;
	}

	/**
	 * Picks one of three cases: no head and a nonzero index draws nothing, no head and index 0
	 * draws the root marker, and anything else draws an arc to the head.
	 */
	private void drawArc(String depRel, int wordIndex, AnnotationFS head, GC gc, AnnotationFS anno, ATHENEditorWidget widget, Rectangle bounds, int indexAnno, Util_impl util, Color red) {
		Point middleOfAnno = new Point(bounds.x + (bounds.width / 2), bounds.y - 1);

		if (head == null && wordIndex != 0) {
			// anno not ROOT but references head which is outside view
		} else if (head == null && wordIndex == 0) {
			// anno is ROOT
			drawRoot(gc, middleOfAnno);
		} else {
			// Example: indexAnno 3 and wordIndex 5 give level 3, so the bar runs 45 px above the
			// top edge; adjacent indices give level 2, or 30 px.
			int level = Math.abs(indexAnno - wordIndex) + 1;

			Rectangle textBounds = widget.getTextBounds(head.getBegin(), head.getEnd() - 1);

			// A head whose bounds are empty gets no arc.
			if (textBounds.isEmpty()) {
				return;
			}

			Point middleOfHead = new Point(textBounds.x + (textBounds.width / 2), textBounds.y - 1);

			// The head's leg stands 10 px right of its centre, while the arrow lands on a
			// dependent's exact centre, so a token that is both head and dependent shows two
			// separate lines.
			gc.drawLine(middleOfHead.x + 10, middleOfHead.y - level * levelHeight, middleOfHead.x + 10, middleOfHead.y);
			gc.drawLine(middleOfAnno.x, middleOfAnno.y - level * levelHeight, middleOfAnno.x, middleOfAnno.y);
			int x_to = middleOfAnno.x;
			int y_to = middleOfAnno.y;
			// Fills the arrowhead in the pen colour, leaving the background changed.
			gc.setBackground(gc.getForeground());
			gc.fillPolygon(new int[] { x_to, y_to, x_to - 4, y_to - 4, x_to + 5, y_to - 4 });

			gc.drawLine(middleOfAnno.x, middleOfAnno.y - level * levelHeight, middleOfHead.x + 10, middleOfAnno.y - level * levelHeight);

			if (depRel != null) {
				// The label's x is the midpoint of the two centres, ignoring the head's 10 px
				// offset: centres at 100 and 200 give 150.
				int xString = Math.min(middleOfAnno.x, middleOfHead.x) + Math.abs(middleOfAnno.x - middleOfHead.x) / 2;
				// drawString fills its text box with the background, so the white hides the lines
				// behind the label; the oval adds a 3 px margin around the measured text.
				gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
				Point textExtent = gc.textExtent(depRel);
				gc.drawString(depRel, xString, middleOfAnno.y - level * levelHeight - 7);
				gc.drawOval(xString - 3, middleOfAnno.y - level * levelHeight - 7 - 3, textExtent.x + 5, textExtent.y + 5);
			}

			// The virtual head is drawn only for the selected token, and only when that token has
			// an arc to a real head.
			if (virtualHead != null && anno.equals(currentlySelectedAnno)) {
				drawVirtualHead(depRel, wordIndex, gc, widget, util, red, middleOfAnno);
			}
		}
	}

	/**
	 * Draws the red candidate arc, with no arrowhead. Its level comes from the distance between
	 * the virtual head's index and wordIndex, and its leg sits on the virtual head's centre. The
	 * red pen stays set until drawAnnotation restores the foreground.
	 */
	private void drawVirtualHead(String depRel, int wordIndex, GC gc, ATHENEditorWidget widget, Util_impl util, Color red, Point middleOfAnno) {
		int virtualHeadIndex = util.getIndexOfTypeInDocument(virtualHead);
		int virtualLevel = Math.abs(virtualHeadIndex - wordIndex) + 1;
		Rectangle virtBounds = widget.getTextBounds(virtualHead.getBegin(), virtualHead.getEnd() - 1);
		Point middleOfVirtHead = new Point(virtBounds.x + (virtBounds.width / 2), virtBounds.y - 1);

		gc.setForeground(red);

		gc.drawLine(middleOfVirtHead.x, middleOfVirtHead.y - virtualLevel * levelHeight, middleOfVirtHead.x, middleOfVirtHead.y);
		gc.drawLine(middleOfAnno.x, middleOfAnno.y - virtualLevel * levelHeight, middleOfAnno.x, middleOfAnno.y);
		gc.drawLine(middleOfAnno.x, middleOfAnno.y - virtualLevel * levelHeight, middleOfVirtHead.x, middleOfAnno.y - virtualLevel * levelHeight);

		if (depRel != null) {
			int xString = Math.min(middleOfAnno.x, middleOfVirtHead.x) + Math.abs(middleOfAnno.x - middleOfVirtHead.x) / 2;
			gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			Point textExtent = gc.textExtent(depRel);
			gc.drawString(depRel, xString, middleOfAnno.y - virtualLevel * levelHeight - 7);
			gc.drawOval(xString - 3, middleOfAnno.y - virtualLevel * levelHeight - 7 - 3, textExtent.x + 5, textExtent.y + 5);
		}
	}

	/**
	 * The root line rises 8 levels, which is 120 px. ROOT is centred on it at the top end, and an
	 * arrowhead points at the token.
	 */
	private void drawRoot(GC gc, Point middleOfAnno) {
		int x_from = middleOfAnno.x;
		int x_to = x_from;
		int y_from = middleOfAnno.y - 8 * levelHeight;
		int y_to = middleOfAnno.y;

		gc.drawLine(x_from, y_from, x_to, y_to);
		Point textExtent = gc.textExtent(ROOT);
		gc.drawString(ROOT, middleOfAnno.x - (textExtent.x / 2), y_from);

		gc.setBackground(gc.getForeground());
		gc.fillPolygon(new int[] { x_to, y_to, x_to - 4, y_to - 4, x_to + 5, y_to - 4 });
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}

	public void setCurrentlySelectedAnno(AnnotationFS currentlySelectedAnno) {
		this.currentlySelectedAnno = currentlySelectedAnno;
	}

	public void setDrawAllArcs(boolean drawAllArcs) {
		this.drawAllArcs = drawAllArcs;
	}

	public void setVirtualHead(AnnotationFS virtualHead) {
		this.virtualHead = virtualHead;
	}

	/**
	 * Tests only the y range, taking the first character's line as reference, so it matches
	 * anchors of tokens on that line. Example: y 0 and height 16 give (int)22.4 + 4 = 26, so y 26
	 * through 35 inclusive is accepted.
	 */
	public boolean isInAnchorYRange(StyledText widget, Point p) {
		Rectangle bounds = widget.getTextBounds(0, 0);
		int topAnchorLine = (int) (bounds.y + (bounds.height * 1.4)) + 4;
		int bottomAnchroLine = topAnchorLine + DependencyDrawingStrategy.ANCHOR_HEIGHT;
		if (p.y >= topAnchorLine && p.y <= bottomAnchroLine) {
			return true;
		} else {
			return false;
		}
	}

	public AnnotationFS getVirtualHead() {
		return virtualHead;
	}

	public AnnotationFS getCurrentlySelectedAnno() {
		return currentlySelectedAnno;
	}
}
