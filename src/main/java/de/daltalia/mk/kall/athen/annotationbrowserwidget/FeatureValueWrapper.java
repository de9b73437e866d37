/*
 * Pairs a feature with its value: a string for primitive ranges, else the referenced structure.
 */
package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import org.apache.uima.cas.Feature;

public class FeatureValueWrapper {
	public Feature feature;
	public Object value;
	
	public FeatureValueWrapper(Feature feature, Object value) {
		this.feature = feature;
		this.value = value;
	}
}
