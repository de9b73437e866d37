/*
 * Holds a UIMA CAS and declares the string attributes of a gexf4j graph: gender and name for
 * nodes, relation for edges. The created Attribute handles are kept in fields and stay null until
 * createAttributes runs on a graph.
 */
package de.daltalia.mk.kall.athen.socialnetworks.gephi;

import it.uniroma1.dis.wsngroup.gexf4j.core.Gexf;
import it.uniroma1.dis.wsngroup.gexf4j.core.Graph;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.Attribute;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeClass;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeList;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeType;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.data.AttributeListImpl;

import org.apache.uima.cas.CAS;

public class GephiGraphCreator {

	private CAS cas;
	
	private Attribute attGender;
	
	private Attribute attNamen;
	
	private Attribute attEdgeTypeAttribute;
	
	public GephiGraphCreator(CAS cas) {
		this.cas = cas;
	}

	public Gexf create() {
		Gexf gexf = null;
		
		
		return gexf;
	}
	
	
	
	private void addNodes(Graph graph){
		
	}
	
	
	
	
		
	/**
	 * Calling this twice on one graph adds a second pair of lists and overwrites the attribute
	 * fields.
	 */
	private void createAttributes(Graph graph) {
		AttributeList attrListNodes = new AttributeListImpl(AttributeClass.NODE);
		graph.getAttributeLists().add(attrListNodes);
		attGender = attrListNodes.createAttribute(AttributeType.STRING, "gender");
		attNamen = attrListNodes.createAttribute(AttributeType.STRING, "name");

		// Edge attributes need their own list of class EDGE, apart from the node keys.
		AttributeList attrListEdges = new AttributeListImpl(AttributeClass.EDGE);
		graph.getAttributeLists().add(attrListEdges);
		attEdgeTypeAttribute = attrListEdges.createAttribute(AttributeType.STRING, "relation");
	}
}
