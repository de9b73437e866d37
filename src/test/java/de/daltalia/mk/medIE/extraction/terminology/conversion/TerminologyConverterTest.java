/*
 * Converts small terminology sources written into a JUnit temporary folder and inspects the
 * concept trees that TerminologyConverter builds from them. The XTL test nests concepts with std
 * and regExp variants under a structure concept. The CSV tests give rows of a term, an optional
 * parent term and a wildcard pattern. Each test then runs the concepts' synonym regexes over
 * sample phrases through found, so the checks cover both the tree shape and what the generated
 * patterns actually match.
 */
package de.daltalia.mk.medIE.extraction.terminology.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.medIE.terminology.Concept;
import de.daltalia.mk.medIE.terminology.ENodeType;
import de.daltalia.mk.medIE.terminology.MedicalTerminology;
import de.daltalia.mk.medIE.terminology.Variation;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TerminologyConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * True when any synonym regex of the concept occurs somewhere in text. find is used rather
	 * than matches, so a pattern only has to hit part of the phrase, as Bruch does inside Bruches.
	 */
	private static boolean found(Concept c, String text) {
		return c.getSynonymsAsRegex().stream().anyMatch(r -> Pattern.compile(r).matcher(text).find());
	}

	/**
	 * Gives the raw synonym strings of the concept's variations as a set, so the assertions ignore
	 * their order.
	 */
	private static Set<String> synonyms(Concept c) {
		return c.getSynonyms().stream().map(Variation::getSynonym).collect(Collectors.toSet());
	}

	@Test
	public void convertsXTL() throws Exception {
		File xtl = tmp.newFile("echo.xtl");
		// Written as UTF-8 so that the umlaut in Größe reaches the converter intact.
		Files.write(xtl.toPath(), ("<Terminology id=\"0\"><Concepts>"
				+ "<Concept id=\"1\" displayName=\"Herz\" type=\"structure\"><Children>"
				+ " <Concept id=\"2\" displayName=\"Hernie\" type=\"choice\"><Variants>"
				+ "  <Variant name=\"BruchYY\" type=\"std\"/><Variant name=\"Hernie\\w*\" type=\"regExp\"/></Variants></Concept>"
				+ " <Concept id=\"3\" displayName=\"Größe\" type=\"numeric\"><Variants>"
				+ "  <Variant name=\"XX cm\" type=\"regExp\"/></Variants><Children>"
				+ "  <Concept id=\"4\" displayName=\"Wert (cm)\" type=\"numeric\"/></Children></Concept>"
				+ "</Children></Concept></Concepts></Terminology>").getBytes("UTF-8"));

		MedicalTerminology term = TerminologyConverter.convertXTLToMedTerm(xtl);
		// The terminology takes the source file's name, extension included.
		assertEquals("echo.xtl", term.getName());
		Concept herz = term.getRoot().getChildren().get(0);
		assertEquals(1, term.getRoot().getChildren().size());
		// A structure concept also reports itself as an attribute.
		assertTrue(herz.isStructure() && herz.isAttribute());
		List<Concept> children = herz.getChildren();
		assertEquals(2, children.size());

		Concept hernie = children.get(0);
		assertEquals("Hernie", hernie.getName());
		assertEquals(ENodeType.CHOICE, hernie.getNodeType());
		// The std variant BruchYY comes back as the synonym Bruch, while the regExp variant is
		// kept exactly as written.
		assertEquals(new HashSet<>(List.of("Bruch", "Hernie\\w*")), synonyms(hernie));
		assertTrue(found(hernie, "Bruches rechts"));
		assertTrue(found(hernie, "Hernien beidseits"));
		assertFalse(found(hernie, "Herz"));

		Concept groesse = children.get(1);
		assertEquals("Größe", groesse.getName());
		// The numeric concept with the variant XX cm turns into a UNIT node whose unit is cm, and
		// its numeric child Wert (cm) is not kept as a child.
		assertEquals(ENodeType.UNIT, groesse.getNodeType());
		assertEquals(List.of("cm"), groesse.getUnits());
		assertTrue(groesse.getChildren().isEmpty());
		// The generated pattern finds the number 2,5 with a decimal comma before cm, but not the
		// same number before mm.
		assertTrue(found(groesse, "etwa 2,5 cm"));
		assertFalse(found(groesse, "etwa 2,5 mm"));
	}

	@Test
	public void convertsCSV() throws Exception {
		File csv = tmp.newFile("hernien.csv");
		// Encoded as ISO-8859-1. The header names three columns, and the first row leaves the
		// parent column empty.
		Files.write(csv.toPath(), ("Begriff;Oberbegriff;Muster\n"
				+ "Leistenhernie;;*Hernie leiste*\n"
				+ "Nabelhernie;Hernie;Nabelbruch\n").getBytes(Charset.forName("ISO-8859-1")));

		MedicalTerminology term = TerminologyConverter.convertCSVToMedTerm(csv);
		Map<String, Concept> concepts = term.getRoot().getChildren().stream()
				.collect(Collectors.toMap(Concept::getName, Function.identity()));
		// The parent Hernie is named only in the Oberbegriff column, yet it becomes a concept of
		// its own beside the two terms, with all three directly under the root.
		assertEquals(Set.of("Leistenhernie", "Nabelhernie", "Hernie"), concepts.keySet());
		for (Concept c : concepts.values()) {
			assertEquals(ENodeType.CHOICE, c.getNodeType());
			assertTrue(c.isPureExistence() && c.isAttribute());
		}
		// The Muster of the Nabelhernie row ends up as the synonym of its parent concept Hernie.
		assertEquals(Set.of("Nabelbruch"), synonyms(concepts.get("Hernie")));
		// The pattern *Hernie leiste* yields one lower-case regex per word order. A leading *
		// becomes [^ ]*, a run of non-spaces before the word, a trailing * becomes [a-zäöü]*, and
		// the two words are joined by the lazy .*?.
		assertEquals(Set.of("[^ ]*hernie.*?leiste[a-zäöü]*", "leiste[a-zäöü]*.*?[^ ]*hernie"),
				synonyms(concepts.get("Leistenhernie")));
		Concept leiste = concepts.get("Leistenhernie");
		// Narbenhernie, leistennah matches the first word order and leistenseitige Narbenhernie
		// the second, while Nabelhernie has hernie but no leiste.
		assertTrue(found(leiste, "Narbenhernie, leistennah"));
		assertTrue(found(leiste, "leistenseitige Narbenhernie"));
		assertFalse(found(leiste, "Nabelhernie"));
	}

	/** A lone "*" stands for any word and does not abort the conversion. */
	@Test
	public void convertsCSVWithLoneAsterisk() throws Exception {
		File csv = tmp.newFile("narben.csv");
		Files.write(csv.toPath(), "Begriff;Muster\nNarbenbruch;Narbe *\n".getBytes(Charset.forName("ISO-8859-1")));

		Concept narbe = TerminologyConverter.convertCSVToMedTerm(csv).getRoot().getChildren().get(0);
		assertEquals("Narbenbruch", narbe.getName());
		assertTrue(found(narbe, "Narbe links"));
		assertFalse(found(narbe, "Nabel links"));
	}
}
