/*
 * Lists the two ways spans can be compared: exactly, or disregarding whitespace.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct;

public enum ESpanMatching {
	STRICT, IGNORE_WHITESPACE
}
