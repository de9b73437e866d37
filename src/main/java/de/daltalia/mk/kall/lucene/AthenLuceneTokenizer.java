package de.daltalia.mk.kall.lucene;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.util.CasUtil;

/**
 * 
 * The class tokenizes the covered text of the given configuration
 * specified by IndexTypeConfiguration and as far as annotations are covered by them
 * also the features decide, which tokens are produced.
 * 
 * A markup of {"doc", "author", "title"} would mark that in the document the annotation
 * of type doc is the whole text, as well as the author and title have independent annotations.
 * If these annotations begin and end the same, thats fine.
 * The same configuration (doc, author, title) would tokenize a document as follows:
 * 
 * 
 * "this document is about a topic" (from, novelist, Charles_Dickens) (to, physiologist, Sigmund_Freud),
 * 			markup  doc			  author			title
 * 
 * 	would produce following tokens for doc:
 * 	[this document is about a topic from novelist Charles Dickens to physiologist Sigmund Freud "Beyond the Pleasure Principle"]
 * 
 * for author (assuming author has features name: PERSON, surname:PERSON)
 * [from novelist name=Charles_Dickens surname=Charles_Dickens surname=Sigmund_Freud name=Sigmund_Freud to physiologist name=Freud surname=Freud]
 * 
 * for title: ["Beyond the Pleasure Principle"]
 * 
 * @see IndexTypeConfiguration
 * @see AthenLuceneAnalyzer
 * 
 *
 */
public class AthenLuceneTokenizer extends Tokenizer {

	private AnnotationFS documentPart;
	private Util_impl util;
	private IndexTypeConfiguration config;

	// list of tokens within a given doc part.
	// all incrementToken methods base themself on this list
	// if there are no tokens left within the list, incrementToken returns
	// false, representing that there is no further token
	private List<AnnotationFS> tokenList;
	private List<Type> typeList;

	// base attributes, see org.apache.lucene.attributes
	// CharTermAttribute represents the token produced, while other attributes
	// manage certain boundings, like offsets (from begin to end within the
	// document part) and
	// the position increments, providing information when to start counting
	// tokens from 0 (when moving to new sentence, should be tokens be counted
	// with equal position increment, single tokens that are noted at the same
	// position e.g. in
	// synonym databases to achieve greater interaction between different words
	// e.g. of "currency" you also have original "wahrung" and "waehrung" at the
	// same position)
	private PositionIncrementAttribute posIncrement = this.addAttribute(PositionIncrementAttribute.class);
	private CharTermAttribute termAttribute = this.addAttribute(CharTermAttribute.class);
	private OffsetAttribute offsetAttribute = this.addAttribute(OffsetAttribute.class);

	// we operate with a three-fold indexation. featureIndex is incremented
	// first; once it exceeds the features of the current type, typeIndex is
	// incremented and featureIndex resetted; once typeIndex exceeds the
	// types, tokenIndex is incremented and typeIndex resetted.
	private int tokenIndex;
	private int typeIndex;
	private int featureIndex;

	// since the counting is moved to k we need to know whether an advancement 
	// inside the docpart has been done (in order to set the position increment)
	// this will be consumed, once a token is drawn.
	private boolean tokenHasChanged;

	/**
	 * constructor for the tokenizer, which is used by the
	 * {@link AthenLuceneAnalyzer} thus a use standalone is not provided
	 * 
	 * @param configuration
	 */
	public AthenLuceneTokenizer(IndexTypeConfiguration configuration) {
		this.config = configuration;
		tokenIndex = 0;
		typeIndex = 0;
		featureIndex = 0;
		tokenHasChanged = true;
		// This is a snapshot of the map keys, and later map changes are not seen. It always
		// includes the token type, so every token also emits that type's short name.
		typeList = new ArrayList<Type>(configuration.getTypesAndFeatures().keySet());
	}

	public void setCas(CAS cas) {
		util = new Util_impl(cas);
	}

	public void setDocumentPart(AnnotationFS docPart) {
		documentPart = docPart;
		// State is reset only here, not by Lucene's reset(), so each part yields one token stream.
		// featureIndex is already 0 after every completed token.
		tokenIndex = 0;
		typeIndex = 0;
		// This needs util from setCas. An empty list makes the part produce no terms at all.
		tokenList = util.getCovered(documentPart, config.getTokenType());
		tokenHasChanged = true;
	}

