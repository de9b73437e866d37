/*
 * Wraps an OpenNLP sentence detector as a UIMA annotator that marks each sentence in a document.
 * initialize loads the model from the file path given by the model-location parameter, and process
 * runs the detector over the whole document text. process then adds one annotation per detected
 * span, of the type named by the sentence-type parameter. initialize must succeed first, because
 * process depends on the detector it builds.
 */
package de.daltalia.mk.nappi.opennlp.sentenceSplitter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.util.Span;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class OpenNLPSentenceSplitter extends JCasAnnotator_ImplBase {

  public static final String PARAM_MODEL_LOCATION = "PARAM_MODEL_LOCATION";
  @ConfigurationParameter(name = PARAM_MODEL_LOCATION, mandatory = true)
  private String modelLocation;

  public static final String PARAM_SENTENCE_TYPE = "PARAM_SENTENCE_TYPE";
  @ConfigurationParameter(name = PARAM_SENTENCE_TYPE, mandatory = true, defaultValue = "de.daltalia.kalimachos.coref.type.Sentence")
  private String sentenceTypeParam;

  private SentenceDetectorME sentenceDetector;

  @Override
  public void initialize(UimaContext context) throws ResourceInitializationException {
    super.initialize(context);
    initModel(context);
    // initModel only prints read errors, so a null detector is the sole sign that loading failed;
    // failing here stops the pipeline before process could dereference null.
    if (sentenceDetector == null) {
      throw new ResourceInitializationException();
    }

    sentenceTypeParam = (String) context.getConfigParameterValue( PARAM_SENTENCE_TYPE);
  }

  private void initModel(UimaContext context) {
    // read model
    String modelLocationS = (String) context.getConfigParameterValue(PARAM_MODEL_LOCATION);
    // Kept outside the try so the finally block can close the stream whether or not model parsing
    // succeeded.
    InputStream modelIn = null;
    try {
      modelIn = new FileInputStream(modelLocationS);
      SentenceModel model = new SentenceModel(modelIn);
      sentenceDetector = new SentenceDetectorME(model);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (modelIn != null) {
        try {
          modelIn.close();
        } catch (IOException e) {
          // failure to close the model stream is ignored
        }
      }
    }
  }

  @Override
  public void process(JCas jCas) throws AnalysisEngineProcessException {
    CAS cas = jCas.getCas();
    // The type is looked up by its configured name on each call, so the name must exist in the CAS
    // type system.
    Type sentenceType = cas.getTypeSystem().getType(sentenceTypeParam);
    
    // Each span holds character offsets into the document text with an exclusive end, so span 0–3
    // covers characters 0, 1 and 2.
    Span[] sentences = sentenceDetector.sentPosDetect(cas.getDocumentText());
    for(Span s : sentences)
    {
      AnnotationFS fs = cas.createAnnotation(sentenceType, s.getStart(), s.getEnd());
      cas.addFsToIndexes(fs);
    }
  }



}
