/*
 * Annotation types offered by the annotation editor; each constant's name is passed as the type
 * name when an annotation is created.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

public enum ESupportedOWLAnnotations {
	Synonym,
	Regex
}
