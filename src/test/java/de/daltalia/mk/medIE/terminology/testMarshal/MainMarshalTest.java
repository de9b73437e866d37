/*
 * Starts MainMarshal in a child JVM, with this test's class path and a temporary folder as its
 * working directory. The test then checks what the child printed and uses JAXB to unmarshal the
 * terminology it wrote to term/terminology.xml.
 */
package de.daltalia.mk.medIE.terminology.testMarshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.medIE.terminology.Concept;
import de.daltalia.mk.medIE.terminology.MedicalTerminology;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainMarshalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs main as a user does, in a fresh working directory, and reads term/terminology.xml back. */
	@Test
	public void mainWritesTerminologyThatReadsBack() throws Exception {
		File dir = tmp.getRoot();
		// Taking the java binary under java.home runs the child on the same runtime as the test.
		// Merging stderr into the output lets any failure of the child show in the assertion
		// message.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), MainMarshal.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe
		// while the test waits for it to exit.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, p.waitFor());
		assertEquals("Brust", output.trim());

		MedicalTerminology term = JAXB.unmarshal(new File(dir, "term/terminology.xml"), MedicalTerminology.class);
		assertEquals("Echo", term.getName());
		// The root's properties written by main come back, so the marshalled XML carries
		// properties as well as the tree.
		assertEquals("Wurzel", term.getRoot().getProperty("Synonym"));
		assertEquals(5, term.getRoot().getProperty("DATE"));
		List<Concept> children = term.getRoot().getChildren();
		assertEquals(3, children.size());
		// There are three children, all named Brust, with ids 1 to 3 in list order.
		for (int i = 0; i < 3; i++) {
			assertEquals("Brust", children.get(i).getName());
			assertEquals(i + 1, children.get(i).getId());
		}
		assertEquals("nicht", term.getLexikon().getEntries().get(0).getVariations().get(0).getSynonym());
		assertTrue(term.getLexikon().getEntries().get(0).getVariations().get(0).isLexikon());
	}
}
