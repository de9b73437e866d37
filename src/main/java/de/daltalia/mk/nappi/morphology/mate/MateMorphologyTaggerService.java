package de.daltalia.mk.nappi.morphology.mate;

import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

/**
 * Service provider for mate Morphology tagger AE.
 */
public class MateMorphologyTaggerService implements IAnalysisEngineService {
	/**
	 * Lets the service provider find this annotator by its class.
	 */
	@Override
	public Class<MateMorphologyTagger> getAnalysisEngine() {
		return MateMorphologyTagger.class;
	}
}
