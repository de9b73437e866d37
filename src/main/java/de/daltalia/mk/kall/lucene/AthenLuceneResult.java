package de.daltalia.mk.kall.lucene;

/**
 * This class represents a hit that contains a path to a document
 * and the best fragment that matched the query from the document.
 * Implemented as a POJO
 *
 */
public class AthenLuceneResult {

	private String path;
	private String text;

	/**
	 * text is the best highlighted fragment or a placeholder, and path is the absolute path stored
	 * at indexing.
	 */
	public AthenLuceneResult(String filePath, String text) {
		this.path = filePath;
		this.text = text;
	}

	public String getPath() {
		return this.path;
	}

	public String getText() {
		return this.text;
	}

}
