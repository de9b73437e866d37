/*
 * Checks the regexes a Variation produces once stemming is switched on.
 */
package de.daltalia.mk.medIE.terminology;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

public class VariationStemmingTest {

	private static boolean found(Variation v, String text) {
		return v.getVariationsAsList().stream().anyMatch(r -> Pattern.compile(r).matcher(text).find());
	}

	/** Inflected forms share the Snowball stem, so a stemming variation finds them all. */
	@Test
	public void stemmingVariationFindsInflectedForms() {
		for (String synonym : new String[] { "Hernie", "Hernien" }) {
			Variation v = new Variation(synonym);
			v.setUseStemming(true);
			v.setCaseSensitive(true);
			// Both Hernie and Hernien reduce to the stem Herni, which is emitted between word
			// boundaries with \w* after it, so any word that continues the stem matches.
			assertTrue(v.getVariationsAsList().contains("\\bHerni\\w*\\b"));
		}
		Variation v = new Variation("Zysten");
		v.setCaseSensitive(true);
		// Without stemming, Zysten is not found in Zyste. With stemming, both forms match, while
		// Zyklus, which shares only Zy, does not.
		assertFalse(found(v, "zwei Zyste links"));
		v.setUseStemming(true);
		assertTrue(found(v, "zwei Zyste links"));
		assertTrue(found(v, "mehrere Zysten"));
		assertFalse(found(v, "Zyklus"));
	}
}
