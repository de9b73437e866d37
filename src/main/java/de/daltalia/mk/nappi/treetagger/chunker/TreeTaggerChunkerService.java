/*
 * Supplies the TreeTaggerChunker class as the analysis engine this service provides.
 */
package de.daltalia.mk.nappi.treetagger.chunker;

import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

public class TreeTaggerChunkerService implements IAnalysisEngineService {

	public Class<TreeTaggerChunker> getAnalysisEngine() {
		return TreeTaggerChunker.class;
	}

}
