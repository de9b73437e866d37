/*
 * Lets drawing strategies and listeners read an element's widget, geometry, name and state without
 * knowing whether it is an engine box or a connector. setFocus is its only mutator, and both
 * implementations repaint after it.
 */
package de.daltalia.mk.athen.nappi.ui.model;

import de.daltalia.mk.athen.nappi.ui.drawingstrategy.INappiUIDrawingStrategy;

import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public interface INappiPipelineElement {

	INappiUIDrawingStrategy getDrawingStrategy();
	Composite getComposite();
	Map<String, Object> getParamsEngineConfigurationParams();
	/**
	 * Both implementations return the widget's size at origin 0,0.
	 */
	Rectangle getEngineBounds();
	boolean isSelected();
	String getElementName();
	boolean isFocused();
	void setFocus(boolean hasFocus);


}
