package de.daltalia.mk.kall.athen.part.editor.annotations;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.lang.reflect.Field;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;

/**
 * Fills the fields marked with UIMAInfo from the type system of a CAS.
 */
public class AnnotationProcessor {

	/**
	 * Sets every UIMAInfo field of target (and of its superclasses) to the type named by
	 * nameOrKey; if the type system has no such type, nameOrKey is read as a preference key
	 * holding the type name. A name found nowhere gives null.
	 * @param target the object whose fields are set
	 * @param cas the CAS whose type system is used
	 */
	public static void processUIMAInfoAnnotations(Object target, CAS cas) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				UIMAInfo info = field.getAnnotation(UIMAInfo.class);
				if (info == null)
					continue;
				if (info.variableType() == UIMAInfo.VariableType.TYPE) {
					Type type = cas.getTypeSystem().getType(info.nameOrKey());
					if (type == null) {
						String name = ApplicationUtil.getFromPreferences(info.nameOrKey(), null);
						if (name != null)
							type = cas.getTypeSystem().getType(name);
					}
					try {
						field.setAccessible(true);
						field.set(target, type);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}
}
