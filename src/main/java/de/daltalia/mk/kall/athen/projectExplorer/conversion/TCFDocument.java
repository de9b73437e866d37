/*
 * Holds a TCF text corpus: serialize gives the target a .tcf ending, wraps the corpus in a WLData
 * container and writes it with the WLF library, while deserialize reads the file back as a String.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import eu.clarin.weblicht.wlfxb.io.WLDObjector;
import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusStored;
import eu.clarin.weblicht.wlfxb.xb.WLData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TCFDocument extends ADocument {

	public TCFDocument(Object content, EFormat format) {
		super(content, format, ".tcf");
	}

	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public void serialize(File to) {

		to = DocumentFormatUtil.formatFileEnding(to, this);
		// Content must be a TextCorpusStored here, as the TCF converter supplies; a String would
		// fail this cast.
		WLData wlData = new WLData((TextCorpusStored) content);
			try {
				try (FileOutputStream out = new FileOutputStream(to)) {
					WLDObjector.write(wlData, out);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void deserialize(File file) {
		try
		{
			content = FileUtils.readFileToString(file);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

}
