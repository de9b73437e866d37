/*
 * Holds one annotation together with the drawing strategy chosen for it. The constructor keeps
 * both references as given without any null checks, and either can be swapped later through its
 * setter.
 */
package de.daltalia.mk.athen.textwidget.struct;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;

import org.apache.uima.cas.text.AnnotationFS;

/**
 * Simple struct for holding an annotation + drawing strategy tuple.
 * 
 */
public class AnnotationToDSPair {

	private AnnotationFS anno;
	private IAnnotationDrawingStrategy drawingstrategy;

	public AnnotationToDSPair(AnnotationFS anno, IAnnotationDrawingStrategy drawingstrategy) {
		super();
		this.anno = anno;
		this.drawingstrategy = drawingstrategy;
	}

	public AnnotationFS getAnno() {
		return anno;
	}

	public void setAnno(AnnotationFS anno) {
		this.anno = anno;
	}

	public IAnnotationDrawingStrategy getDrawingstrategy() {
		return drawingstrategy;
	}

	public void setDrawingstrategy(IAnnotationDrawingStrategy drawingstrategy) {
		this.drawingstrategy = drawingstrategy;
	}
}
