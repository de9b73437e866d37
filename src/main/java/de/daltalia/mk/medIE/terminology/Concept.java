/*
 * Represents one node of a terminology tree: a name, a set of Variation synonyms, references to
 * lexicon entries, a parent and children, a free-form property map and several boolean flags.
 * Whether a node is an attribute or a value is derived from its position below the root, skipping
 * structure nodes, unless changeAttribute has pinned it. The strings returned by
 * getBooleanAttributesAsStringArray are the keys that changeAttribute and getAttribute understand.
 * Equality and hashing use the id alone, so hasChild, removeChild and any hash set of concepts
 * rely on ids being unique within a tree.
 */
package de.daltalia.mk.medIE.terminology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlTransient;

public class Concept implements IGotVariations{

	/**
	 * These six strings are the keys changeAttribute and getAttribute compare against, so callers
	 * must pass them exactly; IS_OBJECT_ATTRIBUTE starts with a space.
	 */
	private static final String PURE_EXISTENCE = "pure existence";

	private static final String IS_VALUE = "Is Value";

	private static final String IS_STRUCTURE = "is Structure";

	private static final String IS_OBJECT_ATTRIBUTE = " is ObjectAttribute";

	private static final String IS_IMPLICIT = "Is Implicit";

	private static final String IS_ATTRIBUTE = "Is Attribute";

	private String name;

	private LexikonEntry context;

	private Set<Variation> synonyms;

	private @XmlTransient Concept parent;

	/**
	 * May be null after construction; getChildren and addChild create the list on demand.
	 */
	private List<Concept> children;

	/**
	 * Values may be of any type, e.g. the converter stores a DOM node and a string id here.
	 */
	private HashMap<String, Object> properties;

	private boolean isRoot;

	/**
	 * Once true, isAttribute returns the stored isAttribute flag instead of deriving it from the
	 * tree; only changeAttribute sets it.
	 */
	private boolean userSetAttribute;

	private boolean isAttribute;

	private boolean isValue;


	/**
	 * Plays the same role for isValue as userSetAttribute does for isAttribute.
	 */
	private boolean userSetValue;


	private ENodeType nodeType;
	private boolean isImplicit;

	private boolean isObjectAttribute;

	private boolean isPureExistence;

	private boolean isStructure;

	private List<LexikonEntry> references;
	
	private int id;
	
	/**
	 * The default constructor
	 */
	public Concept() {
		synonyms = new HashSet<Variation>();
		properties = new HashMap();
		references = new ArrayList<>();
	}

	/**
	 * The constructor
	 */
	public Concept(String name, Concept parent, List<Concept> children, int id) {
		this.name = name;
		this.parent = parent;
		this.children = children;
		this.id = id;
		synonyms = new HashSet<Variation>();
		properties = new HashMap();
		references = new ArrayList<>();
	}

	/**
	 * The constructor
	 */
	public Concept(String name, Set<Variation> synonyms, Concept parent, List<Concept> children, int id) {
		this.name = name;
		this.synonyms = synonyms;
		this.parent = parent;
		this.children = children;
		this.id = id;
		properties = new HashMap();
		references = new ArrayList<>();
	}

