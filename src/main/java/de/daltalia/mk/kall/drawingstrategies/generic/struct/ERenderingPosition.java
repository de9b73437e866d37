/*
 * Nine positions a DrawingStruct can carry as its rendering position.
 */
package de.daltalia.mk.kall.drawingstrategies.generic.struct;

public enum ERenderingPosition
{
        UL, UC, UR, ML, MC, MR, BL, BC, BR;
}
