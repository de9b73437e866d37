/*
 * Six synonym kinds: text, regex, ending, stemming, context and unit.
 */
package de.daltalia.mk.medIE.terminology;

public enum ESynonymType {
	TEXT,REGEX,ENDING,STEMMING,CONTEXT,UNIT

}