	/**
	 * Copies the flags and context, creates a new Variation for each synonym and copies the
	 * children recursively. The parent is shared with the original, and each copied child takes
	 * its original's parent, which is the original node rather than this copy. Property values and
	 * lexicon entries are shared; only the map and list are new. other must have a non-null child
	 * list.
	 */
	public Concept(Concept other) {
		this.name = other.name;
		this.nodeType = other.nodeType;
		this.isRoot = other.isRoot;
		this.userSetAttribute = other.userSetAttribute;
		this.isAttribute = other.isAttribute;
		this.isValue = other.isValue;
		this.userSetValue = other.userSetValue;
		this.isImplicit = other.isImplicit;
		this.isObjectAttribute = other.isObjectAttribute;
		this.isPureExistence = other.isPureExistence;
		this.isStructure = other.isStructure;
		this.context = other.context;
		this.synonyms = other.synonyms.parallelStream()
				.map(synonym -> new Variation(synonym))
				.collect(Collectors.toSet());
		this.synonyms = new HashSet<>();
		for(Variation variation : other.synonyms) {
			this.synonyms.add(new Variation(variation));
		}
	
		this.parent = other.parent;
		
		this.children = other.children.stream()
				.map(child -> new Concept(child))
				.collect(Collectors.toList());
		
		this.properties = new  HashMap<>();
		other.properties.entrySet().parallelStream().forEach(entry -> { 
			this.properties.put(entry.getKey(), entry.getValue());
		});
		
		this.children = new ArrayList<>();
		for(Concept child : other.children) {
			this.children.add(new Concept(child));
		}
		
		this.properties = new HashMap<>();
		for(String key : other.properties.keySet()) {
			this.properties.put(key, other.properties.get(key));
		}
		this.children = new ArrayList<>();
		for(Concept child : other.children) {
			this.children.add(new Concept(child));
		}
		
		this.properties = new HashMap<>();
		for(String key : other.properties.keySet()) {
			this.properties.put(key, other.properties.get(key));
		}
		
		this.references = new ArrayList<>(other.references);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public boolean isStructure() {
		return this.isStructure;
	}
	
	public void setStructure(boolean isStructure) {
		this.isStructure = isStructure;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the synonyms
	 */
	public Set<Variation> getSynonyms() {
		return synonyms;
	}

	/**
	 * @param synonyms the synonyms to set
	 */
	public void setSynonyms(Set<Variation> synonyms) {
		this.synonyms = synonyms;
	}

	/**
	 * @return the context
	 */
	public LexikonEntry getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(LexikonEntry context) {
		this.context = context;
	}

	/**
	 * @return the parent
	 */
	public @XmlTransient Concept getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(Concept parent) {
		this.parent = parent;
	}

	/**
	 * @return the children
	 */
	public List<Concept> getChildren() {
		
		if(children == null) {
			children = new ArrayList<>();
		}
		
		return children;
	}

	/**
	 * @param children the children to set
	 */
	public void setChildren(List<Concept> children) {
		this.children = children;
	}

	/**
	 * @return the properties
	 */
	public HashMap<String, Object> getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(HashMap<String, Object> properties) {
		this.properties = properties;
	}

	public void addSynonym(Variation synonym) {
		synonyms.add(synonym);
	}

	public void removeSynonym(String synonym) {
		synonyms.removeIf(v -> v.getSynonym().equals(synonym));
	}

	public void setProperty(String property, Object value) {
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
	 * Derived case: climbs past structure ancestors, and the node is an attribute when the first
	 * non-structure ancestor is the root. Example: root > S (structure) > C gives true for C,
	 * while root > A > C gives false.
	 */
	public boolean isAttribute() {
		if(userSetAttribute) return isAttribute;
		
		if(isRoot) return false;
		Concept parentTemp = parent;
		while(parentTemp != null && parentTemp.isStructure) {
			parentTemp = parentTemp.getParent();
		}
		if(parentTemp != null && parentTemp.isRoot) return true;
		
		return false;
	}

	/**
	 * Derived case: a value sits one non-structure level below an attribute. Example: root > A > S
	 * (structure) > V: V skips S to reach A, then A's parent is the root, so V is a value.
	 */
	public boolean isValue() {
		if(userSetValue) return isValue;
		
		if(this.parent == null) return false;
		
		Concept parentTemp = this.parent;
		while(parentTemp != null && parentTemp.isStructure) {
			parentTemp = parentTemp.getParent();
		}
		
		if(parentTemp == null) return false;
		parentTemp = parentTemp.getParent();
		
		while(parentTemp != null && parentTemp.isStructure) {
			parentTemp = parentTemp.getParent();
		}
		
		if(parentTemp != null && parentTemp.isRoot) return true;
		
		return false;
	}


	/**
	 * Returns every descendant without this node; all direct children come first, then each
	 * child's subtree in turn. A null child list gives an empty list.
	 */
	public List<Concept> getSuccessors(){
		List<Concept> nodes = new ArrayList<>();
		if(children != null) {
			nodes.addAll(children);
			for(Concept c : children) {
				nodes.addAll(c.getSuccessors());
			}
			
			return nodes;
		}
		return nodes;
	}

	/**
	 * Returns a text representation of this, to print it and to test it.
	 * @param input should be an empty string.
	 * @param lvl each lvl gets one tab inserted in the beginning.
	 */
	public String toText(String input, int lvl) {
		for(int i = 0; i < lvl; i++) {
			input += "\t";
		}
		// Example at lvl 1: a NUMERIC attribute named Größe with pure existence starts with a tab,
		// then "Größe  N-A-P [". Any node that is not an attribute is printed with V.
		input += this.name + "  " + this.getNodeType().toString().substring(0,1) + "-";
		input += this.isAttribute()?"A":"V";
		if(isPureExistence) input+="-P";
		input += " ";
		//add synonyms and references
		input += "[";
		for(Variation v : this.synonyms) {
			// Synonyms equal to the name are left out, since the name is already printed.
			if(v.getSynonym().equals(this.name)) continue;
			input += v.getSynonym() + " " + v.getCategoriesAsString();
		}
		input += " LEX: ";
		for(LexikonEntry e : this.references) {
			for(Variation v : e.getAllVariations()) {
				if(v.getSynonym().equals(this.name)) continue;
				input += v.getSynonym() + " " + v.getCategoriesAsString();
			}
		}
		input += "]";
		input += "\n";
		//finished synonyms and references
		int lvlTemp = lvl + 1;
		for(Concept child: this.getChildren()) {
			String text = child.toText("", lvlTemp);
			input += text;
		}
		
		
		return input;
	}


	/**
	 * Compares with equals, so any child with the same id counts as present.
	 */
	public boolean hasChild(Concept concept) {
		if(children == null) return false; 
		for(Concept c : children) {
			if(c.equals(concept)) return true;
		}
		return false;
	}
	
	
	
	@Override
	public int hashCode() {
		// Hash from the id only, matching equals; a concept's id must not change while it sits in
		// a hash-based collection.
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

	/**
	 * Removes the concept from the child list.
	 * @param c
	 */
	public void removeChild(Concept c) {
		// Expects a non-null child list, unlike addChild; removes the first child whose id is
		// equal.
		this.children.remove(c);
	}

	public void addChild(Concept child) {
		if(this.children == null) this.children = new ArrayList<>();
		this.children.add(child);
	}
	
	

	/**
	 * Unit synonyms are left out, so unit strings never become match patterns here; the name is
	 * added last, quoted literally and framed by word boundaries.
	 */
	public List<String> getSynonymsAsRegex() {
		List<String> regexes = new ArrayList<>();
		for(Variation s : this.synonyms) {
			if(s.isUnit()) continue;
			regexes.addAll(s.getVariationsAsList());
		}
		for(LexikonEntry entry: this.references) {
			if(entry == null) continue;
			for(Variation v : entry.getVariations()) {
				regexes.addAll(v.getVariationsAsList());
			}
		}
		regexes.add("\\b" + Pattern.quote(this.name) + "\\b");
		return regexes;
	}


	public ENodeType getNodeType() {
		// Never returns null, so toText can take the first letter without a null check.
		if(nodeType == null) return ENodeType.DEFAULT;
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
		return this.isObjectAttribute;
	}
	public void setObjectAttribute(boolean isObjectAttribute) {
		this.isObjectAttribute = isObjectAttribute;
	}

	/**
	 * Returns a new array on each call, always in this order.
	 */
	public static String[] getBooleanAttributesAsStringArray() {
		String[] attributes = new String[] {IS_ATTRIBUTE, IS_IMPLICIT,IS_OBJECT_ATTRIBUTE, IS_STRUCTURE,IS_VALUE,PURE_EXISTENCE};
		return attributes;
	}

	/**
	 * Each flag is toggled, not set. IS_ATTRIBUTE negates the stored field and pins it, so the
	 * first call from the default makes the node an attribute wherever it sits. IS_VALUE instead
	 * negates the currently derived isValue() and pins that result, so a node derived as a value
	 * becomes a non-value. Unknown keys change nothing.
	 */
	public void changeAttribute(String data) {
		if(data.equals(IS_OBJECT_ATTRIBUTE)) {
			this.isObjectAttribute = !this.isObjectAttribute;
		}

		if(data.equals(IS_ATTRIBUTE)) {
			this.isAttribute = !this.isAttribute;
			this.userSetAttribute = true;
		}

		if(data.equals(IS_IMPLICIT)) {
			this.isImplicit = !this.isImplicit;
		}

		if(data.equals(IS_STRUCTURE)) {
			this.isStructure = !this.isStructure;
		}
		
		if(data.equals(PURE_EXISTENCE)) {
			this.isPureExistence = !this.isPureExistence;
		}
		
		if(data.equals(IS_VALUE)) {
			this.isValue = !this.isValue();
			this.userSetValue = true;
		}
	}

	/**
	 * Attribute and value keys go through the derived getters; unknown keys return false.
	 */
	public boolean getAttribute(String data) {
		if(data.equals(IS_OBJECT_ATTRIBUTE)) {
			return this.isObjectAttribute;
		}

		if(data.equals(IS_ATTRIBUTE)) {
			return isAttribute();
		}

		if(data.equals(IS_IMPLICIT)) {
			return this.isImplicit;
		}

		if(data.equals(IS_STRUCTURE)) {
			return this.isStructure;
		}
		
		if(data.equals(IS_VALUE)) {
			return isValue();
		}
		
		if(data.equals(PURE_EXISTENCE)) {
			return this.isPureExistence;
		}
		
		return false;
	}

	/**
	 * Collects the text of synonyms flagged as units, such as those the converter adds to UNIT
	 * nodes.
	 */
	public List<String> getUnits(){
		List<String> units = new ArrayList<>();
		for(Variation s : this.synonyms) {
			if(s.isUnit()) units.add(s.getSynonym());
		}
		return units;
	}

	@Override
	public void removeVariation(Variation v) {
		// A lexicon variation removes every reference whose name equals the variation's entry and
		// leaves the synonyms untouched; any other variation is removed from the synonyms.
		if(v.isLexikon()) {
			System.out.println(v.getEntry());
			List<LexikonEntry> toRemove = new ArrayList<>();
			for(LexikonEntry entry : this.references) {
				if(entry.getName().equals(v.getEntry())) {
					toRemove.add(entry);
				}
			}
			references.removeAll(toRemove);
			return;
		}
		this.synonyms.remove(v);
	}

	public List<LexikonEntry> getReferences() {
		return references;
	}

	public void setReferences(List<LexikonEntry> references) {
		this.references = references;
	}
	
	public void removeReference(LexikonEntry ref) {
		this.references.remove(ref);
	}
	
	public void addReference(LexikonEntry ref) {
		this.references.add(ref);
	}

	@Override
	public List<Variation> getAllVariations() {
		// Builds a new list on each call: own synonyms, then all variations of each reference,
		// then a fresh Variation of the name, so edits to the list leave the concept unchanged.
		List<Variation> synonyms2 = new ArrayList<>(this.synonyms);
		for(LexikonEntry entry : this.references) {
			synonyms2.addAll(entry.getAllVariations());
		}
		synonyms2.add(new Variation(this.name));
		return synonyms2;
	}

	@Override
	public void addVariation(Variation v) {
		// Adds to the synonym set, so a variation equal to one already there is not added twice.
		this.addSynonym(v);
	}

	public boolean isPureExistence() {
		return isPureExistence;
	}

	public void setPureExistence(boolean isPureExistence) {
		this.isPureExistence = isPureExistence;
	}

	
}
