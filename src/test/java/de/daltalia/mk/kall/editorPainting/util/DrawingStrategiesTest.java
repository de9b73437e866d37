/*
 * Draws single annotations with a range of specific strategies onto the fixture's image and checks
 * their marks by sampling pixels around the contours. Other checks look at the style ranges that
 * reach the lines drawn by the text widget. Each strategy gets the red StyleRange built in setUp,
 * except where a test builds its own. The last test replaces the fixture with one built on a
 * different CAS, one that holds the relation type with its argument features.
 */
package de.daltalia.mk.kall.editorPainting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.kalimachos.coref.paintingStrategies.BackgroundGCDrawingStrategy;
import de.daltalia.kalimachos.coref.paintingStrategies.BracketDrawingStrategy;
import de.daltalia.kalimachos.coref.paintingStrategies.ItalicDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnotationToDSPair;
import de.daltalia.kalimachos.coref.paintingStrategies.OvalDrawingStrategy;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.CorefCorrectionDrawingStrategy;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.MedIEViewEntityDrawingStrategy;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.MedIEViewRelationDrawingStrategy;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.RelationDanielDrawingStrategy;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;

import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each strategy draws its mark through EditorDrawingUtil onto an image, at the contours the
 * editor widget gives for the annotation.
 */
public class DrawingStrategiesTest {

	private static final RGB WHITE = new RGB(255, 255, 255);
	private static final RGB RED = new RGB(255, 0, 0);

	private DrawingTestFixture fx;
	private StyleRange red;

	@Before
	public void setUp() throws Exception {
		// Offsets in the single line: "Anna" [0,4), "Bert" [10,14) and "Dora." [45,50), which ends
		// at the text length 50.
		fx = new DrawingTestFixture("Anna gave Bert a book. Then Carla read it to Dora.");
		red = new StyleRange();
		// The strategies take their colour from the range's background.
		red.background = new Color(fx.display, RED);
	}

	@After
	public void tearDown() {
		fx.dispose();
	}

	/**
	 * Asserting exactly one rectangle guarantees that the annotation lies on a single line before
	 * pixels are sampled from it.
	 */
	private Rectangle contour(AnnotationFS a) {
		List<Rectangle> contours = fx.widget.getContours(a, fx.gc);
		assertEquals(1, contours.size());
		return contours.get(0);
	}

	@Test
	public void bracketEndsAtBothSidesOfTheAnnotation() {
		AnnotationFS bert = fx.annotate("test.Entity", 10, 14);
		Rectangle r = contour(bert);
		new BracketDrawingStrategy(red).drawAnnotation(bert, fx.widget, fx.gc);

		int mid = r.y + r.height / 2;
		// Red must appear at both vertical ends and along the top near the left edge; the middle
		// of the box and the point 3 px left of it stay white.
		assertEquals(RED, fx.pixel(r.x, mid));
		assertEquals(RED, fx.pixel(r.x + r.width, mid));
		assertEquals(RED, fx.pixel(r.x + 2, r.y));
		assertEquals(WHITE, fx.pixel(r.x + r.width / 2, mid));
		assertEquals(WHITE, fx.pixel(r.x + r.width / 2, r.y));
		assertEquals(WHITE, fx.pixel(r.x - 3, mid));
	}

	@Test
	public void ovalSurroundsTheAnnotation() {
		AnnotationFS bert = fx.annotate("test.Entity", 10, 14);
		Rectangle r = contour(bert);
		new OvalDrawingStrategy(red).drawAnnotation(bert, fx.widget, fx.gc);

		int mid = r.y + r.height / 2;
		// ovals may be antialiased: near red is enough
		assertTrue(fx.pixel(r.x - 3, mid).green < 60);
		assertTrue(fx.pixel(r.x + r.width / 2, r.y).green < 60);
		// the corners of the box stay free
		assertEquals(WHITE, fx.pixel(r.x - 3, r.y));
		assertEquals(WHITE, fx.pixel(r.x + r.width / 2, mid));
	}

	@Test
	public void corefCorrectionBoxIsRedWhenWrongAndGreenWhenCorrect() {
		// The preference names the feature that CorefCorrectionDrawingStrategy reads to decide
		// between wrong and right.
		ApplicationUtil.saveToPreferences(ApplicationPreferences.EXPLAIN_COREF_ISRESOLVEDCORRECTLY,
				"IsResolvedCorrectly");
		Type debug = fx.cas.getTypeSystem().getType("test.Debug");
		AnnotationFS wrong = fx.annotate("test.Debug", 0, 4);
		wrong.setFeatureValueFromString(debug.getFeatureByBaseName("IsResolvedCorrectly"), "false");
		AnnotationFS right = fx.annotate("test.Debug", 10, 14);
		right.setFeatureValueFromString(debug.getFeatureByBaseName("IsResolvedCorrectly"), "true");

		CorefCorrectionDrawingStrategy strategy = new CorefCorrectionDrawingStrategy(red);
		strategy.drawAnnotation(wrong, fx.widget, fx.gc);
		strategy.drawAnnotation(right, fx.widget, fx.gc);

		Rectangle w = contour(wrong);
		Rectangle c = contour(right);
		assertEquals(RED, fx.pixel(w.x, w.y + w.height / 2));
		// A correct annotation is marked with the system dark green rather than the range's red,
		// and its middle stays white.
		assertEquals(fx.display.getSystemColor(SWT.COLOR_DARK_GREEN).getRGB(), fx.pixel(c.x, c.y + c.height / 2));
		assertEquals(WHITE, fx.pixel(c.x + c.width / 2, c.y + c.height / 2));
	}

