/*
 * Exercises Util_impl, a helper built around one CAS, on small annotated documents. The tests
 * check its type and feature accessors across an XMI write and read, and its choice of type system
 * from the preferences. They also check its lookups of covering, covered and neighbouring
 * annotations, with offsets worked out from short sample texts.
 */
package de.daltalia.mkrug.kall.typesystemutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.junit.Test;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;

public class Util_implTest {

	/**
	 * Creates an annotation and adds it to the CAS indexes. The index iterations that the util
	 * methods and assertions use only see annotations added there.
	 */
	private static AnnotationFS add(CAS cas, Type type, int begin, int end) {
		AnnotationFS a = cas.createAnnotation(type, begin, end);
		cas.addFsToIndexes(a);
		return a;
	}

	/** A document written as XMI reads back into a CAS of another factory with its annotations and references. */
	@Test
	public void xmiRoundTrip() throws Exception {
		// The document is built in a CAS from ApplicationUtil and read into one from
		// DeserializeXMIHandler. The assertSame below shows that both factories hand out the same
		// type system object.
		CAS cas = ApplicationUtil.createCAS();
		Util_impl util = new Util_impl(cas);
		cas.setDocumentText("Er sagte: Anna kommt.");
		add(cas, util.getSentenceType(), 0, 21);
		add(cas, util.getPOSType(), 10, 14).setFeatureValueFromString(util.getPOSTagFeature(), "NE");
		AnnotationFS anna = add(cas, util.getNamedEntityType(), 10, 14);
		AnnotationFS er = add(cas, util.getNamedEntityType(), 0, 2);
		// Er points to Anna through the resolved-reference feature, and the direct speech holds Er
		// in its SpeakerArray, so the XMI has to carry references between feature structures and
		// not only spans.
		er.setFeatureValue(util.getNEFeatureResolvedReference(), anna);
		AnnotationFS ds = add(cas, util.getDirectSpeechType(), 10, 21);
		ArrayFS speakers = cas.createArrayFS(1);
		speakers.set(0, er);
		ds.setFeatureValue(ds.getType().getFeatureByBaseName("SpeakerArray"), speakers);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmiCasSerializer.serialize(cas, out);

		CAS read = DeserializeXMIHandler.createCas();
		XmiCasDeserializer.deserialize(new ByteArrayInputStream(out.toByteArray()), read);
		Util_impl u = new Util_impl(read);
		assertSame(cas.getTypeSystem(), read.getTypeSystem());
		assertEquals("Er sagte: Anna kommt.", read.getDocumentText());
		assertEquals("NE", read.getAnnotationIndex(u.getPOSType()).iterator().next().getFeatureValueAsString(u.getPOSTagFeature()));
		// The annotation index orders by begin offset, so the first named entity read back is Er
		// at 0, not Anna at 10.
		AnnotationFS readEr = read.getAnnotationIndex(u.getNamedEntityType()).iterator().next();
		assertEquals("Anna", ((AnnotationFS) readEr.getFeatureValue(u.getNEFeatureResolvedReference())).getCoveredText());
		AnnotationFS readDs = read.getAnnotationIndex(u.getDirectSpeechType()).iterator().next();
		ArrayFS readSpeakers = (ArrayFS) readDs.getFeatureValue(readDs.getType().getFeatureByBaseName("SpeakerArray"));
		assertEquals(readEr, readSpeakers.get(0));
	}

	/** The type-system setting is used when it names a file, else the shipped descriptor. */
	@Test
	public void createCasUsesTypeSystemSetting() throws Exception {
		File tsd = File.createTempFile("tsd", ".xml");
		Files.write(tsd.toPath(), ("<typeSystemDescription xmlns=\"http://uima.apache.org/resourceSpecifier\"><types>"
				+ "<typeDescription><name>test.Only</name><supertypeName>uima.tcas.Annotation</supertypeName></typeDescription>"
				+ "</types></typeSystemDescription>").getBytes("UTF-8"));
		try {
			// With the setting naming an existing file, createCas uses that descriptor, which
			// lacks the Sentence type, so the sentence accessor gives null.
			ApplicationUtil.saveToPreferences(ApplicationPreferences.EDITOR_TSD_PATH, tsd.getPath());
			CAS own = Util_impl.createCas();
			assertTrue(own.getTypeSystem().getType("test.Only") != null);
			assertNull(new Util_impl(own).getSentenceType());

			// A path to a file that does not exist falls back to the shipped descriptor, which has
			// Sentence but not test.Only.
			ApplicationUtil.saveToPreferences(ApplicationPreferences.EDITOR_TSD_PATH, tsd.getPath() + ".missing");
			CAS shipped = Util_impl.createCas();
			assertNull(shipped.getTypeSystem().getType("test.Only"));
			assertTrue(new Util_impl(shipped).getSentenceType() != null);
		} finally {
			// Reset in finally so that the temporary setting does not carry over to other tests,
			// even when an assertion fails.
			ApplicationUtil.saveToPreferences(ApplicationPreferences.EDITOR_TSD_PATH, "");
			tsd.delete();
		}
	}

