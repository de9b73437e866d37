/*
 * Scores relation extraction output against gold relations held in XMI files, and writes the
 * scores back into the same file. Each public method loads the file into one shared static CAS,
 * which is created on first use together with its type helper. It then changes annotations in that
 * CAS and serializes it back over the file. process clears old system output, runs the extraction
 * algorithm, saves, and then calls evaluate, which marks true positives, false positives and false
 * negatives; loadEvaluationResult only counts those marks.
 */
package de.daltalia.mk.athen.medie.owl.evaluation;

import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.xml.sax.SAXException;

public class EvaluationUtil {

	/**
	 * One CAS instance reused by every method; each call deserializes its file into it.
	 */
	private static CAS cas;
	/**
	 * Resolves the gold, system and evaluation types and features for the CAS above; initialiseCas
	 * sets it at the same time as the CAS.
	 */
	private static Util_impl util;

	public static void evaluate(final File file) {

		// Lazy setup, repeated in each public entry point, so any method can be called first.
		if (cas == null || util == null) {
			initialiseCas();
		}

		try (FileInputStream in = new FileInputStream(file)) {
			XmiCasDeserializer.deserialize(in, cas);
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			// If the file cannot be read, nothing is evaluated and the file is not rewritten.
			return;
		}

		// Old TP/FP/FN marks are dropped first, so running evaluate twice on a file does not count
		// anything twice.
		clearEvaluationAnnotations();

		final AnnotationIndex<AnnotationFS> goldRelations = cas.getAnnotationIndex(util.getIERelationGoldType());
		final AnnotationIndex<AnnotationFS> systemRelations = cas.getAnnotationIndex(util.getIERelationSystemType());

		// Gold relations matched by at least one system relation; the second loop uses this set to
		// find misses. Example: 3 system relations and 2 gold relations with a single match give 1
		// TP, 2 FP and 1 FN.
		final HashSet<AnnotationFS> correspondingGoldAnnotations = new HashSet<>();
		final FSIterator<AnnotationFS> iter = systemRelations.iterator();
		while (iter.hasNext()) {
			final AnnotationFS systemAnno = iter.next();
			final AnnotationFS goldAnno = findCorrespondingAnnotation(goldRelations, systemAnno);
			if (goldAnno != null) {
				// A match is marked with a TP annotation over the system relation's offsets. Two
				// system relations that match the same gold relation both become TP.
				final AnnotationFS tpAnno = cas.createAnnotation(util.getIE_TPType(), systemAnno.getBegin(),
						systemAnno.getEnd());
				cas.addFsToIndexes(tpAnno);
				correspondingGoldAnnotations.add(goldAnno);
			} else {
				final AnnotationFS fpAnno = cas.createAnnotation(util.getIE_FPType(), systemAnno.getBegin(),
						systemAnno.getEnd());
				cas.addFsToIndexes(fpAnno);
			}
		}

		final FSIterator<AnnotationFS> goldIter = goldRelations.iterator();
		while (goldIter.hasNext()) {
			final AnnotationFS goldAnno = goldIter.next();
			// A gold relation that no system relation matched becomes an FN annotation over the
			// gold offsets.
			if (!correspondingGoldAnnotations.contains(goldAnno)) {
				final AnnotationFS fnAnno = cas.createAnnotation(util.getIE_FNType(), goldAnno.getBegin(),
						goldAnno.getEnd());
				cas.addFsToIndexes(fnAnno);
			}
		}

		// Overwrites the input file with the CAS, which now includes the new marks.
		try (FileOutputStream out = new FileOutputStream(file)) {
			XmiCasSerializer.serialize(cas, out);
		} catch (IOException | SAXException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scans the gold index linearly and returns the first equal relation, or null. The cost is
	 * therefore the number of system relations times the number of gold relations.
	 */
	private static AnnotationFS findCorrespondingAnnotation(final AnnotationIndex<AnnotationFS> goldIndex,
			final AnnotationFS systemRelation) {
		AnnotationFS correspondingAnnotation = null;
		final FSIterator<AnnotationFS> iter = goldIndex.iterator();
		while (iter.hasNext()) {
			final AnnotationFS goldRelation = iter.next();
			if (areEqualRelations(goldRelation, systemRelation)) {
				correspondingAnnotation = goldRelation;
				break;
			}
		}
		return correspondingAnnotation;
	}

	/**
	 * Two relations are equal only if both have the expected gold and system types and share the
	 * same span. Their from-entities and to-entities must each share a span too, and their label
	 * strings must be equal. A null or non-annotation endpoint, or a null label, gives false.
	 */
	private static boolean areEqualRelations(final AnnotationFS goldRelation, final AnnotationFS systemRelation) {
		boolean equal = false;

		if (goldRelation != null && systemRelation != null && goldRelation.getType().equals(util.getIERelationGoldType())
				&& systemRelation.getType().equals(util.getIERelationSystemType())) {

			if (!haveEqualSpans(goldRelation, systemRelation)) {
				return equal;
			}

			final FeatureStructure goldFrom = goldRelation
					.getFeatureValue(util.getIERelationGoldEntityFromFeature());
			final FeatureStructure systemFrom = systemRelation
					.getFeatureValue(util.getIERelationSystemEntityFromFeature());
			if (goldFrom != null && systemFrom != null && goldFrom instanceof AnnotationFS
					&& systemFrom instanceof AnnotationFS) {
				if (!haveEqualSpans((AnnotationFS) goldFrom, (AnnotationFS) systemFrom)) {
					return equal;
				}

				final FeatureStructure goldTo = goldRelation.getFeatureValue(util.getIERelationGoldEntityToFeature());
				final FeatureStructure systemTo = systemRelation
						.getFeatureValue(util.getIERelationSystemEntityToFeature());

				if (goldTo != null && systemTo != null && goldTo instanceof AnnotationFS
						&& systemTo instanceof AnnotationFS) {
					if (!haveEqualSpans((AnnotationFS) goldTo, (AnnotationFS) systemTo)) {
						return equal;
					}

					final String lbGold = goldRelation.getFeatureValueAsString(util.getIERelationGoldLabelFeature());
					final String lbSystem = systemRelation
							.getFeatureValueAsString(util.getIERelationSystemLabelFeature());

					if (lbGold != null && lbSystem != null && lbGold.equals(lbSystem)) {
						equal = true;
					}
				}
			}

		}

		return equal;
	}

	/**
	 * Requires exact offsets: 5–10 and 5–11 do not match.
	 */
	public static boolean haveEqualSpans(final AnnotationFS firstAnno, final AnnotationFS secondAnno) {
		boolean equal = false;
		if (firstAnno.getBegin() == secondAnno.getBegin() && firstAnno.getEnd() == secondAnno.getEnd()) {
			equal = true;
		}
		return equal;
	}

	/**
	 * Unlike the other entry points, read and write errors here are thrown to the caller. Any
	 * errors inside the later evaluate call are only printed.
	 */
	public static void process(final File file, final IEOntology ontology)
			throws FileNotFoundException, SAXException, IOException {
		if (cas == null || util == null) {
			initialiseCas();
		}

		try (FileInputStream in = new FileInputStream(file)) {
			XmiCasDeserializer.deserialize(in, cas);
		}

		// Earlier system relations and entities are removed, so the algorithm's output does not
		// mix with the output of an earlier run.
		clearSystemAnnotations();
		final SimpleIEAlgorithm ieAlgorithm = new SimpleIEAlgorithm();

		ieAlgorithm.extract(cas, ontology.getOntology());
		// evaluate reads the file, so the new system output is written to it first
		try (FileOutputStream out = new FileOutputStream(file)) {
			XmiCasSerializer.serialize(cas, out);
		}
		// evaluate deserializes the file that was just written and adds the TP/FP/FN marks.
		evaluate(file);
	}

	/**
	 * Strips system relations and system entities from the file and saves it. Errors are printed
	 * rather than thrown.
	 */
	public static void clearSystemAnnotations(final File file) {
		if (cas == null || util == null) {
			initialiseCas();
		}

		try {
			try (FileInputStream in = new FileInputStream(file)) {
				XmiCasDeserializer.deserialize(in, cas);
			}
			clearSystemAnnotations();
			try (FileOutputStream out = new FileOutputStream(file)) {
				XmiCasSerializer.serialize(cas, out);
			}
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}

	}

	private static void clearSystemAnnotations() {
		// Collected first and removed afterwards, because removing from a CAS index while
		// iterating over it disturbs the iteration.
		final List<AnnotationFS> toDelete = new ArrayList<>();
		final AnnotationIndex<AnnotationFS> systemRelations = cas
				.getAnnotationIndex(util.getIERelationSystemType());
		systemRelations.forEach(toDelete::add);

		final AnnotationIndex<AnnotationFS> systemAnnotations = cas
				.getAnnotationIndex(util.getIEEntitySystemType());
		systemAnnotations.forEach(toDelete::add);
		toDelete.forEach(annotation -> cas.removeFsFromIndexes(annotation));
	}

	/**
	 * Strips the TP/FP/FN marks from the file and saves it, leaving gold and system annotations in
	 * place.
	 */
	public static void clearEvaluationAnnotations(final File file) {
		if (cas == null || util == null) {
			initialiseCas();
		}

		try {
			try (FileInputStream in = new FileInputStream(file)) {
				XmiCasDeserializer.deserialize(in, cas);
			}
			clearEvaluationAnnotations();
			try (FileOutputStream out = new FileOutputStream(file)) {
				XmiCasSerializer.serialize(cas, out);
			}
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}

	}

	private static void clearEvaluationAnnotations() {
		// Collected first and removed afterwards, as in clearSystemAnnotations.
		final List<AnnotationFS> toDelete = new ArrayList<>();
		final AnnotationIndex<AnnotationFS> tpAnnotations = cas.getAnnotationIndex(util.getIE_TPType());
		tpAnnotations.forEach(toDelete::add);

		final AnnotationIndex<AnnotationFS> fpAnnotations = cas.getAnnotationIndex(util.getIE_FPType());
		fpAnnotations.forEach(toDelete::add);

		final AnnotationIndex<AnnotationFS> fnAnnotations = cas.getAnnotationIndex(util.getIE_FNType());
		fnAnnotations.forEach(toDelete::add);
		toDelete.forEach(annotation -> cas.removeFsFromIndexes(annotation));
	}

	/**
	 * Reads the counts of the TP, FP and FN annotations already stored in the file. If reading
	 * fails, the result is built with the file alone.
	 */
	public static EvaluationResult loadEvaluationResult(final File file) {
		if (cas == null || util == null) {
			initialiseCas();
		}

		EvaluationResult ret;

		try (FileInputStream in = new FileInputStream(file)) {
			XmiCasDeserializer.deserialize(in, cas);
			// A local helper built for the freshly loaded CAS; within this block it shadows the
			// static field.
			final Util_impl util = new Util_impl(cas);
			final int tp = cas.getAnnotationIndex(util.getIE_TPType()).size();
			final int fp = cas.getAnnotationIndex(util.getIE_FPType()).size();
			final int fn = cas.getAnnotationIndex(util.getIE_FNType()).size();
			ret = new EvaluationResult(file, tp, fp, fn);
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			ret = new EvaluationResult(file);
		}
		return ret;
	}

	/**
	 * Creates both fields together, which is why the entry points check either field for null.
	 */
	private static void initialiseCas() {
		cas = DeserializeXMIHandler.createCas();
		util = new Util_impl(cas);
	}

}
