/*
 * Builds a small terminology and a four-sentence document that the other test classes reuse, then
 * runs SimpleIEAlgorithm over them and checks the system relations and entities it writes into the
 * CAS. Every class sits under the root "test" through clazz, which attaches a Regex annotation;
 * attribute additionally marks the class as an attribute and stores its node type. document() sets
 * the text and adds one Segment annotation per sentence to the CAS the extraction reads.
 */
package de.daltalia.dw.ie.algorithm;

import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.junit.Test;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

/** The extraction of a small terminology from a short text. */
public class SimpleIEAlgorithmTest {

	/**
	 * The first "Fieber" is plain and the last is preceded by "Kein", which the Negation regex
	 * matches.
	 */
	static final String TEXT = "Fieber seit gestern. Temperatur 38,5 °C. Schmerzen stark. Kein Fieber.";

	/** Fieber (BOOLEAN, respects negation), Temperatur (number in °C), Schmerz (choice with value stark), negation "Kein". */
	public static OWLOntology terminology() {
		OWLOntology ont = OWLUtil.createMedOntology("http://www.semanticweb.org/daltalia/athen/medOntologies/test");
		OWLClass root = OWLUtil.getClassForName("test", ont);
		OWLClass fever = attribute(ont, root, "Fieber", "BOOLEAN", "Fieber");
		annotate(ont, fever, OWLUtil.MED_IE_RESPECT_NEGATION, "true");
		annotate(ont, attribute(ont, root, "Temperatur", "number", "Temperatur"), "UNIT", "°C");
		OWLClass pain = attribute(ont, root, "Schmerz", "choice", "Schmerzen");
		OWLClass strong = clazz(ont, pain, "stark", "stark");
		annotate(ont, strong, OWLUtil.MED_IE_NODE_CATEGORY, "choice");
		annotate(ont, clazz(ont, root, "Negation", "[Kk]ein"), OWLUtil.MED_IE_NODE_TYPE, OWLUtil.MODALITY);
		return ont;
	}

	static OWLClass attribute(OWLOntology ont, OWLClass parent, String name, String type, String regex) {
		// clazz has already placed the class under its parent with its Regex, so attribute only
		// adds the attribute marker and the node type.
		OWLClass c = clazz(ont, parent, name, regex);
		OWLUtil.changeToAttribut(c, ont);
		annotate(ont, c, OWLUtil.MED_IE_NODE_TYPE, type);
		return c;
	}

	static OWLClass clazz(OWLOntology ont, OWLClass parent, String name, String regex) {
		OWLClass c = OWLUtil.createNewClass(ont, name);
		OWLUtil.addEntityToOntology(c, ont);
		OWLUtil.assignAsSubclass(parent, c, ont);
		annotate(ont, c, "Regex", regex);
		return c;
	}

	static void annotate(OWLOntology ont, OWLClass c, String key, String value) {
		OWLUtil.addAnnotationToEntity(OWLUtil.createAnnotation(key, value, ont), c, ont);
	}

	/** The document with one segment per sentence. */
	public static CAS document() {
		CAS cas = Util_impl.createCas();
		cas.setDocumentText(TEXT);
		int begin = 0;
		// The lookbehind splits only at a space after a period, so each sentence keeps its period.
		// For example, "Fieber seit gestern." is 20 characters and gives a segment 0..20. The next
		// search starts from 0 and finds "Temperatur 38,5 °C." at 21.
		for (String sentence : TEXT.split("(?<=\\.) ")) {
			begin = TEXT.indexOf(sentence, begin);
			cas.addFsToIndexes(cas.createAnnotation(cas.getTypeSystem().getType("de.daltalia.dw.segmentation.Segment"),
					begin, begin + sentence.length()));
		}
		return cas;
	}

	@Test
	public void writesEntitiesAndRelationsOfTheTerminology() {
		CAS cas = document();
		new SimpleIEAlgorithm().extract(cas, terminology());
		Util_impl util = new Util_impl(cas);

		List<String> relations = new ArrayList<>();
		// The annotation index orders relations by begin offset, so the expected list follows the
		// sentence order.
		for (AnnotationFS rel : cas.getAnnotationIndex(util.getIERelationSystemType())) {
			AnnotationFS from = (AnnotationFS) rel.getFeatureValue(util.getIERelationSystemEntityFromFeature());
			AnnotationFS to = (AnnotationFS) rel.getFeatureValue(util.getIERelationSystemEntityToFeature());
			// Label, covered text and the covered texts of From and To go into one string, so a
			// single comparison checks all four.
			relations.add(rel.getFeatureValueAsString(util.getIERelationSystemLabelFeature()) + ": " + rel.getCoveredText()
					+ " (" + from.getCoveredText() + " -> " + to.getCoveredText() + ")");
		}
		// the negated "Fieber" gives nothing; a boolean relates its entity to itself
		assertEquals(List.of("Fieber: Fieber (Fieber -> Fieber)", "Temperatur: Temperatur 38,5 °C (Temperatur -> 38,5 °C)",
				"Schmerz: Schmerzen stark (Schmerzen -> stark)"), relations);

		List<String> entities = new ArrayList<>();
		for (AnnotationFS e : cas.getAnnotationIndex(util.getIEEntitySystemType()))
			entities.add(e.getCoveredText() + "=" + e.getFeatureValueAsString(util.getIEEntitySystemCategoryFeature()) + "/"
					+ e.getFeatureValueAsString(util.getIEEntitySystemType().getFeatureByBaseName("owlid")));
		// The number "38,5 °C" is an entity of its own with the category of its attribute,
		// Temperatur; the choice value "stark" has its own class as category.
		assertEquals(List.of("Fieber=Fieber/Fieber", "Temperatur=Temperatur/Temperatur", "38,5 °C=Temperatur/Temperatur",
				"Schmerzen=Schmerz/Schmerz", "stark=stark/stark"), entities);
	}
}