	@Test
	public void coveringAndIndexInDocument() {
		CAS cas = Util_impl.createCas();
		Util_impl util = new Util_impl(cas);
		// The offsets are Aa bb. at 0–6, Cc dd. at 7–13 and Ee. at 14–17. The paragraph covers the
		// first two sentences and the chapter covers the last.
		cas.setDocumentText("Aa bb. Cc dd. Ee.");
		Type par = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Paragraph");
		add(cas, par, 0, 13);
		AnnotationFS chapter = add(cas, util.getChapterType(), 14, 17);
		chapter.setBooleanValue(chapter.getType().getFeatureByBaseName("IsFootNote"), true);
		add(cas, util.getSentenceType(), 0, 6);
		AnnotationFS s2 = add(cas, util.getSentenceType(), 7, 13);
		AnnotationFS s3 = add(cas, util.getSentenceType(), 14, 17);
		AnnotationFS dd = add(cas, util.getPOSType(), 10, 12);
		AnnotationFS ee = add(cas, util.getPOSType(), 14, 16);

		assertEquals(s2, util.getCoveringSentence(dd));
		// The index counts from 0 among annotations of the same type in document order, so s2 is 1
		// and s3 is 2.
		assertEquals(1, util.getIndexOfTypeInDocument(util.getCoveringSentence(dd)));
		assertEquals(2, util.getIndexOfTypeInDocument(s3));
		// No paragraph covers ee at 14–16, and the index lookup then gives -1.
		assertEquals(-1, util.getIndexOfTypeInDocument(util.getCoveringParagraph(ee)));
		assertEquals(par, util.getCoveringParagraph(dd).getType());
		// The chapter at 14–17 covers ee but not dd at 10–12.
		assertEquals(chapter, util.getCoveringAnnotation(ee, util.getChapterType()));
		assertNull(util.getCoveringAnnotation(dd, util.getChapterType()));
		assertTrue(util.isFootNote(chapter));
		// an annotation does not cover itself
		assertNull(util.getCoveringSentence(s2));
	}

	@Test
	public void coveredAndNeighbours() {
		CAS cas = Util_impl.createCas();
		Util_impl util = new Util_impl(cas);
		// The offsets are aa 0–2, bb 3–5, cc 6–8 and dd 9–11, and the sentence spans 3–8.
		cas.setDocumentText("aa bb cc dd");
		AnnotationFS sentence = add(cas, util.getSentenceType(), 3, 8);
		AnnotationFS aa = add(cas, util.getPOSType(), 0, 2);
		AnnotationFS bb = add(cas, util.getPOSType(), 3, 5);
		AnnotationFS cc = add(cas, util.getPOSType(), 6, 8);
		AnnotationFS dd = add(cas, util.getPOSType(), 9, 11);

		// Covered annotations come in begin order, and of the four only bb and cc lie inside 3–8.
		List<AnnotationFS> covered = util.getCovered(sentence, util.getPOSType());
		assertEquals(2, covered.size());
		assertEquals(bb, covered.get(0));
		assertEquals(cc, covered.get(1));
		// The span form returns a list the caller may extend. It gives aa and bb for 0–5, and cc
		// and dd for 6–11.
		List<AnnotationFS> span = util.getCovered(0, 5, util.getPOSType());
		span.addAll(util.getCovered(6, 11, util.getPOSType()));
		assertEquals(4, span.size());
		// The sentence is not counted as covered by itself.
		assertEquals(0, util.getCovered(sentence, util.getSentenceType()).size());

		// Neighbours are the next or previous annotation of the same type in document order.
		// Sentence bounds are ignored, so aa leads to bb, and the first and last annotations give
		// null.
		assertEquals(cc, util.getNextAnnotation(bb));
		assertEquals(bb, util.getPreviousAnnotation(cc));
		assertNull(util.getNextAnnotation(dd));
		assertNull(util.getPreviousAnnotation(aa));
		assertEquals(bb, util.getNextAnnotation(aa));
	}
}
