/*
 * Holds shared folder names, including a workspace folder name kept in a non-final static field.
 */
package de.daltalia.mk.kall.athen.projectExplorer.projectDescription;

public class AnnotationProjectDescriptor
{
	public static final String INPUT_FOLDER = "input";

	public static final String OUTPUT_FOLDER = "output";

	public static final String DESCRIPTOR_FOLDER = "descriptor";

	public static String WORKSPACE_FOLDER = "";
}
