/*
 * Builds a small terminology in memory, a root concept with three child concepts, then writes it
 * to an XML file with JAXB, reads that file back into a new object and prints the name of the
 * first child of the restored root.
 */
package de.daltalia.mk.medIE.terminology.testMarshal;

import de.daltalia.mk.medIE.terminology.Concept;
import de.daltalia.mk.medIE.terminology.MedicalTerminology;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;

public class MainMarshal {

	
	public static void main(String[] args) throws Exception {
		
		MedicalTerminology terminology = new MedicalTerminology(null, "Echo");
		
		File out = new File("term/terminology.xml");
		// Creates the term folder first, because marshalling into a file whose parent folder is
		// missing fails.
		out.getParentFile().mkdirs();
		
		
		Concept root = new Concept("ROOT", null, null, 0);
		root.setProperty("Synonym", "Wurzel");
		root.setProperty("DATE", 5);
		
		terminology.setRoot(root);
		
		List<Concept> attributes = new ArrayList<Concept>();
		root.setChildren(attributes);
		for (int i = 0; i < 3; i++){
			Concept e = new Concept("Brust", root, null, terminology.getNextFreeId());
			attributes.add(e);
		}
		
		
		// write the terminology to XML and read it back
		JAXB.marshal(terminology, out);
		MedicalTerminology term = JAXB.unmarshal(out, MedicalTerminology.class);
		
		System.out.println(term.getRoot().getChildren().get(0).getName());
	}
}
