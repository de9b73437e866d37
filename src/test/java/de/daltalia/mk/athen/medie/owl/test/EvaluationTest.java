/*
 * Tests a relation evaluation step on XMI files that hold gold and system annotations in one CAS.
 * The main test builds a CAS with five gold/system relation pairs and writes it to a temp file. It
 * then lets EvaluationUtil.evaluate rewrite that file in place, reads it back, and checks that
 * true-positive, false-positive and false-negative annotations appear at the expected offsets. The
 * three steps share nothing but the file, so they must run in that order: write, evaluate, read. A
 * second test feeds evaluate a plain-text file.
 */
package de.daltalia.mk.athen.medie.owl.test;

import de.daltalia.mk.athen.medie.owl.evaluation.EvaluationUtil;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.SAXException;

public class EvaluationTest {

	@Test
	public void runEvaluationTest() {
		try {
			// The same path is written, evaluated in place and read back; the timestamp only
			// extends the prefix, since createTempFile already makes the name unique.
			Path dir = Files.createTempFile("EvaluationTestFile" + System.currentTimeMillis(), ".xmi");
			createTestFile(dir.toFile());
			// The TP, FP and FN annotations checked afterwards must come from this call, because
			// createTestFile writes none of those types and testEvaluation reads this same file.
			EvaluationUtil.evaluate(dir.toFile());
			testEvaluation(dir.toFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A file that cannot be read as XMI is left as it is, not overwritten with the shared CAS. */
	@Test
	public void evaluateLeavesAnUnreadableFileUnchanged() throws IOException {
		Path notXmi = Files.createTempFile("EvaluationTestNotXmi", ".xmi");
		// Any content that is not XMI serves here; the assert below compares the whole file text
		// with exactly this string.
		Files.writeString(notXmi, "notes, not XMI");

		EvaluationUtil.evaluate(notXmi.toFile());

		Assert.assertEquals("notes, not XMI", Files.readString(notXmi));
	}

	/**
	 * Reads the evaluated XMI into a fresh CAS and finds result annotations by exact begin and end
	 * offsets only, without checking labels or other features. Relations 01 and 02 are expected as
	 * TP over their relation spans. In case 03 the FP takes the system span and the FN the gold
	 * span. In cases 04 and 05 gold and system share the relation span, so FP and FN sit at the
	 * same offsets.
	 */
	public void testEvaluation(File file) {
		CAS cas = DeserializeXMIHandler.createCas();

		Util_impl util = new Util_impl(cas);
		
		try (FileInputStream in = new FileInputStream(file)) {
			// Fills the empty CAS from the file; on failure the test stops here instead of
			// reporting every annotation as missing.
			XmiCasDeserializer.deserialize(in, cas);
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			Assert.fail("Deserialization failed");
		}
		
		// Each stays null unless an annotation with matching offsets is found; the asserts at the
		// end turn a miss into a failure.
		AnnotationFS tp01 = null;
		AnnotationFS tp02 = null;
		AnnotationFS fp03 = null;
		AnnotationFS fn03 = null;
		AnnotationFS fp04 = null;
		AnnotationFS fn04 = null;
		AnnotationFS fp05 = null;
		AnnotationFS fn05 = null;
		
		// If two annotations share the same offsets, the later one in index order is kept; only
		// presence matters for the asserts.
		for (AnnotationFS anno : cas.getAnnotationIndex(util.getIE_TPType())) {
			if (anno.getBegin() == 1 && anno.getEnd() == 8) {
				tp01 = anno;
			} else if (anno.getBegin() == 29 && anno.getEnd() == 45) {
				tp02 = anno;
			}
		}
		
		for (AnnotationFS anno : cas.getAnnotationIndex(util.getIE_FPType())) {
			// Case 03: 65 is the system relation's begin, one character before the gold relation's
			// 66.
			if (anno.getBegin() == 65 && anno.getEnd() == 77) {
				fp03 = anno;
			} else if (anno.getBegin() == 110 && anno.getEnd() == 124) {
				// Case 04: the relation spans are equal, yet FP and FN are expected instead of TP;
				// the only difference from gold is the To entity start, 116 versus 115.
				fp04 = anno;
			} else if (anno.getBegin() == 129 && anno.getEnd() == 144) {
				// Case 05: every span matches gold; only the label differs, Relation05 versus
				// Relation05g, and FP and FN are still expected.
				fp05 = anno;
			}
		}
		
		for (AnnotationFS anno : cas.getAnnotationIndex(util.getIE_FNType())) {
			// The FN for case 03 uses the gold relation span 66..77, one character later than the
			// FP above.
			if (anno.getBegin() == 66 && anno.getEnd() == 77) {
				fn03 = anno;
			} else if (anno.getBegin() == 110 && anno.getEnd() == 124) {
				fn04 = anno;
			} else if (anno.getBegin() == 129 && anno.getEnd() == 144) {
				fn05 = anno;
			}
		}
		
		// Only existence is asserted, so extra or duplicate TP, FP or FN annotations would not
		// fail the test.
		Assert.assertNotNull(tp01);
		Assert.assertNotNull(tp02);
		Assert.assertNotNull(fp03);
		Assert.assertNotNull(fn03);
		Assert.assertNotNull(fp04);
		Assert.assertNotNull(fn04);
		Assert.assertNotNull(fp05);
		Assert.assertNotNull(fn05);
		
	}

	/**
	 * Builds one CAS holding gold and system entities and relations, then serializes it as XMI,
	 * replacing the file's content. Each relation spans from its From entity's begin to its To
	 * entity's end; for example, in case 01, From 1..3 and To 4..8 give relation 1..8.
	 */
	public void createTestFile(File file) {
		CAS cas = DeserializeXMIHandler.createCas();

		Util_impl util = new Util_impl(cas);
		// All offsets below index into this text, up to 144, so edits to it must keep it at least
		// that long and keep the intended characters at those positions.
		String text = "Sie soll leben und bl\ufffdhen in ewiger Sch\ufffdnheit! sagte entz\ufffdckt der Maler Erlau, und m\ufffdge es mir verg\ufffdnnt sein, die Feueraugen und den G\ufffdtternacken dieses M\ufffddchens immer vor meinen Augen zu haben, wie sie sich mir bei der gestrigen Sitzung zeigten.";
		cas.setDocumentText(text);
		
		// System relation matches the gold relation exactly
		AnnotationFS annoGoldFrom01 = cas.createAnnotation(util.getIEEntityGoldType(), 1, 3);
		annoGoldFrom01.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldFrom01);
		
		AnnotationFS annoGoldTo01 = cas.createAnnotation(util.getIEEntityGoldType(), 4, 8);
		annoGoldTo01.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldTo01);		
		
		AnnotationFS annoGoldRel01 = cas.createAnnotation(util.getIERelationGoldType(), 1, 8);
		cas.addFsToIndexes(annoGoldRel01);
		// From and To hold references to the entity annotations themselves, so the relation
		// carries its entities with it when serialized.
		annoGoldRel01.setFeatureValue(util.getIERelationGoldEntityFromFeature(), annoGoldFrom01);
		annoGoldRel01.setFeatureValue(util.getIERelationGoldEntityToFeature(), annoGoldTo01);
		annoGoldRel01.setFeatureValueFromString(util.getIERelationGoldLabelFeature(), "Relation01");
		
		AnnotationFS annoSystemFrom01 = cas.createAnnotation(util.getIEEntitySystemType(), 1, 3);
		annoSystemFrom01.setFeatureValueFromString(util.getIEEntitySystemCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemFrom01);
		
		AnnotationFS annoSystemTo01 = cas.createAnnotation(util.getIEEntitySystemType(), 4, 8);
		annoSystemTo01.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemTo01);		
		
		AnnotationFS annoSystemRel01 = cas.createAnnotation(util.getIERelationSystemType(), 1, 8);
		cas.addFsToIndexes(annoSystemRel01);
		annoSystemRel01.setFeatureValue(util.getIERelationSystemEntityFromFeature(), annoSystemFrom01);
		annoSystemRel01.setFeatureValue(util.getIERelationSystemEntityToFeature(), annoSystemTo01);
		annoSystemRel01.setFeatureValueFromString(util.getIERelationSystemLabelFeature(), "Relation01");
		
		// Overlapping From and To entities, system matches gold exactly
		
		AnnotationFS annoGoldFrom02 = cas.createAnnotation(util.getIEEntityGoldType(), 29, 35);
		annoGoldFrom02.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldFrom02);
		
