/*
 * Loads an OWL ontology document from a local file with the OWL API and prints how many axioms it
 * holds. Imported ontologies whose IRIs match files found in a local folder are read from those
 * files.
 */
package de.daltalia.mk.kall.ie.terminology.main;

import java.io.File;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.util.AutoIRIMapper;

public class MainTestLoadAnOntology
{
	public static void main(String[] args) throws OWLOntologyCreationException
	{
		OWLOntology loadOntologyFromFile = loadOntologyFromFile(new File("sozialeRelationen.owl"));
		System.out.println(loadOntologyFromFile.getAxiomCount());
		
	}

	public static OWLOntology loadOntologyFromFile(File ontologyFile) throws OWLOntologyCreationException
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		// AutoIRIMapper scans the folder, including subfolders because of true, and maps each
		// ontology IRI it finds to its file. It must be added before loading so that imports use
		// it.
		manager.addIRIMapper(new AutoIRIMapper(new File("materializedOntologies"), true));
		
		IRI ontologyIri = IRI.create(ontologyFile);
		OWLOntology ontology = manager.loadOntologyFromOntologyDocument(ontologyIri);
		return ontology;
	}

}
