package de.daltalia.mk.athen.nappi.ui.communication;

import de.daltalia.mk.athen.nappi.ui.model.INappiPipelineElement;

/**
 * Interface for notifying about events of NappiUIElements
 * 
 * 
 */
public interface INappiUIElementListener {

	/**
	 * Inform the listener that an element has been clicked
	 * @param element The Nappi UI Element which has been clicked
	 */
	public void elementClicked(INappiPipelineElement element);
	
	/**
	 * Inform the listener that an element has been double clicked 
	 * @param element The Nappi UI Element which has been double clicked
	 */
	public void elementDoubleClicked(INappiPipelineElement element);

	/**
	 * Delete this given element
	 * @param element The Nappi UI Element to delete
	 */
	void deleteElement(INappiPipelineElement element);
	
}