		// This To entity begins at 30, inside the From entity 29..35, so the two gold entities
		// overlap.
		AnnotationFS annoGoldTo02 = cas.createAnnotation(util.getIEEntityGoldType(), 30, 45);
		annoGoldTo02.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldTo02);		
		
		AnnotationFS annoGoldRel02 = cas.createAnnotation(util.getIERelationGoldType(), 29, 45);
		cas.addFsToIndexes(annoGoldRel02);
		annoGoldRel02.setFeatureValue(util.getIERelationGoldEntityFromFeature(), annoGoldFrom02);
		annoGoldRel02.setFeatureValue(util.getIERelationGoldEntityToFeature(), annoGoldTo02);
		annoGoldRel02.setFeatureValueFromString(util.getIERelationGoldLabelFeature(), "Relation02");
		
		AnnotationFS annoSystemFrom02 = cas.createAnnotation(util.getIEEntitySystemType(), 29, 35);
		annoSystemFrom02.setFeatureValueFromString(util.getIEEntitySystemCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemFrom02);
		
		AnnotationFS annoSystemTo02 = cas.createAnnotation(util.getIEEntitySystemType(), 30, 45);
		annoSystemTo02.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemTo02);		
		
		AnnotationFS annoSystemRel02 = cas.createAnnotation(util.getIERelationSystemType(), 29, 45);
		cas.addFsToIndexes(annoSystemRel02);
		annoSystemRel02.setFeatureValue(util.getIERelationSystemEntityFromFeature(), annoSystemFrom02);
		annoSystemRel02.setFeatureValue(util.getIERelationSystemEntityToFeature(), annoSystemTo02);
		annoSystemRel02.setFeatureValueFromString(util.getIERelationSystemLabelFeature(), "Relation02");		
		
		// System From entity begins one character before the gold From entity

		
		AnnotationFS annoGoldFrom03 = cas.createAnnotation(util.getIEEntityGoldType(), 66, 71);
		annoGoldFrom03.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldFrom03);
		
		AnnotationFS annoGoldTo03 = cas.createAnnotation(util.getIEEntityGoldType(), 72, 77);
		annoGoldTo03.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldTo03);		
		
		AnnotationFS annoGoldRel03 = cas.createAnnotation(util.getIERelationGoldType(), 66, 77);
		cas.addFsToIndexes(annoGoldRel03);
		annoGoldRel03.setFeatureValue(util.getIERelationGoldEntityFromFeature(), annoGoldFrom03);
		annoGoldRel03.setFeatureValue(util.getIERelationGoldEntityToFeature(), annoGoldTo03);
		annoGoldRel03.setFeatureValueFromString(util.getIERelationGoldLabelFeature(), "Relation03");
		
		// Begins at 65, one character before gold's 66, which is why the system relation below
		// also begins at 65.
		AnnotationFS annoSystemFrom03 = cas.createAnnotation(util.getIEEntitySystemType(), 65, 71);
		annoSystemFrom03.setFeatureValueFromString(util.getIEEntitySystemCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemFrom03);
		
		AnnotationFS annoSystemTo03 = cas.createAnnotation(util.getIEEntitySystemType(), 72, 77);
		annoSystemTo03.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemTo03);		
		
		AnnotationFS annoSystemRel03 = cas.createAnnotation(util.getIERelationSystemType(), 65, 77);
		cas.addFsToIndexes(annoSystemRel03);
		annoSystemRel03.setFeatureValue(util.getIERelationSystemEntityFromFeature(), annoSystemFrom03);
		annoSystemRel03.setFeatureValue(util.getIERelationSystemEntityToFeature(), annoSystemTo03);
		annoSystemRel03.setFeatureValueFromString(util.getIERelationSystemLabelFeature(), "Relation03");
		
		// System To entity begins one character after the gold To entity
		
		AnnotationFS annoGoldFrom04 = cas.createAnnotation(util.getIEEntityGoldType(), 110, 113);
		annoGoldFrom04.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldFrom04);
		
		AnnotationFS annoGoldTo04 = cas.createAnnotation(util.getIEEntityGoldType(), 115, 124);
		annoGoldTo04.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldTo04);		
		
		AnnotationFS annoGoldRel04 = cas.createAnnotation(util.getIERelationGoldType(), 110, 124);
		cas.addFsToIndexes(annoGoldRel04);
		annoGoldRel04.setFeatureValue(util.getIERelationGoldEntityFromFeature(), annoGoldFrom04);
		annoGoldRel04.setFeatureValue(util.getIERelationGoldEntityToFeature(), annoGoldTo04);
		annoGoldRel04.setFeatureValueFromString(util.getIERelationGoldLabelFeature(), "Relation04");
		
		AnnotationFS annoSystemFrom04 = cas.createAnnotation(util.getIEEntitySystemType(), 110, 113);
		annoSystemFrom04.setFeatureValueFromString(util.getIEEntitySystemCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemFrom04);
		
		// Begins at 116 against gold's 115; the relation span still stays 110..124 because
		// relation offsets are passed in explicitly, not derived from the entities.
		AnnotationFS annoSystemTo04 = cas.createAnnotation(util.getIEEntitySystemType(), 116, 124);
		annoSystemTo04.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemTo04);		
		
		AnnotationFS annoSystemRel04 = cas.createAnnotation(util.getIERelationSystemType(), 110, 124);
		cas.addFsToIndexes(annoSystemRel04);
		annoSystemRel04.setFeatureValue(util.getIERelationSystemEntityFromFeature(), annoSystemFrom04);
		annoSystemRel04.setFeatureValue(util.getIERelationSystemEntityToFeature(), annoSystemTo04);
		annoSystemRel04.setFeatureValueFromString(util.getIERelationSystemLabelFeature(), "Relation04");
		
		// Same spans as gold, but a different relation label
		
		AnnotationFS annoGoldFrom05 = cas.createAnnotation(util.getIEEntityGoldType(), 129, 132);
		annoGoldFrom05.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldFrom05);
		
		AnnotationFS annoGoldTo05 = cas.createAnnotation(util.getIEEntityGoldType(), 133, 144);
		annoGoldTo05.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoGoldTo05);		
		
		AnnotationFS annoGoldRel05 = cas.createAnnotation(util.getIERelationGoldType(), 129, 144);
		cas.addFsToIndexes(annoGoldRel05);
		annoGoldRel05.setFeatureValue(util.getIERelationGoldEntityFromFeature(), annoGoldFrom05);
		annoGoldRel05.setFeatureValue(util.getIERelationGoldEntityToFeature(), annoGoldTo05);
		annoGoldRel05.setFeatureValueFromString(util.getIERelationGoldLabelFeature(), "Relation05g");
		
		AnnotationFS annoSystemFrom05 = cas.createAnnotation(util.getIEEntitySystemType(), 129, 132);
		annoSystemFrom05.setFeatureValueFromString(util.getIEEntitySystemCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemFrom05);
		
		AnnotationFS annoSystemTo05 = cas.createAnnotation(util.getIEEntitySystemType(), 133, 144);
		annoSystemTo05.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(), "goldcat");
		cas.addFsToIndexes(annoSystemTo05);		
		
		// The system relation reuses the gold offsets 129..144, so the label set below is the only
		// value separating it from a true positive.
		AnnotationFS annoSystemRel05 = cas.createAnnotation(util.getIERelationSystemType(), 129, 144);
		cas.addFsToIndexes(annoSystemRel05);
		annoSystemRel05.setFeatureValue(util.getIERelationSystemEntityFromFeature(), annoSystemFrom05);
		annoSystemRel05.setFeatureValue(util.getIERelationSystemEntityToFeature(), annoSystemTo05);
		annoSystemRel05.setFeatureValueFromString(util.getIERelationSystemLabelFeature(), "Relation05");
		
		// FileOutputStream truncates the file first; a failure here is only printed and would show
		// up later when the file is evaluated and read.
		try (FileOutputStream out = new FileOutputStream(file)) {
			XmiCasSerializer.serialize(cas, out);
		} catch (IOException | SAXException e) {
			e.printStackTrace();
		}
	}
}
