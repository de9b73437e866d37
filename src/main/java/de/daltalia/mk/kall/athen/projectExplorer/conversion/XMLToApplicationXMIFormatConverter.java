/*
 * Converts an XML file into an application-XMI document: a new CAS is filled by a TEI reader and
 * then wrapped in an XMIDocument.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.formatconversion.teireader.reader.TEIReader;

import java.io.File;

import org.apache.uima.cas.CAS;
import org.apache.uima.resource.ResourceInitializationException;

public class XMLToApplicationXMIFormatConverter extends AFormatConverter
{

	public XMLToApplicationXMIFormatConverter()
	{
		super(EFormat.XML, EFormat.APPLICATION_XMI);
	}

	@Override
	public ADocument convertFormat(File input)
	{
		CAS cas = ApplicationUtil.createCAS();
		try
		{
			// The CAS is replaced by the first element the reader returns only on success; if
			// initialisation fails, the trace is printed and the CAS created above is wrapped
			// instead.
			cas = new TEIReader(false).readDocument(input, cas).getFirst();
		}
		catch (ResourceInitializationException e)
		{
			e.printStackTrace();
		}
		
		return new XMIDocument(cas, EFormat.APPLICATION_XMI);
	}

}
