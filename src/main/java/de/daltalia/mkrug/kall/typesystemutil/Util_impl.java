package de.daltalia.mkrug.kall.typesystemutil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.util.CasUtil;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.apache.uima.util.XMLInputSource;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

/**
 * Names of the application's types and features (see MiKalliTypesystem.xml) and queries over the
 * annotations of one CAS. A getter returns null when the CAS's type system lacks the type.
 */
public class Util_impl {

	/** The type system shipped with the application, at the bundle's class path root. */
	public static final String TYPESYSTEM_RESOURCE = "MiKalliTypesystem.xml";

	private static final String COREF = "de.daltalia.kalimachos.coref.type.";
	private static final String IE = "de.daltalia.mk.kallimachos.ie.";

	/** One TypeSystem per descriptor, so that every CAS of the application shares its types. */
	private static final Map<String, TypeSystem> TYPE_SYSTEMS = new HashMap<>();

	private CAS cas;

	public Util_impl(CAS cas) {
		this.cas = cas;
	}

	public CAS getCas() {
		return cas;
	}

	/**
	 * An empty CAS with the application type system: the descriptor the setting
	 * {@link ApplicationPreferences#EDITOR_TSD_PATH} names if that file exists, else the shipped
	 * one.
	 */
	public static synchronized CAS createCas() {
		try {
			URL url = Util_impl.class.getClassLoader().getResource(TYPESYSTEM_RESOURCE);
			String path = ApplicationUtil.getFromPreferences(ApplicationPreferences.EDITOR_TSD_PATH, null);
			if (path != null && new File(path).isFile()) {
				url = new File(path).toURI().toURL();
			}
			TypeSystem typeSystem = TYPE_SYSTEMS.get(url.toString());
			if (typeSystem == null) {
				TypeSystemDescription tsd = UIMAFramework.getXMLParser()
						.parseTypeSystemDescription(new XMLInputSource(url));
				CAS cas = CasCreationUtils.createCas(tsd, null, null);
				TYPE_SYSTEMS.put(url.toString(), cas.getTypeSystem());
				return cas;
			}
			return CasCreationUtils.createCas(typeSystem, null, null, null);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create a CAS with the type system", e);
		}
	}

	// ---- types and features

	private Type type(String name) {
		return cas.getTypeSystem().getType(name);
	}

	private Feature feature(String typeName, String baseName) {
		Type t = type(typeName);
		return t == null ? null : t.getFeatureByBaseName(baseName);
	}

	public Type getSentenceType() {
		return type(COREF + "Sentence");
	}

	public Type getPOSType() {
		return type(COREF + "POS");
	}

	public Feature getPOSTagFeature() {
		return feature(COREF + "POS", "POSTag");
	}

	public Feature getLemmaFeature() {
		return feature(COREF + "POS", "Lemma");
	}

	public Type getRFType() {
		return type(COREF + "RFTag");
	}

	public Feature getRFTagFeature() {
		return feature(COREF + "RFTag", "RFTag");
	}

	public Type getMorphType() {
		return type(COREF + "Morphology");
	}

	public Feature getMorphGender() {
		return feature(COREF + "Morphology", "Gender");
	}

	public Feature getMorphNumerus() {
		return feature(COREF + "Morphology", "Number");
	}

	public Feature getMorphPerson() {
		return feature(COREF + "Morphology", "Person");
	}

	public Type getDependencyType() {
		return type(COREF + "Dependency");
	}

	public Feature depRelFeature() {
		return feature(COREF + "Dependency", "DepRel");
	}

	/** The head token's annotation. */
	public Feature getDependencyHeadAnnoFeature() {
		return feature(COREF + "Dependency", "HeadAnnotation");
	}

	/** The head's 1-based word number in the sentence as a string, 0 = root. */
	public Feature getWordNumerFeature() {
		return feature(COREF + "Dependency", "WordNumber");
	}

	/** The head's covered text. */
	public Feature getHeadWordFeature() {
		return feature(COREF + "Dependency", "HeadWord");
	}

	public Type getNamedEntityType() {
		return type(COREF + "NamedEntity");
	}

	public Feature getNEId() {
		return feature(COREF + "NamedEntity", "ID");
	}

	public Feature getNeFeatureType() {
		return feature(COREF + "NamedEntity", "NEType");
	}

	/** The named entity this one was resolved to. */
	public Feature getNEFeatureResolvedReference() {
		return feature(COREF + "NamedEntity", "ResolvedReference");
	}

	public Feature getNEFeatureSystemId() {
		return feature(COREF + "NamedEntity", "SystemID");
	}

	public Feature getRelationAgensFeature() {
		return feature(COREF + "Relation", "Agens");
	}

	public Feature getRelationAgens2Feature() {
		return feature(COREF + "Relation", "Agens2");
	}

	public Feature getRelationTypeFeature() {
		return feature(COREF + "Relation", "Type");
	}

	/** The relation's attribute span (an annotation of {@link #getAttSpanType()}). */
	public Feature getRelationAttributeFeature() {
		return feature(COREF + "Relation", "Attribut");
	}

	public Type getAttSpanType() {
		return type(COREF + "AttSpan");
	}

