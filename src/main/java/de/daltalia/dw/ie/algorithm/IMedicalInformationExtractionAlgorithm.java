package de.daltalia.dw.ie.algorithm;

import org.apache.uima.cas.CAS;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Extracts the medical findings a terminology describes from the text of a CAS and writes them as
 * system entities and system relations into that CAS.
 */
public interface IMedicalInformationExtractionAlgorithm {

	/**
	 * @param cas the document (IE type system); gets the system annotations
	 * @param ontology the terminology (classes, manifestations and relations as OWLUtil reads them)
	 */
	void extract(CAS cas, OWLOntology ontology);
}
