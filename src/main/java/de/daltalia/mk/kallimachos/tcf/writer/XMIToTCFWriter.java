/*
 * Builds a TCF text corpus from a CAS in two passes: one over the POS annotations, then one over
 * the sentences. Each POS annotation becomes one token, and a map from annotation to token lets
 * the sentence pass reuse those tokens. The lemma and tag layers are created on the first non-null
 * value, so a CAS with no lemma or tag values gets no such layer.
 */
package de.daltalia.mk.kallimachos.tcf.writer;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import eu.clarin.weblicht.wlfxb.tc.api.LemmasLayer;
import eu.clarin.weblicht.wlfxb.tc.api.PosTagsLayer;
import eu.clarin.weblicht.wlfxb.tc.api.SentencesLayer;
import eu.clarin.weblicht.wlfxb.tc.api.Token;
import eu.clarin.weblicht.wlfxb.tc.api.TokensLayer;
import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusStored;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;

/**
 * Turns a CAS into a TCF text corpus: the document text, the tokens (the POS annotations, as in
 * the KTF export) with their lemmas and POS tags, and the sentences over these tokens. Layers the
 * CAS has nothing for are left out.
 */
public class XMIToTCFWriter {

	private static final String POS_TAGSET = "STTS";

	public TextCorpusStored convertXMI(CAS cas, String language) {
		TextCorpusStored textCorpus = new TextCorpusStored(language);
		String text = cas.getDocumentText();
		// A null document text is written as an empty text layer, so the corpus always has a text
		// layer.
		textCorpus.createTextLayer().addText(text == null ? "" : text);

		Util_impl util = new Util_impl(cas);
		Type posType = util.getPOSType();
		// Without any POS annotation the method returns early, leaving only the text layer.
		if (posType == null || cas.getAnnotationIndex(posType).size() == 0) {
			return textCorpus;
		}
		Feature lemmaFeature = util.getLemmaFeature();
		Feature posTagFeature = util.getPOSTagFeature();

		TokensLayer tokensLayer = textCorpus.createTokensLayer(true);
		LemmasLayer lemmasLayer = null;
		PosTagsLayer posTagsLayer = null;
		// The sentence pass uses these keys to find the token created for each covered POS
		// annotation.
		Map<AnnotationFS, Token> tokens = new HashMap<AnnotationFS, Token>();
		for (AnnotationFS tok : cas.getAnnotationIndex(posType)) {
			Token token = tokensLayer.addToken(tok.getCoveredText(), tok.getBegin(), tok.getEnd());
			tokens.put(tok, token);
			String lemma = lemmaFeature == null ? null : tok.getFeatureValueAsString(lemmaFeature);
			if (lemma != null) {
				if (lemmasLayer == null) {
					lemmasLayer = textCorpus.createLemmasLayer();
				}
				lemmasLayer.addLemma(lemma, token);
			}
			String tag = posTagFeature == null ? null : tok.getFeatureValueAsString(posTagFeature);
			if (tag != null) {
				if (posTagsLayer == null) {
					// Every tag is stored under the fixed STTS tagset.
					posTagsLayer = textCorpus.createPosTagsLayer(POS_TAGSET);
				}
				posTagsLayer.addTag(tag, token);
			}
		}

		Type sentenceType = util.getSentenceType();
		// The sentences layer is created only when at least one sentence annotation exists.
		if (sentenceType != null && cas.getAnnotationIndex(sentenceType).size() > 0) {
			SentencesLayer sentencesLayer = textCorpus.createSentencesLayer();
			for (AnnotationFS sentence : cas.getAnnotationIndex(sentenceType)) {
				List<Token> sentenceTokens = new ArrayList<Token>();
				for (AnnotationFS tok : util.getCovered(sentence, posType)) {
					sentenceTokens.add(tokens.get(tok));
				}
				// A sentence that covers no POS annotation is skipped, so no empty sentence is
				// added.
				if (!sentenceTokens.isEmpty()) {
					sentencesLayer.addSentence(sentenceTokens);
				}
			}
		}
		return textCorpus;
	}
}
