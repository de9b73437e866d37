/*
 * Keeps a UIMA CAS together with the file it is tied to, so both travel as one editor input; the
 * setters can replace either one on its own.
 */
package de.daltalia.mk.athen.textwidget.struct;

import java.io.File;

import org.apache.uima.cas.CAS;

public class CASEditorInput {

	private CAS cas;
	private File editorInputFile;

	public CASEditorInput(CAS cas,File editorInputFile){
		this.cas = cas;
		this.editorInputFile = editorInputFile;
	}

	public CAS getCas() {
		return cas;
	}

	public void setCas(CAS cas) {
		this.cas = cas;
	}

	public File getEditorInputFile() {
		return editorInputFile;
	}

	public void setEditorInputFile(File file) {
		this.editorInputFile = file;
	}
}
