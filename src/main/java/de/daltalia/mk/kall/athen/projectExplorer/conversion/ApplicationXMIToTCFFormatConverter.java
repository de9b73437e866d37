/*
 * Reads an XMI file into a new CAS, builds a TCF text corpus from it with language code DE, and
 * returns the corpus in a TCFDocument that writes .tcf files.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kallimachos.tcf.writer.XMIToTCFWriter;

import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusStored;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.xml.sax.SAXException;

public class ApplicationXMIToTCFFormatConverter extends AFormatConverter {

	public ApplicationXMIToTCFFormatConverter() {
		super(EFormat.APPLICATION_XMI, EFormat.TCF);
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
		// Runs even after a read failure, since the errors above are only printed, so the corpus
		// is then built from whatever the CAS holds.
		TextCorpusStored textCorpus = new XMIToTCFWriter().convertXMI(cas, "DE");
		return new TCFDocument(textCorpus, EFormat.TXT);

	}

}
