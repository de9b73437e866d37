/*
 * Tags the morphology of each token in a UIMA CAS with a mate tagger model and stores the results
 * as annotations. The model is loaded once in initialize; each process call then resolves the
 * configured type and feature names against that CAS's type system before walking the sentences.
 * For every sentence, the covered token texts are tagged together. Each returned feature string is
 * parsed by MorphologyInformation into gender, case, number, comparison and person, which are
 * written onto a new morphology annotation spanning the token. The tagger instance is shared
 * across all CASes; sentData is replaced on every tag call.
 */
package de.daltalia.mk.nappi.morphology.mate;

import is2.data.SentenceData09;
import is2.mtag.Tagger;

import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;
import org.apache.uima.fit.util.CasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * These type names match the defaults of the type parameters below, but this declaration is fixed
 * and does not follow changes to those parameters.
 */
@TypeCapability(inputs = { "de.daltalia.kalimachos.coref.type.POS",
		"de.daltalia.kalimachos.coref.type.Sentence" }, outputs = {
		"de.daltalia.kalimachos.coref.type.Morphology",
		"de.daltalia.kalimachos.coref.type.Morphology:Gender",
		"de.daltalia.kalimachos.coref.type.Morphology:Number",
		"de.daltalia.kalimachos.coref.type.Morphology:Kasus",
		"de.daltalia.kalimachos.coref.type.Morphology:Komparation",
		"de.daltalia.kalimachos.coref.type.Morphology:Person" })
public class MateMorphologyTagger extends JCasAnnotator_ImplBase {

	public static final String PARAM_MODEL_LOCATION = "PARAM_MODEL_LOCATION";
	// The value is passed as a path to the Tagger constructor in initModel, so the model is loaded
	// once per annotator instance.
	@ConfigurationParameter(name = PARAM_MODEL_LOCATION, mandatory = true)
	private String modelLocation;

	public static final String PARAM_MATE_TYPE = "PARAM_MATE_TYPE";
	// A fully qualified type name, looked up in each CAS's type system rather than at
	// initialization.
	@ConfigurationParameter(name = PARAM_MATE_TYPE, mandatory = false, defaultValue = "de.daltalia.kalimachos.coref.type.Morphology")
	private String morphTypeParam;

	public static final String PARAM_TOKEN_TYPE = "PARAM_TOKEN_TYPE";
	@ConfigurationParameter(name = PARAM_TOKEN_TYPE, mandatory = false, defaultValue = "de.daltalia.kalimachos.coref.type.POS")
	private String tokenTypeParam;

	public static final String PARAM_MATE_FEATURE_GENDER = "PARAM_MATE_FEATURE_GENDER";
	// Feature parameters hold base names and are looked up on the morphology type, so they must
	// not be fully qualified.
	@ConfigurationParameter(name = PARAM_MATE_FEATURE_GENDER, mandatory = false, defaultValue = "Gender")
	private String morphFeatGenderParam;

	public static final String PARAM_MATE_FEATURE_NUMBER = "PARAM_MATE_FEATURE_NUMBER";
	@ConfigurationParameter(name = PARAM_MATE_FEATURE_NUMBER, mandatory = false, defaultValue = "Number")
	private String morphFeatNumberParam;

	public static final String PARAM_MATE_FEATURE_CASE = "PARAM_MATE_FEATURE_CASE";
	@ConfigurationParameter(name = PARAM_MATE_FEATURE_CASE, mandatory = false, defaultValue = "Kasus")
	private String morphFeatCaseParam;

	public static final String PARAM_MATE_FEATURE_COMPARATION = "PARAM_MATE_FEATURE_COMPARATION";
	@ConfigurationParameter(name = PARAM_MATE_FEATURE_COMPARATION, mandatory = false, defaultValue = "Komparation")
	private String morphFeatCompParam;

	public static final String PARAM_MATE_FEATURE_PERSON = "PARAM_MATE_FEATURE_PERSON";
	@ConfigurationParameter(name = PARAM_MATE_FEATURE_PERSON, mandatory = false, defaultValue = "Person")
	private String morphFeatPersonParam;

	public static final String PARAM_SENTENCE_TYPE = "PARAM_SENTENCE_TYPE";
	@ConfigurationParameter(name = PARAM_SENTENCE_TYPE, mandatory = false, defaultValue = "de.daltalia.kalimachos.coref.type.Sentence")
	private String sentenceTypeParam;

	// Created once and reused for every sentence of every CAS.
	private Tagger tagger;
	private SentenceData09 sentData;

	// Reassigned at the start of every process call, because the types are resolved against each
	// CAS's type system.
	private Type mateType;
	private Type sentenceType;
	private Type tokenType;

