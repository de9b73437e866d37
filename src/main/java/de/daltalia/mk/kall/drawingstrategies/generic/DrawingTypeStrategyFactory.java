package de.daltalia.mk.kall.drawingstrategies.generic;

import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.drawingstrategies.generic.struct.DrawingStruct;
import de.daltalia.mk.kall.drawingstrategies.generic.struct.EDrawingType;
import de.daltalia.mk.kall.drawingstrategies.generic.struct.ERenderingPosition;
import de.daltalia.mk.kall.editorPainting.util.EditorDrawingUtil;
import de.daltalia.mk.kall.editorPainting.util.EditorPaintingResourcesUtil;

import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGBA;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Creates the drawer for an {@link EDrawingType}. Lines and text use the struct's foreground
 * colour, fills its background colour. STRING and IMAGE are placed at the struct's
 * {@link ERenderingPosition} around the annotation; STRING writes the feature's value (the type's
 * short name for the span), IMAGE draws the image stored in the struct's data under "IMAGE" (an
 * Image or a bundle path); ARC joins the annotation to the annotation its feature refers to, or
 * spans the annotation when there is none.
 */
public class DrawingTypeStrategyFactory {

	/** key of the struct's data holding the image of {@link EDrawingType#IMAGE} */
	public static final String IMAGE_DATA = EDrawingType.IMAGE.name();

	private static final int ARC_HEIGHT = 12;

	public static IFeatureValueDrawingStrategy createFeatureValueDrawingStrategy(EDrawingType drawingType) {
		switch (drawingType) {
		case OVAL:
			return (anno, widget, gc, ds, f) -> {
				foreground(gc, ds);
				for (Rectangle r : contours(anno, widget, gc))
					gc.drawOval(r.x - 3, r.y, r.width + 6, r.height - 1);
			};
		case RECTANGLE_BORDER:
			return (anno, widget, gc, ds, f) -> {
				foreground(gc, ds);
				EditorDrawingUtil.drawBoxAroundAnnotation(anno, widget, gc);
			};
		case RECTANGLE_FILLED:
			return (anno, widget, gc, ds, f) -> {
				background(gc, ds);
				EditorDrawingUtil.fillBackgroundOfAnnotation(anno, widget, gc);
			};
		case STRING:
			return (anno, widget, gc, ds, f) -> {
				String text = f == null ? anno.getType().getShortName() : anno.getFeatureValueAsString(f);
				List<Rectangle> contours = contours(anno, widget, gc);
				if (text == null || contours.isEmpty())
					return;
				foreground(gc, ds);
				Point p = place(contours, gc.stringExtent(text), ds.getRenderingPosition());
				gc.drawString(text, p.x, p.y, true);
			};
		case BRACKET:
			return (anno, widget, gc, ds, f) -> {
				if (anno.getEnd() - anno.getBegin() == 0)
					return;
				foreground(gc, ds);
				EditorDrawingUtil.drawBracketAroundAnnotation(anno, widget, gc, anno.getEnd() - anno.getBegin(),
						anno.getBegin());
			};
		case UNDERLINED:
			return (anno, widget, gc, ds, f) -> {
				foreground(gc, ds);
				for (Rectangle r : contours(anno, widget, gc))
					gc.drawLine(r.x, r.y + r.height - 1, r.x + r.width, r.y + r.height - 1);
			};
		case SQUIGGLES:
			return (anno, widget, gc, ds, f) -> {
				foreground(gc, ds);
				for (Rectangle r : contours(anno, widget, gc)) {
					// a zig-zag under the line, one tooth every 4 pixels, 2 pixels high
					int teeth = Math.max(1, r.width / 2);
					int[] points = new int[(teeth + 1) * 2];
					for (int i = 0; i <= teeth; i++) {
						points[2 * i] = r.x + 2 * i;
						points[2 * i + 1] = r.y + r.height - (i % 2 == 0 ? 1 : 3);
					}
					gc.drawPolyline(points);
				}
			};
		case IMAGE:
			return (anno, widget, gc, ds, f) -> {
				Object data = ds.getData(IMAGE_DATA);
				List<Rectangle> contours = contours(anno, widget, gc);
				if (contours.isEmpty())
					return;
				Image image = data instanceof Image ? (Image) data
						: data instanceof String ? EditorPaintingResourcesUtil.createImage((String) data) : null;
				if (image == null)
					return;
				Rectangle ib = image.getBounds();
				Point p = place(contours, new Point(ib.width, ib.height), ds.getRenderingPosition());
				gc.drawImage(image, p.x, p.y);
				if (image != data)
					image.dispose();
			};
		case ARC:
			return (anno, widget, gc, ds, f) -> {
				List<Rectangle> contours = contours(anno, widget, gc);
				if (contours.isEmpty())
					return;
				Rectangle from = contours.get(0);
				Rectangle to = contours.get(contours.size() - 1);
				FeatureStructure target = f == null || f.getRange().isPrimitive() ? null : anno.getFeatureValue(f);
				if (target instanceof AnnotationFS) {
					List<Rectangle> targetContours = contours((AnnotationFS) target, widget, gc);
					if (targetContours.isEmpty())
						return;
					to = targetContours.get(0);
				}
				foreground(gc, ds);
				int x1 = from.x + from.width / 2;
				int x2 = to.x + to.width / 2;
				int top = Math.min(from.y, to.y);
				if (target == null) {
					x1 = from.x;
					x2 = to.x + to.width;
				}
				// upper half of an ellipse from x1 to x2 whose base lies on the line tops
				gc.drawArc(Math.min(x1, x2), top - ARC_HEIGHT, Math.abs(x2 - x1), 2 * ARC_HEIGHT, 0, 180);
			};
		default:
			throw new IllegalArgumentException("No drawer for " + drawingType);
		}
	}

	private static List<Rectangle> contours(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		return widget.getContours(anno, gc);
	}

	private static void foreground(GC gc, DrawingStruct ds) {
		RGBA c = ds.getForeGroundColor();
		if (c != null)
			gc.setForeground(new Color(gc.getDevice(), c.rgb));
	}

	private static void background(GC gc, DrawingStruct ds) {
		RGBA c = ds.getBackGroundColor();
		if (c != null)
			gc.setBackground(new Color(gc.getDevice(), c.rgb));
	}

	/**
	 * Top left corner for something of the given size at the position around the annotation: U/M/B
	 * = above the first line, beside the lines, below the last line; L/C/R = left, centre, right.
	 */
	private static Point place(List<Rectangle> contours, Point size, ERenderingPosition pos) {
		Rectangle first = contours.get(0);
		Rectangle last = contours.get(contours.size() - 1);
		ERenderingPosition p = pos == null ? ERenderingPosition.UR : pos;
		String name = p.name();
		Rectangle line = name.charAt(0) == 'U' ? first : last;
		int y;
		switch (name.charAt(0)) {
		case 'U':
			y = first.y - size.y;
			break;
		case 'B':
			y = last.y + last.height;
			break;
		default:
			y = line.y + (line.height - size.y) / 2;
		}
		int x;
		switch (name.charAt(1)) {
		case 'L':
			x = name.charAt(0) == 'M' ? line.x - size.x : line.x;
			break;
		case 'R':
			x = name.charAt(0) == 'M' ? line.x + line.width : line.x + line.width - size.x;
			break;
		default:
			x = line.x + (line.width - size.x) / 2;
		}
		return new Point(x, y);
	}
}
