/*
 * Declares a dialog that exposes its settings as string keys mapped to string values.
 */
package de.daltalia.mk.kall.athen.appDelegation.hierarchie;

import java.util.HashMap;

public interface IAnnotationEditorDialog {

	public HashMap<String, String> getPreferences();
}
