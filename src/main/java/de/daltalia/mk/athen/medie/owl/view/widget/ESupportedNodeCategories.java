/*
 * Lists the node categories. Only structure, attribute and choice are returned as selectable, and
 * each call builds a new modifiable list.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import java.util.ArrayList;
import java.util.List;

public enum ESupportedNodeCategories {
	structure,
	attribute,
	choice,
	dictionary,
	template,
	postprocessing,
	property;
	
	public static List<ESupportedNodeCategories> getSelectableConstants() {
		List<ESupportedNodeCategories> list = new ArrayList<ESupportedNodeCategories>();
		list.add(structure);
		list.add(attribute);
		list.add(choice);
		return list;
	}
}
