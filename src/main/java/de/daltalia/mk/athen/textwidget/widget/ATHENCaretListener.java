/*
 * Callback interface that hands implementers the new caret offset as an int.
 */
package de.daltalia.mk.athen.textwidget.widget;

public interface ATHENCaretListener {
	void caretMoved(int newOffset);
}
