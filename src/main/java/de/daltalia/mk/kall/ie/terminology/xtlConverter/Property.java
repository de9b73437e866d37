package de.daltalia.mk.kall.ie.terminology.xtlConverter;

import org.w3c.dom.Node;

/**
 * Represents a property in an XTL file.
 * 
 * see {@link Concept}
 * see {@link Variant}
 * see {@link Dictionary}
 * 
 */
public class Property
{

	/**
	 * The node is not kept, so a Property holds no state.
	 */
	public Property(Node property)
	{
	}

}
