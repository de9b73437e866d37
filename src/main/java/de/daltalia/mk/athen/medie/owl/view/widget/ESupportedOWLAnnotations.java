/*
 * Annotation kinds a class may carry, and a lookup of which kinds apply to a class given its
 * node-type annotation.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;

public enum ESupportedOWLAnnotations {
	
	Regex,
 	VAR,
 	UNIT,
 	Format,
	COUNTER,
	Property;

	

	public static ESupportedOWLAnnotations[] getCurrentlyAvalableAnnotations(OWLOntology ontology, OWLClass classWithAnnos){
		

		OWLAnnotation medieNodeTypeAnnotation = OWLUtil.getMEDIENodeTypeAnnotation(classWithAnnos, ontology);
		if (medieNodeTypeAnnotation == null)
			return new ESupportedOWLAnnotations[] {Regex};
		
		// The value is cast to OWLLiteral without a check, so a node-type annotation must hold a
		// literal.
		String nodeCatgory = ((OWLLiteral) medieNodeTypeAnnotation.getValue()).getLiteral();
		
		System.out.println(nodeCatgory);
		
		// Comparisons use enum constant names and are case-sensitive. "number" gives Regex and
		// UNIT, while a counter must be written "COUNTER" to yield no annotations. Anything
		// unmatched, including "counter", falls back to Regex alone.
		if(nodeCatgory.equals(ESupportedNodeTypes.number.toString())){
			return new ESupportedOWLAnnotations[] {Regex, UNIT};
		}else if(nodeCatgory.equals(ESupportedNodeTypes.variable.toString())){
			return new ESupportedOWLAnnotations[] {Regex, VAR};
		}else if(nodeCatgory.equals(ESupportedNodeTypes.date.toString())){
			return new ESupportedOWLAnnotations[] {Regex, Format};
		}else if(nodeCatgory.equals(ESupportedNodeTypes.COUNTER.toString())){
			return new ESupportedOWLAnnotations[] {};
		}else {
			return new ESupportedOWLAnnotations[] {Regex};
		}
	}
		

}
