/*
 * Holds the settings that AnnotationComparisonUtil reads: the gold and system types, the type and
 * feature pairs that count as equivalent, and the span matching mode. The no-arg constructor gives
 * empty mapping lists but leaves the types and the mode null. The four-argument constructor stores
 * the given collections themselves and leaves the mode null, which haveEqualSpans treats as
 * strict. The getters return the stored collections, not copies.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.util;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.ESpanMatching;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;

public class GoldMappingConfig {

	private Type goldType;
	private Type systemType;
	private Collection<Pair<Type, Type>> typeMapping;
	private Collection<Pair<Feature, Feature>> featureMapping;
	/**
	 * When this is null, compareAnnotations uses raw begins and haveEqualSpans compares strictly.
	 */
	private ESpanMatching spanMatchingMode;
	
	public GoldMappingConfig() {
		this.typeMapping = new ArrayList<Pair<Type,Type>>();
		this.featureMapping = new ArrayList<Pair<Feature,Feature>>();
	}
	
	public GoldMappingConfig(Type goldType,
			Type systemType, Collection<Pair<Type, Type>> typeMapping, Collection<Pair<Feature, Feature>> featureMapping) {
		this.goldType = goldType;
		this.systemType = systemType;
		this.typeMapping = typeMapping;
		this.featureMapping = featureMapping;
	}

	public Type getGoldType() {
		return goldType;
	}

	public Type getSystemType() {
		return systemType;
	}

	public Collection<Pair<Type, Type>> getTypeMapping() {
		return typeMapping;
	}

	public Collection<Pair<Feature, Feature>> getFeatureMapping() {
		return featureMapping;
	}
	
	public void setGoldType(Type type) {
		goldType = type;
	}
	
	public void setSystemType(Type type) {
		systemType = type;
	}
	
	public void setTypeMapping(Collection<Pair<Type, Type>> typeMapping) {
		this.typeMapping = typeMapping;
	}
	
	public void setFeatureMapping(Collection<Pair<Feature, Feature>> featureMapping) {
		this.featureMapping = featureMapping;
	}

	public ESpanMatching getSpanMatchingMode() {
		return spanMatchingMode;
	}

	public void setSpanMatchingMode(ESpanMatching spanMatchingMode) {
		this.spanMatchingMode = spanMatchingMode;
	}
}
