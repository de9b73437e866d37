/*
 * Checks AnnotationComparisonUtil.compareAnnotations by building gold and system annotations in a
 * fresh CAS, running the comparison under a GoldMappingConfig and asserting which pairs appear in
 * the result: (gold, system) for a match, (gold, null) for an unmatched gold annotation and (null,
 * system) for an unmatched system annotation. runComparisonTest depends on createAnnotations to
 * fill the expectation fields and the config field before the comparison runs. The other tests
 * build their own local config and data. Most assertions only check that the expected pairs are
 * present; the whitespace test also requires the result to hold exactly one pair.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.test;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.ESpanMatching;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.AnnotationComparisonUtil;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.GoldMappingConfig;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.StringArrayFS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.junit.Assert;
import org.junit.Test;

public class AnnotationComparisonTest {

	/**
	 * Expectations filled by createAnnotations: fps holds system annotations that should stay
	 * unmatched, and fns holds gold annotations that should stay unmatched.
	 */
	private Set<AnnotationFS> fps = new HashSet<>();
	private Set<AnnotationFS> fns = new HashSet<>();
	/**
	 * Maps each gold relation to the system relation it should be paired with, so each gold
	 * relation appears at most once.
	 */
	private Map<AnnotationFS, AnnotationFS> tps = new HashMap<>();
	private Type typeGoldRel;
	private Type typeSystemRel;
	private GoldMappingConfig config;

	@Test
	public void runComparisonTest()
	{
		CAS cas = ApplicationUtil.createCAS();

		// Must come first, because this call assigns the config field and fills tps, fps and fns,
		// all of which the following lines read.
		createAnnotations(cas);

		// The pairs checked below are newly built, so list.contains finds them only if Pair
		// equality compares the held annotations rather than object identity.
		List<Pair<AnnotationFS, AnnotationFS>> list = AnnotationComparisonUtil.compareAnnotations(cas, config).getPairs();

		// Extra pairs in the result list do not fail this test, because the loops only check that
		// the expected pairs are present.
		for (AnnotationFS anno : tps.keySet())
			Assert.assertTrue(list.contains(new Pair<AnnotationFS, AnnotationFS>(anno, tps.get(anno))));
		for (AnnotationFS anno : fps)
			Assert.assertTrue(list.contains(new Pair<AnnotationFS, AnnotationFS>(null, anno)));
		for (AnnotationFS anno : fns)
			Assert.assertTrue(list.contains(new Pair<AnnotationFS, AnnotationFS>(anno, null)));
	}

	@Test
	public void runArrayComparisonTest()
	{
		CAS cas = ApplicationUtil.createCAS();



		Util_impl util = new Util_impl(cas);

		// preparing data
		Type typeDS = util.getDirectSpeechType();
		Feature featureSpeaker = typeDS.getFeatureByBaseName("SpeakerArray");
		Type typeNE = util.getNamedEntityType();
		Type typeSfParse = util.getSFParseType();
		Feature featureSfParseChildren = util.getSFParseChildrenSpanFeature();
		Type typeSfEntity = util.getSFordEntityType();
		
		
		
		ArrayList<Pair<Feature, Feature>> featureMapping = new ArrayList<>();
		featureMapping.add(new Pair<Feature, Feature>(featureSpeaker, featureSfParseChildren));

		ArrayList<Pair<Type, Type>> typeMapping = new ArrayList<>();
		typeMapping.add(new Pair<Type, Type>(typeNE, typeSfEntity));

		// This local config shadows the config field, which this test never sets.
		GoldMappingConfig config = new GoldMappingConfig(typeDS, typeSfParse, typeMapping, featureMapping);

		// same span in both locations and same children
		AnnotationFS annoGold01 = cas.createAnnotation(typeNE, 0, 3);
		AnnotationFS annoGold02 = cas.createAnnotation(typeNE, 4, 6);
		ArrayFS arrayGold = cas.createArrayFS(2);
		arrayGold.set(0, annoGold01);
		arrayGold.set(1, annoGold02);
		AnnotationFS annoGold03 = cas.createAnnotation(typeDS, 7, 10);
		annoGold03.setFeatureValue(featureSpeaker, arrayGold);
		cas.addFsToIndexes(annoGold01);
		cas.addFsToIndexes(annoGold02);
		cas.addFsToIndexes(annoGold03);

		AnnotationFS annoSystem01 = cas.createAnnotation(typeSfEntity, 0, 3);
		AnnotationFS annoSystem02 = cas.createAnnotation(typeSfEntity, 4, 6);
		ArrayFS arraySystem = cas.createArrayFS(2);
		arraySystem.set(0, annoSystem01);
		arraySystem.set(1, annoSystem02);
		AnnotationFS annoSystem03 = cas.createAnnotation(typeSfParse, 7, 10);
		annoSystem03.setFeatureValue(featureSfParseChildren, arraySystem);
		cas.addFsToIndexes(annoSystem01);
		cas.addFsToIndexes(annoSystem02);
		cas.addFsToIndexes(annoSystem03);

		// children partly nulled in system
		ArrayFS arrayGold02 = cas.createArrayFS(2);
		arrayGold02.set(0, annoGold01);
		arrayGold02.set(1, annoGold02);
		AnnotationFS annoGold04 = cas.createAnnotation(typeDS, 17, 18);
		annoGold04.setFeatureValue(featureSpeaker, arrayGold02);
		cas.addFsToIndexes(annoGold04);
		// Only slot 0 is set, so slot 1 of this system array stays null.
		ArrayFS arraySystem02 = cas.createArrayFS(2);
		arraySystem02.set(0, annoSystem01);
		// This annotation has the same 7-10 span as annoSystem03, but the assertions expect both
		// it and annoGold04, at 17-18, to stay unpaired.
		AnnotationFS annoSystem04 = cas.createAnnotation(typeSfParse, 7, 10);
		annoSystem04.setFeatureValue(featureSfParseChildren, arraySystem02);
		cas.addFsToIndexes(annoSystem04);

		// The first case must come back paired, and the two annotations of the second case must
		// each come back alone.
		List<Pair<AnnotationFS, AnnotationFS>> annotations = AnnotationComparisonUtil.compareAnnotations(cas, config).getPairs();
		Assert.assertTrue(annotations.contains(new Pair<AnnotationFS, AnnotationFS>(annoGold03, annoSystem03)));
		Assert.assertTrue(annotations.contains(new Pair<AnnotationFS, AnnotationFS>(annoGold04, null)));
		Assert.assertTrue(annotations.contains(new Pair<AnnotationFS, AnnotationFS>(null, annoSystem04)));

	}

	@Test
	public void runIgnoreWhitespaceComparisonTest()
	{
		CAS cas = ApplicationUtil.createCAS();
		// Two blanks come before the first word, which occupies offsets 2 to 6.
		cas.setDocumentText("  Anna lacht");
		Util_impl util = new Util_impl(cas);

		GoldMappingConfig config = new GoldMappingConfig(util.getNamedEntityType(), util.getSFordEntityType(),
				new ArrayList<Pair<Type, Type>>(), new ArrayList<Pair<Feature, Feature>>());
		// Compared strictly, spans 0-6 and 2-6 differ; in this mode the test expects the
		// comparison to treat them as one match.
		config.setSpanMatchingMode(ESpanMatching.IGNORE_WHITESPACE);

		// The gold span includes the leading blanks, the system span starts at the word.
		AnnotationFS gold = cas.createAnnotation(util.getNamedEntityType(), 0, 6);
		cas.addFsToIndexes(gold);
		AnnotationFS system = cas.createAnnotation(util.getSFordEntityType(), 2, 6);
		cas.addFsToIndexes(system);

		List<Pair<AnnotationFS, AnnotationFS>> pairs = AnnotationComparisonUtil.compareAnnotations(cas, config).getPairs();
		Assert.assertTrue(pairs.contains(new Pair<AnnotationFS, AnnotationFS>(gold, system)));
		// A size of one also shows that neither annotation is reported a second time as unmatched.
		Assert.assertEquals(1, pairs.size());
	}

	@Test
	public void runNestedStringArrayComparisonTest()
	{
		CAS cas = ApplicationUtil.createCAS();
		Util_impl util = new Util_impl(cas);
		Feature featureSpeaker = util.getDirectSpeechType().getFeatureByBaseName("SpeakerArray");
		Feature featureSfParseChildren = util.getSFParseChildrenSpanFeature();

		ArrayList<Pair<Feature, Feature>> featureMapping = new ArrayList<>();
		featureMapping.add(new Pair<Feature, Feature>(featureSpeaker, featureSfParseChildren));
		GoldMappingConfig config = new GoldMappingConfig(util.getDirectSpeechType(), util.getSFParseType(),
				new ArrayList<Pair<Type, Type>>(), featureMapping);

		// The gold array holds a string array, the system array an FS array at the same place.
		StringArrayFS names = cas.createStringArrayFS(1);
		names.set(0, "Anna");
		ArrayFS arrayGold = cas.createArrayFS(1);
		arrayGold.set(0, names);
		AnnotationFS gold = cas.createAnnotation(util.getDirectSpeechType(), 0, 3);
		gold.setFeatureValue(featureSpeaker, arrayGold);
		cas.addFsToIndexes(gold);

		ArrayFS arraySystem = cas.createArrayFS(1);
		// The system slot holds an empty FS array, while the gold slot holds a one-element string
		// array. Both spans are 0-3, so the two sides differ only in these nested contents.
		arraySystem.set(0, cas.createArrayFS(0));
		AnnotationFS system = cas.createAnnotation(util.getSFParseType(), 0, 3);
		system.setFeatureValue(featureSfParseChildren, arraySystem);
		cas.addFsToIndexes(system);

		List<Pair<AnnotationFS, AnnotationFS>> pairs = AnnotationComparisonUtil.compareAnnotations(cas, config).getPairs();
		// Both annotations are expected to stay unmatched.
		Assert.assertTrue(pairs.contains(new Pair<AnnotationFS, AnnotationFS>(gold, null)));
		Assert.assertTrue(pairs.contains(new Pair<AnnotationFS, AnnotationFS>(null, system)));
	}

	/**
	 * Builds the data for runComparisonTest. It assigns typeGoldRel, typeSystemRel and config,
	 * then creates four scenarios of relations and entities in the CAS. For each top-level
	 * relation, it records in tps, fps or fns how that relation should be judged.
	 */
	private void createAnnotations(CAS cas)
	{

		Util_impl util = new Util_impl(cas);

		// prepare gold data types and features
		this.typeGoldRel = util.getIERelationGoldType();
		Feature featGoldRelLabel = util.getIERelationGoldLabelFeature();
		Feature featGoldRelFrom = util.getIERelationGoldEntityFromFeature();
		Feature featGoldRelTo = util.getIERelationGoldEntityToFeature();

		Type typeGoldEnt = util.getIEEntityGoldType();
		Feature featGoldEntCat = util.getIEEntityGoldCategoryFeature();

		// prepare system data types and features
		this.typeSystemRel = util.getIERelationSystemType();
		Feature featSystemRelLabel = util.getIERelationSystemLabelFeature();
		Feature featSystemRelFrom = util.getIERelationSystemEntityFromFeature();
		Feature featSystemRelTo = util.getIERelationSystemEntityToFeature();

		Type typeSystemEnt = util.getIEEntitySystemType();
		Feature featSystemEntCat = util.getIEEntitySystemCategoryFeature();

		// prepare mappings
		ArrayList<Pair<Type, Type>> typeMapping = new ArrayList<Pair<Type, Type>>();
		typeMapping.add(new Pair<Type, Type>(typeSystemRel, typeGoldRel));
		typeMapping.add(new Pair<Type, Type>(typeSystemEnt, typeGoldEnt));

		ArrayList<Pair<Feature, Feature>> featureMapping = new ArrayList<Pair<Feature, Feature>>();
		featureMapping.add(new Pair<Feature, Feature>(featGoldRelLabel, featSystemRelLabel));
		featureMapping.add(new Pair<Feature, Feature>(featGoldRelFrom, featSystemRelFrom));
		featureMapping.add(new Pair<Feature, Feature>(featGoldRelTo, featSystemRelTo));
		featureMapping.add(new Pair<Feature, Feature>(featSystemEntCat, featGoldEntCat));

		// create the mapping config
		this.config = new GoldMappingConfig(typeGoldRel, typeSystemRel, typeMapping, featureMapping);

		// Annotation with nested annotations in gold and system --> should
		// match each other
		// gold annotation 01 (entity)
		AnnotationFS annoTpGold1 = cas.createAnnotation(typeGoldEnt, 1, 5);
		annoTpGold1.setFeatureValueFromString(featGoldEntCat, "categoryTP01");
		cas.addFsToIndexes(annoTpGold1);
		// gold annotation 02 (relation, nested entity of gold01)
		AnnotationFS annoTpGold2 = cas.createAnnotation(typeGoldRel, 6, 8);
		annoTpGold2.setFeatureValue(featGoldRelFrom, annoTpGold1);
		annoTpGold2.setFeatureValueFromString(featGoldRelLabel, "relationTP01");
		cas.addFsToIndexes(annoTpGold2);
		// system annotation 01 (entity)
		AnnotationFS annoTpSystem1 = cas.createAnnotation(typeSystemEnt, 1, 5);
		annoTpSystem1.setFeatureValueFromString(featSystemEntCat, "categoryTP01");
		cas.addFsToIndexes(annoTpSystem1);
		// system annotation 02 (relation, nested entity of system01)
		AnnotationFS annoTpSystem2 = cas.createAnnotation(typeSystemRel, 6, 8);
		annoTpSystem2.setFeatureValue(featSystemRelFrom, annoTpSystem1);
		annoTpSystem2.setFeatureValueFromString(featSystemRelLabel, "relationTP01");
		cas.addFsToIndexes(annoTpSystem2);

		// Annotation with annotations at identical positions in gold and
		// system --> should match each other
		// gold annotation 03 (relation)
		AnnotationFS annoTpGold3 = cas.createAnnotation(typeGoldRel, 3, 9);
		annoTpGold3.setFeatureValueFromString(featGoldRelLabel, "categoryTP03");
		cas.addFsToIndexes(annoTpGold3);
		// system annotation 03 (relation)
		AnnotationFS annoTpSystem3 = cas.createAnnotation(typeSystemRel, 3, 9);
		annoTpSystem3.setFeatureValueFromString(featSystemRelLabel, "categoryTP03");
		cas.addFsToIndexes(annoTpSystem3);

		tps.put(annoTpGold2, annoTpSystem2);
		tps.put(annoTpGold3, annoTpSystem3);

		// Annotation with nested annotations in gold and system, not matching
		// due to different nested annotation --> expecting FP
		// system annotation 04 (entity)
		AnnotationFS annoTpSystem4 = cas.createAnnotation(typeSystemEnt, 4, 5);
		annoTpSystem4.setFeatureValueFromString(featSystemEntCat, "categoryFP04");
		cas.addFsToIndexes(annoTpSystem4);
		// system annotation 05 (relation, nested entity of system04)
		AnnotationFS annoTpSystem5 = cas.createAnnotation(typeSystemRel, 6, 8);
		annoTpSystem5.setFeatureValue(featSystemRelFrom, annoTpSystem4);
		annoTpSystem5.setFeatureValueFromString(featSystemRelLabel, "relationFP04");
		cas.addFsToIndexes(annoTpSystem5);
		fps.add(annoTpSystem5);

		// Annotation with nested annotations in gold and system, not matching
		// due to different nested annotation --> expecting FN
		// gold annotation 06 (entity)
		AnnotationFS annoTpGold6 = cas.createAnnotation(typeGoldEnt, 6, 8);
		annoTpGold6.setFeatureValueFromString(featGoldEntCat, "categoryFN06");
		cas.addFsToIndexes(annoTpGold6);
		// gold annotation 07 (relation, nested entity of gold06)
		AnnotationFS annoTpGold7 = cas.createAnnotation(typeGoldRel, 16, 19);
		annoTpGold7.setFeatureValue(featGoldRelFrom, annoTpGold6);
		annoTpGold7.setFeatureValueFromString(featGoldRelLabel, "relationFN06");
		cas.addFsToIndexes(annoTpGold7);
		fns.add(annoTpGold7);

	}

}
