/*
 * Holds content for the KTF format: serialize gives the target a .ktf ending and passes the
 * content to FormatConverter, going from MKFORMAT to JANNIDIS_FORMAT, while deserialize loads the
 * file back as a plain String.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import de.daltalia.mk.kall.athen.projectExplorer.ktf.EDataFormat;
import de.daltalia.mk.kall.athen.projectExplorer.ktf.FormatConverter;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class KTFDocument extends ADocument {

	public KTFDocument(Object content, EFormat format) {
		super(content, format, ".ktf");
	}

	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public void serialize(File to) {
		to = DocumentFormatUtil.formatFileEnding(to, this);
		FormatConverter.convertDataFormat(content, EDataFormat.MKFORMAT, to, EDataFormat.JANNIDIS_FORMAT);
	}

	@Override
	public void deserialize(File file) {
		try
		{
			// After this the content is a String rather than a CAS, and a read error leaves the
			// old content in place.
			content = FileUtils.readFileToString(file);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

}
