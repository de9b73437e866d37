package de.daltalia.mk.kall.athen.widget.editor;

/**
 * The events an {@link AnnotationEditorWidget} fires to its {@link IAnnotationEditorListener}s. The editor part
 * publishes each of them to the application's event broker under the topic of the constant's name (e.g.
 * "EDITOR_CARET_CHANGED").
 */
public enum EEditorEvent {

	/** An annotation was added to the CAS; payload the AnnotationFS. */
	EDITOR_ANNOTATION_ADDED,
	/** An annotation was removed from the CAS; payload the AnnotationFS. */
	EDITOR_ANNOTATION_REMOVED,
	/** The feature values of an annotation changed; payload the AnnotationFS. */
	EDITOR_ANNOTATION_CHANGED,
	/** Mouse button pressed in the text; payload the Point in widget coordinates. */
	EDITOR_WIDGET_MOUSEDOWN,
	/** Mouse button released in the text; payload the Point in widget coordinates. */
	EDITOR_WIDGET_MOUSEUP,
	/** Double click in the text; payload the Point in widget coordinates. */
	EDITOR_WIDGET_DOUBLECLICKED,
	/** Mouse moved over the text; payload the Point in widget coordinates. */
	EDITOR_MOUSE_MOVED,
	/** Alt+Enter pressed; payload the KeyEvent. */
	EDITOR_ALT_ENTER_PRESSED,
	/** A key pressed without Ctrl; payload the typed Character (127 is Delete). */
	EDITOR_KEY_PRESSED,
	/** A key pressed with Ctrl held; payload the KeyEvent. */
	EDITOR_CTRL_PRESSED,
	/** The caret moved; payload the Integer offset. */
	EDITOR_CARET_CHANGED,
	/** The selection of visible annotations changed; payload the List of AnnotationFS. */
	EDITOR_SELECTION_CHANGED,
	/** The text selection changed; payload the Point (start, end). */
	EDITOR_TEXT_SELECTION_CHANGED,
	/** The text was scrolled; payload the Integer index of the top line. */
	EDITOR_SCROLLED;
}
