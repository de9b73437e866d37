package de.daltalia.mk.kall.lucene;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.store.FSDirectory;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.xml.sax.SAXException;

public class AthenLuceneIndex {

	/**
	 * name of the full text field in the index
	 */
	public static final String FIELDNAME_TEXT = "Text";

	/**
	 * name of the path field in the index
	 */
	public static final String FIELDNAME_FILE = "File";

	/**
	 * default number of results, that this implementation of a lucene index
	 * returns
	 */
	public static int defaultNumberOfResults = 1000;

	private File directory;
	private IndexTypeConfiguration config;
	private CAS cas;

	/**
	 * Constructor, which hides the possibility to externally create an empty
	 * index
	 */
	private AthenLuceneIndex() {
		// There is one CAS per index object, and addDocument deserializes every file into this
		// same CAS.
		cas = ApplicationUtil.createCAS();
	}

	/**
	 * Returns the directory of where the index is located
	 * @return the directory of where the index is located
	 */
	public File getDirectory() {
		return directory;
	}

	/**
	 * Returns the {@link IndexTypeConfiguration} used to customize the indexing
	 * chain.
	 * @return the {@link IndexTypeConfiguration} used to customize the indexing chain.
	 */
	public IndexTypeConfiguration getConfiguration() {
		return config;
	}

	/**
	 * Takes a directory of documents, and adds all of them to the index. It
	 * assumes that documents with suffix *xmi need to be read and added.
	 * 
	 * @param directoryDocs
	 *            The directory that contains the documents to be added
	 * @throws IOException
	 */
	public void addDocuments(File directoryDocs) throws IOException {
		if (!directoryDocs.isDirectory()) {
			throw new IllegalArgumentException("The file object needs to be a directory!");
		}
		IndexWriter writer = openWriter();
		try {
		// This matches any file name ending in "xmi", with or without a dot before the suffix.
		for (File file : directoryDocs.listFiles(
				fo -> fo.isFile() && fo.getName().endsWith("xmi")
		)) {
			addDocument(writer, file);
		}
		} finally {
			closeWriter(writer);
		}
	}

	/**
	 * closes the index writer and the directory where it writes
	 * @param writer
	 * @throws IOException
	 */
	public void closeWriter(IndexWriter writer) throws IOException {
		// Closing the writer does not close the directory it was opened on, so the directory is
		// closed separately, after the writer.
		writer.close();
		writer.getDirectory().close();
	}

	/**
	 * Initializes the index writer, based on the configuration
	 * @return
	 * @throws IOException
	 */
	public IndexWriter openWriter() throws IOException {
		// Each call opens its own FSDirectory, which closeWriter releases.
		FSDirectory fsdir = FSDirectory.open(directory.toPath());
		AthenLuceneAnalyzer analyzer = new AthenLuceneAnalyzer(config);
		IndexWriterConfig iwCfg = new IndexWriterConfig(analyzer);
		// get an IndexWriter based on the given configuration
		return new IndexWriter(fsdir, iwCfg);
	}

