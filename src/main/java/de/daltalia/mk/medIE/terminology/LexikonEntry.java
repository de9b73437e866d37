/*
 * Groups variations under a shared entry name that concepts reference. Variations added by the
 * constructor, addEntry, addVariation or setVariations are marked lexicon-bound and stamped with
 * this name; removeVariation clears both marks.
 */
package de.daltalia.mk.medIE.terminology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LexikonEntry implements IGotVariations{


	private String name;
	private List<Variation> variations;

	/**
	 * Leaves name and variations null; setVariations must run before addEntry or addVariation.
	 */
	public LexikonEntry() {
	}
	public LexikonEntry(String name,Variation ...variations) {
		this.name = name;
		this.variations = new ArrayList<Variation>();
		this.variations.addAll(Arrays.asList(variations));
		for (Variation v : this.variations) {
			v.setLexikon(true);
			v.setEntry(name);
		}
	}
	public void addEntry(Variation v) {
		variations.add(v);
		v.setEntry(name);
		v.setLexikon(true);
	}
	@Override
	public void removeVariation(Variation v) {
		variations.remove(v);
		v.setEntry(null);
		v.setLexikon(false);
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the variations
	 */
	public List<Variation> getVariations() {
		return variations;
	}
	/**
	 * @param variations the variations to set
	 */
	public void setVariations(List<Variation> variations) {
		this.variations = variations;
		for (Variation v : this.variations) {
			v.setLexikon(true);
			v.setEntry(name);
		}
	}
	@Override
	public List<Variation> getAllVariations() {
		return variations;
	}
	@Override
	public void addVariation(Variation v) {
		v.setLexikon(true);
		addEntry(v);
		v.setEntry(name);
		
	}
}
