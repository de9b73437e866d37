package de.daltalia.dw.ie.algorithm;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Regex-driven extraction over the medical attributes of a terminology (classes of category
 * "attribute"). Every match of an attribute's manifestations (its Regex and Manifestation
 * annotations, those of its templates and of the dictionaries it names) becomes a system entity
 * with the attribute's display name as category, as a gold entity made in the ontology tree does.
 * Within the segment of that match (Segment annotations, else sentences, else the whole text) the
 * attribute is then related to its value:
 * <ul>
 * <li>BOOLEAN: the entity itself (from = to = entity, over the entity's span);</li>
 * <li>number: the first number after it in the segment, with one of the attribute's UNITs if one
 * follows;</li>
 * <li>value children (node type VALUE, or category choice as expanded templates are): each match
 * of their manifestations in the segment.</li>
 * </ul>
 * A relation spans from its first to its last entity and is labelled with the attribute's display
 * name. An attribute that respects negation yields nothing where a modality class matches before
 * it in the segment; a singleton attribute yields only its first match. Relations of an attribute
 * with a postprocessing node get an IEPostprocessing annotation; the matches of the class a
 * COUNTER attribute names get IECount annotations. An entity whose span holds entities of every
 * range class of one of its class's construction properties is marked ConstructedBy that class.
 */
public class SimpleIEAlgorithm implements IMedicalInformationExtractionAlgorithm {

	private static final String SEGMENT_TYPE = "de.daltalia.dw.segmentation.Segment";
	private static final String POSTPROCESSING_TYPE = "de.daltalia.mk.kallimachos.ie.IEPostprocessing";
	private static final String COUNT_TYPE = "de.daltalia.mk.kallimachos.ie.IECount";
	/** a number, as the placeholder XX of the XTL terminologies stands for */
	private static final String NUMBER = "[0-9]+([.,][0-9]+)?";

	private CAS cas;
	private OWLOntology ontology;
	private Util_impl util;
	private String text;
	private List<int[]> segments;
	private List<int[]> modalities;
	/** the system entities written, by owl id and span, so a class gets one entity per span */
	private Map<String, AnnotationFS> entities;

	@Override
	public void extract(CAS cas, OWLOntology ontology) {
		this.text = cas.getDocumentText();
		if (text == null) {
			return;
		}
		this.cas = cas;
		this.ontology = ontology;
		this.util = new Util_impl(cas);
		this.entities = new LinkedHashMap<>();
		this.segments = findSegments();
		this.modalities = new ArrayList<>();
		for (OWLClass modality : OWLUtil.getMedicalModalityClasses(ontology)) {
			modalities.addAll(find(regexes(modality), 0, text.length()));
		}

		List<OWLClass> counters = new ArrayList<>();
		for (OWLClass attribute : OWLUtil.getMedicalAttributes(ontology)) {
			String type = nodeType(attribute);
			if (OWLUtil.COUNTER.equalsIgnoreCase(type)) {
				counters.add(attribute);
			}
			extractAttribute(attribute, type);
		}
		for (OWLClass counter : counters) {
			count(counter);
		}
		markConstructions();
	}

	private void extractAttribute(OWLClass attribute, String type) {
		boolean respectNegation = !OWLUtil.getAllAnnotationsOfType(OWLUtil.MED_IE_RESPECT_NEGATION, attribute, ontology)
				.isEmpty();
		List<OWLClass> values = values(attribute);
		boolean postprocessed = hasPostprocessing(attribute);

		for (int[] match : find(regexes(attribute), 0, text.length())) {
			int[] segment = segmentOf(match);
			if (respectNegation && isNegated(match, segment)) {
				continue;
			}
			AnnotationFS entity = entity(attribute, match, type);
			List<AnnotationFS> relations = new ArrayList<>();

			if ("BOOLEAN".equalsIgnoreCase(type)) {
				relations.add(relation(attribute, entity, entity));
			} else if ("number".equalsIgnoreCase(type)) {
				int[] number = findNumber(OWLUtil.getUnitOfNumberAttribute(attribute, ontology), match[1], segment[1]);
				if (number != null) {
					relations.add(relation(attribute, entity, entity(attribute, number, type)));
				}
			}
			for (OWLClass value : values) {
				for (int[] valueMatch : find(regexes(value), segment[0], segment[1])) {
					relations.add(relation(attribute, entity, entity(value, valueMatch, nodeType(value))));
				}
			}

			if (postprocessed) {
				Type postprocessingType = cas.getTypeSystem().getType(POSTPROCESSING_TYPE);
				for (AnnotationFS relation : relations) {
					cas.addFsToIndexes(cas.createAnnotation(postprocessingType, relation.getBegin(), relation.getEnd()));
				}
			}
			if (OWLUtil.isSingleton(attribute, ontology)) {
				break;
			}
		}
	}

	/** The regexes of a class: its manifestations and those of the dictionaries (and their children) it names. */
	private List<String> regexes(OWLClass owlClass) {
		List<String> regexes = new ArrayList<>(OWLUtil.getManifestationsAsRegexList(owlClass, ontology));
		for (OWLAnnotation anno : OWLUtil.getAllAnnotationsOfType(OWLUtil.DICTIONARY, owlClass, ontology)) {
			OWLClass dictionary = OWLUtil.getClassForName(literal(anno), ontology);
			if (dictionary == null) {
				continue;
			}
			regexes.addAll(OWLUtil.getManifestationsAsRegexList(dictionary, ontology));
			for (OWLClass entry : OWLUtil.getAllSubsumedClasses(dictionary, ontology)) {
				regexes.addAll(OWLUtil.getManifestationsAsRegexList(entry, ontology));
			}
		}
		return regexes;
	}

	/** The value children of an attribute: node type VALUE, or category choice. */
	private List<OWLClass> values(OWLClass attribute) {
		List<OWLClass> values = new ArrayList<>();
		for (OWLClass child : OWLUtil.getClassesFromExpressions(
				attribute.getSubClasses(ontology).toArray(new OWLClassExpression[0]))) {
			OWLAnnotation category = OWLUtil.getMEDIENodeCategoryAnnotation(child, ontology);
			if (OWLUtil.isMedicalValueClass(child, ontology)
					|| (category != null && "choice".equalsIgnoreCase(literal(category)))) {
				values.add(child);
			}
		}
		return values;
	}

	/** The non-empty matches of the regexes within [from, to), one per span, in text order. */
	private List<int[]> find(List<String> regexes, int from, int to) {
		Map<String, int[]> spans = new LinkedHashMap<>();
		for (String regex : regexes) {
			Matcher matcher;
			try {
				matcher = Pattern.compile(regex).matcher(text).region(from, to);
			} catch (PatternSyntaxException e) {
				System.err.println("Manifestation is no valid regex, skipped: " + regex);
				continue;
			}
			while (matcher.find()) {
				if (matcher.end() > matcher.start()) {
					spans.putIfAbsent(matcher.start() + ":" + matcher.end(), new int[] { matcher.start(), matcher.end() });
				}
			}
		}
		return spans.values().stream().sorted(Comparator.comparingInt((int[] s) -> s[0]).thenComparingInt(s -> s[1]))
				.collect(Collectors.toList());
	}

	private int[] findNumber(List<String> units, int from, int to) {
		String regex = NUMBER;
		if (!units.isEmpty()) {
			regex += "(\\s*(" + units.stream().map(Pattern::quote).collect(Collectors.joining("|")) + "))?";
		}
		Matcher matcher = Pattern.compile(regex).matcher(text).region(from, to);
		return matcher.find() ? new int[] { matcher.start(), matcher.end() } : null;
	}

	/** Segments, else sentences, else the whole text. */
	private List<int[]> findSegments() {
		List<int[]> spans = new ArrayList<>();
		Type segmentType = cas.getTypeSystem().getType(SEGMENT_TYPE);
		if (segmentType != null) {
			cas.getAnnotationIndex(segmentType).forEach(a -> spans.add(new int[] { a.getBegin(), a.getEnd() }));
		}
		if (spans.isEmpty() && util.getSentenceType() != null) {
			cas.getAnnotationIndex(util.getSentenceType()).forEach(a -> spans.add(new int[] { a.getBegin(), a.getEnd() }));
		}
		return spans;
	}

	private int[] segmentOf(int[] match) {
		for (int[] segment : segments) {
			if (segment[0] <= match[0] && match[1] <= segment[1]) {
				return segment;
			}
		}
		return new int[] { 0, text.length() };
	}

	/** A modality (e.g. a negation) matches in the segment before the match. */
	private boolean isNegated(int[] match, int[] segment) {
		for (int[] modality : modalities) {
			if (modality[0] >= segment[0] && modality[1] <= match[0]) {
				return true;
			}
		}
		return false;
	}

	private AnnotationFS entity(OWLClass owlClass, int[] span, String datatype) {
		String owlid = owlClass.getIRI().getFragment();
		String key = owlid + ":" + span[0] + ":" + span[1];
		AnnotationFS entity = entities.get(key);
		if (entity == null) {
			Type type = util.getIEEntitySystemType();
			entity = cas.createAnnotation(type, span[0], span[1]);
			entity.setFeatureValueFromString(util.getIEEntitySystemCategoryFeature(),
					OWLUtil.getDisplayName(owlClass, ontology));
			entity.setFeatureValueFromString(type.getFeatureByBaseName("datatype"), datatype);
			entity.setFeatureValueFromString(type.getFeatureByBaseName("owlid"), owlid);
			cas.addFsToIndexes(entity);
			entities.put(key, entity);
		}
		return entity;
	}

	private AnnotationFS relation(OWLClass attribute, AnnotationFS from, AnnotationFS to) {
		Type type = util.getIERelationSystemType();
		AnnotationFS relation = cas.createAnnotation(type, Math.min(from.getBegin(), to.getBegin()),
				Math.max(from.getEnd(), to.getEnd()));
		String label = OWLUtil.getDisplayName(attribute, ontology);
		relation.setFeatureValue(util.getIERelationSystemEntityFromFeature(), from);
		relation.setFeatureValue(util.getIERelationSystemEntityToFeature(), to);
		relation.setFeatureValueFromString(util.getIERelationSystemLabelFeature(), label);
		if (type.getFeatureByBaseName("DisplayLabel") != null) {
			relation.setFeatureValueFromString(type.getFeatureByBaseName("DisplayLabel"), label);
		}
		cas.addFsToIndexes(relation);
		return relation;
	}

	/** The attribute names (POSTPROCESSING) a postprocessing node that holds a script. */
	private boolean hasPostprocessing(OWLClass attribute) {
		for (OWLAnnotation anno : OWLUtil.getAllAnnotationsOfType(OWLUtil.POSTPROCESSING, attribute, ontology)) {
			OWLClass node = OWLUtil.getClassForName(literal(anno), ontology);
			if (node != null && OWLUtil.isMedicalPostprocessingClass(node, ontology)
					&& OWLUtil.getAssignedScript(node, ontology) != null) {
				return true;
			}
		}
		return false;
	}

	/** IECount over every entity of the class the counter names. */
	private void count(OWLClass counter) {
		Type countType = cas.getTypeSystem().getType(COUNT_TYPE);
		for (OWLAnnotation anno : OWLUtil.getAllAnnotationsOfType(OWLUtil.COUNTER, counter, ontology)) {
			String counted = literal(anno);
			for (Map.Entry<String, AnnotationFS> e : entities.entrySet()) {
				if (e.getKey().startsWith(counted + ":")) {
					cas.addFsToIndexes(cas.createAnnotation(countType, e.getValue().getBegin(), e.getValue().getEnd()));
				}
			}
		}
	}

	private void markConstructions() {
		Type type = util.getIEEntitySystemType();
		Map<String, List<OWLObjectProperty>> propertiesByClass = new HashMap<>();
		for (AnnotationFS entity : entities.values()) {
			String owlid = entity.getFeatureValueAsString(type.getFeatureByBaseName("owlid"));
			OWLClass owlClass = OWLUtil.getClassForName(owlid, ontology);
			if (owlClass == null) {
				continue;
			}
			List<OWLObjectProperty> properties = propertiesByClass.computeIfAbsent(owlid,
					id -> OWLUtil.getConstructionProperties(owlClass, ontology));
			for (OWLObjectProperty property : properties) {
				List<OWLClass> range = OWLUtil.getClassesInRange(property, ontology);
				if (!range.isEmpty() && range.stream().allMatch(c -> holdsEntityOf(entity, c))) {
					entity.setFeatureValueFromString(util.getIEEntitySystemConstructedByFeature(),
							OWLUtil.getDisplayName(owlClass, ontology));
					break;
				}
			}
		}
	}

	private boolean holdsEntityOf(AnnotationFS entity, OWLClass owlClass) {
		for (Map.Entry<String, AnnotationFS> e : entities.entrySet()) {
			AnnotationFS other = e.getValue();
			if (other != entity && e.getKey().startsWith(owlClass.getIRI().getFragment() + ":")
					&& other.getBegin() >= entity.getBegin() && other.getEnd() <= entity.getEnd()) {
				return true;
			}
		}
		return false;
	}

	private String nodeType(OWLClass owlClass) {
		OWLAnnotation anno = OWLUtil.getMEDIENodeTypeAnnotation(owlClass, ontology);
		return anno == null ? "" : literal(anno);
	}

	private static String literal(OWLAnnotation anno) {
		return anno.getValue() instanceof OWLLiteral ? ((OWLLiteral) anno.getValue()).getLiteral() : "";
	}
}
