/*
 * Kinds of concept node; Concept.getNodeType reports DEFAULT when unset.
 */
package de.daltalia.mk.medIE.terminology;

public enum ENodeType {
	BOOL,BOOL_PLUS,NUMERIC,CHOICE,UNIT,DEFAULT
}
