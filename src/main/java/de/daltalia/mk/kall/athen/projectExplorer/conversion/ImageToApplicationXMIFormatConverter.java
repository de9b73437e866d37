/*
 * Loads a .png or .jpg file as an SWT image, stores it in a CAS through CASImageUtil, and returns
 * that CAS as an XMIDocument.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import de.daltalia.mk.kall.athen.appDelegation.util.CASImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.eclipse.swt.graphics.Image;

public class ImageToApplicationXMIFormatConverter extends AFormatConverter {

	public ImageToApplicationXMIFormatConverter() {
		super(EFormat.IMG, EFormat.APPLICATION_XMI);
	}

	public ADocument convertFormat(File input) {

		CAS cas = null;
		try {
			Image imageFrom;
			// The stream is closed as soon as the image is read, before the CAS is built.
			try (FileInputStream is = new FileInputStream(input)) {
				imageFrom = CASImageUtil.getImageFrom(is);
			}
			
			cas = CASImageUtil.imageToCASView(imageFrom);
		} catch (IOException | CASException e) {
			e.printStackTrace();
		}
		
		return new XMIDocument(cas, EFormat.APPLICATION_XMI);
	}

}
