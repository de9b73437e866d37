package de.daltalia.kalimachos.coref.paintingStrategies;

/**
 * Possible styles for annotation normal painting strategies.
 *
 */
public enum EPaintingStyles {
	/**
	 * Declaration order fixes each constant's ordinal, so reordering changes ordinal() values.
	 */
	BACKGROUND, BOX, BRACKET, UNDERLINE;
}
