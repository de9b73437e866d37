/*
 * Turns a CAS into Lucene terms by always returning one shared tokenizer, into which the setters
 * push the CAS and the current sentence. Call setCas before setSentence, because the tokenizer
 * builds its helper in setCas and uses it in setSentence.
 */
package de.daltalia.mk.kall.lucene.kallimachos.index;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import org.apache.lucene.analysis.Analyzer;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;

public class CustomUIMAAnalyzer extends Analyzer {

	private AnnotationFS sentence;
	private CAS cas;
	private Util_impl util;
	private UIMALuceneTokenizer uimaLuceneTokenizer = new UIMALuceneTokenizer();

	public AnnotationFS getSentence() {
		return sentence;
	}

	public void setSentence(AnnotationFS sentence) {
		this.sentence = sentence;
		uimaLuceneTokenizer.setSentence(sentence);
	}

	public CAS getCas() {
		return cas;
	}

	public void setCas(CAS cas) {
		this.cas = cas;
		this.util = new Util_impl(cas);
		uimaLuceneTokenizer.setCas(cas);
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		// Every field gets the same tokenizer instance, so its terms depend on the last sentence
		// set, not on the field's text.
		return new TokenStreamComponents(uimaLuceneTokenizer);
	}

}
