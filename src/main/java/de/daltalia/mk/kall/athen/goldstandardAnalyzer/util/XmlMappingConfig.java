/*
 * Name-based form of the mapping config, marked as an XML root element so it can be written to and
 * read from XML. MappingConverter builds it from a GoldMappingConfig and turns it back into one.
 * The type and mapping setters only assign when the field is still null, so the first value set
 * stays.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.util;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.ESpanMatching;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XmlMappingConfig {
	
	private String goldType;
	private String systemType;
	private ArrayList<Pair<String,String>> typeMapping;
	/**
	 * Exposed through getFeatureMapping and setFeatureMapping.
	 */
	private ArrayList<Pair<String,String>> featureMappings;
	private ESpanMatching spanMatchingMode;

	
	/**
	 * The lists are filled in here, so setTypeMapping and setFeatureMapping have no effect on an
	 * instance built this way.
	 */
	public XmlMappingConfig() {
		this.typeMapping = new ArrayList<Pair<String, String>>();
		this.featureMappings = new ArrayList<Pair<String, String>>();
	}
	
	public XmlMappingConfig(String goldType, String systemType, ArrayList<Pair<String,String>> typeMapping, ArrayList<Pair<String,String>> featureMapping) {
		this.goldType = goldType;
		this.systemType = systemType;
		this.typeMapping = typeMapping;
		this.featureMappings = featureMapping;
	}

	public ESpanMatching getSpanMatchingMode() {
		return spanMatchingMode;
	}

	public void setSpanMatchingMode (ESpanMatching spanMatchingMode) {
		this.spanMatchingMode = spanMatchingMode;
	}

	public String getGoldType() {
		return goldType;
	}

	public void setGoldType (String goldType) {
		// setGoldType("A") followed by setGoldType("B") keeps "A".
		if (this.goldType == null) {
			this.goldType = goldType;
		}
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		if (this.systemType == null) {
			this.systemType = systemType;
		}
	}

	public ArrayList<Pair<String, String>> getTypeMapping() {
		return typeMapping;
	}

	public void setTypeMapping (ArrayList<Pair<String, String>> typeMapping) {
		// Ignored whenever a list is already present, including the empty one from the no-arg
		// constructor.
		if (this.typeMapping == null) {
			this.typeMapping = typeMapping;
		}
	}

	public ArrayList<Pair<String, String>> getFeatureMapping() {
		return featureMappings;
	}

	public void setFeatureMapping (ArrayList<Pair<String, String>> featureMapping) {
		if (this.featureMappings == null) {
			this.featureMappings = featureMapping;
		}


	}
}
