package de.daltalia.mk.kall.ie.terminology.struct;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.io.File;

import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

/**
 * The class {@link IEOntology} encapsulates a ontology used by the language
 * processing process.
 * 
 * It provides means to create an instance from an ontology file as well as a
 * method to save the contents to a file.
 */
public class IEOntology
{
	/**
	 * Package-private so that saveOntologyToFile can read it without the getter.
	 */
	OWLOntology ontology;

	/**
	 * Only the constructor rejects null; setOntology stores whatever it is given.
	 */
	public IEOntology(OWLOntology ontologyFromFile) {
		if (ontologyFromFile == null) {
			throw new IllegalArgumentException("Please use an existing ontology");
		}
		this.ontology = ontologyFromFile;
	}

	/**
	 * On a load failure the stack trace is printed, then null reaches the constructor, so the
	 * caller gets an IllegalArgumentException rather than the checked exception.
	 */
	public static IEOntology loadOntologyFromFile(String path) {
		OWLOntology ontologyFromFile = null;
		try {
			ontologyFromFile = OWLUtil.loadOntologyFromFile(new File(path));
		} catch (OWLOntologyCreationException e) {
			e.printStackTrace();
		}
		return new IEOntology(ontologyFromFile);
	}

	public static void saveOntologyToFile(String path, IEOntology ont) throws OWLOntologyStorageException {
		OWLUtil.saveOntologyToFile(path, ont.ontology);

	}

	public OWLOntology getOntology() {
		return ontology;
	}

	public void setOntology(OWLOntology ontology) {
		this.ontology = ontology;
	}

}