	private Feature mateGenderFeature;
	private Feature matePersonFeature;
	private Feature mateKompFeature;
	private Feature mateNumberFeature;
	private Feature mateCaseFeature;

	@Override
	public void initialize(UimaContext context)
			throws ResourceInitializationException {

		// Calling super first lets uimaFit inject the annotated parameters before the model is
		// built.
		super.initialize(context);

		initModel(context);

		morphTypeParam = (String) context
				.getConfigParameterValue(PARAM_MATE_TYPE);
		tokenTypeParam = (String) context
				.getConfigParameterValue(PARAM_TOKEN_TYPE);
		sentenceTypeParam = (String) context
				.getConfigParameterValue(PARAM_SENTENCE_TYPE);

		// init features
		morphFeatCaseParam = (String) context
				.getConfigParameterValue(PARAM_MATE_FEATURE_CASE);
		morphFeatCompParam = (String) context
				.getConfigParameterValue(PARAM_MATE_FEATURE_COMPARATION);
		morphFeatGenderParam = (String) context
				.getConfigParameterValue(PARAM_MATE_FEATURE_GENDER);
		morphFeatNumberParam = (String) context
				.getConfigParameterValue(PARAM_MATE_FEATURE_NUMBER);
		morphFeatPersonParam = (String) context
				.getConfigParameterValue(PARAM_MATE_FEATURE_PERSON);

	}

	private void initModel(UimaContext context) {

		String modelLocationS = (String) context
				.getConfigParameterValue(PARAM_MODEL_LOCATION);

		sentData = new SentenceData09();
		tagger = new Tagger(modelLocationS);

	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {

		CAS cas = jCas.getCas();

		// This must run before the loop because sentenceType is needed to choose the annotation
		// index.
		initTypesAndfeatures(cas);

		for (AnnotationFS sentence : cas.getAnnotationIndex(sentenceType)) {
			parseSentence(sentence, cas);
		}

	}

	private void initTypesAndfeatures(CAS cas) {

		// init types
		tokenType = cas.getTypeSystem().getType(tokenTypeParam);
		mateType = cas.getTypeSystem().getType(morphTypeParam);
		sentenceType = cas.getTypeSystem().getType(sentenceTypeParam);

		// init features
		mateCaseFeature = mateType.getFeatureByBaseName(morphFeatCaseParam);
		mateGenderFeature = mateType.getFeatureByBaseName(morphFeatGenderParam);
		mateNumberFeature = mateType.getFeatureByBaseName(morphFeatNumberParam);
		mateKompFeature = mateType.getFeatureByBaseName(morphFeatCompParam);
		matePersonFeature = mateType.getFeatureByBaseName(morphFeatPersonParam);

	}

	private void parseSentence(AnnotationFS sentence, CAS cas) {

		// Covered tokens come back in index order, and that order sets each word's position in the
		// array passed to the tagger.
		List<AnnotationFS> tokens = CasUtil.selectCovered(tokenType, sentence);

		int sentLenInTokens = tokens.size();

		String[] words = new String[sentLenInTokens];

		for (int i = 0; i < tokens.size(); i++) {
			words[i] = tokens.get(i).getCoveredText();
		}

		// The result is expected to hold one entry per word, so tag[i] pairs with tokens.get(i) in
		// the loop below.
		String[] tag = tag(words);

		for (int i = 0; i < tag.length; i++) {

			String morph = tag[i];
			MorphologyInformation mi = new MorphologyInformation(morph);

			AnnotationFS token = tokens.get(i);
			// The morphology annotation reuses the token's offsets, so it covers exactly the same
			// text.
			AnnotationFS anno = cas.createAnnotation(mateType,
					token.getBegin(), token.getEnd());

			// A category the tag string did not contain is written as an empty string, not left
			// unset.
			anno.setFeatureValueFromString(mateGenderFeature, mi.getGender());
			anno.setFeatureValueFromString(mateCaseFeature, mi.getKasus());
			anno.setFeatureValueFromString(mateNumberFeature, mi.getNumber());
			anno.setFeatureValueFromString(mateKompFeature, mi.getKomparation());
			anno.setFeatureValueFromString(matePersonFeature, mi.getPerson());

			// Without indexing, the new annotation would not be visible to later annotators.
			cas.addFsToIndexes(anno);

		}

	}

	// The method is public and can tag a plain word array without a CAS; each call builds a fresh
	// SentenceData09 so no data from an earlier sentence is carried over.
	public String[] tag(String[] sentence) {

		sentData = new SentenceData09();
		sentData.init(sentence);

		if (sentData != null)
			sentData = tagger.apply(sentData);

		// pfeats holds the predicted morphology string for each word.
		return sentData.pfeats;

	}

}
