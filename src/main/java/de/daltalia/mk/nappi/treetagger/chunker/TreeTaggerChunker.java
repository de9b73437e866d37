/*
 * Runs TreeTagger through tt4j over the POS tokens of each sentence in a UIMA CAS and adds chunk
 * annotations built from the tags it returns. initialize sets up the tagger process and model
 * once. For each sentence, process hands over to chunk, which builds "text-POS" strings; the
 * public chunk(List) collects one tag per string through a handler, and annotate turns runs of
 * tags into spans. The resolved types and features and the index counter are instance state shared
 * by these calls, so process needs initialize to have run and destroy not yet.
 */
package de.daltalia.mk.nappi.treetagger.chunker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Annotates chunks with a TreeTagger by using the tt4j java interface.
 */
public class TreeTaggerChunker extends JCasAnnotator_ImplBase {
	/**
	 * Type parameters are full type names and feature parameters are base names; process resolves
	 * both against the CAS type system.
	 */
	public static final String PARAM_MODEL_LOCATION = "PARAM_MODEL_LOCATION";
	@ConfigurationParameter(name = PARAM_MODEL_LOCATION, mandatory = true)
	private String modelLocation;

	public static final String PARAM_EXECUTABLE_LOCATION = "PARAM_EXECUTABLE_LOCATION";
	@ConfigurationParameter(name = PARAM_EXECUTABLE_LOCATION, mandatory = true)
	private String executableLocation;

	public static final String PARAM_POS_TYPE = "PARAM_POS_TYPE";
	@ConfigurationParameter(name = PARAM_POS_TYPE, mandatory = false, defaultValue = "de.daltalia.kalimachos.coref.type.POS")
	private String posTypeParam;

	public static final String PARAM_POS_FEATURE = "PARAM_POS_FEATURE";
	@ConfigurationParameter(name = PARAM_POS_FEATURE, mandatory = false, defaultValue = "POSTag")
	private String posFeatureParam;

	public static final String PARAM_CHUNK_TYPE  = "PARAM_CHUNK_TYPE";
	@ConfigurationParameter(name = PARAM_CHUNK_TYPE ,mandatory = false , defaultValue = "de.daltalia.kalimachos.coref.type.Chunk")
	private String chunkTypeParam;

	public static final String PARAM_CHUNK_FEATURE = "PARAM_CHUNK_FEATURE";
	@ConfigurationParameter(name = PARAM_CHUNK_FEATURE , mandatory = false , defaultValue = "ChunkType")
	private String chunkFeatureParam;

	public static final String PARAM_SENTENCE_TYPE = "PARAM_SENTENCE_TYPE";
	@ConfigurationParameter(name = PARAM_SENTENCE_TYPE, mandatory = false, defaultValue = "de.daltalia.kalimachos.coref.type.Sentence")
	private String sentenceTypeParam;

	/**
	 * Wrapper over the external TreeTagger process, created in initModel and released in destroy.
	 */
	private TreeTaggerWrapper<String> treeTagger;
	/**
	 * Write position into the tag array; chunk(List) resets it and its handler advances it.
	 */
	private int index;

    /**
     * Resolved again from the parameter names on every process call.
     */
    private Feature posFeature;
    private Type  posType;
    private Type  sentenceType;
    private Type  chunkType;
	private Feature chunkFeature;

	/**
	 * Is called on start-up of the pipeline and initializes the chunker model and type & feature parameters.
	 */
	@Override
	public void initialize(final UimaContext context) throws ResourceInitializationException {
		super.initialize(context);

		// A model that fails to load surfaces as an IllegalStateException out of initialize.
		initModel(context);

		posTypeParam      = (String) context.getConfigParameterValue(PARAM_POS_TYPE);
		sentenceTypeParam = (String) context.getConfigParameterValue(PARAM_SENTENCE_TYPE);
		posFeatureParam   = (String) context.getConfigParameterValue(PARAM_POS_FEATURE);
		chunkTypeParam    = (String) context.getConfigParameterValue(PARAM_CHUNK_TYPE);
		chunkFeatureParam = (String) context.getConfigParameterValue(PARAM_CHUNK_FEATURE);


	}

	/**
	 * Initializes the chunker model. Path to model declared at runtime.
	 */
	private void initModel(UimaContext context) {
		String executableLocationS = (String) context.getConfigParameterValue(PARAM_EXECUTABLE_LOCATION);
		String modelLocationS = (String) context.getConfigParameterValue(PARAM_MODEL_LOCATION);
		
		// tt4j finds the TreeTagger executable through this JVM-wide system property, so it must
		// be set before the wrapper starts the process.
		System.setProperty("treetagger.home", executableLocationS);

		this.treeTagger = new TreeTaggerWrapper<String>();
		treeTagger.setArguments(new String[]{"-quiet","-sgml","-token", "-lemma"});

		try {
			// An IOException here stops initialization.
			treeTagger.setModel(modelLocationS);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}


	}

