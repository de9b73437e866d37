package de.daltalia.mk.kall.drawingstrategies.generic.struct;

public enum EFancyDrawingType
{
	// Will alternate between the colors of a <RGBA> List object which is provided in the data given for the alternating

	ALTERNATING,

	ALL_DIFFER,

	/**
	 * Each distinct feature value gets its own color, stepped from the base color in the order
	 * values are first seen.
	 */
	ALL_SAME_DIFFER_FG,
	ALL_SAME_DIFFER_BG;


	/**
	 * Keys for DrawingStruct.setData, read when the fancy type is set.
	 */
	public static final String FANCY_ALTERNATING_BG_COLORS = "FANCY_ALTERNATING_BG_COLORS";
	public static final String FANCY_ALTERNATING_FG_COLORS = "FANCY_ALTERNATING_FG_COLORS";

	public static final String FANCY_ALL_DIFFER_FG_COLORS = "FANCY_ALL_DIFFER_FG_COLORS";

	public static final String FANCY_ALL_DIFFER_BG_COLORS = "FANCY_ALL_DIFFER_BG_COLORS";

	public static final String FANCY_ALL_SAME_DIFFER_FG_COLORS = "FANCY_ALL_SAME_DIFFER_FG_COLORS";

	public static final String FANCY_ALL_SAME_DIFFER_BG_COLORS = "FANCY_ALL_SAME_DIFFER_BG_COLORS";


}
