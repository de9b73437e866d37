/*
 * Holds a variant term read from the attributes of a DOM node: type, name and two compound values.
 * Parsing happens once, in the constructor. Other attributes are printed as unhandled and dropped,
 * and a missing attribute leaves its field null.
 */
package de.daltalia.mk.kall.ie.terminology.xtlConverter;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents a variant term with its optional properties.
 * 
 * see{@link Dictionary}
 * see {@link Property}
 */
public class Variant
{
	private List<Property> properties;
	private String type;
	private String attributeValueCompound;
	private String objectAttributeCompound;
	private String name;
	private Node node;

	public Variant(Node variant)
	{
		// The node is kept so that callers can read it later through getNode.
		this.node = variant;

		parseInformationFromNode();
	}

	private void parseInformationFromNode()
	{
		// In DOM only element nodes have an attribute map, so for any other node type every field
		// stays null.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null)
		{
			return;//node is text node. no further information present.
		}
		
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node item = attributes.item(i);
			String itemName = item.getNodeName();

			
			switch (itemName)
			{
			case "type":
				type = item.getNodeValue();
				break;
			case "attributeValueCompound":
				attributeValueCompound = item.getNodeValue();
				break;
			case "objectAttributeCompound":
				objectAttributeCompound = item.getNodeValue();
				break;
			case "name":
				name = item.getNodeValue();
				break;
				
				default : System.out.println("Unahndled element: " + itemName);
			}
			
			
		}
	}

	public List<Property> getProperties()
	{
		return properties;
	}

	public String getType()
	{
		return type;
	}

	public String getAttributeValueCompound()
	{
		return attributeValueCompound;
	}

	

	public String getObjectAttributeCompound()
	{
		return objectAttributeCompound;
	}

	public String getName()
	{
		return name;
	}

	public Node getNode()
	{
		return node;
	}

	
}
