/*
 * Paints one named-entity annotation into the editor: a box around its text, a small label above
 * the right end of its last line, icons for plural number and gender, an optional zigzag
 * underline, and a highlight when it is the selected annotation. drawAnnotation does all the
 * painting on the GC it is given. It reads feature values from the annotation and from the
 * annotation its resolved-reference feature points to. The label's background is green or red from
 * determineCorrectness when a resolved reference exists, and white otherwise. setSelectedAnno
 * stores the selection between paints, so the highlight only shows after it has been called.
 */
package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.editorPainting.util.EditorDrawingUtil;
import de.daltalia.mk.kall.editorPainting.util.EditorPaintingResourcesUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class NamedEntityDrawingStrategy implements IAnnotationDrawingStrategy {

	/**
	 * Base name of the feature whose value becomes the label; the constructor turns null into the
	 * empty string, so this field is non-null after construction.
	 */
	String feature = null;

	private static final int FONTSIZE = 8;

	private Feature numberFeat;
	private Feature genderFeat;
	private String core;
	private String pseudo;

	private String coreRange;

	StyleRange styleRange;

	/**
	 * Set through setSelectedAnno and kept across paints; drawAnnotation highlights only an
	 * annotation equal to it.
	 */
	private AnnotationFS selectedAnno;

	public NamedEntityDrawingStrategy(StyleRange range, String id, String core, String pseudo, Feature number,
			Feature gender, String coreRange) {
		this.styleRange = range;
		this.feature = id;
		this.core = core;
		this.numberFeat = number;
		this.pseudo = pseudo;
		this.coreRange = coreRange;
		this.genderFeat = gender;
		if (this.feature == null) {
			this.feature = "";
		}
		if (core == null) {
			core = "";
		}
		if (pseudo == null) {
			pseudo = "";
		}
		if (coreRange == null) {
			coreRange = "";
		}

	}

	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		int length = anno.getEnd() - anno.getBegin();
		// A zero-length annotation has no text to frame, so nothing is drawn.
		if (length == 0)
			return;

		// Computed before any drawing, but only consulted when the resolved reference is non-null.
		boolean isCorrectResolved = determineCorrectness(anno);

		Util_impl util = new Util_impl(anno.getCAS());
		AnnotationFS resolved = (AnnotationFS) anno.getFeatureValue(util.getNEFeatureResolvedReference());

		List<Rectangle> contours = widget.getContours(anno, gc);
		// This return comes before the small font is created, so nothing needs disposing on this
		// path.
		if (contours.isEmpty()) {
			System.out.println("Empty contours found => return");
			return;
		}

		gc.setForeground(styleRange.background);

		Font initialFont = widget.getFont();
		FontData[] fontData = initialFont.getFontData();
		for (int i = 0; i < fontData.length; ++i) {
			fontData[i].setHeight(FONTSIZE);
		}
		// A new 8-point copy of the widget font, disposed at the end of the method; any new return
		// added after this line must dispose it too.
		Font font = new Font(gc.getDevice(), fontData);
		gc.setFont(font);

		// CHANGE LINEWIDTH DEPENDING ON ITS WEIGHT
		Feature featIsImportant = anno.getType().getFeatureByBaseName("IsImportant");
		String isImpValue = anno.getFeatureValueAsString(featIsImportant);
		// Only the box uses the thicker line; the width is set back to 1 right after the box is
		// drawn.
		if (isImpValue != null && isImpValue.startsWith("true")) {
			gc.setLineWidth(2);
		}

		// DRAW BOX
		EditorDrawingUtil.drawBoxAroundAnnotation(anno, widget, gc);
		gc.setLineWidth(1);

		// All labels and icons are placed relative to the last contour rectangle, the last line
		// the annotation covers.
		Rectangle lastRect = contours.get(contours.size() - 1);

		// DRAW FEATURE
		if (this.feature != null) {
			Feature f = anno.getType().getFeatureByBaseName(this.feature);
			if (f != null) {
				String feat = anno.getFeatureValueAsString(f);

				// Falls back to the system id when the configured feature has no value.
				if (feat == null) {
					feat = anno.getFeatureValueAsString(util.getNEFeatureSystemId());
				}

				if (feat != null && feat.trim().length() > 0) {
					gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

					// Green when both ids match or either is missing, red when they differ, white
					// when there is no resolved reference.
					if (resolved != null)
						gc.setBackground(
								Display.getCurrent().getSystemColor(isCorrectResolved ? SWT.COLOR_GREEN : SWT.COLOR_RED));
					else
						gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

					Feature fMappedId = anno.getType().getFeatureByBaseName("MappedID");
					if (anno.getFeatureValueAsString(fMappedId) != null) {
						feat += ":" + anno.getFeatureValueAsString(fMappedId);
					}

					// The label starts at the right edge of the last rectangle, FONTSIZE + 7 = 15
					// px above its top.
					gc.drawString(feat, lastRect.x + lastRect.width - 1, lastRect.y - FONTSIZE - 7);
				}
			}
		}

		if (this.numberFeat != null) {
			String numberValue = anno.getFeatureValueAsString(this.numberFeat);
			// Only the exact value "pl" shows the plural icon, centred over the last rectangle and
			// 12 px above its top.
			if (numberValue != null && numberValue.trim().length() > 0 && numberValue.equals("pl")) {
				Image image = EditorPaintingResourcesUtil.createImage("icons/plural.jpg");
				gc.drawImage(image, lastRect.x + lastRect.width / 2, lastRect.y - FONTSIZE - 4);
				image.dispose();
			}
		}

		if (this.genderFeat != null) {
			String gender = anno.getFeatureValueAsString(this.genderFeat);
			Image image = null;

			// A null gender draws no icon; any other value not starting with "f" or "m", the empty
			// string included, gets the unknown-gender icon.
			if (gender != null) {
				if (gender.startsWith("f")) {
					image = EditorPaintingResourcesUtil.createImage("icons/female.png");
				} else if (gender.startsWith("m")) {
					image = EditorPaintingResourcesUtil.createImage("icons/male.png");
				} else {
					image = EditorPaintingResourcesUtil.createImage("icons/unknownGender.png");
				}

				gc.drawImage(image, lastRect.x, lastRect.y - FONTSIZE - 8);
				// Each icon image is created on every paint and disposed right after it is drawn.
				image.dispose();
			}
		}

		if (this.pseudo != null) {
			Feature pseudoFeat = anno.getType().getFeatureByBaseName(this.pseudo);
			if (pseudoFeat != null) {
				String pseudoValue = anno.getFeatureValueAsString(pseudoFeat);
				// Only the exact value "true" draws the zigzag, running from the first to the last
				// character along the bottom of the last rectangle.
				if (pseudoValue != null && pseudoValue.trim().length() > 0 && pseudoValue.equals("true")) {
					Point left = widget.getLocationAtOffset(anno.getBegin());
					Point right = widget.getLocationAtOffset(anno.getEnd() - 1);
					int baseline = lastRect.y + lastRect.height;
					int[] polyline = computePolyline(left, right, baseline, lastRect.height);
					// In SWT a line width of 0 gives the thinnest line the device can draw.
					gc.setLineWidth(0);
					gc.setLineStyle(SWT.LINE_SOLID);
					gc.setForeground(styleRange.background);
					gc.drawPolyline(polyline);
				}

			}
		}

		// COLOR AROUND ANNOTATION IF SELECTED AND RESOLVED REFERENCE
		if (this.selectedAnno != null && this.selectedAnno.equals(anno)) {
			AnnotationFS resolvedAnno = (AnnotationFS) anno.getFeatureValue(util.getNEFeatureResolvedReference());
			if (resolvedAnno != null) {
				gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION));
				EditorDrawingUtil.fillBackgroundOfAnnotation(selectedAnno, widget, gc);
				EditorDrawingUtil.fillBackgroundOfAnnotation(resolvedAnno, widget, gc);
			}
		}
		font.dispose();

	}

	/**
	 * Returns false only when both annotations carry an id and the ids differ; a missing reference
	 * or a missing id counts as correct.
	 */
	private boolean determineCorrectness(AnnotationFS anno) {
		Util_impl util = new Util_impl(anno.getCAS());

		AnnotationFS resolvedRef = (AnnotationFS) anno.getFeatureValue(util.getNEFeatureResolvedReference());

		if (resolvedRef == null)
			return true;

		String idAnno = anno.getFeatureValueAsString(util.getNEId());
		String idResolved = resolvedRef.getFeatureValueAsString(util.getNEId());

		if (idAnno != null && idResolved != null) {
			if (idAnno.equals(idResolved)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	public void setSelectedAnno(AnnotationFS selected) {
		this.selectedAnno = selected;
	}

	private void setGcForegroundBasedOnCertainty(AnnotationFS anno, GC gc) {
		Feature certainty = anno.getType().getFeatureByBaseName("Uncertain");
		String certaintyS = anno.getFeatureValueAsString(certainty);

		if (certaintyS == null) {
			return;
		}

		if ((certaintyS.equals("CERTAIN_CORRECT"))) {
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
		} else if ((certaintyS.equals("CERTAIN_WRONG"))) {
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_MAGENTA));
		} else if ((certaintyS.equals("UNCERTAIN"))) {
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW));
		} else if ((certaintyS.equals("UNKNOWN"))) {
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		}
	}

	/**
	 * Builds x,y pairs for a zigzag with one tooth per 4 px. Example: left.x 100, right.x 110
	 * gives 2 peaks and 5 points: (100,b), (102,t), (104,b), (106,t), then a final point at
	 * min(109, 108) = 108. A width of 3 still gets one peak; a width of 2 gives a single point.
	 */
	private int[] computePolyline(Point left, Point right, int baseline, int lineHeight) {
		int peaks = (right.x - left.x) / 4;
		if (peaks == 0 && (right.x - left.x) > 2) {
			peaks = 1;
		}
		int leftX = left.x;
		{
			// Each tooth adds a low point and a high point, and one closing point follows; each
			// point takes two ints.
			int length = (2 * peaks + 1) * 2;
			if (length < 0) {
				return new int[0];
			}
			int[] coordinates = new int[length];
			// top is the smaller of baseline + 1 and the line's bottom (baseline) minus 3. Each
			// tooth is 2 px tall.
			int top = Math.min(baseline + 1, baseline - 2 - 1);
			int bottom = top + 2;
			for (int i = 0; i < peaks; i++) {
				int index = 4 * i;
				coordinates[index] = leftX + 4 * i;
				coordinates[index + 1] = bottom;
				coordinates[index + 2] = coordinates[index] + 2;
				coordinates[index + 3] = top;
			}
			// last down-slope portion
			coordinates[length - 2] = Math.min(Math.max(0, right.x - 1), left.x + 4 * peaks);
			coordinates[length - 1] = bottom;
			return coordinates;
		}
	}

	/**
	 * The same height of 19 is returned for every annotation.
	 */
	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 19;
	}
}
