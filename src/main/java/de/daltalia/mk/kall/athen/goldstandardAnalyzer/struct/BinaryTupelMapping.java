/*
 * Holds a list of annotation pairs together with a GoldMappingConfig. AnnotationComparisonTest
 * reads the pairs of the instance returned by compareAnnotations as follows: both elements set
 * means a gold/system match, a null first element means an unmatched system annotation, and a null
 * second element means an unmatched gold annotation.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.GoldMappingConfig;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;

import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;

public class BinaryTupelMapping {

	private List<Pair<AnnotationFS, AnnotationFS>> pairs;
	private GoldMappingConfig config;

	public BinaryTupelMapping(List<Pair<AnnotationFS, AnnotationFS>> pairs, GoldMappingConfig config) {
		this.pairs = pairs;
		this.config = config;
	}

	public List<Pair<AnnotationFS, AnnotationFS>> getPairs()
	{
		return pairs;
	}

	public void setPairs(List<Pair<AnnotationFS, AnnotationFS>> pairs)
	{
		this.pairs = pairs;
	}

	public GoldMappingConfig getConfig()
	{
		return config;
	}

	public void setConfig(GoldMappingConfig config)
	{
		this.config = config;
	}

}
