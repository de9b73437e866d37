package de.daltalia.mk.athen.medie.owl.view.widget;

/**
 * Keys used to look up a widget's implementation class and its extra properties.
 */
public interface IProviderConstants{
	
	/**
	 * Key for retrieving the actual widget implementation
	 */
	public static final String WIDGET_CLASS = "WIDGET_CLASS";
	
	/**
	 * Key for retrieving additional properties
	 */
	public static final String WIDGET_PROPERTIES = "WIDGET_PROPERTIES";
}
