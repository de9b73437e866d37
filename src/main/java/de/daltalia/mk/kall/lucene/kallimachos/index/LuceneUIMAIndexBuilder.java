/*
 * Builds an on-disk Lucene index from a folder of XMI-serialized CAS files, then runs one fixed
 * phrase query and prints the stored sentence text of each hit. main opens the index folder and
 * calls buildIndex only when a second argument is given, then searches. buildIndex refills a
 * single CAS from each file and writes one document per sentence. Before adding each document it
 * points the writer's analyzer at that CAS and sentence, so the indexed terms come from
 * annotations rather than from splitting the stored text.
 */
package de.daltalia.mk.kall.lucene.kallimachos.index;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.xml.sax.SAXException;

public class LuceneUIMAIndexBuilder {
	
	public static void main(String[] args) throws Exception {
		Analyzer analyzer = new CustomUIMAAnalyzer();
		// Arguments: [index folder [folder of XMI files, indexed before the query runs]]
		Directory index = FSDirectory.open(Paths.get(args.length > 0 ? args[0] : "\\\\fileserver.example\\scratch\\kallimachos\\kalimachos Doks\\Romane_Alle_Preprocessed\\index2.lucene"));

		if (args.length > 1)
			buildIndex(index, new IndexWriterConfig(analyzer), new File(args[1]));
		
		// The terms take the forms the tokenizer emits: a lemma term "Lemma=sagen", covered text
		// "ihr", and a POS tag term "POS=NE".
		String query = "Lemma=sagen ihr POS=NE";

		// Slop 0 needs the terms at consecutive positions. Since all terms of one token share a
		// position, this matches three tokens in a row whose first has lemma sagen, second has
		// text ihr and third has tag NE.
		PhraseQuery phraseQuery = new PhraseQuery(0, "Text", query.split(" "));
		
		// A very large limit, so in practice every match is returned.
		int hitsPerPage = 10000000;
		IndexReader reader = DirectoryReader.open(index);
		IndexSearcher searcher = new IndexSearcher(reader);
		TopDocs docs = searcher.search(phraseQuery, hitsPerPage);
		ScoreDoc[] hits = docs.scoreDocs;

		System.out.println("Found " + hits.length + " hits.");
		for (int i = 0; i < hits.length; ++i) {
			int docId = hits[i].doc;
			Document d = searcher.doc(docId);
			System.out.println((i + 1) + ". " + "\t" + d.get("Text"));
		}
	}

	private static void buildIndex(Directory index, IndexWriterConfig config, File xmiFolder)
			throws IOException, SAXException {
		IndexWriter w = new IndexWriter(index, config);
		try {
		CAS cas = Util_impl.createCas();
		for (File file : xmiFolder.listFiles()) {
			System.out.println(file);
			// The same CAS instance is reset and filled from each file in turn.
			cas.reset();
			try (FileInputStream in = new FileInputStream(file)) {
				XmiCasDeserializer.deserialize(in, cas);
			}
			// This cast holds only because main built the writer config with a CustomUIMAAnalyzer.
			CustomUIMAAnalyzer analyzer = (CustomUIMAAnalyzer)w.getAnalyzer();
			analyzer.setCas(cas);
			Util_impl util = new Util_impl(cas);
			// one Lucene document per sentence
			for (AnnotationFS sent : cas.getAnnotationIndex(util.getSentenceType())) {
				Document doc = new Document();
				// This must run before addDocument, which tokenizes the field through the
				// analyzer's tokenizer, and that tokenizer reads this sentence.
				analyzer.setSentence(sent);
				doc.add(new TextField("Text", sent.getCoveredText(),
						Field.Store.YES));
				w.addDocument(doc);
			}
		}
		} finally {
			// Closing in finally commits what was added, even if a file fails to deserialize.
			w.close();
		}
	}
	
}
