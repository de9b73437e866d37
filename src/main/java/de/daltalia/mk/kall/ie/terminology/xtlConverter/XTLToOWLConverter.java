/*
 * Command-line entry that converts a fixed XTL file and saves the result as echo.owl inside a
 * fixed output directory, both relative to the working directory.
 */
package de.daltalia.mk.kall.ie.terminology.xtlConverter;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.io.File;

import org.semanticweb.owlapi.model.OWLOntology;

public class XTLToOWLConverter {

	static File inXML = new File("ressources/terminology.xtl");
	static File outOWl = new File("testXTLConvNonExpanded");

	public static void main(String[] args) throws Exception {
		XTLOntology xtlOntology = new XTLOntology(inXML);
		OWLOntology owlOntology = xtlOntology.asOWLOntology();
		OWLUtil.saveOntologyToFile(outOWl.toPath().toString() + "/" + "echo.owl", owlOntology);
	}

}
