/*
 * Node kinds of a concept; Concept.getNodeType falls back to DEFAULT when none is set.
 */
package de.daltalia.mk.medIE.terminology;

public enum ENodeType {

	NUMERIC,
	CHOICE,
	UNIT,
	DEFAULT
	
}
