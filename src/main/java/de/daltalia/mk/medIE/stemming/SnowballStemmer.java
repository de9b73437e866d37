/*
 * Abstract Snowball program base whose subclasses must implement stem.
 */
package de.daltalia.mk.medIE.stemming;

import org.tartarus.snowball.SnowballProgram;

public abstract class SnowballStemmer extends SnowballProgram {
	public abstract boolean stem(); 
};
