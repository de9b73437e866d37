package de.daltalia.mk.kall.athen.part.editor;

import org.apache.uima.cas.CAS;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

/**
 * Reading XMI documents: the CAS they are read into.
 */
public class DeserializeXMIHandler {

	/** An empty CAS with the application type system, to deserialize an XMI into. */
	public static CAS createCas() {
		return Util_impl.createCas();
	}
}
