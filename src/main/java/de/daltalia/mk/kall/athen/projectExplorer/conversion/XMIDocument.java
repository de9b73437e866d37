/*
 * Holds a UIMA CAS and stores it as XMI: serialize forces a .xmi ending and writes the CAS,
 * turning any failure into an unchecked exception, while deserialize fills a new CAS from an XMI
 * file and makes it the content.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.xml.sax.SAXException;

public class XMIDocument extends ADocument {

	public XMIDocument(Object content, EFormat format) {
		super(content, format, ".xmi");
	}

	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public void serialize(File to) {

		to = DocumentFormatUtil.formatFileEnding(to, this);
		try (FileOutputStream streamOut = new FileOutputStream(to)) {
			// Content must be a CAS; write failures reach the caller as a RuntimeException naming
			// the target file.
			XmiCasSerializer.serialize((CAS) content, streamOut);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Could not write XMI file " + to, e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new RuntimeException("Could not write XMI file " + to, e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Could not write XMI file " + to, e);
		}
	}

	@Override
	public void deserialize(File file) {
		// This new CAS becomes the content even when reading fails, since read and parse errors
		// are only printed.
		CAS cas = Util_impl.createCas();
		
		try (FileInputStream fileInputStream = new FileInputStream(file))
		{
			XmiCasDeserializer.deserialize(fileInputStream, cas);
		}
		catch(SAXException | IOException e)
		{
			e.printStackTrace();
		}
		
		content = cas;
	}

}