	/**
	 * Adds a single document to the index by the given IndexWriter
	 * @param writer the IndexWriter
	 * @param file the file that contains the document to add
	 */
	public void addDocument(IndexWriter writer, File file) {
		// This only works with writers from openWriter, whose analyzer is an AthenLuceneAnalyzer.
		AthenLuceneAnalyzer analyzer = (AthenLuceneAnalyzer) writer.getAnalyzer();

		try (InputStream stream = new FileInputStream(file)) {
			cas.reset();
			XmiCasDeserializer.deserialize(stream, cas);
		} catch (IOException | SAXException e1) {
			// A file that cannot be read or parsed is skipped, and the other files are still
			// indexed.
			e1.printStackTrace();
			return;
		}

		// This must come before setDocumentPart, which looks up tokens through the CAS set here.
		analyzer.setCas(cas);

		// Each document part annotation becomes its own Lucene document, so one file can yield
		// several hits with the same path.
		for (AnnotationFS anno : cas.getAnnotationIndex(config.getDocumentPartType())) {
			Document doc = new Document();
			// The analyzer reads this part while the writer analyzes the text field, so it must be
			// set before addDocument.
			analyzer.setDocumentPart(anno);
			// Term vectors with positions and offsets are what FastVectorHighlighter needs in
			// query. The text is stored so query can read it back to size the fragment.
			FieldType type = new FieldType();
			type.setTokenized(true);
			type.setStoreTermVectors(true);
			type.setStoreTermVectorPositions(true);
			type.setStoreTermVectorOffsets(true);
			type.setStored(true);
			type.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
			// The string is stored for display, but the indexed terms come from the tokenizer. Its
			// offsets are relative to the part begin, so they match positions in this text.
			Field fieldText = new Field(AthenLuceneIndex.FIELDNAME_TEXT, anno.getCoveredText(), type);

			doc.add(fieldText);
			// Path
			doc.add(new StoredField(FIELDNAME_FILE,file.getAbsolutePath()));
			// A part that fails is logged, and the remaining parts of the file are still added.
			try {
				writer.addDocument(doc);

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Queries the index using a string conform to the WhitespaceAnalyzer and
	 * the lucene query parser grammar.
	 * the function uses the default maximal number of results. To change this either
	 * change the static field {@link #defaultNumberOfResults} or call the other query function.
	 * 
	 * @param queryText
	 *            query that is parsed through the queryparser
	 * @return a list of hits that the index provides
	 * @throws IOException
	 * @throws ParseException
	 */
	public ArrayList<AthenLuceneResult> query(String queryText) throws IOException, ParseException {
		return query(queryText, AthenLuceneIndex.defaultNumberOfResults);
	}

	/**
	 * Queries the index using a string conform to the WhitespaceAnalyzer and
	 * the lucene query parser grammar.
	 * 
	 * @param queryText
	 * @param maxResults
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	public ArrayList<AthenLuceneResult> query(String queryText, int maxResults) throws IOException, ParseException {
		FSDirectory fsdir = FSDirectory.open(directory.toPath());
	    DirectoryReader reader = DirectoryReader.open(fsdir);
	    try {
	    IndexSearcher searcher = new IndexSearcher(reader);
	    // WhitespaceAnalyzer splits only at whitespace and keeps case, so query terms must match
	    // emitted tokens exactly, e.g. name=Charles_Dickens or a type short name.
	    QueryParser parser = new QueryParser(AthenLuceneIndex.FIELDNAME_TEXT, new WhitespaceAnalyzer());
	    Query query = parser.parse(queryText);
	    TopDocs topDocs = searcher.search(query, maxResults);
	    ScoreDoc[] scoreDocs = topDocs.scoreDocs;
	    ArrayList<AthenLuceneResult> list = new ArrayList<AthenLuceneResult>();
	    FastVectorHighlighter fvh = new FastVectorHighlighter();
	    for (int i = 0; i < scoreDocs.length; i++) {
	    		ScoreDoc doc = scoreDocs[i];
	    		int idx = doc.doc;
	    		// The fragment size is the whole stored text, so the best fragment can span the
	    		// full part. The highlighter rejects sizes below 18, so a 5-character part is
	    		// raised to 18.
	    		int fragCharSize = searcher.doc(idx).getField(FIELDNAME_TEXT).stringValue().length();
	    		if (fragCharSize < 18)
	    			fragCharSize = 18;
	    		String text = fvh.getBestFragment(fvh.getFieldQuery(query), reader, idx, FIELDNAME_TEXT, fragCharSize);
			// When no fragment is found, the hit is kept with a placeholder text.
			if (text == null) {
				text = "It appears the FastVectorHighlighter does not find anything where the IndexSearcher did.";
			}
	    		String path = searcher.doc(idx).getField(FIELDNAME_FILE).stringValue();
	    		list.add(new AthenLuceneResult(path, text));
		}
	    return list;
	    } finally {
	    	reader.close();
	    	fsdir.close();
	    }
	}

	/**
	 * creates an index within the given directory, which is created if it
	 * does not exist yet.
	 * 
	 * @param directory
	 * @param config
	 * @return
	 * @throws IOException
	 */
	public static AthenLuceneIndex createIndex(File directory, IndexTypeConfiguration config) throws IOException {
		// mkdir creates only the last directory level. If a parent is missing it fails, and the
		// check below throws.
		if (!directory.exists()) {
			directory.mkdir();
		}
		if (!directory.isDirectory()) {
			throw new IllegalArgumentException("the given file object has to be a directory!");
		}
		// This overwrites any existing types.cfg. No Lucene files are written here; they appear
		// once a writer is opened.
		config.storeInDirectory(directory);
		AthenLuceneIndex index = new AthenLuceneIndex();
		index.directory = directory;
		index.config = config;
		return index;
	}

	/**
	 * loads an existing index from the given directory, using the given type system.
	 * requires a valid configuration file (naming types and features matching the type system
	 * @param directory
	 * @param typeSystem
	 * @return
	 * @throws IOException
	 */
	public static AthenLuceneIndex loadIndex(File directory, TypeSystem typeSystem) throws IOException {
		if (!directory.exists() || !directory.isDirectory()) {
			throw new IllegalArgumentException("the given file object has to be a directory!");
		}
		AthenLuceneIndex index = new AthenLuceneIndex();
		index.directory = directory;
		// The configuration is null when the stored token or document part type is missing from
		// typeSystem.
		index.config = IndexTypeConfiguration.loadFromDirectory(directory, typeSystem);
		return index;
	}
}
