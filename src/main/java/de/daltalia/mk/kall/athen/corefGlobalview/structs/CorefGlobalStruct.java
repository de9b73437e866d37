package de.daltalia.mk.kall.athen.corefGlobalview.structs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;

/**
 * One person of the document: the mentions (named entities) of one coreference chain, i.e. with
 * the same ID, in document order. A mention's type feature tells a true name ("Name"), an
 * appellative ("App") or a pronoun ("Pron"); a mention whose core feature is "true" is a core
 * name.
 */
public class CorefGlobalStruct {

	private final List<AnnotationFS> annos;
	private final Feature gender;
	private final Feature numerus;
	private final Feature core;
	private final Feature neType;

	public CorefGlobalStruct(List<AnnotationFS> annos, Feature gender, Feature numerus, Feature core,
			Feature neType) {
		this.annos = annos;
		this.gender = gender;
		this.numerus = numerus;
		this.core = core;
		this.neType = neType;
	}

	private static String value(AnnotationFS anno, Feature f) {
		return f == null ? null : anno.getFeatureValueAsString(f);
	}

	private List<AnnotationFS> withValue(Feature f, String v) {
		List<AnnotationFS> l = new ArrayList<>();
		for (AnnotationFS a : annos)
			if (v.equals(value(a, f)))
				l.add(a);
		return l;
	}

	/** @return the first value of the feature among the mentions, or null */
	private String first(Feature f) {
		for (AnnotationFS a : annos)
			if (value(a, f) != null)
				return value(a, f);
		return null;
	}

	/** @return the most frequent text of the mentions, or "" */
	private static String mostFrequentText(List<AnnotationFS> mentions) {
		Map<String, Integer> counts = new TreeMap<>();
		for (AnnotationFS a : mentions)
			counts.merge(a.getCoveredText(), 1, Integer::sum);
		String best = "";
		int max = 0;
		for (Map.Entry<String, Integer> e : counts.entrySet())
			if (e.getValue() > max) {
				best = e.getKey();
				max = e.getValue();
			}
		return best;
	}

	public List<AnnotationFS> getAnnos() {
		return annos;
	}

	public List<AnnotationFS> getCores() {
		return withValue(core, "true");
	}

	public List<AnnotationFS> getTrueNames() {
		return withValue(neType, "Name");
	}

	public List<AnnotationFS> getAppellatives() {
		return withValue(neType, "App");
	}

	public List<AnnotationFS> getPronouns() {
		return withValue(neType, "Pron");
	}

	public String getGender() {
		return first(gender);
	}

	public String getNumerus() {
		return first(numerus);
	}

	public int getNrTrueName() {
		return getTrueNames().size();
	}

	public int getNrAppelatives() {
		return getAppellatives().size();
	}

	public int getNrPron() {
		return getPronouns().size();
	}

	/** @return the most frequent true name of the mentions (the name the text uses) */
	public String getSystemName() {
		return mostFrequentText(getTrueNames());
	}

	/** @return all texts of the mentions */
	public String getSynonyme() {
		LinkedHashSet<String> texts = new LinkedHashSet<>();
		for (AnnotationFS a : annos)
			texts.add(a.getCoveredText());
		return String.join(", ", texts);
	}

	/** @return the most frequent appellative of the mentions */
	public String getAppelative() {
		return mostFrequentText(getAppellatives());
	}

	/** @return the first value of an "Age" feature of the mentions, or "" if their type has none */
	public String getAge() {
		Feature age = annos.get(0).getType().getFeatureByBaseName("Age");
		String v = first(age);
		return v == null ? "" : v;
	}
}