	public Type getChapterType() {
		return type(COREF + "Chapter");
	}

	public Type getDirectSpeechType() {
		return type(COREF + "DirectSpeech");
	}

	public Type getSFParseType() {
		return type(COREF + "SFParse");
	}

	public Feature getSFParseChildrenSpanFeature() {
		return feature(COREF + "SFParse", "ChildrenSpan");
	}

	public Type getSFordEntityType() {
		return type(COREF + "SFordEntity");
	}

	public Type getIEEntityGoldType() {
		return type(IE + "IEEntityGold");
	}

	public Feature getIEEntityGoldCategoryFeature() {
		return feature(IE + "IEEntityGold", "Category");
	}

	public Feature getIEEntityGoldConstructedByFeature() {
		return feature(IE + "IEEntityGold", "ConstructedBy");
	}

	public Type getIEEntitySystemType() {
		return type(IE + "IEEntitySystem");
	}

	public Feature getIEEntitySystemCategoryFeature() {
		return feature(IE + "IEEntitySystem", "Category");
	}

	public Feature getIEEntitySystemConstructedByFeature() {
		return feature(IE + "IEEntitySystem", "ConstructedBy");
	}

	public Type getIERelationGoldType() {
		return type(IE + "IERelationGold");
	}

	public Feature getIERelationGoldLabelFeature() {
		return feature(IE + "IERelationGold", "Label");
	}

	public Feature getIERelationGoldEntityFromFeature() {
		return feature(IE + "IERelationGold", "EntityFrom");
	}

	public Feature getIERelationGoldEntityToFeature() {
		return feature(IE + "IERelationGold", "EntityTo");
	}

	public Type getIERelationSystemType() {
		return type(IE + "IERelationSystem");
	}

	public Feature getIERelationSystemLabelFeature() {
		return feature(IE + "IERelationSystem", "Label");
	}

	public Feature getIERelationSystemEntityFromFeature() {
		return feature(IE + "IERelationSystem", "EntityFrom");
	}

	public Feature getIERelationSystemEntityToFeature() {
		return feature(IE + "IERelationSystem", "EntityTo");
	}

	public Type getIE_TPType() {
		return type(IE + "IE_TP");
	}

	public Type getIE_FPType() {
		return type(IE + "IE_FP");
	}

	public Type getIE_FNType() {
		return type(IE + "IE_FN");
	}

	// ---- queries

	/** The annotations of type t within the span of cover (cover itself excluded), in index order. */
	public List<AnnotationFS> getCovered(AnnotationFS cover, Type t) {
		return new ArrayList<>(CasUtil.selectCovered(cas, t, cover));
	}

	/** The annotations of type t within begin..end, in index order; the list may be changed. */
	public List<AnnotationFS> getCovered(int begin, int end, Type t) {
		return new ArrayList<>(CasUtil.selectCovered(cas, t, begin, end));
	}

	/** The first annotation of type t (in index order) that spans anno, or null. */
	public AnnotationFS getCoveringAnnotation(AnnotationFS anno, Type t) {
		for (AnnotationFS a : cas.getAnnotationIndex(t)) {
			if (a.getBegin() > anno.getBegin()) {
				break;
			}
			if (a.getEnd() >= anno.getEnd() && !a.equals(anno)) {
				return a;
			}
		}
		return null;
	}

	public AnnotationFS getCoveringSentence(AnnotationFS anno) {
		return getCoveringAnnotation(anno, getSentenceType());
	}

	public AnnotationFS getCoveringParagraph(AnnotationFS anno) {
		return getCoveringAnnotation(anno, type(COREF + "Paragraph"));
	}

	/** The 0-based position of anno among the annotations of its type in the document, or -1. */
	public int getIndexOfTypeInDocument(AnnotationFS anno) {
		return anno == null ? -1 : getAnnotationsOfType(anno).indexOf(anno);
	}

	/** Whether the chapter is a footnote section (its IsFootNote flag). */
	public boolean isFootNote(AnnotationFS chapter) {
		Feature f = chapter.getType().getFeatureByBaseName("IsFootNote");
		return f != null && Boolean.parseBoolean(chapter.getFeatureValueAsString(f));
	}

	/** The annotation of the same type after anno in the document, or null. */
	public AnnotationFS getNextAnnotation(AnnotationFS anno) {
		List<AnnotationFS> annos = getAnnotationsOfType(anno);
		int i = annos.indexOf(anno);
		return i >= 0 && i + 1 < annos.size() ? annos.get(i + 1) : null;
	}

	/** The annotation of the same type before anno in the document, or null. */
	public AnnotationFS getPreviousAnnotation(AnnotationFS anno) {
		List<AnnotationFS> annos = getAnnotationsOfType(anno);
		int i = annos.indexOf(anno);
		return i > 0 ? annos.get(i - 1) : null;
	}

	private List<AnnotationFS> getAnnotationsOfType(AnnotationFS anno) {
		List<AnnotationFS> annos = new ArrayList<>();
		for (AnnotationFS a : cas.getAnnotationIndex(anno.getType())) {
			annos.add(a);
		}
		return annos;
	}
}
