/*
 * Builds a concept from an XTL Concept element of a DOM tree. The constructor first copies the
 * element's attributes into fields, then reads Variants and Properties child elements. Parent and
 * child links need a second pass: once a Concept exists for every element, assignParentAndChildren
 * is called with that full list and resolves ids against it. Unknown attributes and child elements
 * are only printed to standard output.
 */
package de.daltalia.mk.kall.ie.terminology.xtlConverter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Concept
{

	private static final String ID = "id";
	private static final String CHILDREN = "Children";
	private static final String CONCEPT = "Concept";
	public static String getConcept() {
		return CONCEPT;
	}

	String id;
	private String displayName;
	private String type;
	private String name;
	private String templateReferences;
	private Node node;
	/**
	 * Children and parent stay empty and null until assignParentAndChildren runs.
	 */
	private List<Concept> children;
	private Concept parent;
	private List<Variant> variants;
	private List<Property> properties;

	/**
	 * Attributes are read before child elements, and neither step needs any other Concept object.
	 */
	public Concept(Node conceptNode)
	{
		this.node = conceptNode;
		this.children = new ArrayList<>();
		this.variants = new ArrayList<>();
		this.properties = new ArrayList<>();
		convertNodeToConcept();

		extractInformationFromNode();
	}

	private void extractInformationFromNode()
	{
		// getNodeName returns #text for a text node, so whitespace between elements goes to the
		// #text case.
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node item = childNodes.item(i);
			String nodeName = item.getNodeName();

			switch (nodeName)
			{
			case CHILDREN:
				// children are handled in second run
				break;
			case "#text":
				extractTextField(item);
				break;
			case "Variants":
				extractVariants(item);
				break;
			case "Links":
				extractLinks(item);
				break;				
			case "Examples":
				extractExamples(item);
				break;	
			case "Properties":
				extractProperties(item);
				break;
			default:
				// Comment nodes also reach this case, under the name #comment.
				System.out.println("unhandled child element: " + nodeName);
				break;
			}
		}
	}

	private void extractExamples(Node item)
	{
		
	}

	private void extractLinks(Node item)
	{
		
	}

	private void extractTextField(Node item)
	{
		
	}

	public List<Variant> getVariants()
	{
		return variants;
	}

	public void setVariants(List<Variant> variants)
	{
		this.variants = variants;
	}

	
	public List<Property> getProperties()
	{
		return properties;
	}

	public void setProperties(List<Property> properties)
	{
		this.properties = properties;
	}

	private void extractProperties(Node item)
	{
		// Unlike variants, every child node here becomes a Property, including whitespace text.
		NodeList propertyNodes = item.getChildNodes();
		for (int i = 0; i < propertyNodes.getLength(); i++)
		{
			Node property = propertyNodes.item(i);
			properties.add(new Property(property));
		}
	}

	/**
	 * Only element nodes become Variants; whitespace text nodes are skipped.
	 */
	private void extractVariants(Node item)
	{
		NodeList variantNodes = item.getChildNodes();
		for (int i = 0; i < variantNodes.getLength(); i++)
		{
			Node variant = variantNodes.item(i);
			if (variant.getNodeType() == Node.ELEMENT_NODE)
			{
				variants.add(new Variant(variant));
			}
		}
	}

	private void convertNodeToConcept()
	{
		NamedNodeMap attributes = node.getAttributes();
		// Each attribute name is handled on its own, so the order of the attribute map does not
		// matter.
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node item = attributes.item(i);
			setAttribute(item.getNodeName(), item.getNodeValue());
		}
	}

	/**
	 * An unknown name leaves every field unchanged and is only printed.
	 */
	public void setAttribute(String attributeName, String attributeValue)
	{
		switch (attributeName)
		{

		case ID:
			id = attributeValue;
			break;
		case "displayName":
			displayName = attributeValue;
			break;
		case "type":
			type = attributeValue;
			break;
		case "name":
			name = attributeValue;
			break;
		case "templateReferences":
			templateReferences = attributeValue;
			break;
		default:
			System.out.println("Unhandled: " + attributeName);
			break;
		}
	}

	public String getId()
	{
		return id;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getTemplateReferences()
	{
		return templateReferences;
	}

	public List<Concept> getChildren()
	{
		return children;
	}

	public Node getNode()
	{
		return node;
	}

	public Concept getParent()
	{
		return parent;
	}

	/**
	 * Call this only after every Concept is built, because ids are looked up in the given list.
	 * The parent is set only if it is found. Each child id that is found is appended, so calling
	 * this twice adds the children twice.
	 */
	public void assignParentAndChildren(List<Concept> conceptList)
	{

		String parentID = getParentId();
		Concept father = getConceptByID(conceptList, parentID);
		if (father != null)
		{
			parent = father;
		}

		List<String> childrenIDs = getChildrenIds();
		for (String childID : childrenIDs)
		{
			Concept conceptByID = getConceptByID(conceptList, childID);
			if (conceptByID != null)
			{
				children.add(conceptByID);
			}
		}
	}

	/**
	 * Collects the id attribute of each Concept element directly inside any Children element, in
	 * document order. Deeper descendants are not included.
	 */
	private List<String> getChildrenIds()
	{
		List<String> childIDs = new ArrayList<>();
		NodeList childNodes = node.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node concept = childNodes.item(i);
			if (concept.getNodeName().equals(CHILDREN))
			{

				NodeList childConcepts = concept.getChildNodes();
				for (int j = 0; j < childConcepts.getLength(); j++)
				{

					Node childConcept = childConcepts.item(j);
					if (childConcept.getNodeName().equals(CONCEPT))
					{

						String childID = childConcept.getAttributes().getNamedItem(ID).getNodeValue();
						childIDs.add(childID);
					}
				}
			}
		}

		return childIDs;

	}

	/**
	 * A linear search that returns the first concept whose id matches. A null id gives null. With
	 * n concepts, one lookup makes up to n comparisons.
	 */
	private Concept getConceptByID(List<Concept> conceptList, String parentID)
	{
		if (parentID == null)
		{
			return null;
		}

		for (Concept c : conceptList)
		{
			if (c.getId().equals(parentID))
			{
				return c;
			}
		}
		return null;
	}

	/**
	 * Expects the layout Concept, Children, Concept, so the grandparent is the parent concept. A
	 * grandparent without an id attribute gives null.
	 */
	private String getParentId()
	{
		// For a top-level concept the grandparent can be the Document node, and its getAttributes
		// returns null.
		Node grandparent = node.getParentNode().getParentNode();// concept
																// element
		if (grandparent == null || grandparent.getAttributes() == null)
		{
			return null;
		}
		Node idNode = grandparent.getAttributes().getNamedItem(ID);
		String parentID = idNode == null ? null : idNode.getNodeValue();
		return parentID;
	}

}
