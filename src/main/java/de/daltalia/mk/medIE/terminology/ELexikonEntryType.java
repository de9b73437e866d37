/*
 * Lists the kinds of lexicon entry: dictionary, template or context.
 */
package de.daltalia.mk.medIE.terminology;

public enum ELexikonEntryType {

	DICTIONARY,
	TEMPLATE,
	CONTEXT;
	
}
