/*
 * Base type for a document held in one format: it keeps the content object, a format tag and the
 * file ending that subclasses force on output files, while reading and writing are left to each
 * subclass.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import java.io.File;

public abstract class ADocument {

	private EFormat format;
	private String fileEnding;
	protected Object content;

	public ADocument(Object content, EFormat format, String fileEnding) {
		this.content = content;
		this.format = format;
		this.fileEnding = fileEnding;
	}

	public EFormat getFormat() {
		return format;
	}
	
	public String getFileEnding() {
		return fileEnding;
	}

	public abstract Object getContent();

	public abstract void serialize(File to);

	public abstract void deserialize(File file);

}
