package de.daltalia.mk.kall.athen.socialnetworks;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.UndirectedSparseGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds the social network of a document: one node per person (coreference chain, i.e. the
 * named entities sharing an ID), an edge between two persons weighted by how often their mentions
 * co-occur. The named-entity type and its ID, gender and name features are the ones the
 * coreference view's settings name (ApplicationPreferences.COREFVIEW_*), else the application
 * type system's NamedEntity with ID, Gender and Name.
 */
public class SocialNetWorkJungGenerator {

	private final AnnotationEditorWidget editor;
	private final Shell shell;

	private final Type neType;
	private final Feature idFeat;
	private final Feature genderFeat;
	private final Feature nameFeat;

	private final List<AnnotationFS> sentences = new ArrayList<>();
	private final List<AnnotationFS> paragraphs = new ArrayList<>();

	/** The mentions of each person (ID), in document order. */
	private final Map<String, List<AnnotationFS>> chains = new LinkedHashMap<>();

	public SocialNetWorkJungGenerator(AnnotationEditorWidget editor, Shell shell) {
		this.editor = editor;
		this.shell = shell;
		CAS cas = editor.getCas();
		Util_impl util = new Util_impl(cas);
		neType = cas.getTypeSystem().getType(ApplicationUtil
				.getFromPreferences(ApplicationPreferences.COREFVIEW_NE_TYPE, util.getNamedEntityType().getName()));
		idFeat = neType.getFeatureByBaseName(ApplicationUtil.getFromPreferences(ApplicationPreferences.COREFVIEW_NE_ID, "ID"));
		genderFeat = neType.getFeatureByBaseName(
				ApplicationUtil.getFromPreferences(ApplicationPreferences.COREFVIEW_NE_GENDER, "Gender"));
		nameFeat = neType.getFeatureByBaseName(
				ApplicationUtil.getFromPreferences(ApplicationPreferences.COREFVIEW_NE_NAME, "Name"));

		for (AnnotationFS s : cas.getAnnotationIndex(util.getSentenceType()))
			sentences.add(s);
		Type paragraphType = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Paragraph");
		if (paragraphType != null)
			for (AnnotationFS p : cas.getAnnotationIndex(paragraphType))
				paragraphs.add(p);
		for (AnnotationFS ne : cas.getAnnotationIndex(neType)) {
			String id = idFeat == null ? null : ne.getFeatureValueAsString(idFeat);
			if (id != null && !id.isEmpty())
				chains.computeIfAbsent(id, k -> new ArrayList<>()).add(ne);
		}
	}

	public AnnotationEditorWidget getEditor() {
		return editor;
	}

	public Shell getShell() {
		return shell;
	}

	public int getMaxAmountOfSentences() {
		return sentences.size();
	}

	/** @return the texts of all mentions of the person */
	public HashSet<String> getAllSynonyms(NovelNode node) {
		HashSet<String> synonyms = new HashSet<>();
		for (AnnotationFS a : chains.getOrDefault(node.getId(), new ArrayList<>()))
			synonyms.add(a.getCoveredText());
		return synonyms;
	}

	/** @return the index of the unit (sentence or paragraph) that contains the mention, or -1 */
	private static int unitOf(AnnotationFS anno, List<AnnotationFS> units) {
		int lo = 0, hi = units.size() - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			AnnotationFS u = units.get(mid);
			if (anno.getBegin() < u.getBegin())
				hi = mid - 1;
			else if (anno.getBegin() >= u.getEnd())
				lo = mid + 1;
			else
				return mid;
		}
		return -1;
	}

	/**
	 * Builds the network of the sentences fromSentence (inclusive) to toSentence (exclusive).
	 * Only the topMostPersons persons with the most mentions there become nodes. Two mentions of
	 * different persons co-occur when they lie in the same paragraph (useParagraphs) or less than
	 * sentenceWindow sentences apart (1 = the same sentence); each co-occurring pair of mentions
	 * adds 1 to the weight of the persons' edge.
	 */
	public Graph<NovelNode, NovelEdge> updateGraph(int fromSentence, int toSentence, int sentenceWindow,
			int topMostPersons, boolean useParagraphs) {
		// the mentions in range with their sentence and unit index, in document order
		List<AnnotationFS> mentions = new ArrayList<>();
		List<Integer> units = new ArrayList<>();
		Map<String, Integer> counts = new HashMap<>();
		for (List<AnnotationFS> chain : chains.values()) {
			for (AnnotationFS a : chain) {
				int sentence = unitOf(a, sentences);
				if (sentence < fromSentence || sentence >= toSentence)
					continue;
				int unit = useParagraphs ? unitOf(a, paragraphs) : sentence;
				if (unit < 0)
					continue;
				mentions.add(a);
				units.add(unit);
				counts.merge(a.getFeatureValueAsString(idFeat), 1, Integer::sum);
			}
		}

		// the most frequent persons (ties: earlier first mention first)
		List<String> ids = new ArrayList<>(chains.keySet());
		ids.removeIf(id -> !counts.containsKey(id));
		ids.sort((a, b) -> counts.get(b) - counts.get(a));
		Map<String, NovelNode> nodes = new HashMap<>();
		Graph<NovelNode, NovelEdge> graph = new UndirectedSparseGraph<>();
		for (String id : ids.subList(0, Math.min(Math.max(topMostPersons, 0), ids.size()))) {
			NovelNode node = createNode(id);
			nodes.put(id, node);
			graph.addVertex(node);
		}

		// the mentions by unit, so that only pairs within the window are compared
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < mentions.size(); i++)
			if (nodes.containsKey(mentions.get(i).getFeatureValueAsString(idFeat)))
				order.add(i);
		order.sort((a, b) -> units.get(a) - units.get(b));
		int window = useParagraphs ? 1 : Math.max(sentenceWindow, 1);
		for (int i = 0; i < order.size(); i++) {
			NovelNode n1 = nodes.get(mentions.get(order.get(i)).getFeatureValueAsString(idFeat));
			for (int j = i + 1; j < order.size() && units.get(order.get(j)) - units.get(order.get(i)) < window; j++) {
				NovelNode n2 = nodes.get(mentions.get(order.get(j)).getFeatureValueAsString(idFeat));
				if (n1.equals(n2))
					continue;
				NovelEdge edge = graph.findEdge(n1, n2);
				if (edge == null)
					graph.addEdge(new NovelEdge(1), n1, n2);
				else
					edge.setWeight(edge.getWeight() + 1);
			}
		}
		return graph;
	}

	/** The person's name is the first name feature value of its mentions, else its first mention's text. */
	private NovelNode createNode(String id) {
		List<AnnotationFS> chain = chains.get(id);
		String name = null;
		String gender = null;
		for (AnnotationFS a : chain) {
			String n = nameFeat == null ? null : a.getFeatureValueAsString(nameFeat);
			if (name == null && n != null && !n.isEmpty())
				name = n;
			if (gender == null && genderFeat != null)
				gender = a.getFeatureValueAsString(genderFeat);
		}
		return new NovelNode(id, name == null ? chain.get(0).getCoveredText() : name, gender);
	}
}
