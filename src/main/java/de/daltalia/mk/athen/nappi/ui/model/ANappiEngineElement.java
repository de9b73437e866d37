/*
 * Base widget for a draggable pipeline box tied to a NappiAnalysisEngine and its configuration
 * parameters. Mouse down starts a drag that keeps the grabbed point under the pointer until mouse
 * up. Double click, Enter and Delete are passed to registered listeners. Each interaction
 * re-measures and redraws through the subclass's strategy; paint events only draw, and the
 * strategy is disposed with the widget. getConnectorPoints gives the four edge midpoints in parent
 * coordinates.
 */
package de.daltalia.mk.athen.nappi.ui.model;

import de.daltalia.mk.athen.nappi.ui.communication.INappiUIElementListener;
import de.daltalia.mk.athen.nappi.ui.drawingstrategy.INappiUIDrawingStrategy;
import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public abstract class ANappiEngineElement extends Composite implements INappiPipelineElement {

	/**
	 * Name reported while no engine has been set.
	 */
	private static final String DEFAULT_ELEMENT = "DefaultElement";
	private NappiAnalysisEngine engine;
	protected INappiUIDrawingStrategy drawingStrategy;
	private boolean dragMode = false;
	/**
	 * Pointer position inside the widget at mouse down, used so the box does not jump to the
	 * pointer when a drag starts.
	 */
	private Point dragOffset = new Point(0, 0);
	private boolean isSelected = false;
	private boolean isFocused = false;

	private List<INappiUIElementListener> uiListener = new ArrayList<>();
	private Map<String, Object> engineParams;

	public ANappiEngineElement(Composite parent, int style) {
		super(parent, style);
		// Starting position and size; the strategy's measure later replaces the width but keeps x,
		// y and height.
		setBounds(new Rectangle(20,20,100,60)); //default location
		addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Cleared before listeners run, so isSelected() already reports false inside
				// elementClicked.
				dragMode = false;
				notifyNappiElementListener(SWT.MouseUp);
				repaintElement();
			}
			@Override
			public void mouseDown(MouseEvent e) {
				// start dragging the element
				dragMode = true;
				dragOffset = new Point(e.x, e.y);
				repaintElement();
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Toggles the field, but isSelected() reports dragMode, so listeners don't see
				// this toggle through that method.
				isSelected = !isSelected;
				notifyNappiElementListener(SWT.MouseDoubleClick);
				repaintElement();
			}
		});

		addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				// For example, grabbed at (10,5) with bounds at (100,80), a move event at (14,9)
				// sets the origin to (104,84).
				if (dragMode) {
					Rectangle bounds = getBounds();
					// e.x is relative to the widget, so the box moves by the pointer's shift from
					// the point where it was grabbed and keeps that point under the pointer.
					setBounds(new Rectangle(e.x - dragOffset.x + bounds.x, e.y - dragOffset.y + bounds.y, bounds.width, bounds.height));
				}
			}
	      });

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				INappiUIDrawingStrategy strategy = getDrawingStrategy();
				// The null check is needed because a subclass may return no strategy.
				if (strategy != null) strategy.dispose();
			}
		});

		addListener(SWT.KeyDown, e->{
			// Unlike a real double click, Enter neither toggles isSelected nor repaints.
			if (e.character == '\r') { // enter acts like a double click
				notifyNappiElementListener(SWT.MouseDoubleClick);
			} else if (e.character == SWT.DEL) {
				notifyNappiElementListener(SWT.DEL);
			}
		});

		// GTK3 shows nothing drawn outside paint events, so the box is also drawn when painted.
		addPaintListener(e -> {
			// Draws only; it doesn't re-measure, so bounds change only through repaintElement or
			// dragging.
			if (getDrawingStrategy() != null) getDrawingStrategy().draw(this, e.gc);
		});

		addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				isFocused = false;
				repaintElement();
			}

			@Override
			public void focusGained(FocusEvent e) {
				isFocused = true;
				repaintElement();
			}
		});
	}

	/**
	 * Changes the name the strategies draw, but doesn't repaint; the new name appears after the
	 * next repaint or paint event.
	 */
	public void setEngine(NappiAnalysisEngine engine) {
		this.engine = engine;
	}

	@Override
	public Composite getComposite() {
		return this;
	}

	@Override
	public Map<String, Object> getParamsEngineConfigurationParams() {
		return engineParams;
	}

	public void setParamsEngineConfigurationParams(Map<String, Object> params) {
		this.engineParams = params;
	}

	@Override
	public Rectangle getEngineBounds() {
		Rectangle b = getBounds();
		Rectangle engineBounds = new Rectangle(b.x-getLocation().x, b.y-getLocation().y, b.width, b.height);
		return engineBounds;
	}

	@Override
	public boolean isSelected() {
		// Reports the drag state rather than the toggled isSelected field: true from mouse down
		// until mouse up or until a double-click notification clears it.
		return dragMode;
	}

	private void repaintElement() {

		// Checks the field rather than getDrawingStrategy(); it stays null unless a subclass
		// constructor assigned it, in which case nothing is measured or drawn here.
		if (this.drawingStrategy != null) {
			GC gc = new GC(this);
			// The measured rectangle is applied first, so draw fills the updated width.
			Rectangle measure = drawingStrategy.measure(this, gc);
			setBounds(measure);
			drawingStrategy.draw(this, gc);
			gc.dispose();
		}
	}

	@Override
	public String getElementName() {
		if (engine == null) return DEFAULT_ELEMENT;
		// The name comes from the engine's class string.
		return engine.getEngineClass();
	}

	public void addUIElementListener(INappiUIElementListener listener) {
		this.uiListener.add(listener);
	}

	public void removeUIElementListener(INappiUIElementListener listener) {
		this.uiListener.remove(listener);
	}

	private void notifyNappiElementListener(int eventType) {
		for (INappiUIElementListener listener: uiListener) {
			if (eventType == SWT.MouseUp) listener.elementClicked(this);
			if (eventType == SWT.MouseDoubleClick) {
				listener.elementDoubleClicked(this);
				// Cleared inside the loop, so with no listeners registered, a double click or
				// Enter leaves dragMode unchanged.
				dragMode = false;
			}
			if (eventType == SWT.DEL) listener.deleteElement(this);
		}

	}

	/**
	 * - top center
	 * - bottom center
	 * - left center
	 * - right center
	 *
	 * @return the four connector points of the element
	 */
	public List<Point> getConnectorPoints() {

		// Points come from getBounds, so they are in parent coordinates and use integer division.
		// Bounds (20,20,100,60) give (70,20), (70,80), (20,50) and (120,50).
		List<Point> connectorPoints = new ArrayList<>();

		Rectangle b = getBounds();

		// top center
		connectorPoints.add(new Point(b.x+b.width/2,b.y));
		// bottom center
		connectorPoints.add(new Point(b.x+b.width/2,b.y+b.height));
		// left center
		connectorPoints.add(new Point(b.x,b.y+b.height/2));
		// right center
		connectorPoints.add(new Point(b.x+b.width,b.y+b.height/2));

		return connectorPoints;
	}

	@Override
	public boolean isFocused() {
		return this.isFocused;
	}

	@Override
	public void setFocus(boolean hasFocus) {
		// Changes only the flag the strategies read for the border color, then repaints.
		this.isFocused = hasFocus;
		repaintElement();
	}

	public NappiAnalysisEngine getEngine() {
		return this.engine;
	}


}
