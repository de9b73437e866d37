/*
 * Reads a dictionary element of an XTL file. Its name child gives a name with the prefix Dict_,
 * and each Variant inside Entries becomes a Variant entry, in document order. Whitespace text is
 * ignored, and other child elements are printed as unhandled.
 */
package de.daltalia.mk.kall.ie.terminology.xtlConverter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a dictionary (Entries) element in a xtl file.
 * 
 * @see {@link Concept}
 */
public class Dictionary
{
	private Node node;
	private String name;
	private List<Variant> entries;

	public Dictionary(Node item)
	{
		this.node = item;
		this.entries = new ArrayList<>();
		
		parseInformationFromNode();
	}

	private void parseInformationFromNode()
	{
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node item = childNodes.item(i);
			String nodeName = item.getNodeName();
			
			switch (nodeName)
			{
			case "#text":
				parseText(item);
				break;
			case "name":
				// Takes the value of the first child of the name element; for example, a name of
				// Colors gives Dict_Colors. A later name element overwrites an earlier one.
				name = "Dict_" + item.getChildNodes().item(0).getNodeValue();
				break;			
			case "Entries":
				parseEntries(item);
				break;
			
			default:
				// There is no break here, but as the last case it changes nothing.
				System.out.println("unhandled child element: " + nodeName);

			}
		}
		
	}

	private void parseText(Node item)
	{
		
	}

	private void parseEntries(Node entiresNode)
	{
		NodeList childNodes = entiresNode.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node item = childNodes.item(i);
			String nodeName = item.getNodeName();
			switch (nodeName)
			{
			case "#text": break; // newlines - ignore this one
			case "Variant":
				parseVariants(item);
				break;
			default:
				System.out.println("unhandled child element: " + nodeName);
				break;

			}
		}
		
	}

	/**
	 * Each Variant element is added once, as a whole, and the Variant reads its own attributes.
	 */
	private void parseVariants(Node item)
	{
		NodeList variantNodes = item.getChildNodes();
		
		NamedNodeMap attributes = item.getAttributes();
		entries.add(new Variant(item));
		
		for (int i = 0; i < variantNodes.getLength(); i++)
		{
			Node variantProperty = variantNodes.item(i);
			
		}
		
		
	}

	public String getName()
	{
		return name;
	}

	public List<Variant> getEntries()
	{
		return entries;
	}

	public void setEntries(List<Variant> entries)
	{
		this.entries = entries;
	}
	
	
}
