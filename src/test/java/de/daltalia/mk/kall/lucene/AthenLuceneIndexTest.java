/*
 * Creates an AthenLuceneIndex in a temporary folder from a configuration over POS and named-entity
 * annotations split into sentences. The tests check the configuration file it writes and the
 * answers to queries after documents are added. Both tests reload the index against the type
 * system of a newly created CAS, so the checks cover what the stored files carry. assertHits turns
 * each result into "file name:highlighted words" and compares sorted lists.
 */
package de.daltalia.mk.kall.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AthenLuceneIndexTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Index over POS (tag, lemma) and NamedEntity, split into sentences, as the wizard creates it. */
	static IndexTypeConfiguration config(Util_impl util) {
		Map<Type, List<Feature>> types = new HashMap<>();
		types.put(util.getPOSType(), new ArrayList<>(Arrays.asList(util.getPOSTagFeature(), util.getLemmaFeature())));
		// Named entities are indexed with an empty feature list, so they are written as a bare
		// type name.
		types.put(util.getNamedEntityType(), new ArrayList<>());
		// The last argument comes back from getDocumentPartType after loading.
		return new IndexTypeConfiguration(types, util.getPOSType(), util.getSentenceType());
	}

	@Test
	public void createIndexWritesTypesCfgThatLoadsBack() throws Exception {
		Util_impl util = new Util_impl(Util_impl.createCas());
		File dir = new File(tmp.getRoot(), "index");
		AthenLuceneIndex.createIndex(dir, config(util));

		// Expected layout: line one is the POS type name, line two the sentence type name, and
		// then one line per type with its feature names separated by tabs. The type lines are
		// checked with contains because the HashMap gives them no fixed order.
		List<String> lines = Files.readAllLines(new File(dir, IndexTypeConfiguration.DEFAULTFILENAME).toPath());
		assertEquals(util.getPOSType().getName(), lines.get(0));
		assertEquals(util.getSentenceType().getName(), lines.get(1));
		assertTrue(lines.contains(util.getPOSType().getName() + "\t" + util.getPOSTagFeature().getName() + "\t"
				+ util.getLemmaFeature().getName()));
		assertTrue(lines.contains(util.getNamedEntityType().getName()));

		// loaded against the type system of another CAS of the application
		TypeSystem ts = Util_impl.createCas().getTypeSystem();
		IndexTypeConfiguration loaded = AthenLuceneIndex.loadIndex(dir, ts).getConfiguration();
		assertEquals(util.getSentenceType().getName(), loaded.getDocumentPartType().getName());
		// Size 2 shows that both the tag and the lemma feature resolved against the other type
		// system.
		assertEquals(2, loaded.getTypesAndFeatures().get(ts.getType(util.getPOSType().getName())).size());
	}

	@Test
	public void addedDocumentsAnswerTextFeatureAndTypeQueries() throws Exception {
		Util_impl util = new Util_impl(Util_impl.createCas());
		File docs = tmp.newFolder("docs");
		LuceneTestDocuments.write(docs);
		File dir = new File(tmp.getRoot(), "index");
		AthenLuceneIndex.createIndex(dir, config(util)).addDocuments(docs);
		// a fresh load, as the window does with "Load Index"
		AthenLuceneIndex index = AthenLuceneIndex.loadIndex(dir, Util_impl.createCas().getTypeSystem());

		// A plain word matches text, "Feature=value" uses the feature's short name, and a bare
		// type short name matches annotations of that type.
		assertHits(index.query("Hund"), "doc1.xmi:Hund");
		assertHits(index.query(util.getPOSTagFeature().getShortName() + "=NE"), "doc1.xmi:Maria", "doc2.xmi:Anna");
		assertHits(index.query(util.getNamedEntityType().getShortName()), "doc1.xmi:Maria", "doc2.xmi:Anna");
		// AND combines the clauses: "regnen" is the lemma of "regnet" in doc2, so the highlighted
		// words of the hit are "Es regnet".
		assertHits(index.query(util.getLemmaFeature().getShortName() + "=regnen AND Es"), "doc2.xmi:Es regnet");
	}

	/** Each hit as "file name:highlighted words", compared without order. */
	static void assertHits(List<AthenLuceneResult> results, String... expected) {
		List<String> hits = new ArrayList<>();
		// Text "x <b>Es</b> <b>regnet</b>. " loses "x <b>" and "</b>. " to the replaceAll, leaving
		// "Es</b> <b>regnet", which the split turns into "Es" and "regnet", joined as "Es regnet".
		results.forEach(r -> hits.add(new File(r.getPath()).getName() + ":"
				+ String.join(" ", r.getText().replaceAll("^.*?<b>|</b>[^<]*$", "").split("</b>[^<]*<b>"))));
		// Natural order makes the result order irrelevant, so the expected hits must be passed
		// already sorted.
		hits.sort(null);
		assertEquals(Arrays.asList(expected), hits);
	}
}
