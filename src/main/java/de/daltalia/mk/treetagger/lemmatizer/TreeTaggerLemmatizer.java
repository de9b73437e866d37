/*
 * Adds lemmas to existing word annotations by running an external TreeTagger program over them one
 * sentence at a time. initialize builds a single tagger wrapper that points at the configured
 * program and model, and process reuses it for every sentence of every CAS. For each sentence, the
 * covered text of each annotation of the configured POS type becomes one input token. The lemmas
 * come back through a callback, which stores them by position using the shared index counter. Each
 * lemma is then written into the configured feature of the matching annotation.
 */
package de.daltalia.mk.treetagger.lemmatizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.annolab.tt4j.ExecutableResolver;
import org.annolab.tt4j.PlatformDetector;
import org.annolab.tt4j.TokenHandler;
import org.annolab.tt4j.TreeTaggerException;
import org.annolab.tt4j.TreeTaggerWrapper;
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

@TypeCapability(inputs = {"de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Token", "de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Sentence:xyz"},
		outputs = {"de.tudarmstadt.ukp.dkpro.core.api.lexmorph.type.pos.POS"})
public class TreeTaggerLemmatizer extends JCasAnnotator_ImplBase {

	public static final String PARAM_MODEL_LOCATION = "PARAM_MODEL_LOCATION";
	@ConfigurationParameter(name = PARAM_MODEL_LOCATION, mandatory = true)
	private String modelLocation;

	public static final String PARAM_EXECUTABLE_LOCATION = "PARAM_EXECUTABLE_LOCATION";
	@ConfigurationParameter(name = PARAM_EXECUTABLE_LOCATION, mandatory = true)
	private String executableLocation;
	
	public static final String PARAM_POS_TYPE = "PARAM_POS_TYPE";
	@ConfigurationParameter(name=PARAM_POS_TYPE, mandatory=false, defaultValue = "de.daltalia.kalimachos.coref.type.POS")
	private String posTypeParam;
	
	public static final String PARAM_LEMMA_FEATURE = "PARAM_LEMMA_FEATURE";
	@ConfigurationParameter(name=PARAM_LEMMA_FEATURE, mandatory=false, defaultValue = "Lemma")
	private String lemmaFeatureParam;
	
	public static final String PARAM_SENTENCE_TYPE = "PARAM_SENTENCE_TYPE";
	@ConfigurationParameter(name=PARAM_SENTENCE_TYPE, mandatory=false, defaultValue = "de.daltalia.kalimachos.coref.type.Sentence")
	private String sentenceTypeParam;
	
	
	// Created once in initModel and reused for every sentence, so process depends on initialize
	// having run first.
	private TreeTaggerWrapper<String> treeTagger;
	
	// Counter shared between lemmatize and the handler callback; it is reset to 0 per sentence so
	// the first lemma lands in slot 0.
	private int index;
	private Feature lemmaFeature;

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		this.initModel(context);
		
		// These values are read after the model is loaded and replace whatever super.initialize
		// injected into the fields.
		this.posTypeParam = (String) context.getConfigParameterValue(PARAM_POS_TYPE);
		this.sentenceTypeParam = (String) context.getConfigParameterValue(PARAM_SENTENCE_TYPE);
		this.lemmaFeatureParam = (String) context.getConfigParameterValue(PARAM_LEMMA_FEATURE);
	}

	@Override
	public void destroy() {
		// Stays null if initModel was never reached, so there is nothing to release.
		if (treeTagger != null) {
			treeTagger.destroy();
		}
		super.destroy();
	}

	private void initModel(UimaContext context)
	{

		String executableLocationS = (String) context.getConfigParameterValue(PARAM_EXECUTABLE_LOCATION);
		String modelLocationS = (String) context.getConfigParameterValue(PARAM_MODEL_LOCATION);

		treeTagger = new TreeTaggerWrapper<String>();
		// The -token and -lemma options make TreeTagger output the token and lemma with each tag,
		// which is what feeds the handler's lemma argument.
		treeTagger.setArguments(new String[] { "-quiet", "-sgml", "-token", "-lemma" });
		// The resolver skips platform detection and always returns the configured path; its
		// destroy has nothing to release.
		treeTagger.setExecutableProvider(new ExecutableResolver() {
			public void setPlatformDetector(PlatformDetector aPlatform) {}

			@Override
			public String getExecutable() throws IOException {
				return executableLocationS;
			}

			@Override
			public void destroy() {
			}
		});

		try {
			// An IOException here aborts initialisation.
			treeTagger.setModel(modelLocationS);
		} catch (IOException e1) {
			// Rethrown unchecked because initModel declares no checked exceptions, so it surfaces
			// from initialize.
			throw new IllegalStateException(e1);
		}

	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {

		CAS cas = jCas.getCas();
		
		// Types are resolved by name against each CAS's own type system.
		Type posType = cas.getTypeSystem().getType(this.posTypeParam);
		Type sentenceType = cas.getTypeSystem().getType(this.sentenceTypeParam);
		
		lemmaFeature = posType.getFeatureByBaseName(lemmaFeatureParam);

		List<AnnotationFS> sentences = new ArrayList<>();
		
		// Sentences are copied into a list first, so feature values are set while no live index
		// iterator is open.
		for(AnnotationFS sent: cas.getAnnotationIndex(sentenceType))
		{
			sentences.add(sent);
		}
		
		sentences.stream().forEach((AnnotationFS sentence) -> { lemmatize(sentence, cas, posType, lemmaFeature); });
	}

	private void lemmatize(AnnotationFS sentence, CAS cas, Type posType, Feature lemmaFeature)
	{

		// Each covered annotation contributes its text as exactly one input string, in annotation
		// index order.
		List<AnnotationFS> tokens = CasUtil.selectCovered(posType, sentence);

		List<String> input = new ArrayList<String>();

		for (AnnotationFS token : tokens)
		{
			input.add(token.getCoveredText());
		}

		// Sized to the token count because the handler fills it by position, one callback per
		// input token.
		String[] lemmas = new String[tokens.size()];
		index = 0;
		// A new handler is set for each sentence because it captures this sentence's lemmas array.
		treeTagger.setHandler(new TokenHandler<String>() {

			@Override
			public void token(String token, String pos, String lemma) {
				lemmas[index] = lemma;
				index++;
			}
		});

		try {
			treeTagger.process(input);

		} catch (IOException e) {
			// Either failure aborts processing of the whole CAS as an unchecked exception.
			throw new IllegalStateException(e);
		} catch (TreeTaggerException e) {
			throw new IllegalStateException(e);
		}

		// Positional pairing: the lemma from the first callback goes to tokens.get(0), the second
		// to tokens.get(1), and so on.
		for (int i = 0; i < tokens.size(); i++) {
			AnnotationFS token = tokens.get(i);
			token.setFeatureValueFromString(this.lemmaFeature, lemmas[i]);
			index++;
		}
	}
}
