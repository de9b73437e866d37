/*
 * Draws tree cells for types and features. A blue or a cyan 16x16 icon is painted once in the
 * constructor and then shared by every cell. Types show their full name, and features show their
 * short name followed by the range's short name. The two images belong to this provider and are
 * released only by dispose.
 */
package de.daltalia.mk.kall.athen.luceneView.widget;

import javax.annotation.PreDestroy;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class TypeBrowserLabelProvider extends StyledCellLabelProvider {

	private Image imgType;
	private Image imgFeature;

	public TypeBrowserLabelProvider() {
		super();

		createImages();
	}

	private void createImages() {

		// Image for Type elements
		imgType = new Image(Display.getCurrent(), 16, 16);
		GC gcType = new GC(imgType);

		gcType.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
		gcType.fillRectangle(0, 0, 16, 16);
		gcType.drawString("Type", 0, 0);
		// Disposing the GC releases only the drawing context; the image keeps the painted pixels.
		gcType.dispose();

		// Image for Feature elements
		imgFeature = new Image(Display.getCurrent(), 16, 16);
		GC gcFeature = new GC(imgFeature);

		gcFeature.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_CYAN));
		gcFeature.fillRectangle(0, 0, 16, 16);
		gcFeature.drawString("Feature", 0, 0);
		gcFeature.dispose();
	}

	@Override
	public void update(ViewerCell cell) {

		Object element = cell.getElement();

		if (element instanceof Type) {
			cell.setImage(imgType);
			// The full qualified name is shown, which is also what the browser's name filter
			// matches against.
			cell.setText(((Type) element).getName());
		}

		else if (element instanceof Feature) {
			Feature feat = (Feature) element;

			cell.setImage(imgFeature);
			// For example, a feature named begin with range uima.cas.Integer shows as "begin
			// [Integer]".
			cell.setText(feat.getShortName() + " [" + feat.getRange().getShortName() + "]");

		}
		super.update(cell);
	}

	@PreDestroy
	public void dispose() {
		imgType.dispose();
		imgFeature.dispose();
	}

}
