/*
 * Pairs an annotation drawing strategy with the SWT StyleRange to apply to the text it styles, and
 * lets both be replaced later through setters.
 */
package de.daltalia.mk.athen.textwidget.struct;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;

import org.eclipse.swt.custom.StyleRange;

public class AnnoStyle {
		
	private IAnnotationDrawingStrategy drawingStrategy;
	private StyleRange styleRange;
	
	public AnnoStyle(IAnnotationDrawingStrategy drawingStrategy, StyleRange styleRange) {
		this.drawingStrategy = drawingStrategy;
		this.styleRange = styleRange;
	}

	public IAnnotationDrawingStrategy getDrawingStrategy() {
		return drawingStrategy;
	}
	
	public void setDrawingStrategy(IAnnotationDrawingStrategy drawingStrategy) {
		this.drawingStrategy = drawingStrategy;
	}

	public StyleRange getStyleRange() {
		return styleRange;
	}

	public void setStyleRange(StyleRange styleRange) {
		this.styleRange = styleRange;
	}
	
	/**
	 * Returns the same field as getStyleRange, so both names give the caller the one StyleRange
	 * this object holds.
	 */
	public StyleRange getStyle() {
		return styleRange;
	}
}
