/*
 * Engine box drawn with the orange analysis-engine strategy. The getter returns the same field
 * that the base class's repaint uses, so painting, measuring and disposal share one strategy
 * instance.
 */
package de.daltalia.mk.athen.nappi.ui.model;

import de.daltalia.mk.athen.nappi.ui.drawingstrategy.AnalysisEngineDrawingStrategy;
import de.daltalia.mk.athen.nappi.ui.drawingstrategy.INappiUIDrawingStrategy;

import org.eclipse.swt.widgets.Composite;

public class NappiUIAnalysisEngine extends ANappiEngineElement{

	public NappiUIAnalysisEngine(Composite parent, int style) {
		super(parent, style);
		super.drawingStrategy = new AnalysisEngineDrawingStrategy();
	}

	@Override
	public INappiUIDrawingStrategy getDrawingStrategy() {
		return this.drawingStrategy;
	}
}
