/*
 * Keeps an ordered list of lexicon entries; getEntries hands out the live list, and removeEntry
 * matches by identity since LexikonEntry does not override equals.
 */
package de.daltalia.mk.medIE.terminology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lexikon {

	private List<LexikonEntry> entries = new ArrayList<>();
	public Lexikon() {
	}
	public Lexikon(LexikonEntry ...entries) {
		this.entries.addAll(Arrays.asList(entries));
	}
	public List<LexikonEntry> getEntries() {
		return entries;
	}
	public void setEntries(List<LexikonEntry> entries) {
		this.entries = entries;
	}
	public void addEntry(LexikonEntry entry) {
		entries.add(entry);
	}
	public void removeEntry(LexikonEntry entry) {
		entries.remove(entry);
		
	}
}
