package de.daltalia.mk.athen.nappi.ui.communication;

import org.eclipse.swt.widgets.Composite;

/**
 * Interface between NappiToolbarComposite and NappiDrawingComposite
 * 
 * 
 */
public interface INappiToolbarListener {

	/**
	 * Add a new Document Reader element to the canvas
	 */
	public void addDocumentReader();
	
	/**
	 * Add a new AnalysiEngine element to the canvas
	 */
	public void addAnalysisEngine();
	
	/**
	 * Add a new Document Writer element to the canvas
	 */
	public void addDocumentWriter();
	
	/**
	 * Change the active connector mode to true or false
	 * @param inConnectorMode Whether the user started or stopped the connector mode
	 */
	public void connectorModeChanged(boolean inConnectorMode);
	
	/**
	 * Inform the UI element to access the available (and configured) online Repositories
	 */
	public void accessOnlineRepository();
	
	/**
	 * Inform the UI element to download the remote JAR files, so we have local copies of the analysis engines
	 */
	public void downloadRemoteJars();

	/**
	 * Get the drawing area of the Toolbar listener
	 * 
	 * @return The Composite which is the drawing area of the listener
	 */
	public Composite getDrawingArea();
	
	
	/**
	 * Save the pipeline configuration to a file
	 * @param destination The path where the configuration should be saved
	 */
	public void savePipeline(String destination);
	
	/**
	 * Load the given pipeline
	 * @param pathToConfiguration Path to the pipeline configuration file
	 */
	public void loadPipeline(String pathToConfiguration);

}
