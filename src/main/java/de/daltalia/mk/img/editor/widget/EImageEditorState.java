/*
 * States that the mouse-move listener matches against the result of the widget's
 * determineEditorState.
 */
package de.daltalia.mk.img.editor.widget;

public enum EImageEditorState {

	STATE_UPDATE_MOUSE_SELECTION,
	STATE_MOVE_POLYGON_POINT;
	
}
