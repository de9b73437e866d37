/*
 * Reads an XMI file into a newly created CAS and wraps that CAS in a KTFDocument, whose serialize
 * step writes the KTF output.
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

public class ApplicationXMIToKTFFormatConverter extends AFormatConverter {

	public ApplicationXMIToKTFFormatConverter() {
		super(EFormat.APPLICATION_XMI, EFormat.KTF);
	}

	public ADocument convertFormat(File input) {

		CAS cas = ApplicationUtil.createCAS();

		// Missing-file, read and parse errors are only printed, so the returned document may hold
		// an empty or partly filled CAS; try-with-resources closes the stream either way.
		try {
			FileInputStream fis = new FileInputStream(input);
			try (FileInputStream stream = fis) {
				XmiCasDeserializer.deserialize(stream, cas);
			} catch (SAXException | IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return new KTFDocument(cas, EFormat.TXT);

	}

}
