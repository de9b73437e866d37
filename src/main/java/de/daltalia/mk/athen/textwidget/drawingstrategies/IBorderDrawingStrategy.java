package de.daltalia.mk.athen.textwidget.drawingstrategies;

/**
 * 
 * A drawing strategy which draws a border around an annotation.
 *
 */
public interface IBorderDrawingStrategy {

	// TODO Should such a strategy extend an IAnnotationDrawingStrategy?
}
