package de.daltalia.mk.img.editor.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.img.editor.structs.EditorPolygon;
import de.daltalia.mk.img.editor.structs.ImageEditorInput;
import de.daltalia.mk.kall.athen.appDelegation.util.CASImageUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The image editor as the user works it: an image CAS is shown, a polygon is drawn (double-click,
 * clicks, click on the first point), selected, dragged, deleted with DEL, and the wheel zooms.
 */
public class ImageEditorWidgetTest {

	private ImageEditorWidget editor;

	private void mouse(int type, Point imagePoint, int button) {
		Event e = new Event();
		e.x = imagePoint.x;
		e.y = imagePoint.y;
		e.button = button;
		e.count = 1;
		editor.notifyListeners(type, e);
	}

	private void wheel(int count) {
		Event wheel = new Event();
		wheel.count = count;
		editor.notifyListeners(SWT.MouseWheel, wheel);
	}

	private void click(Point imagePoint) {
		mouse(SWT.MouseDown, imagePoint, 1);
		mouse(SWT.MouseUp, imagePoint, 1);
	}

	@Test
	public void drawSelectMoveDeleteAndZoom() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new GridLayout());
		shell.setSize(300, 260);
		Image image = new Image(display, 100, 80);
		try {
			editor = new ImageEditorWidget(shell, SWT.NONE);
			shell.open();
			editor.setEditorInput(new ImageEditorInput(new File("x.png.xmi"), CASImageUtil.imageToCASView(image)));
			shell.layout();
			// image coordinates = widget coordinates from here on (the image was centred)
			editor.getTranform().setToIdentity();
			assertEquals(100, editor.getOriginalImage().getBounds().width);

			// draw a triangle
			Point p0 = new Point(10, 10), p1 = new Point(60, 10), p2 = new Point(10, 60);
			mouse(SWT.MouseMove, p0, 0);
			mouse(SWT.MouseDoubleClick, p0, 1);
			click(p1);
			click(p2);
			click(new Point(11, 11));
			assertFalse(editor.isInPolygonDrawingMode);
			assertEquals(1, editor.polygonMap.size());
			EditorPolygon polygon = editor.polygonMap.values().iterator().next();
			assertArrayEquals(new int[] { 10, 10, 60, 10, 10, 60 }, polygon.getPointArray());
			// its points are no longer drawn (over it) or grabbed as a drawing in progress
			assertTrue(editor.freeDrawingPoints.isEmpty());

			// a second polygon is kept beside the first
			Point q0 = new Point(70, 40);
			mouse(SWT.MouseMove, q0, 0);
			mouse(SWT.MouseDoubleClick, q0, 1);
			click(new Point(90, 40));
			click(new Point(90, 70));
			click(q0);
			assertEquals(2, editor.polygonMap.size());

			// select it and drag it by (5, 4)
			Point inside = new Point(20, 20);
			mouse(SWT.MouseMove, inside, 0);
			click(inside);
			assertEquals(1, editor.getSelectedEditorPolygons().size());
			mouse(SWT.MouseDown, inside, 1);
			mouse(SWT.MouseMove, new Point(25, 24), 0);
			mouse(SWT.MouseUp, new Point(25, 24), 1);
			assertArrayEquals(new int[] { 15, 14, 65, 14, 15, 64 }, polygon.getPointArray());

			// DEL deletes the selected polygon
			Event key = new Event();
			key.character = SWT.DEL;
			editor.notifyListeners(SWT.KeyUp, key);
			assertFalse(editor.polygonMap.containsValue(polygon));

			// the wheel zooms in
			mouse(SWT.MouseMove, inside, 0);
			wheel(3);
			assertEquals(1.1, editor.getTranform().getScaleX(), 1e-6);
		} finally {
			shell.dispose();
		}
		// a second editor after the first was closed, with an image larger than the view
		shell = new Shell(display);
		shell.setLayout(new GridLayout());
		shell.setSize(200, 200);
		Image large = new Image(display, 400, 400);
		try {
			editor = new ImageEditorWidget(shell, SWT.NONE);
			shell.open();
			editor.setEditorInput(new ImageEditorInput(new File("y.png.xmi"), CASImageUtil.imageToCASView(large)));
			shell.layout();
			mouse(SWT.MouseMove, new Point(0, 0), 0);
			for (int i = 0; i < 10; i++) {
				wheel(1);
			}
			// zooming keeps the image point under the cursor in place
			Point cursor = new Point(150, 150);
			mouse(SWT.MouseMove, cursor, 0);
			Point under = editor.revertTransformForPoint(cursor);
			wheel(1);
			Point after = editor.revertTransformForPoint(cursor);
			assertTrue(under + " " + after, Math.abs(after.x - under.x) <= 1 && Math.abs(after.y - under.y) <= 1);
		} finally {
			shell.dispose();
			image.dispose();
			large.dispose();
		}
	}

	/** the editor given a second input, as the part does for another image */
	@Test
	public void aNewInputReleasesTheFormerImageAndPainter() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new GridLayout());
		shell.setSize(200, 200);
		Image image = new Image(display, 40, 30);
		try {
			editor = new ImageEditorWidget(shell, SWT.NONE);
			shell.open();
			editor.setEditorInput(new ImageEditorInput(new File("x.png.xmi"), CASImageUtil.imageToCASView(image)));
			Image first = editor.getOriginalImage();
			editor.setEditorInput(new ImageEditorInput(new File("x.png.xmi"), CASImageUtil.imageToCASView(image)));
			assertTrue(first.isDisposed());
			assertEquals(1, editor.getListeners(SWT.Paint).length);
		} finally {
			shell.dispose();
			image.dispose();
		}
	}
}