	@Override
	public void destroy() {
		if (treeTagger != null) {
			treeTagger.destroy();
		}
		super.destroy();
	}

	/**
	 * Iterate over all sentences and start chunking routine per sentence.
	 */
	@Override
	public void process(final JCas jCas) throws AnalysisEngineProcessException {

		CAS cas = jCas.getCas();


        this.posType      = cas.getTypeSystem().getType(posTypeParam);
        this.sentenceType = cas.getTypeSystem().getType(sentenceTypeParam);
        this.posFeature   = posType.getFeatureByBaseName(posFeatureParam);

        this.chunkType    = cas.getTypeSystem().getType(chunkTypeParam);
		this.chunkFeature = chunkType.getFeatureByBaseName(chunkFeatureParam);

		final List<AnnotationFS> sentences = new ArrayList<AnnotationFS>();

		for(AnnotationFS sent : cas.getAnnotationIndex(sentenceType)){
			sentences.add(sent);
		}

		sentences.stream()
			.forEach((sentence) -> chunk(sentence,cas));



	}

	/**
	 * Do all chunking work for one sentence
	 * @param sentence given sentence to be chunked
	 */
	private void chunk(AnnotationFS sentence, CAS cas) {
		// Tokens are the POS annotations inside the sentence in index order; tokens, input strings
		// and tags are matched by position from here on.
		List<AnnotationFS> tokens = CasUtil.selectCovered(posType, sentence);

		List<String> input = new ArrayList<String>();

		for ( final AnnotationFS token : tokens ) {
			// A token "Haus" with tag "NN" gives "Haus-NN".
			input.add(token.getCoveredText()+"-"+token.getFeatureValueAsString(posFeature));
		}

		String[] chunk = chunk(input);

		annotate(cas,chunk,input,tokens);
	}

	/**
	 * Map the POS tokens to chunk annotations relative to their calculated chunk tag.
	 */
	private void annotate(CAS cas , String[] chunks , List<String> input , List<AnnotationFS> tokens ) {
		// This local counter shadows the field of the same name and indexes the tag array in step
		// with the token loop.
		int index = 0;

		int begIndex = -1337;
		boolean inChunk = false;
		int endIndex = 0;
		int lastEndIndex = -1;
		for (AnnotationFS token : tokens ) {

			// A tag with "B-" closes any open chunk and starts a new one at this token; a tag
			// containing "0" closes the open chunk without starting another; any other tag extends
			// the open chunk.
			String result = chunks[index];
			if( result.contains("B-") ){
				if ( inChunk ) { // End old span
					// The closed span ends at the previous token's end, and its label is the last
					// two characters of the previous tag, so "I-NC" gives "NC".
					endIndex = lastEndIndex;

					final AnnotationFS fs = cas.createAnnotation(chunkType, begIndex, endIndex);

					fs.setFeatureValueFromString(
									chunkFeature,
							chunks[index - 1].substring(
									chunks[index - 1].length() - 2,
									chunks[index - 1].length()));

					cas.addFsToIndexes(fs);
				}

				inChunk = true;
				begIndex = token.getBegin();
			} else if(result.contains("0") ) {
				if ( inChunk ) { // End old span
					endIndex = lastEndIndex;

					final AnnotationFS fs = cas.createAnnotation(chunkType, begIndex, endIndex);

					fs.setFeatureValueFromString(
									chunkFeature,
							chunks[index - 1].substring(
									chunks[index - 1].length() - 2,
									chunks[index - 1].length()));

					cas.addFsToIndexes(fs);

				}

				inChunk = false;
			}

			// Remembered so that a chunk closed by a later token, or by the end of the sentence,
			// ends at this token.
			lastEndIndex = token.getEnd();
			index += 1;

		}

		// The last token belonged to a chunk, so the span runs to that token's end.
		if ( inChunk ) { // End the span still open at the end of the sentence
			final AnnotationFS fs = cas.createAnnotation(chunkType, begIndex, lastEndIndex);
			fs.setFeatureValueFromString(chunkFeature, chunks[index - 1].substring(chunks[index - 1].length() - 2));
			cas.addFsToIndexes(fs);
		}
	}

	/**
	 * Calculate the chunk tags by calling the java interface of TreeTagger.
	 */
	public String[] chunk(List<String> input){

		// The array has one slot per input string; the handler fills the slots in the order the
		// tagger reports tokens.
		final String[] chunks  = new String[input.size()];
		this.index = 0;

		treeTagger.setHyphenHeuristics(true);

		treeTagger.setHandler(new TokenHandler<String>(){
			@Override
			public void token( String pos , String chunk , String dummy ){
				// tt4j passes the token as the first argument and its tag as the second, so the
				// tag is stored here.
				chunks[index] = chunk;
				++index;
			}
		});

		try {
			treeTagger.process(input);
		} catch (IOException e) {
			// Both failures are rethrown unchecked, which aborts processing of the whole CAS.
			throw new IllegalStateException(e);
		} catch (TreeTaggerException e) {
			throw new IllegalStateException(e);
		}

		return chunks;
	}

}
