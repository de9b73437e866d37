/*
 * Tags the parts of speech in each sentence of a UIMA CAS by running an external TreeTagger
 * process. initialize reads the configuration, and initModel builds one TreeTaggerWrapper aimed at
 * the configured executable and model. process looks up the configured sentence and POS types.
 * posTag then sends the text of every POS annotation in a sentence to the tagger and writes each
 * returned tag into the configured feature of that same annotation. The wrapper, the tag counter
 * and the resolved feature are instance state shared across these calls, and destroy releases the
 * wrapper.
 */
package de.daltalia.mk.nappi.treetagger.postagger;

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
import org.apache.uima.fit.util.CasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class TreeTaggerPOSTagger extends JCasAnnotator_ImplBase {

	/**
	 * Path of the TreeTagger parameter file handed to setModel; if it cannot be loaded,
	 * initialization fails.
	 */
	public static final String PARAM_MODEL_LOCATION = "PARAM_MODEL_LOCATION";
	@ConfigurationParameter(name = PARAM_MODEL_LOCATION, mandatory=true)
	private String modelLocation;

	/**
	 * Path the executable resolver returns unchanged, so it must name the TreeTagger binary
	 * itself.
	 */
	public static final String PARAM_EXECUTABLE_LOCATION = "PARAM_EXECUTABLE_LOCATION";
	@ConfigurationParameter(name = PARAM_EXECUTABLE_LOCATION, mandatory=true)
	private String executableLocation;

	// names of types, set by arguments
	public static final String PARAM_POS_TYPE = "PARAM_POS_TYPE";
	@ConfigurationParameter(name = PARAM_POS_TYPE, mandatory=false, defaultValue="de.daltalia.kalimachos.coref.type.POS")
	private String posTypeParam;

	public static final String PARAM_POS_FEATURE = "PARAM_POS_FEATURE";
	@ConfigurationParameter(name = PARAM_POS_FEATURE, mandatory=false, defaultValue="POSTag")
	private String posFeatureParam;

	public static final String PARAM_SENTENCE_TYPE = "PARAM_SENTENCE_TYPE";
	@ConfigurationParameter(name = PARAM_SENTENCE_TYPE, mandatory=false, defaultValue="de.daltalia.kalimachos.coref.type.Sentence")
	private String sentenceTypeParam;

	/**
	 * Created once in initModel and reused for every sentence; only its handler is replaced for
	 * each sentence.
	 */
	private TreeTaggerWrapper<String> treeTagger;
	/**
	 * Kept as a field because the anonymous handler cannot modify a local variable; it is reset to
	 * zero before each sentence.
	 */
	private int index;
	private Feature posFeature;

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);

		initModel(context);

		posTypeParam = (String) context.getConfigParameterValue(PARAM_POS_TYPE);
		sentenceTypeParam = (String) context.getConfigParameterValue(PARAM_SENTENCE_TYPE);
		posFeatureParam = (String) context.getConfigParameterValue(PARAM_POS_FEATURE);
	}

	@Override
	public void destroy() {
		if (treeTagger != null) {
			treeTagger.destroy();
		}
		super.destroy();
	}

	private void initModel(UimaContext context) {

		final String executableLocationS =  (String) context.getConfigParameterValue(PARAM_EXECUTABLE_LOCATION);
		final String modelLocationS = (String) context.getConfigParameterValue(PARAM_MODEL_LOCATION);

		treeTagger = new TreeTaggerWrapper<String>();

		// Platform detection is ignored and destroy does nothing, so the configured path is used
		// as is on any system.
		treeTagger.setExecutableProvider(new ExecutableResolver() {
			@Override
			public void setPlatformDetector(PlatformDetector aPlatform) {
			}

			@Override
			public String getExecutable() throws IOException {
				return executableLocationS;
			}

			@Override
			public void destroy() {
			}
		});

		// -token and -lemma make TreeTagger output the word and lemma with each tag, matching the
		// handler's three arguments.
		String[] arguments = {"-quiet", "-sgml", "-token", "-lemma"};
		treeTagger.setArguments(arguments);

		try {
			// If the model cannot be loaded, initialization fails.
			treeTagger.setModel(modelLocationS);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		CAS cas = jCas.getCas();

		// Type names are resolved on every call because the type system belongs to the CAS being
		// processed.
		Type posType = cas.getTypeSystem().getType(posTypeParam);
		Type sentenceType = cas.getTypeSystem().getType(sentenceTypeParam);

		posFeature = posType.getFeatureByBaseName(posFeatureParam);

		// All sentences are collected first, then each is tagged in index order.
		List<AnnotationFS> sentences = new ArrayList<>();
		for (AnnotationFS sent : cas.getAnnotationIndex(sentenceType)) {
			sentences.add(sent);
		}
		sentences.stream().forEach((sentence) -> posTag(sentence, cas, posType, posFeature));
	}

	private void posTag(AnnotationFS sentence, CAS cas,
			Type posType, Feature posTagFeature) {

		// The POS-type annotations serve as the tokens: their covered text is the tagger input,
		// and they also receive the tags. For example, a sentence covering "The", "dog" and "runs"
		// gives three input strings, the handler fills tags[0] to tags[2] in that order, and the
		// loop below writes them back to the same three annotations.
		List<AnnotationFS> tokens = CasUtil.selectCovered(posType, sentence);

		List<String> input = new ArrayList<>();
		for (AnnotationFS token : tokens) {
			input.add(token.getCoveredText());
		}

		String[] tags = new String[tokens.size()];

		// tags arrive in input order; index counts the tagged tokens
		index = 0;
		treeTagger.setHandler(new TokenHandler<String>() {
			@Override
			public void token(String token, String pos, String lemma) {
				tags[index] = pos;
				index++;
			}
		});
		try {
			treeTagger.process(input);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (TreeTaggerException e) {
			throw new IllegalStateException(e);
		}

		// index over tokens
		for (int i = 0; i < tokens.size(); i++) {
			AnnotationFS token = tokens.get(i);
			token.setFeatureValueFromString(posFeature, tags[i]);
		}
	}
}
