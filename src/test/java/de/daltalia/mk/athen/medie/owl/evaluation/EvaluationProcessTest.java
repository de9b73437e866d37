/*
 * Writes an XMI with gold entities, gold relations and a stale system relation, then runs
 * EvaluationUtil.process on that file twice. After each run it reads the TP, FP and FN counts back
 * from the file. The gold helpers build entities whose category is their covered text, and
 * relations that span both of their entities.
 */
package de.daltalia.mk.athen.medie.owl.evaluation;

import static org.junit.Assert.assertEquals;

import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithmTest;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Process on an XMI with gold relations: the terminology is applied and TP/FP/FN counted into the file. */
public class EvaluationProcessTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void processCountsTheNewSystemRelationsAgainstGold() throws Exception {
		CAS cas = SimpleIEAlgorithmTest.document();
		Util_impl util = new Util_impl(cas);
		String text = cas.getDocumentText();
		// indexOf finds the first "Fieber" at 0, not the negated one in the last sentence.
		AnnotationFS fever = gold(cas, util, text.indexOf("Fieber"), "Fieber");
		gold(cas, util, fever, fever, "Fieber"); // found: TP
		gold(cas, util, gold(cas, util, text.indexOf("Schmerzen"), "Schmerzen"), gold(cas, util, text.indexOf("stark"), "stark"),
				"Schmerz"); // found: TP
		AnnotationFS since = gold(cas, util, text.indexOf("gestern"), "gestern");
		gold(cas, util, since, since, "Zeit"); // not found: FN; Temperatur is found but not gold: FP
		// system output of an earlier run, replaced by process
		AnnotationFS old = cas.createAnnotation(util.getIERelationSystemType(), 0, 6);
		old.setFeatureValue(util.getIERelationSystemEntityFromFeature(), fever);
		old.setFeatureValue(util.getIERelationSystemEntityToFeature(), fever);
		old.setFeatureValueFromString(util.getIERelationSystemLabelFeature(), "Zeit");
		cas.addFsToIndexes(old);
		File file = folder.newFile("doc.xmi");
		try (FileOutputStream out = new FileOutputStream(file)) {
			XmiCasSerializer.serialize(cas, out);
		}

		// the second run finds the system and evaluation annotations of the first in the file
		for (int run = 0; run < 2; run++) {
			// Running twice checks that the output and counts of one run do not pile up in the
			// next.
			EvaluationUtil.process(file, new IEOntology(SimpleIEAlgorithmTest.terminology()));

			EvaluationResult result = EvaluationUtil.loadEvaluationResult(file);
			assertEquals("TP", 2, result.getTP());
			assertEquals("FP", 1, result.getFP());
			assertEquals("FN", 1, result.getFN());
		}
	}

	private static AnnotationFS gold(CAS cas, Util_impl util, int begin, String covered) {
		// The span is begin to begin plus the covered length, and the category is that same text.
		AnnotationFS entity = cas.createAnnotation(util.getIEEntityGoldType(), begin, begin + covered.length());
		entity.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), covered);
		cas.addFsToIndexes(entity);
		return entity;
	}

	private static void gold(CAS cas, Util_impl util, AnnotationFS from, AnnotationFS to, String label) {
		// For example, Schmerzen 41..50 and stark 51..56 give a relation 41..56.
		AnnotationFS rel = cas.createAnnotation(util.getIERelationGoldType(), Math.min(from.getBegin(), to.getBegin()),
				Math.max(from.getEnd(), to.getEnd()));
		rel.setFeatureValue(util.getIERelationGoldEntityFromFeature(), from);
		rel.setFeatureValue(util.getIERelationGoldEntityToFeature(), to);
		rel.setFeatureValueFromString(util.getIERelationGoldLabelFeature(), label);
		cas.addFsToIndexes(rel);
	}
}
