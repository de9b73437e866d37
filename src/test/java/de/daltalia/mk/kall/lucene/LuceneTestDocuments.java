package de.daltalia.mk.kall.lucene;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;

/**
 * Writes two small XMI documents of the application type system into a folder: sentences, POS
 * tokens (tag and lemma) and named entities. Words are written "text/tag/lemma"; "NE:" marks a
 * named entity over the word.
 */
public class LuceneTestDocuments {

	public static final String[][] DOC1 = { { "Er/PPER/er", "sagte/VVFIN/sagen", "ihr/PPER/ihr", "NE:Maria/NE/Maria" },
			{ "Der/ART/der", "Hund/NN/Hund", "bellt/VVFIN/bellen", "laut/ADJD/laut" } };
	public static final String[][] DOC2 = { { "NE:Anna/NE/Anna", "lacht/VVFIN/lachen" }, { "Es/PPER/es", "regnet/VVFIN/regnen" } };

	public static void write(File folder) throws Exception {
		write(new File(folder, "doc1.xmi"), DOC1);
		write(new File(folder, "doc2.xmi"), DOC2);
	}

	/** Each sentence ends with ". ", which belongs to no token. */
	private static void write(File file, String[][] sentences) throws Exception {
		CAS cas = Util_impl.createCas();
		Util_impl util = new Util_impl(cas);
		StringBuilder text = new StringBuilder();
		for (String[] sentence : sentences) {
			int sentenceBegin = text.length();
			for (String word : sentence) {
				boolean ne = word.startsWith("NE:");
				String[] parts = word.substring(ne ? 3 : 0).split("/");
				if (text.length() > sentenceBegin)
					text.append(' ');
				int begin = text.length();
				text.append(parts[0]);
				AnnotationFS pos = cas.createAnnotation(util.getPOSType(), begin, text.length());
				pos.setFeatureValueFromString(util.getPOSTagFeature(), parts[1]);
				pos.setFeatureValueFromString(util.getLemmaFeature(), parts[2]);
				cas.addFsToIndexes(pos);
				if (ne)
					cas.addFsToIndexes(cas.createAnnotation(util.getNamedEntityType(), begin, text.length()));
			}
			cas.addFsToIndexes(cas.createAnnotation(util.getSentenceType(), sentenceBegin, text.length()));
			text.append(". ");
		}
		cas.setDocumentText(text.toString());
		try (OutputStream out = new FileOutputStream(file)) {
			XmiCasSerializer.serialize(cas, out);
		}
	}
}
