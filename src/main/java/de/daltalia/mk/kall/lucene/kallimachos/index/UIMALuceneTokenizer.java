/*
 * Turns the POS annotations of one sentence into a Lucene token stream that emits three terms per
 * annotation, all at one position. setCas builds the helper and three index structs: POS tag
 * feature, covered text and lemma feature. setSentence must follow it, since it uses that helper
 * to collect the sentence's POS annotations and resets the cursor. incrementToken then walks the
 * annotations as the outer step and the structs as the inner one.
 */
package de.daltalia.mk.kall.lucene.kallimachos.index;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;

public class UIMALuceneTokenizer extends Tokenizer{

	private Util_impl util;
	private int index;
	private List<AnnotationFS> tokens;
	private PositionIncrementAttribute posIncrement = addAttribute(PositionIncrementAttribute.class);
	private CharTermAttribute termAttribute = addAttribute(CharTermAttribute.class);
	private List<UIMAAnnotationIndexStruct> structs;
	private CAS cas;
	private AnnotationFS sentence;
	
	public void setCas(CAS cas) {
		this.cas = cas;
		this.util = new Util_impl(cas);
		structs = new ArrayList<>();
		structs.add(new UIMAAnnotationIndexStruct(util.getPOSType(), util.getPOSTagFeature(), "POS"));
		structs.add(new UIMAAnnotationIndexStruct(util.getPOSType(), null, ""));
		structs.add(new UIMAAnnotationIndexStruct(util.getPOSType(), util.getLemmaFeature(), "Lemma"));
	}
	
	public AnnotationFS getSentence() {
		return sentence;
	}

	public void setSentence(AnnotationFS sentence) {
		this.sentence = sentence;
		// index is 1-based, and incrementToken stops once it exceeds tokens.size(), so an empty
		// sentence yields no terms.
		index = 1;
		structIndex = 0;
		tokens = util.getCovered(sentence, util.getPOSType());
	}

	/**
	 * Selects which struct the next term is built from; it cycles 0 to structs.size()-1 for each
	 * annotation.
	 */
	private int structIndex;
	
	@Override
	public final boolean incrementToken() throws IOException {
		if (index > tokens.size())
			return false;
		clearAttributes();
		UIMAAnnotationIndexStruct uimaAnnotationIndexStruct = structs.get(structIndex);
		// Every struct uses the POS type, so this list matches tokens, and index-1 picks the same
		// annotation for all three terms.
		AnnotationFS annotationFS = util.getCovered(sentence, uimaAnnotationIndexStruct.getTypeToIndex()).get(index-1);
		String featToIndex = null;
		if (uimaAnnotationIndexStruct.getFeatureOfTypeToIndex() != null) {
			featToIndex = annotationFS.getFeatureValueAsString(uimaAnnotationIndexStruct.getFeatureOfTypeToIndex());
			// A tag value NE with suffix POS yields the term POS=NE.
			featToIndex = uimaAnnotationIndexStruct.getSuffix()+"="+featToIndex;
		} else {
			featToIndex = annotationFS.getCoveredText();
		}
		char[] charArray = featToIndex.toCharArray();
		termAttribute.copyBuffer(charArray,0,charArray.length);
		// all representations of one token share the same position
		if (structIndex == 0)
			posIncrement.setPositionIncrement(1);
		else
			posIncrement.setPositionIncrement(0);
		// A two-token sentence yields six terms with position increments 1,0,0,1,0,0.
		structIndex++;
		if (structIndex == structs.size()) {
			structIndex = 0;
			index++;
		}
		return true;
	}
	
}
