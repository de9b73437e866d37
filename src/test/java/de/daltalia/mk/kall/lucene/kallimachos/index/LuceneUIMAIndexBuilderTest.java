/*
 * Runs LuceneUIMAIndexBuilder.main with an index folder and a document folder while capturing
 * System.out. It then checks the printed hit count and hit line, ignoring lines that end in
 * ".xmi".
 */
package de.daltalia.mk.kall.lucene.kallimachos.index;

import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.lucene.LuceneTestDocuments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneUIMAIndexBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Builds the index from local folders and runs the phrase "Lemma=sagen ihr POS=NE", whose NE ends its sentence. */
	@Test
	public void mainBuildsLocalIndexAndFindsPhrase() throws Exception {
		File docs = tmp.newFolder("docs");
		LuceneTestDocuments.write(docs);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The same UTF-8 charset is used to write the output and to decode it below.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			LuceneUIMAIndexBuilder.main(new String[] { new File(tmp.getRoot(), "index").getPath(), docs.getPath() });
		} finally {
			// Restoring in finally keeps later output on the console even if main throws.
			System.setOut(old);
		}
		// \R matches any line break, so the split works with any platform line separator.
		List<String> lines = Arrays.stream(out.toString("UTF-8").split("\\R")).filter(l -> !l.endsWith(".xmi"))
				.collect(Collectors.toList());
		// The hit is the first sentence of doc1, its tokens joined by spaces without the ". " that
		// ends it.
		assertEquals(Arrays.asList("Found 1 hits.", "1. \tEr sagte ihr Maria"), lines);
	}
}
