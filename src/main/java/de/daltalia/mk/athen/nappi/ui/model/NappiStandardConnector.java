/*
 * Concrete connector that installs the polyline strategy after the base constructor has run, so
 * events arriving before that assignment repaint nothing.
 */
package de.daltalia.mk.athen.nappi.ui.model;

import de.daltalia.mk.athen.nappi.ui.drawingstrategy.NappiConnectorDrawingStrategy;

import org.eclipse.swt.widgets.Composite;

public class NappiStandardConnector extends ANappiConnector {

	public NappiStandardConnector(Composite parent, int style) {
		super(parent, style);
		super.drawingStrategy = new NappiConnectorDrawingStrategy();
	}

}
