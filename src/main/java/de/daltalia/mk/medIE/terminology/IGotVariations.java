/*
 * Contract for owners of Variation lists, implemented by Concept and LexikonEntry.
 */
package de.daltalia.mk.medIE.terminology;

import java.util.List;

public interface IGotVariations {
	public List<Variation> getAllVariations();
	public void removeVariation(Variation v);
	public void addVariation(Variation v);

}
