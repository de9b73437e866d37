/*
 * Placeholder returned when no converter fits: its format is UNSUPPORTED_FORMAT, serialize writes
 * nothing and deserialize clears the content.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import java.io.File;

public class UnsupportedDocument extends ADocument {

	public UnsupportedDocument(Object content) {
		super(content, EFormat.UNSUPPORTED_FORMAT, "");
	}

	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public void serialize(File to) {
		
	}

	@Override
	public void deserialize(File file) {
		content = null;
	}

}
