/*
 * Builds a MedicalTerminology tree from either an XML terminology export or a semicolon-separated
 * CSV file. The XML path parses the file, collects every Concept element in document order and
 * hands them to createRawConceptsByElements. That method first turns each element into a Concept,
 * then links each concept to the parent found through its enclosing DOM elements and folds unit
 * children into their parent. The CSV path groups the last column of each row under every other
 * non-empty column and hangs one CHOICE concept per group below the root, expanding starred
 * synonyms into regex orderings through parseToSynonyms. All methods are static and keep no state
 * between calls.
 */
package de.daltalia.mk.medIE.extraction.terminology.conversion;

import de.daltalia.mk.medIE.terminology.Concept;
import de.daltalia.mk.medIE.terminology.ENodeType;
import de.daltalia.mk.medIE.terminology.MedicalTerminology;
import de.daltalia.mk.medIE.terminology.Variation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TerminologyConverter {

	/**
	 * Property key under which each concept carries its DOM element between the two passes of
	 * createRawConceptsByElements; concepts linked into the tree have it reset to null.
	 */
	private static final String CONCEPT_XML_ELEMENT = "CONCEPT_XML_ELEMENT";
	/**
	 * Matches an integer with an optional decimal part after a comma or dot, such as 12, 3,5 or
	 * 0.75; it replaces every XX placeholder in variant names.
	 */
	private static final String REGEX_NUMBER = "\\d+([,\\.]\\d+)?";

	/**
	 * Concepts get ids 1..n from their position among the Concept elements, while the root gets id
	 * 0 and the terminology is named after the file.
	 */
	public static MedicalTerminology convertXTLToMedTerm(File xmlToConvert) throws ParserConfigurationException, SAXException, IOException {

		Concept root = new Concept("ROOT", null, null, 0);
		root.setRoot(true);
		MedicalTerminology convertedTerminology = new MedicalTerminology(root, xmlToConvert.getName());

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setValidating(false);
		docBuilderFactory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document document = docBuilder.parse(xmlToConvert);

		// getElementsByTagName returns the elements in document order, so a concept's id depends
		// on where it stands in the file.
		NodeList conceptElements = document.getElementsByTagName("Concept");
		createRawConceptsByElements(conceptElements, convertedTerminology);
		
		return convertedTerminology;
	}

	/**
	 * Expects a header row, then rows of the form name;name;...;synonym, e.g. the row A;;B;s adds
	 * the synonym s to the groups A and B and skips the empty column.
	 */
	public static MedicalTerminology convertCSVToMedTerm(File csvFile) throws IOException {
		MedicalTerminology terminology = new MedicalTerminology(null, "Hernien");
		Concept root = new Concept("ROOT", null, null, 0);
		terminology.setRoot(root);
		root.setRoot(true);
		
		
		// Read as ISO-8859-1, so umlauts in the file must be stored in that encoding.
		List<String> lines = Files.readAllLines(csvFile.toPath(), StandardCharsets.ISO_8859_1);
		HashMap<String, List<String>> nodeNames = new  HashMap<>();
		int rowIndex = 0;
		for(String line : lines) {
			if(rowIndex == 0) {
				rowIndex++;
				continue;
			}
			rowIndex++;
			String[] split = line.split(";");
			// The last column is the synonym and never a node name; a row with a single column
			// adds nothing.
			for(int i = 0; i < split.length-1;i++) {
				String nodeName = split[i];
				
				if(nodeName.trim().isEmpty()) continue;
				
				ArrayList<String> value = new ArrayList<>();
				value.add(split[split.length-1]);
				// A name seen in several rows collects the synonyms of all those rows.
				if(nodeNames.containsKey(nodeName)) {
					nodeNames.get(nodeName).addAll(value);
				}else {
					nodeNames.put(nodeName, value);
				}	
				
			}
		}
		
		int index = 1;
		// HashMap iteration order decides which concept gets which id.
		for(String attribute: nodeNames.keySet()) {
			Concept c = new Concept(attribute,root,null,terminology.getNextFreeId());
			root.addChild(c);
			// The id from getNextFreeId is replaced by a running index starting at 1, so the
			// concepts get ids 1..k in map iteration order while the root keeps 0.
			c.setId(index);
			index++;
			c.setNodeType(ENodeType.CHOICE);
			c.setPureExistence(true);
			for(String synonym : nodeNames.get(attribute)) {
				List<Variation> synonyms = parseToSynonyms(synonym);
				for(Variation v : synonyms) {
					c.addSynonym(v);
				}				
			}	
		}
		
		return terminology;
		
	}

	/**
	 * Without a star the synonym becomes one regex as it stands. With stars, each word is
	 * rewritten as a pattern and every ordering of all words is joined with lazy gaps, so the
	 * words may match in any order.
	 */
	private static List<Variation> parseToSynonyms(String synonym) {
		List<Variation> vars = new ArrayList<>();
		if(!synonym.contains("*")) {
			Variation v = new Variation(synonym);
			v.setRegex(true);
			vars.add(v);
			return vars;
		}
		String[] words = synonym.split(" ");
		
		List<String> revisedWords = new ArrayList<>();
		for(String s : words) {
			// A leading star becomes [^ ]* in front of the word and the first letter is
			// lowercased: *Hernie becomes [^ ]*hernie, which also matches the word at the end of a
			// longer token.
			if(s.startsWith("*")) {
				StringBuilder sb = new StringBuilder(s);
				if(s.length() > 1) sb.setCharAt(1, Character.toLowerCase(s.charAt(1)));
				s = sb.toString();
				s = "[^ ]" + s;
			}
			// A trailing star becomes [a-zäöü]*, so Bruch* also matches Bruchs or Bruches.
			if(s.endsWith("*")) {
				s = s.substring(0, s.length()-1) + "[a-zäöü]*";
			}
			revisedWords.add(s);
		}
		
		List<String> states = new ArrayList<>();
		states.addAll(revisedWords);
		// stateWords.get(k) holds the indexes of the words already used in states.get(k); both
		// lists must stay index-aligned.
		List<Set<Integer>> stateWords = new ArrayList<>();
		for(int j = 0; j < revisedWords.size(); j++) {
			Set<Integer> w = new HashSet<>();
			w.add(j);
			stateWords.add(w);
		}
		
		// Each round appends every word not yet used. After words.length rounds all full
		// orderings exist, so n words give up to n! results.
		for(int i = 0; i < words.length; i++) {
			List<String> toAdd = new ArrayList<>();
			List<Set<Integer>> toAddWords = new ArrayList<>();
			for(int k = 0; k < states.size(); k++) {
				String s = states.get(k);
				for(int j = 0; j < revisedWords.size(); j++) {
					if(!stateWords.get(k).contains(j)) {
						String newS = s + ".*?" + revisedWords.get(j);
						toAdd.add(newS);
						Set<Integer> w = new HashSet<>(stateWords.get(k));
						w.add(j);
						toAddWords.add(w);
					}
				}
			}
			// Added only after the inner loop, so states built in this round are extended in the
			// next one; earlier states are extended again every round, which yields duplicates.
			states.addAll(toAdd);
			stateWords.addAll(toAddWords);
		}
		
		// The set drops those duplicates, and only states that use every word are kept. Example:
		// words *a and b give [^ ]*a.*?b and b.*?[^ ]*a.
		Set<String> revisedStates = new HashSet<>();
		for(int k = 0; k < states.size(); k++) {
			String s = states.get(k);
			boolean isComplete = stateWords.get(k).size() == revisedWords.size();
			if(isComplete) revisedStates.add(s);
		}
		
		for(String s: revisedStates) {
			Variation v = new Variation(s);
			v.setRegex(true);
			vars.add(v);
		}
		
		return vars;
		
	}

	/**
	 * The first pass creates every concept so that the second pass can look up any parent among
	 * them.
	 */
	private static List<Concept> createRawConceptsByElements(NodeList conceptElements, MedicalTerminology convertedTerminology) {
		List<Concept> rawConcepts = new ArrayList<>();
		for (int i = 0; i < conceptElements.getLength(); i++) {
			Node concept = conceptElements.item(i);
			NamedNodeMap attributes = concept.getAttributes();
			String conceptName = attributes.getNamedItem("displayName").getNodeValue();
			String id = attributes.getNamedItem("id").getNodeValue();
			// The lookup key joins the id attribute and the display name, e.g. id 17 and name
			// Größe give 17Größe; the second pass builds the parent's key the same way.
			id += conceptName;
			Concept c = new Concept(conceptName, null, null, i + 1);
			c.setProperty("CONCEPT_FORMER_ID", id);
			c.setProperty(CONCEPT_XML_ELEMENT, concept);
			// A type starting with numeric yields NUMERIC; every other type, including structure
			// and object_attribute, yields CHOICE.
			String nodeValue = attributes.getNamedItem("type").getNodeValue();
			if(nodeValue.equals("structure")) c.setStructure(true);
			if(nodeValue.equals("object_attribute")) c.setObjectAttribute(true);
			ENodeType type = mapToNodeType(nodeValue);
			if(type != null) c.setNodeType(type);

			List<Variation> variants = getVariantsToConcept(concept);
			for (Variation v : variants) {
				c.addVariation(v);
			}

			rawConcepts.add(c);
		}
		for (Concept c : rawConcepts) {
			Node conceptNode = (Node) c.getProperty(CONCEPT_XML_ELEMENT);
			// The parent concept is the grandparent DOM node, so each Concept element is expected
			// to sit inside one container element below its parent Concept element.
			Node parentNode = conceptNode.getParentNode().getParentNode();
			String parentId = parentNode.getAttributes().getNamedItem("id").getNodeValue();
			// Parent id 0 marks a top-level concept: it goes below the root and is toggled to
			// attribute, which pins isAttribute to true for it.
			if (parentId.equals("0")) {
				convertedTerminology.getRoot().addChild(c);
				c.setParent(convertedTerminology.getRoot());
				c.setProperty(CONCEPT_XML_ELEMENT, null);
				c.changeAttribute("Is Attribute");
			} else {
				parentId += parentNode.getAttributes().getNamedItem("displayName").getNodeValue();
				Concept parentConcept = null;
				// Linear search over all concepts for each concept, so this pass is quadratic in
				// their number; a concept whose parent key matches nothing stays detached from the
				// tree.
				for (Concept conc : rawConcepts) {
					String idConc = (String) conc.getProperty("CONCEPT_FORMER_ID");
					if (idConc.equals(parentId)) {
						parentConcept = conc;
						break;
					}
				}

				if (parentConcept != null) {
					// A child named like Wert (mg) is not kept as a node: the text after the first
					// ( without its last character, here mg, becomes a unit variation of the
					// parent, and the parent turns into a UNIT node and loses all children linked
					// so far.
					if(c.getName().startsWith("Wert (") && !c.getName().contains("]")) {
						System.out.println(parentConcept.getName());
						String uni = c.getName().split("\\(")[1];
						uni = uni.substring(0,uni.length()-1);
						parentConcept.setNodeType(ENodeType.UNIT);
						Variation v = new Variation(uni);
						v.setUnit(true);
						parentConcept.addVariation(v);
						parentConcept.setChildren(new ArrayList<>());
					}else if(c.getName().endsWith("]")) {
						String uni = c.getName().split("\\[")[1];
						uni = uni.substring(0,uni.length()-1);
						parentConcept.setNodeType(ENodeType.UNIT);
						Variation v = new Variation(uni);
						v.setUnit(true);
						parentConcept.addVariation(v);
						parentConcept.setChildren(new ArrayList<>());
					}else {
						parentConcept.addChild(c);
						c.setParent(parentConcept);
						c.setProperty(CONCEPT_XML_ELEMENT, null);
					}
				}
			}
		}
		return rawConcepts;
	}

	private static List<Variation> getVariantsToConcept(Node concept) {
		List<Variation> vars = new ArrayList<>();
		NodeList childNodes = concept.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			// Only direct Variants children are read, and within them only Variant elements.
			if (item.getNodeName().equals("Variants")) {
				NodeList childNodesVar = item.getChildNodes();
				for (int k = 0; k < childNodesVar.getLength(); k++) {
					Node item2 = childNodesVar.item(k);
					NamedNodeMap attributes = item2.getAttributes();
					if (item2.getNodeName().equals("Variant")) {
						String varname = attributes.getNamedItem("name").getNodeValue();
						String varType = attributes.getNamedItem("type").getNodeValue();
						// Example: the name XX mg becomes the number regex followed by " mg".
						varname = varname.replace("XX", REGEX_NUMBER);
						String varNameTemp = varname;
						// A name ending in YY marks the variation to respect endings; replaceAll
						// then removes every YY in the name, not only the trailing one.
						if(varname.endsWith("YY")) varname = varname.replaceAll("YY", "");
						
						Variation v = new Variation(varname);
						if(varNameTemp.endsWith("YY")) v.setRespectEndings(true);
						// Only type regExp marks the name as a regex; the XX expansion is inserted
						// either way.
						if(varType.equals("regExp")) v.setRegex(true);
						vars.add(v);
					}
				}
			}
		}
		return vars;
	}

	private static ENodeType mapToNodeType(String nodeValue) {
		if(nodeValue.startsWith("numeric")) return ENodeType.NUMERIC;
		return ENodeType.CHOICE;
	}

}
