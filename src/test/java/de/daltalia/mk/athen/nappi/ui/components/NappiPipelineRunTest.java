/*
 * Runs a five-engine annotation pipeline once for the whole class, then checks what each engine
 * left in the one shared CAS. runPipeline copies a sentence model from the classpath into a
 * temporary directory, trains a morphology model with an external script that must exit with 0,
 * builds the configuration through add, reverses its engine list and adds connectors, and hands it
 * to TestNappiPipelineConfiguration.run with a three-sentence text. The tests only read the static
 * cas through select, feature and token, so they depend on @BeforeClass having filled it and none
 * of them changes it.
 */
package de.daltalia.mk.athen.nappi.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;
import de.daltalia.mk.nappi.morphology.mate.MateMorphologyTagger;
import de.daltalia.mk.nappi.opennlp.sentenceSplitter.OpenNLPSentenceSplitter;
import de.daltalia.mk.nappi.treetagger.chunker.TreeTaggerChunker;
import de.daltalia.mk.nappi.treetagger.postagger.TreeTaggerPOSTagger;
import de.daltalia.mk.treetagger.lemmatizer.TreeTaggerLemmatizer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The five annotators run by UIMA in pipeline order (as a saved pipeline runs) on a short German
 * text: OpenNLP's served German sentence model, the TreeTagger stand-in (stubs/treetagger, found
 * through the system property treetagger.home) and a mate model trained from stubs/mate.
 */
public class NappiPipelineRunTest {

	/**
	 * Prefix put before every short type name the tests ask for, so "Sentence" is looked up as
	 * TYPES + "Sentence".
	 */
	private static final String TYPES = "de.daltalia.kalimachos.coref.type.";
	/**
	 * Set once by runPipeline and then only read by the tests.
	 */
	private static CAS cas;

	@BeforeClass
	public static void runPipeline() throws Exception {
		Path dir = Files.createTempDirectory("nappi");
		Path sentenceModel = dir.resolve("de-sent.bin");
		// The model is a classpath resource but the splitter's parameter takes a file path, so it
		// is copied out first; a missing resource yields a null stream and Files.copy fails.
		try (InputStream in = NappiPipelineRunTest.class.getClassLoader().getResourceAsStream("opennlp-de-ud-gsd-sentence-1.3-2.5.4.bin")) {
			Files.copy(in, sentenceModel, StandardCopyOption.REPLACE_EXISTING);
		}
		Path mateModel = dir.resolve("morph.mdl");
		// Training runs as a separate process whose merged output goes to train.log in the
		// temporary directory, so its messages stay out of the test output.
		Process training = new ProcessBuilder(new File("stubs/mate/train-model").getAbsolutePath(),
				new File("stubs/mate/german-morphology-train.conll09").getAbsolutePath(), mateModel.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("train.log").toFile()).start();
		// waitFor blocks until the script ends; a nonzero exit code fails setup before any engine
		// is configured, so a broken model never reaches the pipeline.
		assertEquals(0, training.waitFor());

		// This property must be set; if it is absent, home is null and the concatenated paths
		// start with "null/".
		String home = System.getProperty("treetagger.home");
		NappiPipelineConfiguration configuration = new NappiPipelineConfiguration();
		add(configuration, OpenNLPSentenceSplitter.class, OpenNLPSentenceSplitter.PARAM_MODEL_LOCATION, sentenceModel.toString());
		add(configuration, TreeTaggerPOSTagger.class, TreeTaggerPOSTagger.PARAM_MODEL_LOCATION, home + "/models/german.par",
				TreeTaggerPOSTagger.PARAM_EXECUTABLE_LOCATION, home + "/bin/tree-tagger");
		add(configuration, TreeTaggerLemmatizer.class, TreeTaggerLemmatizer.PARAM_MODEL_LOCATION, home + "/models/german.par",
				TreeTaggerLemmatizer.PARAM_EXECUTABLE_LOCATION, home + "/bin/tree-tagger");
		// The chunker's executable location is the home directory itself, whereas the tagger and
		// lemmatizer get home + "/bin/tree-tagger".
		add(configuration, TreeTaggerChunker.class, TreeTaggerChunker.PARAM_MODEL_LOCATION, home + "/models/german-chunker.par",
				TreeTaggerChunker.PARAM_EXECUTABLE_LOCATION, home);
		add(configuration, MateMorphologyTagger.class, MateMorphologyTagger.PARAM_MODEL_LOCATION, mateModel.toString());
		// saved in reverse: the connectors give the order
		java.util.Collections.reverse(configuration.getEngines());
		// After the reversal, index 4 holds the sentence splitter and index 0 the morphology
		// tagger, so the pairs (4,3), (3,2), (2,1), (1,0) chain them back into the order they were
		// added: splitter, POS tagger, lemmatizer, chunker, morphology.
		for (int i = 4; i > 0; i--) {
			configuration.getConnectors().add(new NappiPipelineConfiguration.Connector(i, i - 1));
		}
		// The last sentence ends without a period, which the chunker test relies on.
		cas = TestNappiPipelineConfiguration.run(configuration,
				"Die kleinen Kinder spielten im großen Garten. Der alte Mann las ein Buch. Die Katze schläft im Garten");
	}

