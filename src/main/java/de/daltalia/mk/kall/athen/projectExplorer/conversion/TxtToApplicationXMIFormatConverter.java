package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.io.File;
import java.io.IOException;

import org.apache.uima.cas.CAS;
import org.apache.uima.util.FileUtils;

/**
 * Reads a text file as UTF-8; its text becomes the document text of a new CAS.
 */
public class TxtToApplicationXMIFormatConverter extends AFormatConverter {

	public TxtToApplicationXMIFormatConverter() {
		super(EFormat.TXT, EFormat.APPLICATION_XMI);
	}

	public ADocument convertFormat(File input) {

		CAS cas = ApplicationUtil.createCAS();

		try {
			cas.setDocumentText(FileUtils.file2String(input, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Could not read " + input, e);
		}

		return new XMIDocument(cas, EFormat.APPLICATION_XMI);

	}

}
