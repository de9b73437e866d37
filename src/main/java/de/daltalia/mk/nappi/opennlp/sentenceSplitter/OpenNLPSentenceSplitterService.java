/*
 * Exposes OpenNLPSentenceSplitter as an analysis engine service by returning its class.
 */
package de.daltalia.mk.nappi.opennlp.sentenceSplitter;

import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

public class OpenNLPSentenceSplitterService implements IAnalysisEngineService
{
  @Override
  public Class<OpenNLPSentenceSplitter> getAnalysisEngine() {
    return OpenNLPSentenceSplitter.class;
  }

}
