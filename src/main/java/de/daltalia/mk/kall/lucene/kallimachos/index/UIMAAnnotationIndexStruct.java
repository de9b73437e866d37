/*
 * Describes one way of turning an annotation into an index term: which type to read, which feature
 * to read (or the covered text when none is set), and the name that prefixes the feature value.
 */
package de.daltalia.mk.kall.lucene.kallimachos.index;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;

public class UIMAAnnotationIndexStruct {

	/**
	 * The type being indexed
	 */
	private Type typeToIndex;
	
	/**
	 * The feature of the type being indexed. If null, then the covering text is indexed. 
	 */
	private Feature featureOfTypeToIndex;
	
	/**
	 * Written before "=" in the emitted term, as in "POS=NE"; it is not used when the feature is
	 * null.
	 */
	private String suffix;
	
	public UIMAAnnotationIndexStruct(Type typeToIndex, Feature featureOfTypeToIndex, String suffix) {
		this.typeToIndex = typeToIndex;
		this.suffix = suffix;
		this.featureOfTypeToIndex = featureOfTypeToIndex;
	}
	
	public Type getTypeToIndex() {
		return typeToIndex;
	}

	public void setTypeToIndex(Type typeToIndex) {
		this.typeToIndex = typeToIndex;
	}

	public Feature getFeatureOfTypeToIndex() {
		return featureOfTypeToIndex;
	}

	public void setFeatureOfTypeToIndex(Feature featureOfTypeToIndex) {
		this.featureOfTypeToIndex = featureOfTypeToIndex;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

}
