/*
 * Draws a relation annotation as an arrow between two argument annotations referenced by two
 * configured features, labelled with the relation's "Type" value. drawAnnotation estimates how
 * many lines the relation spans by comparing its text bounds with those of the first character. It
 * then takes one of three routes: an arc on one line, a three-segment elbow on two lines, or a
 * detour along the left margin for more. In each route the label sits left of the first argument,
 * and a filled triangle points down at the second. A font and two colours are created on each call
 * and disposed before every return of drawAnnotation.
 */
package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public class RelationDanielDrawingStrategy implements IAnnotationDrawingStrategy {

	private static final int FONTSIZE = 8;
	private StyleRange styleRange;

	/**
	 * Base names of the features holding the two argument annotations; the arrowhead always points
	 * at the one behind agens2.
	 */
	private String agens;
	private String agens2;

	public RelationDanielDrawingStrategy(StyleRange range, String agens, String agens2) {
		this.styleRange = range;
		this.agens = agens;
		this.agens2 = agens2;
	}

	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		int offset = anno.getBegin();
		int length = anno.getEnd() - anno.getBegin();
		if (length == 0)
			return;

		// The bounds of the first character give the height of a single line.
		Rectangle standardBounds = widget.getTextBounds(0, 0);
		Rectangle bounds = widget.getTextBounds(anno.getBegin(), anno.getEnd() - 1);

		int amountOfLines = 1;
		// Example: with a line height of 17 and spacing of 2, exactly 36 counts as two lines; any
		// other greater height is treated as three.
		if (bounds.height > standardBounds.height) {
			if (bounds.height == 2 * standardBounds.height + widget.getLineSpacing())
				amountOfLines = 2;
			else
				amountOfLines = 3;
		}

		gc.setForeground(styleRange.background);

		Font initialFont = widget.getFont();
		FontData[] fontData = initialFont.getFontData();
		for (int i = 0; i < fontData.length; ++i) {
			fontData[i].setHeight(FONTSIZE-1);
		}
		Font font = new Font(gc.getDevice(), fontData);
		gc.setFont(font);

		Color lightBlue = new Color(widget.getDisplay(), new RGB(32, 47, 214));
		Color red = new Color(widget.getDisplay(), new RGB(220, 0, 0));

		Feature f;
		Feature f2;

		f = anno.getType().getFeatureByBaseName(this.agens);
		f2 = anno.getType().getFeatureByBaseName(this.agens2);

		if (amountOfLines == 1) {
			drawInSameLine(lightBlue, f, f2, anno, length, offset, gc, widget);
		} else if (amountOfLines == 2) {
			if (f != null && f2 != null) {
				AnnotationFS agens = (AnnotationFS) anno.getFeatureValue(f);
				AnnotationFS agens2 = (AnnotationFS) anno.getFeatureValue(f2);

				// Without both arguments there is nothing to connect, so the resources are
				// released and nothing is drawn.
				if (agens == null || agens2 == null) {
					lightBlue.dispose();
					red.dispose();
					font.dispose();
					return;
				}

				// These Points hold begin and end character offsets, not pixel positions; up is
				// the argument that starts earlier in the text.
				Point up;
				Point down;

				if (agens.getBegin() < agens2.getBegin()) {
					up = new Point(agens.getBegin(), agens.getEnd());
					down = new Point(agens2.getBegin(), agens2.getEnd());
				} else {
					down = new Point(agens.getBegin(), agens.getEnd());
					up = new Point(agens2.getBegin(), agens2.getEnd());
				}

				Rectangle textBoundsUp = widget.getTextBounds(up.x, up.y - 1);
				Rectangle textBoundsDown = widget.getTextBounds(down.x, down.y - 1);
				Rectangle textBounds2 = widget.getTextBounds(agens2.getBegin(), agens2.getEnd() - 1);
				Rectangle textBounds = widget.getTextBounds(agens.getBegin(), agens.getEnd() - 1);

				gc.setForeground(lightBlue);

				// The route goes 15 px up from the top centre of the later argument, across to the
				// centre of the earlier one, then down to the bottom edge of the earlier one on
				// the line above.
				gc.drawLine(textBoundsDown.x + textBoundsDown.width / 2 - 1, textBoundsDown.y,
						textBoundsDown.x + textBoundsDown.width / 2 - 1, textBoundsDown.y - 15);
				gc.drawLine(textBoundsDown.x + textBoundsDown.width / 2 - 1, textBoundsDown.y - 15,
						textBoundsUp.x + textBoundsUp.width / 2, textBoundsDown.y - 15);
				gc.drawLine(textBoundsUp.x + textBoundsUp.width / 2, textBoundsDown.y - 15,
						textBoundsUp.x + textBoundsUp.width / 2, textBoundsUp.y + textBoundsUp.height);

				String val = anno.getFeatureValueAsString(anno.getType().getFeatureByBaseName("Type"));
				if (val != null) {
					Point textExtent = gc.textExtent(val);
					// The label ends 5 px to the right of the first argument's left edge and sits
					// 20 px above its top.
					gc.drawString(val, textBounds.x - textExtent.x + 5, textBounds.y - 20);
				}

				gc.setBackground(lightBlue);
				// The arrowhead is 10 px wide and 5 px tall, with its tip at the top centre of
				// agens2.
				gc.fillPolygon(new int[] { textBounds2.x - 5 + textBounds2.width / 2, textBounds2.y - 5,
						textBounds2.x + 5 + textBounds2.width / 2, textBounds2.y - 5,
						textBounds2.x + textBounds2.width / 2, textBounds2.y });
			}
		} else {
			if (f != null && f2 != null) {
				AnnotationFS agens = (AnnotationFS) anno.getFeatureValue(f);
				AnnotationFS agens2 = (AnnotationFS) anno.getFeatureValue(f2);

				if (agens == null || agens2 == null) {
					lightBlue.dispose();
					red.dispose();
					font.dispose();
					return;
				}

				Point up;
				Point down;

				if (agens.getBegin() < agens2.getBegin()) {
					up = new Point(agens.getBegin(), agens.getEnd());
					down = new Point(agens2.getBegin(), agens2.getEnd());
				} else {
					down = new Point(agens.getBegin(), agens.getEnd());
					up = new Point(agens2.getBegin(), agens2.getEnd());
				}

				Rectangle textBoundsUp = widget.getTextBounds(up.x, up.y - 1);
				Rectangle textBoundsDown = widget.getTextBounds(down.x, down.y - 1);
				Rectangle textBounds2 = widget.getTextBounds(agens2.getBegin(), agens2.getEnd() - 1);
				Rectangle textBounds = widget.getTextBounds(agens.getBegin(), agens.getEnd() - 1);

				gc.setForeground(lightBlue);

				gc.drawLine(textBoundsDown.x + textBoundsDown.width / 2 - 1, textBoundsDown.y,
						textBoundsDown.x + textBoundsDown.width / 2 - 1, textBoundsDown.y - 15);
				// With three or more lines the route runs left to x = 4, up the left margin to 15
				// px above the earlier argument, across to its centre, and down onto its top.
				gc.drawLine(textBoundsDown.x + textBoundsDown.width / 2 - 1, textBoundsDown.y - 15, 4,
						textBoundsDown.y - 15);
				gc.drawLine(4, textBoundsDown.y - 15, 4, textBoundsUp.y - 15);
				gc.drawLine(4, textBoundsUp.y - 15, textBoundsUp.x + textBoundsUp.width / 2, textBoundsUp.y - 15);
				gc.drawLine(textBoundsUp.x + textBoundsUp.width / 2, textBoundsUp.y - 15,
						textBoundsUp.x + textBoundsUp.width / 2, textBoundsUp.y);

				String val = anno.getFeatureValueAsString(anno.getType().getFeatureByBaseName("Type"));
				if (val != null) {
					Point textExtent = gc.textExtent(val);
					gc.drawString(val, textBounds.x - textExtent.x + 5, textBounds.y - 20);
				}

				gc.setBackground(lightBlue);
				gc.fillPolygon(new int[] { textBounds2.x - 5 + textBounds2.width / 2, textBounds2.y - 5,
						textBounds2.x + 5 + textBounds2.width / 2, textBounds2.y - 5,
						textBounds2.x + textBounds2.width / 2, textBounds2.y });
			}
		}

		lightBlue.dispose();
		red.dispose();
		font.dispose();
	}

	private void drawInSameLine(Color lightBlue, Feature f, Feature f2, AnnotationFS anno, int length, int offset,
			GC gc, ATHENEditorWidget widget) {
		// The box around the relation's own text is drawn only in the single-line case.
		drawBox(length, offset, gc, widget);

		if (f != null && f2 != null) {
			AnnotationFS agens = (AnnotationFS) anno.getFeatureValue(f);
			AnnotationFS agens2 = (AnnotationFS) anno.getFeatureValue(f2);

			if (agens == null || agens2 == null)
				return;

			Rectangle textBounds = widget.getTextBounds(agens.getBegin(), agens.getEnd() - 1);
			Rectangle textBounds2 = widget.getTextBounds(agens2.getBegin(), agens2.getEnd() - 1);

			gc.setForeground(lightBlue);
			// The arc's bounding box is 30 px tall and starts 17 px above the first argument's
			// left edge, ending at the second's centre; angles 10 to 190 degrees draw roughly its
			// upper half.
			gc.drawArc(textBounds.x, textBounds.y - 17, textBounds2.x + textBounds2.width / 2 - textBounds.x, 30, 10,
					180);

			String val = anno.getFeatureValueAsString(anno.getType().getFeatureByBaseName("Type"));
			if (val != null) {
				Point textExtent = gc.textExtent(val);
				gc.drawString(val, textBounds.x - textExtent.x + 5, textBounds.y - 20);
			}

			gc.setBackground(lightBlue);
			gc.fillPolygon(new int[] { textBounds2.x - 5 + textBounds2.width / 2, textBounds2.y - 5,
					textBounds2.x + 5 + textBounds2.width / 2, textBounds2.y - 5,
					textBounds2.x + textBounds2.width / 2, textBounds2.y });
		}
	}

	/**
	 * With a GC this outlines the range; without one it asks the widget to redraw the range
	 * instead.
	 */
	public void drawBox(int length, int offset, GC gc, ATHENEditorWidget widget) {
		if (length == 0) {
			return;
		}

		if (gc != null) {
			Rectangle bounds = widget.getTextBounds(offset, offset + (length - 1));

			gc.setForeground(styleRange.background);
			// SWT's drawRectangle covers width + 1 by height + 1 pixels, so one is subtracted to
			// keep the outline inside the text bounds; sizes of zero are left as they are.
			int correctedHeight = ((bounds.height > 0) ? bounds.height - 1 : bounds.height);
			int correctedWidth = ((bounds.width > 0) ? bounds.width - 1 : bounds.width);
			gc.drawRectangle(bounds.x, bounds.y, correctedWidth, correctedHeight);
		} else {
			widget.redrawRange(offset, length, true);
		}
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 19;
	}
}
