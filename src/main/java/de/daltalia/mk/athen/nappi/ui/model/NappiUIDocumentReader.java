/*
 * Engine box drawn with the green document-reader strategy, assigned after the base constructor
 * has registered its listeners. The getter returns that same field, so paint events and disposal
 * use the instance that repaints use.
 */
package de.daltalia.mk.athen.nappi.ui.model;

import de.daltalia.mk.athen.nappi.ui.drawingstrategy.DocumentReaderDrawingStrategy;
import de.daltalia.mk.athen.nappi.ui.drawingstrategy.INappiUIDrawingStrategy;

import org.eclipse.swt.widgets.Composite;

public class NappiUIDocumentReader extends ANappiEngineElement{

	public NappiUIDocumentReader(Composite parent, int style) {
		super(parent, style);
		super.drawingStrategy = new DocumentReaderDrawingStrategy();
	}

	@Override
	public INappiUIDrawingStrategy getDrawingStrategy() {
		return this.drawingStrategy;
	}
}
