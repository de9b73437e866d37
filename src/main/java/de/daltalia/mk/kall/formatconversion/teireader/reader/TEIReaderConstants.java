/*
 * Holds the default type for generic TEI XML elements, its tag-name and attributes features, and
 * the package prefix for TEI types.
 */
package de.daltalia.mk.kall.formatconversion.teireader.reader;

/**
 * 
 * Constants used by the TEI-XML Reader
 *
 */
public interface TEIReaderConstants {
	
	public final static String DEFAULT_TYPESYSTEM_XML_TYPE = "de.daltalia.kalimachos.coref.type.TeiType";
	public final static String DEFAULT_TYPESYSTEM_XML_TAGNAME_FEATURE = "TagName";
	public final static String DEFAULT_TYPESYSTEM_XML_ATTRIBUTES_FEATURE = "Attributes";
	
	/**
	 * The prefix ends with a dot, so appending a simple type name gives a fully qualified name.
	 */
	public final static String TEI_TYPES_PREFIX = "de.daltalia.mk.kallimachos.tei.type.";
	
}
