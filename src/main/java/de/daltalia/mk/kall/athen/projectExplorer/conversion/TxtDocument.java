/*
 * Holds plain text as a String and reads or writes it with Commons IO, forcing a .txt ending on
 * the output file.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TxtDocument extends ADocument {

	public TxtDocument(Object content, EFormat format) {
		super(content, format, ".txt");
	}

	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public void serialize(File to) {
		
		// Content must be a String; write errors are printed and not rethrown.
		to = DocumentFormatUtil.formatFileEnding(to, this);
		try
		{
			FileUtils.write(to, (String)content);
		}
		catch(IOException e)
		{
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
