package de.daltalia.mk.kall.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;

/**
 * 
 * ZUm hinzufügen eines Dokuments in einen IndexWriter wird ein Analyzer
 * benötigt. Dieser konstruiert dann den IndexingChain, also die Menge an zu
 * indizierenden SUchtermen
 * 
 * @see IndexWriter
 * @see AthenLuceneTokenizer
 * 
 */
public class AthenLuceneAnalyzer extends Analyzer {

	private AnnotationFS documentPart;
	private CAS cas;
	private AthenLuceneTokenizer tokenizer;

	public AthenLuceneAnalyzer(IndexTypeConfiguration configuration) {
		tokenizer = new AthenLuceneTokenizer(configuration);
	}

	public AnnotationFS getDocumentPart() {
		return documentPart;
	}

	/**
	 * Call after setCas and before each document goes to the writer, because the tokenizer reads
	 * its tokens from the current CAS and part.
	 */
	public void setDocumentPart(AnnotationFS docPart) {
		documentPart = docPart;
		tokenizer.setDocumentPart(docPart);
	}

	public CAS getCas() {
		return cas;
	}

	public void setCas(CAS cas) {
		this.cas = cas;
		tokenizer.setCas(cas);
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		// Every field gets the same tokenizer instance, and that tokenizer never reads the field
		// text it is given.
		return new TokenStreamComponents(tokenizer);
	}

}
