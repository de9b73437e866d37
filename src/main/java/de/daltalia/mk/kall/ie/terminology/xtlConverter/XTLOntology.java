/*
 * Reads an XTL XML file into Concept and Dictionary objects and turns them into an OWL ontology
 * through OWLUtil. The constructor parses the file once, collects every Dictionary and Concept
 * element in document order, and then links each concept to its parent and children. asOWLOntology
 * first places one class per dictionary under "Dictionaries", then makes one class per kept
 * concept, and finally hangs each non-root concept under its nearest kept ancestor. It changes the
 * concept list and the ids as it goes, so a second call sees the already changed state.
 */
package de.daltalia.mk.kall.ie.terminology.xtlConverter;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XTLOntology {
	private static final String					CONCEPT			= "Concept";
	private static final String					DICTIONARY		= "Dictionary";
	private String								timeStamp;
	private String								name;
	private List<Concept>						concepts;
	private List<Dictionary>					dictionaries;
	private File								xtlFile;

	/**
	 * Parsing happens at construction; any parser, SAX or I/O failure is rethrown as
	 * IllegalArgumentException with the cause kept, so no half-built instance exists.
	 */
	public XTLOntology(File inXTLFile) {
		// Must be set before parseXML, which reads this field rather than taking a parameter.
		this.xtlFile = inXTLFile;
		Document document = null;
        try {
	        document = parseXML();
        } catch (ParserConfigurationException | SAXException | IOException e) {
	        throw new IllegalArgumentException("Cannot parse XTL file " + inXTLFile, e);
        }
		this.concepts = getConcepts(document);
		this.dictionaries = getDictionaries(document);
		
	}

	/**
	 * Yields an empty list when the document has no Dictionary element.
	 */
	private List<Dictionary> getDictionaries(Document document) {
		List<Dictionary> dictionaries = new ArrayList<Dictionary>();
		NodeList dictNodes = document.getElementsByTagName(DICTIONARY);
		for(int i = 0; i < dictNodes.getLength(); i++){
			dictionaries.add(new Dictionary(dictNodes.item(i)));
		}
		return dictionaries;
	}

	public OWLOntology asOWLOntology() {
		String ontIri = "Echo-Ontology";
		OWLOntology ontology = OWLUtil.createMedOntology(ontIri);
		// first dictionaries
		for (Dictionary d : dictionaries) {
			OWLClass dict = OWLUtil.createNewClass(ontology, d.getName());
			OWLUtil.changeToDictionary(dict, ontology);
			List<Variant> entries = d.getEntries();
			for (Variant v : entries) {
				OWLAnnotation annotation = OWLUtil.createAnnotation("Regex", reUnifyExpression(v), ontology);
				OWLUtil.addAnnotationToEntity(annotation, dict, ontology);
			}
			OWLClass classForName = OWLUtil.getClassForName("Dictionaries", ontology);
			OWLUtil.assignAsSubclass(classForName, dict, ontology);
		}
		Map<Concept, OWLClass> mapping = new HashMap<>();
		// Integer.parseInt throws NumberFormatException for a non-numeric id. For example, ids 3,
		// 7 and -1 give max 7, then 8, so the "-1" concept becomes "8" and the next such concept
		// becomes "9".
		int max = 0;
		for(Concept c: concepts){
			if(Integer.parseInt(c.getId()) > max){
				max = Integer.parseInt(c.getId());
			}
		}
		max++;
		for (Iterator<Concept> iterator = concepts.iterator(); iterator.hasNext();) {
			Concept c = iterator.next();
			// Case-insensitive whole-string match. Removal goes through the iterator to avoid
			// ConcurrentModificationException; removed concepts get no class and no mapping entry,
			// which the parent walk below relies on.
			if(c.getDisplayName().matches("(?i)normal|negiert|vorhanden|nicht beurteilbar|im übrigen normal|linksseitig|rechtsseitig")) {
				iterator.remove();
				continue;
			}
			if(c.getId().equals("-1")) {
				c.id = String.valueOf(max);
				max++;
			}
			OWLClass oc = OWLUtil.createNewClass(ontology, "_" + c.getId());
			mapping.put(c, oc);
			OWLUtil.setDisplayName(oc, ontology, c.getDisplayName());
			// matches with a plain literal is whole-string equality, so "structures" would not
			// count.
			if(c.getType().matches("structure")) {
				OWLUtil.changeToStructure(oc, ontology);
			} else {
				OWLUtil.changeToAttribut(oc, ontology);
			}
			if(c.getType().matches("bool")) {
				OWLAnnotation anno = OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_TYPE, "BOOLEAN", ontology);
				OWLUtil.addAnnotationToEntity(anno, oc, ontology);
			} else if(c.getType().startsWith("num") || c.getTemplateReferences().matches("Mess.*|Wert.*")) {
				OWLAnnotation anno = OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_TYPE, "number", ontology);
				OWLUtil.addAnnotationToEntity(anno, oc, ontology);
				if(c.getTemplateReferences().matches("Mess.*|Wert.*")) {
					String unit = c.getTemplateReferences().substring(c.getTemplateReferences().indexOf("_")+1);
					OWLAnnotation annoUnit = OWLUtil.createAnnotation("UNIT", unit, ontology);
					OWLUtil.addAnnotationToEntity(annoUnit, oc, ontology);
				}
			} else  {
				// Any type that is neither bool, num-prefixed nor structure, and has no Mess or
				// Wert reference, is marked as a choice.
				if(!c.getType().matches("structure")) {
					OWLAnnotation anno = OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_TYPE, "choice", ontology);
					OWLUtil.addAnnotationToEntity(anno, oc, ontology);
				}
			}
			List<Variant> variants = c.getVariants();
			for(Variant v: variants) {
				// Nameless variants are skipped, since reUnifyExpression would throw
				// NullPointerException on them.
				if(v.getName() == null) {
					continue;
				}
				String type = "Regex";
				// regExp and std variants become Regex annotations; any other type is written as a
				// DICTIONARY reference prefixed with "Dict_".
				if(v.getType().matches("regExp|std")) {
					OWLAnnotation annotation = OWLUtil.createAnnotation(type, reUnifyExpression(v), ontology);
					OWLUtil.addAnnotationToEntity(annotation, oc, ontology);
				} else {
					OWLAnnotation annotation = OWLUtil.createAnnotation("DICTIONARY", "Dict_" + v.getName(), ontology);
					OWLUtil.addAnnotationToEntity(annotation, oc, ontology);
				}
				
			}
			
			Concept parent = c.getParent();
			// Roots go under the class named like the ontology IRI and are added to the ontology
			// explicitly.
			if(parent == null){
				OWLClass classForName = OWLUtil.getClassForName(ontIri, ontology);
				OWLUtil.assignAsSubclass(classForName,oc, ontology);
				OWLUtil.addEntityToOntology(oc, ontology);
			}
		}
		// A separate pass is needed because a parent may come later in the list than its child, so
		// the mapping must be complete before any link is made.
		for (Concept c : concepts) {
			if(c.getParent() != null) {
				// A parent dropped as a qualifier word is skipped for its nearest kept ancestor,
				// or the class named like the ontology IRI when there is none.
				Concept p = c.getParent();
				while(p != null && !mapping.containsKey(p)) {
					p = p.getParent();
				}
				OWLClass owlClass = p != null ? mapping.get(p) : OWLUtil.getClassForName(ontIri, ontology);
				OWLUtil.assignAsSubclass(owlClass, mapping.get(c), ontology);
			}
		}
		return ontology;
	}

	// expands the XX and YY placeholders into regex fragments
	private String reUnifyExpression(Variant v) {
		// For example, "XX mmHg" becomes "[0-9]+([.,][0-9]+)? mmHg", and "rechtYY" becomes
		// "recht(es|e|er|en|em)".
		return v.getName().replaceAll("XX", "[0-9]+([.,][0-9]+)?").replaceAll("YY", "(es|e|er|en|em)");
	}

	private  List<Concept> getConcepts(Document document) {
		NodeList concepts = document.getElementsByTagName(CONCEPT);
		List<Concept> conceptList = new ArrayList<>();
		for (int i = 0; i < concepts.getLength(); i++) {
			Node concept = concepts.item(i);
			Concept con = new Concept(concept);
			conceptList.add(con);
		}
		// Linking runs only after all concepts exist, so a parent element found later in the
		// document can still be resolved.
		for (Concept c : conceptList) {
			c.assignParentAndChildren(conceptList);
		}
		return conceptList;
	}

	/**
	 * If setFeature is unsupported, it throws ParserConfigurationException, which the constructor
	 * turns into IllegalArgumentException.
	 */
	private Document parseXML() throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setValidating(false);
		docBuilderFactory.setNamespaceAware(true);
		// no external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document document = docBuilder.parse(xtlFile);
		return document;
	}
}
