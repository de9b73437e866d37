package de.daltalia.mk.kall.editorPainting.util;

import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.NamedEntityDrawingStrategy;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The named-entity strategy boxes the entity, draws its gender icon from the bundle and, when
 * selected, fills the background of its resolved reference, all through the editor painting
 * utilities.
 */
public class NamedEntityDrawingTest {

	private DrawingTestFixture fx;

	@Before
	public void setUp() {
		fx = new DrawingTestFixture(Util_impl.createCas(), "Anna gave Bert a book.");
	}

	@After
	public void tearDown() {
		fx.dispose();
	}

	@Test
	public void boxIconAndResolvedReferenceAreDrawn() {
		Util_impl util = new Util_impl(fx.cas);
		String ne = util.getNamedEntityType().getName();
		AnnotationFS anna = fx.annotate(ne, 0, 4);
		AnnotationFS bert = fx.annotate(ne, 10, 14);
		bert.setFeatureValue(util.getNEFeatureResolvedReference(), anna);
		// the gender icons must be found in the bundle, drawImage(null) would throw
		anna.setFeatureValueFromString(util.getNamedEntityType().getFeatureByBaseName("Gender"), "f");
		bert.setFeatureValueFromString(util.getNamedEntityType().getFeatureByBaseName("Gender"), "m");

		StyleRange range = new StyleRange();
		range.background = fx.display.getSystemColor(SWT.COLOR_RED);
		NamedEntityDrawingStrategy strategy = new NamedEntityDrawingStrategy(range, "ID", "CoreNamedEntity", "Pseudo", null,
				util.getNamedEntityType().getFeatureByBaseName("Gender"), "CoreRange");
		strategy.setSelectedAnno(bert);
		strategy.drawAnnotation(anna, fx.widget, fx.gc);

		Rectangle a = fx.widget.getContours(anna, fx.gc).get(0);
		assertEquals(new RGB(255, 0, 0), fx.pixel(a.x, a.y + a.height / 2));
		assertEquals(new RGB(255, 255, 255), fx.pixel(a.x + a.width / 2, a.y + a.height / 2));

		strategy.drawAnnotation(bert, fx.widget, fx.gc);
		RGB selection = fx.display.getSystemColor(SWT.COLOR_LIST_SELECTION).getRGB();
		assertEquals(selection, fx.pixel(a.x + a.width / 2, a.y + a.height / 2));
	}

	@Test
	public void pseudoEntityIsUnderlinedAtTheBottomOfItsLine() {
		Util_impl util = new Util_impl(fx.cas);
		AnnotationFS anna = fx.annotate(util.getNamedEntityType().getName(), 0, 4);
		anna.setFeatureValueFromString(util.getNamedEntityType().getFeatureByBaseName("Pseudo"), "true");

		Rectangle a = fx.widget.getContours(anna, fx.gc).get(0);
		StyleRange range = new StyleRange();
		range.background = fx.display.getSystemColor(SWT.COLOR_RED);
		new NamedEntityDrawingStrategy(range, "ID", "CoreNamedEntity", "Pseudo", null, null, "CoreRange")
				.drawAnnotation(anna, fx.widget, fx.gc);

		// the zig-zag runs along the bottom of the entity's line, its first peak 3 pixels above it
		assertEquals(new RGB(255, 0, 0), fx.pixel(a.x + 2, a.y + a.height - 3));
	}
}
