/*
 * Wraps a list of FeatureValueWrapper objects from the annotation browser widget so it can be
 * passed around and replaced as one value; the list reference is stored without copying.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct;

import de.daltalia.mk.kall.athen.annotationbrowserwidget.FeatureValueWrapper;

import java.util.List;

public class FeatureList {

	private List<FeatureValueWrapper> fvWrapper;


	public FeatureList(List<FeatureValueWrapper> wrapper) {
		fvWrapper = wrapper;
	}


	public List<FeatureValueWrapper> getFvWrapper()
	{
		return fvWrapper;
	}


	public void setFvWrapper(List<FeatureValueWrapper> fvWrapper)
	{
		this.fvWrapper = fvWrapper;
	}

}
