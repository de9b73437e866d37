/*
 * Callback interface that hands implementers the list of UIMA annotations reported for a hover.
 */
package de.daltalia.mk.athen.textwidget.widget;

import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;

public interface ATHENAnnotationHoveredListener {
	void annotationHovered(List<AnnotationFS> annotations);
}
