package de.daltalia.mk.kall.athen.corefExplanationview.ui;

import de.daltalia.mk.kall.athen.corefExplanationview.widgets.Pair;

import java.util.Comparator;

/**
 * Orders entity ids by their number of mentions, most mentioned first; ids with equally many
 * mentions by id.
 */
public class ModelObjectsComparator implements Comparator<Pair<String, Integer>> {

	@Override
	public int compare(Pair<String, Integer> p1, Pair<String, Integer> p2) {
		int byCount = p2.getValue().compareTo(p1.getValue());
		if (byCount != 0) {
			return byCount;
		}
		return String.valueOf(p1.getKey()).compareTo(String.valueOf(p2.getKey()));
	}
}
