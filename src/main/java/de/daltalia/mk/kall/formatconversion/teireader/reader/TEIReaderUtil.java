package de.daltalia.mk.kall.formatconversion.teireader.reader;

import java.net.URL;

import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class TEIReaderUtil {
	
	
	// loads the type system descriptor from the classpath via this class's own class loader (which also sees bundle resources)
	public static TypeSystemDescription createStandardTypesystem(){
		// If the resource is absent, getResource returns null and the next line throws a
		// NullPointerException.
		URL urlTS = TEIReaderUtil.class.getClassLoader().getResource("MiKalliTypesystem.xml");
		return TypeSystemDescriptionFactory.createTypeSystemDescriptionFromPath(urlTS.toString());
	}

}
