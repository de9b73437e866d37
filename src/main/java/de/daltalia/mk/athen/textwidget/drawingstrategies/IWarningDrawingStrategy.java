package de.daltalia.mk.athen.textwidget.drawingstrategies;

/**
 * 
 * A drawing strategy, which given a CAS, checks if it gives rise to drawing warnings
 * and then renders warnings (eg overlapping annotations) comfortably.
 */
public interface IWarningDrawingStrategy {
	
	// TODO drawWarnings(CAS,gc)
	// TODO reload
}
