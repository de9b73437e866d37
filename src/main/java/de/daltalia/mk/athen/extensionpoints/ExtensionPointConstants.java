/*
 * Holds the id of the extension point that contributed views are read from.
 */
package de.daltalia.mk.athen.extensionpoints;

public interface ExtensionPointConstants {
	public static final String I_ATHEN_VIEW_ID = "de.daltalia.mk.athen.view";
}
