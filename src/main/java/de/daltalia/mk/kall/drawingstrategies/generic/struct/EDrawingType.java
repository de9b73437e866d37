/*
 * Shapes a DrawingStruct can name; a factory picks a drawer per shape.
 */
package de.daltalia.mk.kall.drawingstrategies.generic.struct;

public enum EDrawingType
{
	OVAL, RECTANGLE_BORDER, RECTANGLE_FILLED, STRING, BRACKET, UNDERLINED, SQUIGGLES,
	IMAGE, ARC;
}
