/*
 * Exposes TreeTaggerLemmatizer as the analysis engine class this service provides.
 */
package de.daltalia.mk.treetagger.lemmatizer;

import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

public class TreeTaggerLemmatizerService implements IAnalysisEngineService
{
	@Override
	public Class<TreeTaggerLemmatizer> getAnalysisEngine()
	{
		return TreeTaggerLemmatizer.class;
	}
}
