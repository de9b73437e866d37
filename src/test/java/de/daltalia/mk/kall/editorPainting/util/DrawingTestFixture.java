/*
 * Builds a shown editor widget over a CAS, plus an offscreen 600 by 400 image with a GC, so that
 * drawing strategies can paint into the image and tests can read pixels back. The one-argument
 * constructor builds a CAS with three test annotation types and hands it to the two-argument
 * constructor. Callers then add annotations with annotate, draw through gc and read colours with
 * pixel. They must call dispose afterwards to free the GC, the image and the shell.
 */
package de.daltalia.mk.kall.editorPainting.util;

import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.TypeDescription;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A shown ATHENEditorWidget over a small CAS (types test.Entity with Category, test.Relation with
 * From, To, Label, test.Debug with IsResolvedCorrectly), and a white image to draw on with the
 * widget's font.
 */
public class DrawingTestFixture {

	/**
	 * Display.getDefault creates the display on its first call and makes the calling thread the UI
	 * thread, so the fixture must be built on the thread that runs the drawing.
	 */
	public final Display display = Display.getDefault();
	public final Shell shell = new Shell(display);
	public final ATHENEditorWidget widget;
	public final CAS cas;
	public final Image image;
	public final GC gc;

	public DrawingTestFixture(String text) throws Exception {
		this(testCas(), text);
	}

	private static CAS testCas() throws Exception {
		TypeSystemDescription tsd = UIMAFramework.getResourceSpecifierFactory().createTypeSystemDescription();
		// addType returns the new TypeDescription, so the chained call adds Category to
		// test.Entity itself.
		tsd.addType("test.Entity", "", CAS.TYPE_NAME_ANNOTATION).addFeature("Category", "", CAS.TYPE_NAME_STRING);
		TypeDescription rel = tsd.addType("test.Relation", "", CAS.TYPE_NAME_ANNOTATION);
		rel.addFeature("From", "", CAS.TYPE_NAME_ANNOTATION);
		rel.addFeature("To", "", CAS.TYPE_NAME_ANNOTATION);
		rel.addFeature("Label", "", CAS.TYPE_NAME_STRING);
		tsd.addType("test.Debug", "", CAS.TYPE_NAME_ANNOTATION).addFeature("IsResolvedCorrectly", "",
				CAS.TYPE_NAME_STRING);
		return CasCreationUtils.createCas(tsd, null, null);
	}

	public DrawingTestFixture(CAS cas, String text) {
		this.cas = cas;
		cas.setDocumentText(text);

		shell.setLayout(new FillLayout());
		shell.setSize(600, 400);
		widget = new ATHENEditorWidget(shell, SWT.V_SCROLL);
		// Opening and laying out the shell lets the FillLayout size the widget before the input
		// and margins are set.
		shell.open();
		shell.layout();
		widget.setInput(new CASEditorInput(cas, null));
		widget.setTopMargin(40);
		widget.setBottomMargin(10);

		// The image matches the shell's 600 by 400 size.
		image = new Image(display, 600, 400);
		gc = new GC(image);
		// The GC takes the widget's font so that text measured through it, as getContours does
		// with a GC, matches what the widget shows.
		gc.setFont(widget.getFont());
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		// Filling with white means that any other colour after a draw came from the strategy under
		// test.
		gc.fillRectangle(0, 0, 600, 400);
	}

	/**
	 * The type name must exist in this CAS's type system, and the annotation covers begin
	 * inclusive to end exclusive.
	 */
	public AnnotationFS annotate(String type, int begin, int end) {
		AnnotationFS a = cas.createAnnotation(cas.getTypeSystem().getType(type), begin, end);
		cas.addFsToIndexes(a);
		return a;
	}

	/** colour of the pixel at (x, y) of the drawn image */
	public RGB pixel(int x, int y) {
		// The image data is read anew on each call, so the result reflects everything drawn so
		// far; the palette maps the raw pixel value to RGB for both direct and indexed palettes.
		ImageData data = image.getImageData();
		return data.palette.getRGB(data.getPixel(x, y));
	}

	public void dispose() {
		// The GC is disposed before the image it draws on, and then the shell, which takes the
		// widget with it.
		gc.dispose();
		image.dispose();
		shell.dispose();
	}
}
