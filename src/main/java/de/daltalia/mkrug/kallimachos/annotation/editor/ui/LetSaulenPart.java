/*
 * Provides a part that shows an image from icons/saeule.gif in a label, stretched to fill its
 * parent. The image's pixel data is rewritten once into a new Image kept in img. A paint listener
 * then rescales it whenever the parent's size has changed since the last paint. Each scaled copy
 * lives in the label and is disposed when the next one replaces it, while preDestroy disposes img.
 */
package de.daltalia.mkrug.kallimachos.annotation.editor.ui;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class LetSaulenPart {

	private Image img;

	@Inject
	public LetSaulenPart() {

	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		
		// Debugging
		System.out.println(parent.getBackground());

		final Label l = new Label(parent, SWT.NONE);

		// Load image 
		img = ApplicationUtil.createImage("icons/saeule.gif");
		// Pixel edits are made on the ImageData and become visible only through the new Image
		// built from it below.
		ImageData imageData = img.getImageData();
		// Replace the pixel value 157 with 155
		int[] lineData = new int[imageData.width];
		// Works row by row: getPixels copies one row of raw pixel values into lineData, and
		// matching pixels are set in place.
		for (int y = 0; y < imageData.height; y++) {
		    imageData.getPixels(0, y, img.getImageData().width, lineData, 0);
		    for (int x = 0; x < lineData.length; x++) {
		        int pixelValue = lineData[x];
		        if ( pixelValue == 157 ) {
		        	imageData.setPixel(x, y, 155);
		        }
		    }
		}
		img = new Image(Display.getCurrent(),imageData);
		l.addPaintListener(new PaintListener() {

			// Both start at -1, so the first paint always builds a scaled image.
			private int lastWidth = -1;
			private int lastHeight = -1;

			@Override
			public void paintControl(PaintEvent e) {

				int width = parent.getBounds().width;
				int height = parent.getBounds().height;

				// Repaints at an unchanged size keep the current scaled image instead of
				// allocating a new one.
				if (width == lastWidth && height == lastHeight)
					return;

				// Sized to the parent's bounds, and drawImage stretches the whole source to that
				// size without keeping the aspect ratio. For example, a 100×400 source in a
				// 300×300 parent is stretched 3× horizontally and 0.75× vertically.
				Image scaled = new Image(Display.getDefault(), width, height);
				GC g2 = new GC(scaled);
				g2.setAntialias(SWT.ON);
				g2.setInterpolation(SWT.HIGH);
				g2.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height, 0, 0, width, height);

				lastHeight = height;
				lastWidth = width;
				
				// The old image is disposed only after the label holds the new one, so the label
				// never references a disposed image.
				Image previous = l.getImage();
				l.setImage(scaled);
				if (previous != null && !previous.isDisposed())
					previous.dispose();

				g2.dispose();
			}

		});

	}

	@PreDestroy
	public void preDestroy() {
		img.dispose();
	}

	@Focus
	public void onFocus() {

	}

	@Persist
	public void save() {

	}
}
