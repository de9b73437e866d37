/*
 * Draws the annotation over "Bert" once for each EDrawingType and checks pixels around its
 * contour. Every check goes through draw(), which first paints the canvas white and then draws the
 * annotation through a new DrawingStruct. In that struct red is the first colour and blue the
 * second. The contour rectangle r is taken once in setUp, and each check then samples fixture
 * pixels at offsets relative to r.
 */
package de.daltalia.mk.kall.drawingstrategies.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.drawingstrategies.generic.struct.DrawingStruct;
import de.daltalia.mk.kall.drawingstrategies.generic.struct.EDrawingType;
import de.daltalia.mk.kall.drawingstrategies.generic.struct.ERenderingPosition;
import de.daltalia.mk.kall.drawingstrategies.generic.struct.FeatureValueDrawingStategy;
import de.daltalia.mk.kall.editorPainting.util.DrawingTestFixture;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.RGBA;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each drawing type, drawn through FeatureValueDrawingStategy, puts its mark where its name says.
 */
public class DrawingTypeStrategyFactoryTest {

	private static final RGB WHITE = new RGB(255, 255, 255);
	private static final RGB RED = new RGB(255, 0, 0);
	private static final RGB BLUE = new RGB(0, 0, 255);

	private DrawingTestFixture fx;
	private AnnotationFS bert;
	private Rectangle r;

	@Before
	public void setUp() throws Exception {
		fx = new DrawingTestFixture("Anna gave Bert a book.\nThen Carla read it to Dora.");
		// [10,14) is "Bert" on the first line, so a single contour rectangle describes it.
		bert = fx.annotate("test.Entity", 10, 14);
		r = fx.widget.getContours(bert, fx.gc).get(0);
	}

	@After
	public void tearDown() {
		fx.dispose();
	}

	/**
	 * Repaints a 600 by 400 area white so that no mark from an earlier draw remains, then draws
	 * bert with red as the first colour and blue as the second.
	 */
	private DrawingStruct draw(EDrawingType type, ERenderingPosition pos) {
		fx.gc.setBackground(fx.display.getSystemColor(SWT.COLOR_WHITE));
		fx.gc.fillRectangle(0, 0, 600, 400);
		DrawingStruct ds = new DrawingStruct(new RGBA(255, 0, 0, 255), new RGBA(0, 0, 255, 255), pos, type);
		new FeatureValueDrawingStategy(null, null, ds).drawAnnotation(bert, fx.widget, fx.gc);
		return ds;
	}

	/**
	 * Lower bounds are clamped at 0 and upper bounds are exclusive; for example (r.x, bottom - 2)
	 * to (r.x + r.width, bottom + 1) scans the three rows ending at bottom.
	 */
	private boolean anyNonWhite(int x0, int y0, int x1, int y1) {
		for (int x = Math.max(0, x0); x < x1; x++)
			for (int y = Math.max(0, y0); y < y1; y++)
				if (!fx.pixel(x, y).equals(WHITE))
					return true;
		return false;
	}

	@Test
	public void eachDrawingTypeDrawsWhatItsNameSays() {
		int midX = r.x + r.width / 2;
		int midY = r.y + r.height / 2;
		// bottom is the last pixel row inside r, because r.y + r.height is already outside it.
		int bottom = r.y + r.height - 1;

		draw(EDrawingType.RECTANGLE_FILLED, null);
		// The filled rectangle uses blue, the second colour, for its inside.
		assertEquals(BLUE, fx.pixel(midX, midY));

		draw(EDrawingType.RECTANGLE_BORDER, null);
		assertEquals(RED, fx.pixel(r.x, midY));
		assertEquals(WHITE, fx.pixel(midX, midY));

		draw(EDrawingType.UNDERLINED, null);
		assertEquals(RED, fx.pixel(midX, bottom));
		assertEquals(WHITE, fx.pixel(midX, r.y));

		draw(EDrawingType.SQUIGGLES, null);
		assertTrue(anyNonWhite(r.x, bottom - 2, r.x + r.width, bottom + 1));
		assertEquals(WHITE, fx.pixel(midX, r.y));

		draw(EDrawingType.BRACKET, null);
		assertEquals(RED, fx.pixel(r.x, midY));
		assertEquals(RED, fx.pixel(r.x + r.width, midY));

		draw(EDrawingType.OVAL, null);
		// The oval may be antialiased, so a low green value 3 px left of r counts as red.
		assertTrue(fx.pixel(r.x - 3, midY).green < 60);
		assertEquals(WHITE, fx.pixel(midX, midY));

		draw(EDrawingType.ARC, null);
		// The arc is sought 10 to 14 px above r, within 2 px of its horizontal middle.
		assertTrue(anyNonWhite(midX - 2, r.y - 14, midX + 2, r.y - 10));
		assertEquals(WHITE, fx.pixel(midX, midY));

		// the type's name written above the right end of the annotation, nothing below it
		draw(EDrawingType.STRING, ERenderingPosition.UR);
		// The search reaches 30 px past r's right edge, because the name written at the upper
		// right may extend beyond the annotation.
		assertTrue(anyNonWhite(r.x, r.y - r.height, r.x + r.width + 30, r.y));
		assertTrue(!anyNonWhite(r.x, r.y + r.height + 1, r.x + r.width, r.y + 2 * r.height));

		// A 4 by 4 green image is placed into the struct under IMAGE_DATA for the IMAGE type.
		Image green = new Image(fx.display, 4, 4);
		GC igc = new GC(green);
		igc.setBackground(fx.display.getSystemColor(SWT.COLOR_GREEN));
		igc.fillRectangle(0, 0, 4, 4);
		igc.dispose();
		// The GC background is still white from the last draw(), so this clears the canvas again.
		fx.gc.fillRectangle(0, 0, 600, 400);
		DrawingStruct ds = new DrawingStruct(null, null, ERenderingPosition.BL, EDrawingType.IMAGE);
		ds.setData(DrawingTypeStrategyFactory.IMAGE_DATA, green);
		new FeatureValueDrawingStategy(null, null, ds).drawAnnotation(bert, fx.widget, fx.gc);
		// With BL the image is expected just below the lower left corner of r.
		assertEquals(fx.display.getSystemColor(SWT.COLOR_GREEN).getRGB(), fx.pixel(r.x + 1, r.y + r.height + 1));
		green.dispose();
	}
}
