package de.daltalia.mk.athen.nappi.ui.communication;

/**
 * Here we keep track whether a connector is partially created or fully created
 * 
 *
 */
public enum EConnectorState {
	/**
	 * The mode has been entered, no element has been clicked so far
	 */
	FRESH,
	/**
	 * The first elemented of the connector has been set
	 */
	FIRST_CREATED,
	/**
	 * The second elemented of the connector has been set -> connector creation successful
	 */
	SECOND_CREATED

}
