/*
 * Describes one synonym text and the options that control its matching: literal, raw regex, German
 * inflection endings, Snowball stemming, first-letter case and unit status, plus the name of an
 * owning lexicon entry. getVariationsAsList turns these options into regular expressions and
 * getCategoriesAsString into a label.
 */
package de.daltalia.mk.medIE.terminology;

import org.tartarus.snowball.ext.GermanStemmer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class Variation {

	private String synonym;
	private boolean isRegex;
	private boolean respectEndings;
	private boolean useStemming;
	private boolean isUnit;
	private boolean isLexikon;
	private boolean isCaseSensitive;
	private String entry;
	public Variation() {
	}
	public Variation(String synonym) {
		this.synonym = synonym;
	}
	/**
	 * Copies every field, including the lexicon link.
	 */
	public Variation(Variation other) {
		this.synonym = other.synonym;
		this.isRegex = other.isRegex;
		this.respectEndings = other.respectEndings;
		this.useStemming = other.useStemming;
		this.isUnit = other.isUnit;
		this.isLexikon = other.isLexikon;
		this.isCaseSensitive = other.isCaseSensitive;
		this.entry = other.entry;
	}
	public String getSynonym() {
		return synonym;
	}
	public void setSynonym(String synonym) {
		this.synonym = synonym;
	}
	public boolean isRegex() {
		return isRegex;
	}
	public void setRegex(boolean isRegex) {
		this.isRegex = isRegex;
	}
	public boolean isRespectEndings() {
		return respectEndings;
	}
	public void setRespectEndings(boolean respectEndings) {
		this.respectEndings = respectEndings;
	}
	public boolean isUseStemming() {
		return useStemming;
	}
	public void setUseStemming(boolean useStemming) {
		this.useStemming = useStemming;
	}
	public boolean isUnit() {
		return isUnit;
	}
	public void setUnit(boolean isUnit) {
		this.isUnit = isUnit;
	}
	/**
	 * Returns a set, so duplicates collapse. The quoted literal is always added; regex, endings
	 * and stemming add unquoted patterns, endings appending e, er, es, en, em or s, and stemming
	 * matching any word starting with the German stem. Unless case-sensitive, the text with its
	 * first letter's case swapped is added without boundaries, e.g. "nicht" adds "Nicht". The
	 * synonym must be non-null, and non-empty when not case-sensitive.
	 */
	public Collection<? extends String> getVariationsAsList() {
		Set<String> regexes = new HashSet<>();
		regexes.add("\\b"+Pattern.quote(synonym)+"\\b");
		if(isRegex)
			regexes.add("\\b"+synonym+"\\b");
		if(respectEndings){
			regexes.add("\\b"+synonym+"e"+"\\b");
			regexes.add("\\b"+synonym+"er"+"\\b");
			regexes.add("\\b"+synonym+"es"+"\\b");
			regexes.add("\\b"+synonym+"en"+"\\b");
			regexes.add("\\b"+synonym+"em"+"\\b");
			regexes.add("\\b"+synonym+"s"+"\\b");
		}
		if(useStemming){
			GermanStemmer gs = new GermanStemmer();
			gs.setCurrent(synonym);
			gs.stem();
			regexes.add("\\b"+ gs.getCurrent() +"\\w*\\b");
		}
		if(!isCaseSensitive){
			Character firstChar = synonym.charAt(0);
			if(Character.isLowerCase(firstChar)){
				Character uc = Character.toUpperCase(firstChar);
				String modified= uc.toString()+synonym.substring(1);
				regexes.add(modified);
			}
			
			firstChar = synonym.charAt(0);
			if(Character.isUpperCase(firstChar)){
				Character lc = Character.toLowerCase(firstChar);
				String modified= lc.toString()+synonym.substring(1);
				regexes.add(modified);
			}	
		}
		return regexes;
	}
	/**
	 * Joins set flags with a bar and trims a trailing one; e.g. regex plus unit gives
	 * "REGEX|UNIT".
	 */
	public String getCategoriesAsString() {
		String category = "";
		if(isRegex)
			category += "REGEX|";
		if(respectEndings)
			category += "ENDINGS|";
		if(useStemming)
			category += "STEMMING|";
		if(isUnit)
			category += "UNIT|";
		if(isLexikon)
			category += "LEXIKON|";
		if(isCaseSensitive)
			category += "CASE_SENSITIVE";
		if(category.endsWith("|"))
			category=category.substring(0,category.length()-1);
		return category;
	}
	/**
	 * Equality and hash use the synonym text only, so variations differing just in flags are equal
	 * for List.remove in Concept and LexikonEntry.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((synonym == null) ? 0 : synonym.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Variation other = (Variation) obj;
		if (synonym == null) {
			if (other.synonym != null)
				return false;
		} else if (!synonym.equals(other.synonym))
			return false;
		return true;
	}
	public boolean isLexikon() {
		return isLexikon;
	}
	public void setLexikon(boolean isLexikon) {
		this.isLexikon = isLexikon;
	}
	public String getEntry() {
		return entry;
	}
	public void setEntry(String entry) {
		this.entry = entry;
	}
	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}
	public void setCaseSensitive(boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}
}
