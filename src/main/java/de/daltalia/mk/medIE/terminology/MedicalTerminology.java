/*
 * Holds a concept tree's root, its name and a shared lexicon, and serves as the JAXB root element.
 * Its queries walk the tree through Concept.getSuccessors, adding the root where it must count.
 */
package de.daltalia.mk.medIE.terminology;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "de.daltalia.mk.medIE.terminology")
public class MedicalTerminology {
	private Concept root;
	private String name;
	private Lexikon lexikon;

	

	public MedicalTerminology(Concept root, String name) {
		super();
		this.root = root;
		this.name = name;
		// Seeds the lexicon with two entries, Negation and Position, of two variations each.
		LexikonEntry lexikonEntry = new LexikonEntry("Negation", new Variation("nicht"),new Variation("nie"));
		LexikonEntry lexikonEntry2 = new LexikonEntry("Position", new Variation("plus"),new Variation("sowieso"));
		lexikon = new Lexikon(lexikonEntry,lexikonEntry2);
	}

	public Lexikon getLexikon() {
		return lexikon;
	}

	public void setLexikon(Lexikon lexikon) {
		this.lexikon = lexikon;
	}

	/**
	 * Leaves root, name and lexicon null.
	 */
	public MedicalTerminology(){
		super();
	}
	
	public Concept getRoot() {
		return root;
	}

	public void setRoot(Concept root) {
		this.root = root;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Detaches the concept, with its subtree, from every node listing it as a child, matched by
	 * id; null does nothing.
	 */
	public void deleteNode(Concept concept) {
		if(concept==null)
			return;
		List<Concept> children = root.getSuccessors();
		children.add(root);
		for(Concept c : children){
			if(c==null)
				continue;
			if(c.hasChild(concept))
				c.removeChild(concept);
		}
		
	}

	/**
	 * Returns the largest id plus one; ids 0, 3 and 5 give 6, so gaps are not reused.
	 */
	public int getNextFreeId() {
		List<Concept> successors = root.getSuccessors();
		successors.add(root);
		int max = -1;
		for(Concept c:successors){
			if(c.getId()>max)
				max = c.getId();
		}
		return max+1;
	}

	/**
	 * The root itself is never checked, since getSuccessors omits it.
	 */
	public List<Concept> getAttributeNodes() {
		List<Concept> successors = root.getSuccessors();
		List<Concept> attributes = new ArrayList<>();
		for (Concept c : successors) {
			if(c.isAttribute())
				attributes.add(c);
		}
		return attributes;
	}

	public List<Concept> getValuesToConcept(Concept attribute) {
		List<Concept> successors = attribute.getSuccessors();
		List<Concept> values = new ArrayList<>();
		for (Concept c : successors) {
			if(c.isValue())
				values.add(c);
		}
		return values;
	}

}
