/*
 * Converts XTL terminology XML with XTLOntology into OWL and checks the classes, annotations and
 * subclass links that result. The first test saves the ontology with OWLUtil and loads it back, so
 * its checks run on what survives a round trip through a file. The second test checks one
 * placement rule on an ontology kept in memory, and the third expects saving to fail when the
 * target path cannot be created. The values helper gathers the literal values of one annotation
 * key, sorted, so assertions do not depend on annotation order.
 */
package de.daltalia.mk.kall.ie.terminology.xtlConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

/** An XTL terminology converted, saved as OWL and read back (what XTLToOWLConverter.main does). */
public class XTLOntologyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two top concepts and one dictionary: concept 1 has a regExp variant and a bool child,
	 * concept 2. Concept 3 is a num concept with templateReference "Wert_cm" and with one std and
	 * one dict variant. Dictionary "Seite" has two std entries.
	 */
	static final String XTL = "<Terminology id=\"0\"><Concepts>"
			+ "<Concept id=\"1\" displayName=\"Schmerz\" type=\"choice\" name=\"Schmerz\" templateReferences=\"\">"
			+ "<Variants><Variant name=\"SchmerzYY\" type=\"regExp\"/></Variants>"
			+ "<Children><Concept id=\"2\" displayName=\"stark\" type=\"bool\" name=\"stark\">"
			+ "<Variants><Variant name=\"stark\" type=\"std\"/></Variants></Concept></Children></Concept>"
			+ "<Concept id=\"3\" displayName=\"Größe\" type=\"num\" name=\"Groesse\" templateReferences=\"Wert_cm\">"
			+ "<Variants><Variant name=\"XX\" type=\"std\"/><Variant name=\"Seite\" type=\"dict\"/></Variants></Concept>"
			+ "</Concepts><Dictionaries><Dictionary><name>Seite</name><Entries>"
			+ "<Variant name=\"links\" type=\"std\"/><Variant name=\"rechts\" type=\"std\"/></Entries></Dictionary>"
			+ "</Dictionaries></Terminology>";

	@Test
	public void conceptsAndDictionariesBecomeAnnotatedClassesOfTheTerminology() throws Exception {
		File xtl = folder.newFile("terminology.xtl");
		// The bytes are written as UTF-8 so that the display name "Größe" is read back unchanged.
		Files.write(xtl.toPath(), XTL.getBytes(StandardCharsets.UTF_8));
		File owl = new File(folder.getRoot(), "echo.owl");
		OWLUtil.saveOntologyToFile(owl.getPath(), new XTLOntology(xtl).asOWLOntology());
		OWLOntology ont = OWLUtil.loadOntologyFromFile(owl);

		// Concept classes are looked up as "_" plus the XTL id, and the dictionary class as
		// "Dict_" plus its name.
		OWLClass pain = OWLUtil.getClassForName("_1", ont);
		OWLClass strong = OWLUtil.getClassForName("_2", ont);
		OWLClass size = OWLUtil.getClassForName("_3", ont);
		OWLClass side = OWLUtil.getClassForName("Dict_Seite", ont);
		assertEquals("Größe", OWLUtil.getDisplayName(size, ont));
		// The num concept is expected to carry node type "number", unit "cm" from its template
		// reference, a DICTIONARY link to its dict variant, and a number regex from its std
		// variant.
		assertEquals(List.of("number"), values("MEDIE_NODE_TYPE", size, ont));
		assertEquals(List.of("cm"), values("UNIT", size, ont));
		assertEquals(List.of("Dict_Seite"), values("DICTIONARY", size, ont));
		assertEquals(List.of("[0-9]+([.,][0-9]+)?"), values("Regex", size, ont));
		// The regExp variant "SchmerzYY" is expected to come out as one regex with a group of
		// endings.
		assertEquals(List.of("Schmerz(es|e|er|en|em)"), values("Regex", pain, ont));
		assertEquals(List.of("choice"), values("MEDIE_NODE_TYPE", pain, ont));
		// A bool concept becomes "BOOLEAN", while choice stays "choice".
		assertEquals(List.of("BOOLEAN"), values("MEDIE_NODE_TYPE", strong, ont));
		assertTrue(OWLUtil.isSubClassOf(strong, pain, ont));
		// Top concepts are expected under the class "Echo-Ontology", and dictionaries under
		// "Dictionaries".
		assertTrue(OWLUtil.isSubClassOf(pain, OWLUtil.getClassForName("Echo-Ontology", ont), ont));
		assertTrue(OWLUtil.isMedicalDictionaryClass(side, ont));
		assertTrue(OWLUtil.isSubClassOf(side, OWLUtil.getClassForName("Dictionaries", ont), ont));
		// Dictionary entries become the Regex annotations of the dictionary class, compared after
		// sorting.
		assertEquals(List.of("links", "rechts"), values("Regex", side, ont));
	}

	@Test
	public void aConceptUnderADroppedQualifierConceptIsPlacedUnderTheNextConceptAbove() throws Exception {
		// "normal" is dropped as a qualifier word; the Terminology element has no id
		String xtl = "<Terminology>\n <Concepts>\n"
				+ "  <Concept id=\"1\" displayName=\"Herz\" type=\"structure\" name=\"Herz\" templateReferences=\"\">\n"
				+ "   <Children>\n    <Concept id=\"2\" displayName=\"normal\" type=\"bool\" name=\"normal\" templateReferences=\"\">\n"
				+ "     <Children>\n      <Concept id=\"3\" displayName=\"Klappe\" type=\"bool\" name=\"Klappe\" templateReferences=\"\"/>\n"
				+ "     </Children>\n    </Concept>\n   </Children>\n  </Concept>\n"
				+ " </Concepts>\n</Terminology>\n";
		File file = folder.newFile("qualifier.xtl");
		Files.write(file.toPath(), xtl.getBytes(StandardCharsets.UTF_8));
		// This XML carries newlines and indentation between elements, unlike the XTL constant, and
		// its ontology is never saved.
		OWLOntology ont = new XTLOntology(file).asOWLOntology();

		// Concept 3 is nested under concept 2, which sits under concept 1; it is expected to
		// become a subclass of concept 1.
		assertTrue(OWLUtil.isSubClassOf(OWLUtil.getClassForName("_3", ont), OWLUtil.getClassForName("_1", ont), ont));
	}

	private static List<String> values(String key, OWLClass c, OWLOntology ont) {
		// Every value of the key is cast to OWLLiteral, so a non-literal annotation value would
		// throw ClassCastException.
		return OWLUtil.getAllAnnotationsOfType(key, c, ont).stream().map(a -> ((OWLLiteral) a.getValue()).getLiteral())
				.sorted().collect(Collectors.toList());
	}

	/** a file that cannot be written: its folder is a plain file */
	@Test(expected = OWLOntologyStorageException.class)
	public void savingWhereNoFileCanBeWrittenFails() throws Exception {
		File xtl = folder.newFile("terminology.xtl");
		Files.write(xtl.toPath(), XTL.getBytes(StandardCharsets.UTF_8));
		// The converted ontology is the same as in the first test, so only the target path
		// differs, and the expected exception must come from the save.
		OWLUtil.saveOntologyToFile(new File(xtl, "echo.owl").getPath(), new XTLOntology(xtl).asOWLOntology());
	}
}
