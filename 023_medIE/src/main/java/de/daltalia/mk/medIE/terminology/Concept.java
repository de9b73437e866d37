/*
 * Models one node of a concept tree: a named concept with synonym variations, references to shared
 * lexicon entries, free-form properties and boolean flags. Whether a node is an attribute or a
 * value is derived from its position below the root, with structure nodes skipped, unless
 * changeAttribute has fixed that flag by hand. getSynonymsAsRegex and getAllVariations merge the
 * node's own variations with those of its referenced lexicon entries. Identity rests on the
 * integer id alone.
 */
package de.daltalia.mk.medIE.terminology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public class Concept implements IGotVariations{

	public Concept() {
		super();
		this.synonyms = new ArrayList<>();
		this.properties = new HashMap<>();
		this.references = new ArrayList<>();
	}
	/**
	 * Labels accepted by changeAttribute and getAttribute; both use String.equals, so a label must
	 * match exactly, including case and spacing.
	 */
	private static final String IS_VALUE = "Is Value";
	private static final String IS_STRUCTURE = "is Structure";
	private static final String IS_OBJECT_ATTRIBUTE = " is ObjectAttribute";
	private static final String IS_IMPLICIT = "Is Implicit";
	private static final String IS_ATTRIBUTE = "Is Attribute";
	private String name;
	private List<Variation> synonyms;
	@XmlTransient
	private Concept parent;
	/**
	 * May be null after the no-arg constructor; getChildren and addChild create an empty list on
	 * demand.
	 */
	private List<Concept> children;
	private HashMap<String,Object> properties;
	private boolean isRoot;
	/**
	 * Set only by changeAttribute and never cleared here; once true, isAttribute returns the
	 * stored field instead of deriving it from the tree.
	 */
	private boolean userSetAttribute;
	private boolean isAttribute;
	private boolean isValue;
	private boolean userSetValue;
	private ENodeType nodeType;
	private boolean isImplicit;
	private boolean isObjectAttribute;
	private boolean isStructure;
	private List<LexikonEntry> references;
	private int id;
	
	
	public Concept(String name,Concept parent,List<Concept> children,int id) {
		super();
		this.name = name;
		this.parent = parent;
		this.children = children;
		this.id=id;
		this.synonyms = new ArrayList<>();
		this.properties = new HashMap<>();
		this.references = new ArrayList<>();

	}
	public Concept(String name,List<Variation> synonyms,Concept parent,List<Concept> children,int id) {
		super();
		this.name = name;
		this.synonyms = synonyms;
		this.parent = parent;
		this.children = children;
		this.id=id;
		this.properties = new HashMap<>();
		this.references = new ArrayList<>();
	}
	public String getName() {
		return name;
	}
	public boolean isStructure() {
		return isStructure;
	}
	public void setStructure(boolean isStructure) {
		this.isStructure = isStructure;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<Variation> getSynonyms() {
		return synonyms;
	}
	public void setSynonyms(List<Variation> synonyms) {
		this.synonyms = synonyms;
	}
	@XmlTransient
	public Concept getParent() {
		return parent;
	}
	public void setParent(Concept parent) {
		this.parent = parent;
	}
	public List<Concept> getChildren() {
		if(children == null)
			children = new ArrayList<>();
		return children;
	}
	public void setChildren(List<Concept> children) {
		this.children = children;
	}
	public HashMap<String, Object> getProperties() {
		return properties;
	}
	public void setProperties(HashMap<String, Object> properties) {
		this.properties = properties;
	}
	
	public void addSynonym(Variation synonym) {
		synonyms.add(synonym);
	}
	
	/**
	 * Removes every synonym variation whose text equals the given string.
	 */
	public void removeSynonym(String synonym) {
		List<Variation> toRemove = new ArrayList<>();
		for (Variation v : synonyms) {
			if(v.getSynonym() != null && v.getSynonym().equals(synonym))
				toRemove.add(v);
		}
		synonyms.removeAll(toRemove);
	}
	
	public void setProperty(String property,Object value) {
		properties.put(property, value);
	}
	
	public Object getProperty(String property) {
		return properties.get(property);
	}

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}
	/**
	 * A node is an attribute when its nearest non-structure ancestor is the root. Example: root R,
	 * structure S under R, A under S; A skips S, reaches R, so A is an attribute, while a
	 * parentless node is not.
	 */
	public boolean isAttribute() {
		if(userSetAttribute)
			return isAttribute;
		Concept parentTemp = parent;
		while(parentTemp!=null&&parentTemp.isStructure)
			parentTemp = parentTemp.getParent();
		if(parentTemp!=null&&parentTemp.isRoot)
			return true;
		else return false;

	}
	/**
	 * A value's second non-structure ancestor is the root: the first loop finds the nearest real
	 * ancestor, then one step up and the second loop skips structures again. Example: R, A under
	 * R, V under A; V stops at A, steps to R, so V is a value.
	 */
	public boolean isValue() {
		if(userSetValue)
			return isValue;
		if(parent== null)
			return false;
		Concept parentTemp = parent;
		while(parentTemp!=null&&parentTemp.isStructure)
			parentTemp = parentTemp.getParent();
		if(parentTemp == null)
			return false;
		parentTemp = parentTemp.getParent();
		while(parentTemp!=null&&parentTemp.isStructure)
			parentTemp = parentTemp.getParent();
		if(parentTemp!=null&&parentTemp.isRoot)
			return true;
		else return false;
	}
	/**
	 * Collects descendants but not this node: direct children first, then each child's descendants
	 * in turn. Example: children A and B with C under A gives [A, B, C]; a leaf gives an empty
	 * list.
	 */
	public List<Concept> getSuccessors() {
		List<Concept> nodes = new ArrayList<>();
		if(children!=null){
			nodes.addAll(children);
			for (Concept c : children) {
				nodes.addAll(c.getSuccessors());
			}
			return nodes;
		}
		return nodes;
	}
	public boolean hasChild(Concept concept) {
		if(children == null)
			return false;
		for (Concept c : children) {
			if(c.equals(concept))
				return true;
		}
		return false;
	}
	/**
	 * Hash is 31 + id and equals compares only id, so distinct objects with the same id match in
	 * hasChild, removeChild and lists.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Concept other = (Concept) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void removeChild(Concept c) {
		this.children.remove(c);

	}
	public void addChild(Concept child) {
		if(children == null)
			children = new ArrayList<>();
		children.add(child);
	}
	/**
	 * Gathers patterns from own synonyms, then every variation of each referenced entry, then the
	 * name between word boundaries; the name is not quoted, so regex characters in it take effect.
	 */
	public List<String> getSynonymsAsRegex() {
		List<String> regexes = new ArrayList<>();
		for (Variation s : synonyms) {
			regexes.addAll(s.getVariationsAsList());
		}
		for (LexikonEntry entry : references) {
			for (Variation v : entry.getVariations()) {
				regexes.addAll(v.getVariationsAsList());
			}
		}
		regexes.add("\\b"+name+"\\b");
		return regexes;
	}

	public ENodeType getNodeType() {
		if(nodeType == null)
			return ENodeType.DEFAULT;
		return nodeType;
	}
	public void setNodeType(ENodeType nodeType) {
		this.nodeType = nodeType;
	}
	public boolean isImplicit() {
		return isImplicit;
	}
	public void setImplicit(boolean isImplicit) {
		this.isImplicit = isImplicit;
	}
	public boolean isObjectAttribute() {
		return isObjectAttribute;
	}
	public void setObjectAttribute(boolean isObjectAttribute) {
		this.isObjectAttribute = isObjectAttribute;
	}
	public String[] getBooleanAttributesAsStringArray() {
		String[] attributes = {IS_ATTRIBUTE,IS_IMPLICIT,IS_OBJECT_ATTRIBUTE,IS_STRUCTURE,IS_VALUE};
		return attributes;
	}
	/**
	 * Flips the flag whose label matches exactly. Flipping attribute or value also turns off
	 * derivation. Attribute flips the stored field, which starts false, so the first toggle yields
	 * true (TerminologyConverter relies on that); value starts from the currently reported value.
	 */
	public void changeAttribute(String data) {
		if(data.equals(IS_OBJECT_ATTRIBUTE))
			isObjectAttribute = !isObjectAttribute;
		if(data.equals(IS_ATTRIBUTE)){
			isAttribute = !isAttribute;
			userSetAttribute = true;
		}
		if(data.equals(IS_IMPLICIT))
			isImplicit = !isImplicit;
		if(data.equals(IS_STRUCTURE))
			isStructure = !isStructure;
		if(data.equals(IS_VALUE)){
			// Example: a node whose tree position makes isValue true turns false on the first
			// toggle, and stays false afterwards whatever its position.
			isValue = !isValue();
			userSetValue = true;
		}
	}

	/**
	 * Attribute and value go through the deriving getters; an unknown label yields false.
	 */
	public boolean getAttribute(String data) {
		if(data.equals(IS_OBJECT_ATTRIBUTE))
			return isObjectAttribute;
		if(data.equals(IS_ATTRIBUTE))
			return isAttribute();
		if(data.equals(IS_IMPLICIT))
			return isImplicit;
		if(data.equals(IS_STRUCTURE))
			return isStructure;
		if(data.equals(IS_VALUE))
			return isValue();
		return false;

	}
	/**
	 * Returns the text of the first synonym flagged as a unit, or a fixed placeholder string when
	 * none is.
	 */
	public String getUnit() {
		for (Variation s : synonyms) {
			if(s.isUnit()){
				return s.getSynonym();
			}
		}
		return "##DEFAULT_UNFINDABLE_UNIT##";

	}
	@Override
	public void removeVariation(Variation v) {
		// A lexicon-bound variation removes every reference whose name equals its entry name;
		// otherwise the first synonym with equal text is removed.
		if(v.isLexikon()){
			System.out.println(v.getEntry());
			List<LexikonEntry> toRemove = new ArrayList<>();
			for (LexikonEntry entry : references) {
				if(entry.getName().equals(v.getEntry()))
					toRemove.add(entry);
			}
			references.removeAll(toRemove);
			return;
		}
		synonyms.remove(v);
		
	}
	public List<LexikonEntry> getReferences() {
		return references;
	}
	public void setReferences(List<LexikonEntry> references) {
		this.references = references;
	}
	public void removeReference(LexikonEntry ref) {
		references.remove(ref);
		
	}
	public void addReference(LexikonEntry ref) {
		references.add(ref);
		
	}
	@Override
	public List<Variation> getAllVariations() {
		// Copies the own synonym list so callers can change the result without touching it;
		// lexicon variations follow.
		List<Variation> synonyms2 = new ArrayList<>(synonyms);
		for (LexikonEntry entry : references) {
			synonyms2.addAll(entry.getAllVariations());
		}
		return synonyms2;
	}
	@Override
	public void addVariation(Variation v) {
		addSynonym(v);
		
	}

}