	@Test
	public void medIEEntityIsBoxedAndRelationArrowPointsAtItsTarget() {
		Type relType = fx.cas.getTypeSystem().getType("test.Relation");
		AnnotationFS anna = fx.annotate("test.Entity", 0, 4);
		AnnotationFS bert = fx.annotate("test.Entity", 10, 14);
		AnnotationFS rel = fx.annotate("test.Relation", 0, 14);
		// The relation points From anna To bert and is labelled "gives"; the same features are
		// handed to the relation strategy below.
		rel.setFeatureValue(relType.getFeatureByBaseName("From"), anna);
		rel.setFeatureValue(relType.getFeatureByBaseName("To"), bert);
		rel.setFeatureValueFromString(relType.getFeatureByBaseName("Label"), "gives");

		new MedIEViewEntityDrawingStrategy(red).drawAnnotation(anna, fx.widget, fx.gc);
		Rectangle a = contour(anna);
		assertEquals(RED, fx.pixel(a.x, a.y + a.height / 2));
		assertEquals(WHITE, fx.pixel(a.x + a.width / 2, a.y + a.height / 2));

		StyleRange blue = new StyleRange();
		blue.background = fx.display.getSystemColor(SWT.COLOR_BLUE);
		new MedIEViewRelationDrawingStrategy(blue, relType.getFeatureByBaseName("From"),
				relType.getFeatureByBaseName("To"), relType.getFeatureByBaseName("Label")).drawAnnotation(rel,
						fx.widget, fx.gc);
		Rectangle b = contour(bert);
		RGB blueRGB = blue.background.getRGB();
		// arrow head just above the middle of the target, the line rising from the source
		assertEquals(blueRGB, fx.pixel(b.x + b.width / 2, b.y - 1));
		assertEquals(blueRGB, fx.pixel(a.x + a.width / 2, a.y - 3));
		assertNotEquals(blueRGB, fx.pixel(b.x + b.width / 2, b.y + b.height / 2));
	}

	@Test
	public void italicStrategyHandsAnItalicRangeOverTheAnnotation() {
		AnnotationFS anna = fx.annotate("test.Entity", 0, 4);
		// The range returned covers the annotation exactly, start 0 and length 4, with a font
		// whose style has the italic bit set.
		List<StyleRange> ranges = new ItalicDrawingStrategy(new StyleRange()).determineStyleRanges(anna, fx.widget,
				fx.gc);
		assertEquals(1, ranges.size());
		assertEquals(0, ranges.get(0).start);
		assertEquals(4, ranges.get(0).length);
		assertTrue((ranges.get(0).font.getFontData()[0].getStyle() & SWT.ITALIC) != 0);
		// the text widget takes the range into the line it draws
		fx.widget.setVisibleAnnotations(List.of(new AnnotationToDSPair(anna, new ItalicDrawingStrategy(new StyleRange()))));
		fx.widget.drawWidget();
		assertTrue(fx.widget.getEditorLines().get(0).getStyleRanges().stream()
				.anyMatch(r -> r.start == 0 && r.length == 4 && r.font != null));
	}

	@Test
	public void annotationAtTheTextEndGetsItsBackgroundRange() {
		AnnotationFS dora = fx.annotate("test.Entity", 45, 50);
		fx.widget.setVisibleAnnotations(List.of(new AnnotationToDSPair(dora, new BackgroundGCDrawingStrategy(red))));
		fx.widget.drawWidget();
		assertTrue(fx.widget.getEditorLines().get(0).getStyleRanges().stream()
				.anyMatch(r -> r.start == 45 && r.length == 5 && r.background == red.background));
	}

	@Test
	public void relationOverTwoLinesPointsAtItsArgumentAtTheTextEnd() {
		// Disposes the fixture from setUp before replacing it.
		fx.dispose();
		// Here "Dora" [45,49) ends the text on the second line, because the newline sits at offset
		// 22 and there is no final ".".
		fx = new DrawingTestFixture(Util_impl.createCas(), "Anna gave Bert a book.\nThen Carla read it to Dora");
		String ne = "de.daltalia.kalimachos.coref.type.NamedEntity";
		Type relType = fx.cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Relation");
		AnnotationFS anna = fx.annotate(ne, 0, 4);
		AnnotationFS dora = fx.annotate(ne, 45, 49);
		AnnotationFS rel = fx.annotate(relType.getName(), 0, 49);
		rel.setFeatureValue(relType.getFeatureByBaseName("Agens"), anna);
		rel.setFeatureValue(relType.getFeatureByBaseName("Agens2"), dora);
		rel.setFeatureValueFromString(relType.getFeatureByBaseName("Type"), "sees");

		// Agens and Agens2 are the base names of the source and target features set on rel above.
		new RelationDanielDrawingStrategy(red, "Agens", "Agens2").drawAnnotation(rel, fx.widget, fx.gc);
		// the arrow head sits on the middle of "Dora", the last word of the text
		Rectangle d = contour(dora);
		assertEquals(new RGB(32, 47, 214), fx.pixel(d.x + d.width / 2, d.y - 2));
	}
}
