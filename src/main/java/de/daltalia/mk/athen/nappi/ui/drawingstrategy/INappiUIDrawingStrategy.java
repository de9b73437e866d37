package de.daltalia.mk.athen.nappi.ui.drawingstrategy;

import de.daltalia.mk.athen.nappi.ui.model.INappiPipelineElement;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Renders one pipeline element. The callers shown call measure first, apply its result with
 * setBounds, then draw on the same GC. They call dispose once when the widget is disposed.
 */
public interface INappiUIDrawingStrategy {

	/**
	 * Draw the element
	 * @param element the data
	 * @param gc the graphical context
	 */
	public void draw(INappiPipelineElement element, GC gc);

	/**
	 * Measure size and position
	 * @param element the data
	 * @param gc the graphical context
	 * @return new expected position, depending on given gc
	 */
	public Rectangle measure(INappiPipelineElement element, GC gc);

	/**
	 * Dispose strategy object
	 */
	public void dispose();

}
