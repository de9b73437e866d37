package de.daltalia.mk.kall.athen.part.editor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the editor draws the type held by the annotated field: whether it is an active mode
 * (clickable) type and on which layer it lies.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ATHENEditorDrawingInfo {

	boolean mode();

	int layer();
}
