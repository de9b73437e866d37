/*
 * Exposes TreeTaggerPOSTagger as an analysis engine class through the IAnalysisEngineService
 * interface.
 */
package de.daltalia.mk.nappi.treetagger.postagger;

import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

public class TreeTaggerPOSTaggerService implements IAnalysisEngineService {

	@Override
	public Class<TreeTaggerPOSTagger> getAnalysisEngine() {
		return TreeTaggerPOSTagger.class;
	}

}
