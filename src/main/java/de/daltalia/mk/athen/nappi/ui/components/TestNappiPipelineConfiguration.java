/*
 * Runs a saved pipeline configuration on one text from the command line. main loads the
 * configuration and the text, and run fills a fresh CAS with token annotations from an OpenNLP
 * tokenizer. run then creates and runs each processing engine in the configuration's engine order,
 * and main prints the resulting annotations. parameters and convert turn the saved string values
 * into the typed name/value pairs that uimaFIT's createEngine takes. Each engine is loaded through
 * its own class loader, which is the thread's context loader only while that engine is created and
 * run.
 */
package de.daltalia.mk.athen.nappi.ui.components;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.nappi.core.ServiceIntegrationUtil;
import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.Span;

import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.ConfigurationParameterFactory;
import org.apache.uima.fit.factory.ConfigurationParameterFactory.ConfigurationData;
import org.apache.uima.resource.metadata.ConfigurationParameter;

/**
 * Runs a saved pipeline on a text and prints the annotations: the engines in connector order, each
 * with the parameter values of the configuration. The text is split into tokens (annotations of
 * the type POS) first, which the engines read, by OpenNLP's German tokenizer model (on the class
 * path from opennlp-models-tokenizer-de).
 * 
 * Arguments: [pipeline XML (default: pipeline.xml in the local nappi repository)] [text file]
 */
public class TestNappiPipelineConfiguration {

	static final String TOKEN_TYPE = "de.daltalia.kalimachos.coref.type.POS";
	private static final String TOKENIZER_MODEL = "opennlp-de-ud-gsd-tokens-1.3-2.5.4.bin";
	private static final String SAMPLE_TEXT = "Die kleinen Kinder spielten im großen Garten. Der alte Mann las ein Buch.";

	public static void main(String[] args) throws Exception {
		String configuration = args.length > 0 ? args[0] : new File(ApplicationUtil.getLocalNappiRepository(), "pipeline.xml").getPath();
		// The file's bytes are decoded as UTF-8; without a second argument the built-in sample
		// sentences are processed.
		String text = args.length > 1 ? new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8) : SAMPLE_TEXT;
		CAS cas = run(NappiPipelineConfiguration.unmarshal(configuration), text);
		for (AnnotationFS annotation : cas.getAnnotationIndex()) {
			if (!annotation.getType().getName().equals(CAS.TYPE_NAME_DOCUMENT_ANNOTATION)) {
				// Whitespace in the annotation's toString is collapsed so each annotation prints
				// as one tab-separated line: short type name, covered text, features.
				System.out.println(annotation.getType().getShortName() + "\t" + annotation.getCoveredText() + "\t"
						+ annotation.toString().replaceAll("\\s+", " "));
			}
		}
	}

	static CAS run(NappiPipelineConfiguration configuration, String text) throws Exception {
		CAS cas = ApplicationUtil.createCAS();
		cas.setDocumentText(text);
		Type tokenType = cas.getTypeSystem().getType(TOKEN_TYPE);
		// The model is read from the class path through this class's loader, so the model jar must
		// be on that class path.
		TokenizerME tokenizer = new TokenizerME(new TokenizerModel(TestNappiPipelineConfiguration.class.getClassLoader().getResource(TOKENIZER_MODEL)));
		// tokenizePos returns character offsets into the text, so each annotation covers exactly
		// its token, e.g. "Die" becomes the span 0 to 3.
		for (Span token : tokenizer.tokenizePos(text)) {
			cas.addFsToIndexes(cas.createAnnotation(tokenType, token.getStart(), token.getEnd()));
		}
		for (NappiAnalysisEngine engine : configuration.getEngineOrder()) {
			// Boxes without an engine class and the reader and writer boxes are skipped; only the
			// analysis engines process this CAS.
			if (engine.getEngineClass() == null || "READER".equals(engine.getKind()) || "WRITER".equals(engine.getKind())) {
				continue;
			}
			ClassLoader loader = ServiceIntegrationUtil.getClassLoader(engine.getEngineLocation());
			ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
			// uimaFIT resolves the engine classes through the context class loader
			Thread.currentThread().setContextClassLoader(loader);
			try {
				Class<? extends AnalysisComponent> engineClass = loader.loadClass(engine.getEngineClass()).asSubclass(AnalysisComponent.class);
				AnalysisEngine analysisEngine = AnalysisEngineFactory.createEngine(engineClass, parameters(engineClass, engine.getParameters()));
				analysisEngine.process(cas);
				// Each engine is created, used once and destroyed before the next one is created.
				analysisEngine.destroy();
			} finally {
				// Restored in finally so that a failing class load or engine leaves the thread
				// with its previous context loader.
				Thread.currentThread().setContextClassLoader(contextLoader);
			}
		}
		return cas;
	}

	/** The saved values as name/value pairs, each converted to the type its parameter declares. */
	private static Object[] parameters(Class<?> engineClass, Map<String, String> values) {
		// Flat list alternating name and value, the form createEngine takes as its trailing
		// arguments.
		List<Object> pairs = new ArrayList<Object>();
		ConfigurationData data = ConfigurationParameterFactory.createConfigurationData(engineClass);
		for (ConfigurationParameter parameter : data.configurationParameters) {
			String value = values.get(parameter.getName());
			// Missing or empty saved values are not passed, so the engine keeps the default its
			// parameter declares.
			if (value == null || value.isEmpty()) {
				continue;
			}
			pairs.add(parameter.getName());
			pairs.add(convert(parameter.getType(), value));
		}
		return pairs.toArray();
	}

	private static Object convert(String type, String value) {
		// Boolean, Integer and Float values are parsed and any other type stays a string; a
		// malformed number such as "1.5" for an Integer parameter throws a NumberFormatException
		// here.
		switch (type) {
		case ConfigurationParameter.TYPE_BOOLEAN:
			return Boolean.valueOf(value);
		case ConfigurationParameter.TYPE_INTEGER:
			return Integer.valueOf(value);
		case ConfigurationParameter.TYPE_FLOAT:
			return Float.valueOf(value);
		default:
			return value;
		}
	}
}
