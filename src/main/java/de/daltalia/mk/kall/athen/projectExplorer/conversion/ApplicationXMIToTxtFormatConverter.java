/*
 * Extracts plain text from an XMI file: the file is read into a new CAS, its document text is
 * taken, and that text is wrapped in a TxtDocument that writes .txt files, leaving annotations
 * behind.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.xml.sax.SAXException;

public class ApplicationXMIToTxtFormatConverter extends AFormatConverter {

	public ApplicationXMIToTxtFormatConverter() {
		super(EFormat.APPLICATION_XMI, EFormat.TXT);
	}

	public ADocument convertFormat(File input) {

		CAS cas = ApplicationUtil.createCAS();

		try {
			FileInputStream fis = new FileInputStream(input);
			try {
				XmiCasDeserializer.deserialize(fis, cas);
			} catch (SAXException | IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// If reading failed, the errors above were only printed and this is whatever text the new
		// CAS holds.
		String text = cas.getDocumentText();

		return new TxtDocument(text, EFormat.TXT);

	}

}
