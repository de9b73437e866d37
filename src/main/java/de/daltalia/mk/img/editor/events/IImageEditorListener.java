/*
 * Callback that receives one editor event plus an associated object of any type.
 */
package de.daltalia.mk.img.editor.events;

public interface IImageEditorListener {
	
	public void performEditorChange(EImageEditorEvents event, Object objAssociated);
	
}