	/**
	 * drawing of the tokens depends on the functional k to this lazy loop.
	 * 
	 * K(j(i)) gives the features at doc level i, token level j, and type level
	 * 
	 * k where in the typesList is positioned the current type that will be
	 * produced and the feature displayed as first level.
	 * 
	 * j drives for a certain doc level, which token is produced
	 * 
	 * i drives for a docLevel (document part annotation such as e.g. sentence
	 * or paragraph)
	 * 
	 * at start: K(j(i)) = k(j(i)) = 0 (i.e. drawing the first type, with first
	 * feature (if there is one), and printing the first found token.
	 * 
	 * also increasing tokens is basically a summation over j j(i) , that either
	 * resets to 0 and j(i) is increased or it is increased to j(i+1) when type
	 * j increased to n_j, i.e. the end of occurence of all types is 0, k(j)++,
	 * if k(j) exceeds the number of types j(i) ++ i further ++,
	 * 
	 * @return
	 * @throws IOException
	 */
	@Override
	public final boolean incrementToken() throws IOException {
		// For each token, every configured type with an annotation in the token's widened span
		// emits one term per feature (shortName=value of the first such annotation) and then its
		// short name. The token's covered text comes last. For example, a Person annotation on
		// "Dickens" gives name=..., Person, Token in typeList order, then Dickens.
		if (tokenIndex >= tokenList.size()) {
			return false;
		} else {
			// consume previous token
			clearAttributes();
		}
		AnnotationFS token = tokenList.get(tokenIndex);
		String value = "";
		if (typeIndex < typeList.size()) {
			// access type and get covered annotations.
			Type type = typeList.get(typeIndex);
			List<AnnotationFS> covered = getCovered(token, type);
			if (covered.isEmpty()) {
				// no covered annotations with that type, thus increment type
				incrementType();
				// Recursion skips types without annotations. It stops at typeIndex ==
				// typeList.size() at the latest, so its depth stays below the number of types.
				return incrementToken();
			} else {
				// The step where featureIndex equals the feature count is the extra one that emits
				// the type name.
				if (featureIndex < config.getTypesAndFeatures().get(type).size()) {
					AnnotationFS anno = covered.get(0);
					Feature feature = config.getTypesAndFeatures().get(type).get(featureIndex);
					value = feature.getShortName() + "=" + anno.getFeatureValueAsString(feature);
				} else {
					// if no feature use type
					value = type.getShortName();
				}
			}
		} else {
			// typeIndex == typeList.size() is one step past the last type, used for the token text
			// itself.
			value = token.getCoveredText();
		}
		char[] charArray = value.toCharArray();
		termAttribute.copyBuffer(charArray, 0, charArray.length);
		int docOffset = documentPart.getBegin();
		// Offsets are relative to the part: a part at 100 and a token [104,110) give 4..10,
		// matching the stored field text.
		offsetAttribute.setOffset(token.getBegin() - docOffset, token.getEnd() - docOffset);
		// The first term of a token advances the position, and the others stack at the same
		// position, like synonyms.
		if (tokenHasChanged) {
			posIncrement.setPositionIncrement(1);
			tokenHasChanged = false;
		} else {
			posIncrement.setPositionIncrement(0);
		}
		incrementFeature();
		return true;
	}

	private void incrementFeature() {
		featureIndex++;
		// After the text step this pushes typeIndex past the size, which moves on to the next
		// token.
		if (typeIndex >= typeList.size()) {
			incrementType();
		}else{
			Type type = typeList.get(typeIndex);
			// This uses > rather than >= so that featureIndex == size still gets one pass for the
			// type name.
			if (featureIndex > config.getTypesAndFeatures().get(type).size()) {
				incrementType();
			}	
		}

	}

	private void incrementType() {
		featureIndex = 0;
		typeIndex++;
		// Using > again leaves one step at typeIndex == size for the token text.
		if (typeIndex > typeList.size()) {
			typeIndex = 0;
			tokenIndex++;
			tokenHasChanged = true;
		}

	}

	public List<AnnotationFS> getCovered(AnnotationFS cover, Type t) {
		int begin = cover.getBegin();
		// The span is widened by one character on each side: a token [10,15) selects annotations
		// within [9,16), so annotations starting one before or ending one after still count.
		if (begin > 0)
			begin--; // begin is inclusive, thus we have to subtract 1
		// (otherwise overlapping annos get neglected)
		return CasUtil.selectCovered(cover.getCAS(), t, begin, cover.getEnd() + 1);
	}

}
