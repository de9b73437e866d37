/*
 * Converts between GoldMappingConfig, which holds live UIMA Type and Feature objects, and
 * XmlMappingConfig, which holds their names for XML storage. convertToXml reads each name. convert
 * looks each name up in the given TypeSystem, so a config can only be rebuilt against a type
 * system that defines those names. The span matching mode is copied unchanged in both directions.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;

public class MappingConverter {

	public static XmlMappingConfig convertToXml(GoldMappingConfig config) {
		// Both types must be set; a null type throws a NullPointerException here.
		String goldType = config.getGoldType().getName();
		String systemType = config.getSystemType().getName();
		List<Pair<String, String>> typeMapping = config.getTypeMapping().stream().map(pair -> new Pair<String, String>(pair.getFirstElement().getName(), pair.getSecondElement().getName())).collect(Collectors.toList());
		// Feature.getName gives the full feature name, which is the form getFeatureByFullName
		// reads back in convert.
		List<Pair<String, String>> featureMapping = config.getFeatureMapping().stream().map(pair -> new Pair<String, String>(pair.getFirstElement().getName(), pair.getSecondElement().getName())).collect(Collectors.toList());
		
		// The lists are copied into ArrayLists because XmlMappingConfig takes ArrayList and
		// Collectors.toList does not promise that type.
		XmlMappingConfig xmlMappingConfig = new XmlMappingConfig(goldType, systemType, new ArrayList<Pair<String, String>>(typeMapping), new ArrayList<Pair<String, String>>(featureMapping));
		xmlMappingConfig.setSpanMatchingMode(config.getSpanMatchingMode());
		return xmlMappingConfig;
	}
	
	public static GoldMappingConfig convert(XmlMappingConfig config, TypeSystem ts) {
		// A name the type system does not define comes back as null and is stored as null.
		Type goldType = ts.getType(config.getGoldType());
		Type systemType = ts.getType(config.getSystemType());
		
		List<Pair<Type, Type>> typeMapping = config.getTypeMapping().stream().map(pair -> {
			Type firstType = ts.getType(pair.getFirstElement());
			Type secondType = ts.getType(pair.getSecondElement());
			return new Pair<Type, Type>(firstType, secondType);
		}).collect(Collectors.toList());
		List<Pair<Feature, Feature>> featureMapping = config.getFeatureMapping().stream().map(pair -> {
			Feature firstFeature = ts.getFeatureByFullName(pair.getFirstElement());
			Feature secondFeature = ts.getFeatureByFullName(pair.getSecondElement());
			return new Pair<Feature, Feature>(firstFeature, secondFeature);
		}).collect(Collectors.toList());
		
		GoldMappingConfig goldMappingConfig = new GoldMappingConfig(goldType, systemType, new ArrayList<Pair<Type,Type>>(typeMapping), new ArrayList<Pair<Feature,Feature>>(featureMapping));
		goldMappingConfig.setSpanMatchingMode(config.getSpanMatchingMode());
		return goldMappingConfig;
	}

}
