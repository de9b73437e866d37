/*
 * Builds a project from one folder by deriving its input, output and descriptor subfolders once,
 * at construction, from the constant folder names in AnnotationProjectDescriptor. Each setter then
 * replaces a single path independently, so the four folders stay consistent only as long as
 * callers keep them so.
 */
package de.daltalia.mk.kall.athen.projectExplorer.projectDescription;

import java.io.File;

/**
 * Project rooted at one folder, with input, output and descriptor subfolders derived at
 * construction, e.g. "/ws/p1" gives "/ws/p1/input".
 */
public class AnnotationProject implements IAnnotationProject
{

	private File inputFolder;
	private File outputFolder;
	private File descFolder;
	private File projectFolder;
	/**
	 * Read once, when the class loads, and shared by all instances.
	 */
	private static String fileSeparator = System.getProperty("file.separator");

	public AnnotationProject(File projectFolder)
	{
		super();

		this.projectFolder = projectFolder;
		// getAbsolutePath resolves a relative project folder against the working directory, so the
		// derived paths are absolute.
		this.inputFolder = new File(projectFolder.getAbsolutePath()
				+ fileSeparator + AnnotationProjectDescriptor.INPUT_FOLDER);
		this.outputFolder = new File(projectFolder.getAbsolutePath()
				+ fileSeparator + AnnotationProjectDescriptor.OUTPUT_FOLDER);
		this.descFolder = new File(projectFolder.getAbsolutePath()
				+ fileSeparator + AnnotationProjectDescriptor.DESCRIPTOR_FOLDER);
	}

	@Override
	public File getDescFolder()
	{
		return descFolder;
	}

	@Override
	public void setDescFolder(File descFolder)
	{
		this.descFolder = descFolder;
	}

	@Override
	public File getInputFolder()
	{
		return inputFolder;
	}

	@Override
	public void setInputFolder(File inputFolder)
	{
		this.inputFolder = inputFolder;
	}

	@Override
	public File getOutputFolder()
	{
		return outputFolder;
	}

	@Override
	public void setOutputFolder(File outputFolder)
	{
		this.outputFolder = outputFolder;
	}

	@Override
	public File getProjectFolder()
	{
		return projectFolder;
	}

	@Override
	public void setProjectFolder(File projectFolder)
	{
		// The input, output and descriptor folders keep their old values here; they are not
		// rederived.
		this.projectFolder = projectFolder;
	}

}
