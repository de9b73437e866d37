package de.daltalia.mk.kall.athen.part.editor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that AnnotationProcessor.processUIMAInfoAnnotations fills from the CAS type
 * system: nameOrKey is the UIMA name, or a preference key holding it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UIMAInfo {

	VariableType variableType();

	String nameOrKey();

	enum VariableType {
		TYPE
	}
}