	/**
	 * params are read as alternating name/value pairs; an odd count throws
	 * ArrayIndexOutOfBoundsException on params[i + 1], and a repeated name keeps only its last
	 * value. The engine is appended to the end of the list.
	 */
	private static void add(NappiPipelineConfiguration configuration, Class<?> engineClass, String... params) {
		NappiAnalysisEngine engine = new NappiAnalysisEngine(engineClass.getName(), "");
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			values.put(params[i], params[i + 1]);
		}
		engine.setParameters(values);
		configuration.getEngines().add(engine);
	}

	/**
	 * Returns the annotations in the order of the CAS annotation index, which sorts by begin
	 * offset; sentences.get(1) and select("Chunk").get(0) rely on that order.
	 */
	private static List<AnnotationFS> select(String type) {
		Type t = cas.getTypeSystem().getType(TYPES + type);
		List<AnnotationFS> list = new ArrayList<AnnotationFS>();
		cas.getAnnotationIndex(t).forEach(list::add);
		return list;
	}

	/**
	 * The feature is resolved on the annotation's own type by its base name, and its value comes
	 * back as a string.
	 */
	private static String feature(AnnotationFS annotation, String name) {
		return annotation.getFeatureValueAsString(annotation.getType().getFeatureByBaseName(name));
	}

	/**
	 * Returns the first annotation whose covered text is exactly equal, so "Die" finds the token
	 * at offset 0 and not the later one in the third sentence; get() throws NoSuchElementException
	 * when nothing matches.
	 */
	private static AnnotationFS token(String type, String text) {
		return select(type).stream().filter(a -> a.getCoveredText().equals(text)).findFirst().get();
	}

	@Test
	public void sentenceSplitterAddsSentences() {
		List<AnnotationFS> sentences = select("Sentence");
		// One annotation per sentence of the input text; index 1 is the middle sentence.
		assertEquals(3, sentences.size());
		assertEquals("Der alte Mann las ein Buch.", sentences.get(1).getCoveredText());
	}

	@Test
	public void posTaggerTagsTokens() {
		assertEquals("ART", feature(token("POS", "Die"), "POSTag"));
		assertEquals("NN", feature(token("POS", "Kinder"), "POSTag"));
		assertEquals("APPRART", feature(token("POS", "im"), "POSTag"));
	}

	@Test
	public void lemmatizerAddsLemmas() {
		assertEquals("Kind", feature(token("POS", "Kinder"), "Lemma"));
		assertEquals("spielen", feature(token("POS", "spielten"), "Lemma"));
	}

	@Test
	public void chunkerAddsChunks() {
		AnnotationFS first = select("Chunk").get(0);
		assertEquals("Die kleinen Kinder", first.getCoveredText());
		assertEquals("NC", feature(first, "ChunkType"));
		assertEquals("PC", feature(token("Chunk", "im großen Garten"), "ChunkType"));
	}

	@Test
	public void chunkerClosesTheLastChunkOfASentenceWithoutFinalPunctuation() {
		// "im Garten" occurs only in the third sentence, the one without final punctuation, so
		// this chunk can only be found if the chunker ends a chunk at the end of the text.
		assertEquals("PC", feature(token("Chunk", "im Garten"), "ChunkType"));
	}

	@Test
	public void morphologyTaggerAddsMorphology() {
		// Equal counts mean the morphology tagger wrote one annotation for each POS token.
		assertEquals(select("POS").size(), select("Morphology").size());
		AnnotationFS kinder = token("Morphology", "Kinder");
		assertEquals("pl", feature(kinder, "Number"));
		assertTrue(feature(token("Morphology", "Mann"), "Gender").equals("masc"));
	}
}
