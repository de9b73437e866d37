/*
 * Names the two key events that the key listener passes to the editor widget's fireEvent.
 */
package de.daltalia.mk.img.editor.events;

public enum EImageEditorEvents {

	IMG_EDITOR_KEY_RELEASED,
	IMG_EDITOR_KEY_PRESSED;
	
}
