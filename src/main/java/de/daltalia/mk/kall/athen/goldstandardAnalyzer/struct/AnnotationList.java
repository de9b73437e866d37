/*
 * Wraps a list of UIMA annotations so it can be passed around and replaced as one value; the
 * constructor and setter keep the given list reference without copying it.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct;

import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;

public class AnnotationList {

	private List<AnnotationFS> annos;


	public AnnotationList(List<AnnotationFS> annos) {
		this.annos = annos;
	}


	public List<AnnotationFS> getAnnos()
	{
		return annos;
	}


	public void setAnnos(List<AnnotationFS> annos)
	{
		this.annos = annos;
	}

}
