package de.daltalia.mk.kall.athen.widget.editor;

/**
 * Listener for the events of an {@link AnnotationEditorWidget}, registered per {@link EEditorEvent} with
 * {@link AnnotationEditorWidget#addListener(EEditorEvent, IAnnotationEditorListener)}.
 */
public interface IAnnotationEditorListener {

	/**
	 * Called for each event the listener was registered for.
	 * 
	 * @param eventType
	 *            the event
	 * @param changedObject
	 *            the payload, see {@link EEditorEvent}
	 */
	public void performEditorChange(EEditorEvent eventType, Object changedObject);
}
