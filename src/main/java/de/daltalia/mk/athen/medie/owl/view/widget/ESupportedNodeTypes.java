/*
 * Node types with lowercase display names. BOOLEAN and COUNTER have upper-case constant names, so
 * their toString differs from their display name.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

public enum ESupportedNodeTypes {
	BOOLEAN("boolean"),
	date("date"),
	variable("variable"),
	choice("choice"),
	number("number"),
	COUNTER("counter");
	
	private String displayName;
	
	private ESupportedNodeTypes(String name) {
		this.displayName = name;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
	
}
