/*
 * Pairs an opened file with a UIMA CAS. The constructor sets both, and each can be swapped later
 * through its setter without touching the other.
 */
package de.daltalia.mk.img.editor.structs;

import java.io.File;

import org.apache.uima.cas.CAS;

public class ImageEditorInput {
	
	File openedFile;
	CAS 	    cas;
	
	public ImageEditorInput(File openedFile, CAS cas) {
		super();
		this.openedFile = openedFile;
		this.cas = cas;
	}

	public File getOpenedFile() {
		return openedFile;
	}

	public void setOpenedFile(File openedFile) {
		this.openedFile = openedFile;
	}

	public CAS getCas() {
		return cas;
	}

	public void setCas(CAS cas) {
		this.cas = cas;
	}
	
}
