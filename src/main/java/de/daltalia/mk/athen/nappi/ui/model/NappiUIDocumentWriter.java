/*
 * Engine box with no drawing strategy, so the base class never measures, draws or disposes
 * anything for it, and it keeps its default 100 by 60 bounds.
 */
package de.daltalia.mk.athen.nappi.ui.model;

import de.daltalia.mk.athen.nappi.ui.drawingstrategy.INappiUIDrawingStrategy;

import org.eclipse.swt.widgets.Composite;

public class NappiUIDocumentWriter extends ANappiEngineElement{

	public NappiUIDocumentWriter(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public INappiUIDrawingStrategy getDrawingStrategy() {
		return null;
	}
}
