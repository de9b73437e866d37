package de.daltalia.mk.kall.athen.appDelegation.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.uima.cas.ByteArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.jcas.JCas;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Images in a CAS: the image is the view's subject of analysis, held as PNG bytes (sofa data array
 * with an "image/..." MIME type). The SWT images need the UI thread.
 */
public class CASImageUtil {

	public static final String IMAGE_MIME_TYPE = "image/png";

	public static Image getImageFrom(InputStream in) {
		return new Image(Display.getDefault(), in);
	}

	/**
	 * A new CAS (application type system) whose initial view holds the image as PNG.
	 */
	public static CAS imageToCASView(Image image) throws CASException {
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		byte[] bytes = out.toByteArray();

		JCas jcas = ApplicationUtil.createCAS().getJCas();
		ByteArrayFS array = jcas.getCas().createByteArrayFS(bytes.length);
		array.copyFromArray(bytes, 0, 0, bytes.length);
		jcas.setSofaDataArray(array, IMAGE_MIME_TYPE);
		return jcas.getCas();
	}

	/**
	 * The image the view holds, or null if the view holds no image.
	 */
	public static Image casViewToImage(CAS view) {
		String mimeType = view.getSofaMimeType();
		if (mimeType == null || !mimeType.startsWith("image/")) {
			return null;
		}
		InputStream in = view.getSofaDataStream();
		if (in == null) {
			return null;
		}
		try {
			return getImageFrom(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// the image is already read; nothing to do
			}
		}
	}
}
