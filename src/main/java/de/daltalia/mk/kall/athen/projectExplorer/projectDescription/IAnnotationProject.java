/*
 * Describes an annotation project by its project, descriptor, input and output folders, each read
 * and replaced through getter/setter pairs.
 */
package de.daltalia.mk.kall.athen.projectExplorer.projectDescription;

import java.io.File;

public interface IAnnotationProject
{

	File getDescFolder();

	void setDescFolder(File descFolder);

	File getInputFolder();

	void setInputFolder(File inputFolder);

	File getOutputFolder();

	void setOutputFolder(File outputFolder);

	File getProjectFolder();

	void setProjectFolder(File projectFolder);
}
