/*
 * Base widget for a connector between two engine elements. It holds the source and target engines,
 * an AWT polygon used as its drawn shape, and a drawing strategy that subclasses install. A double
 * click toggles selection; while the connector is selected, mouse down enables dragging, mouse
 * moves reposition the widget and mouse up stops the drag. Focus changes and setFocus repaint
 * through the strategy when one is set, and the Delete key is passed to registered listeners as
 * deleteElement.
 */
package de.daltalia.mk.athen.nappi.ui.model;

import de.daltalia.mk.athen.nappi.ui.communication.INappiUIElementListener;
import de.daltalia.mk.athen.nappi.ui.drawingstrategy.INappiUIDrawingStrategy;

import java.awt.Polygon;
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
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public abstract class ANappiConnector extends Composite  implements INappiPipelineElement{

	/**
	 * Fixed name returned by getElementName for every connector.
	 */
	private static final String CONNECTOR_DEFAULT_NAME = "IM A FUCKING CONNECTOR!";
	private ANappiEngineElement engineFrom;
	private ANappiEngineElement engineTo;
	protected INappiUIDrawingStrategy drawingStrategy;

	/**
	 * Set only while the connector is selected; mouseMove also requires isSelected, so deselecting
	 * mid-drag stops movement even if dragMode stays true.
	 */
	private boolean dragMode = false;
	private boolean isSelected = false;
	private boolean isFocused;

	/**
	 * The line the connector strategy draws; it stays null until setPolygonShape is called.
	 */
	private Polygon polygonShape;

	/**
	 * An ArrayList, so a listener added twice is notified twice.
	 */
	private List<INappiUIElementListener> uiListener = new ArrayList<>();

	public ANappiConnector(Composite parent, int style) {
		super(parent, style);


		addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (isSelected) dragMode = false;
			}

			@Override
			public void mouseDown(MouseEvent e) {
				if (isSelected) {
					dragMode = true;
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Every double click flips the state and redraws, so two double clicks return the
				// connector to unselected.
				isSelected = !isSelected;
				repaintElement();
			}
		});

		addListener(SWT.KeyDown, e->{
			if (e.character == SWT.DEL) {
				// Only the Delete character is forwarded; other keys do nothing.
				notifyNappiElementListener(SWT.DEL);
			}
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

		addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				// move point, if is selected
				if (isSelected && dragMode) {
					Rectangle bounds = getBounds();
					// e.x and e.y are relative to the widget, so adding the location puts the
					// widget's top left under the pointer. With location (50,40) and the pointer
					// at (5,3), the widget moves to (55,43).
					setBounds(new Rectangle(e.x  + getLocation().x, e.y + getLocation().y ,
							bounds.width, bounds.height));
				}
			}
	    });

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Releases the strategy's colors together with the widget; this relies on the
				// subclass having assigned drawingStrategy.
				getDrawingStrategy().dispose();
			}
		});
	}

	/**
	 * Only SWT.DEL maps to a listener call (deleteElement); other event types notify no one.
	 */
	private void notifyNappiElementListener(int eventType) {
		for (INappiUIElementListener listener: uiListener) {
			if (eventType == SWT.DEL) listener.deleteElement(this);
		}

	}

	public void setEngineFrom(ANappiEngineElement engineFrom) {
		this.engineFrom = engineFrom;
	}

	public void setEngineTo(ANappiEngineElement engineTo) {
		this.engineTo = engineTo;
	}

	public ANappiEngineElement getEngineFrom() {
		return engineFrom;
	}

	public ANappiEngineElement getEngineTo() {
		return engineTo;
	}

	@Override
	public INappiUIDrawingStrategy getDrawingStrategy() {
		return drawingStrategy;
	}

	@Override
	public Composite getComposite() {
		return this;
	}

	@Override
	public Map<String, Object> getParamsEngineConfigurationParams() {
		// Connectors carry no engine configuration, so callers get null here.
		return null;
	}

	@Override
	public Rectangle getEngineBounds() {
		Rectangle b = getBounds();
		// Subtracting the widget's own location from its bounds gives a rectangle at origin 0,0
		// with the widget's size, which matches a GC created on this widget.
		Rectangle engineBounds = new Rectangle(b.x-getLocation().x, b.y-getLocation().y, b.width, b.height);
		return engineBounds;
	}

	@Override
	public boolean isSelected() {
		return this.isSelected ;
	}

	@Override
	public String getElementName() {
		return CONNECTOR_DEFAULT_NAME;
	}

	public Polygon getShape() {
		return polygonShape;
	}

	public void setPolygonShape(Polygon polygonShape) {
		this.polygonShape = polygonShape;
	}

	private void repaintElement() {

		// Does nothing until a subclass has assigned drawingStrategy, which includes listener
		// events that arrive before the subclass constructor finishes.
		if (this.drawingStrategy != null) {
			GC gc = new GC(this);
			// The measured rectangle is applied before drawing, so draw sees the updated size; the
			// connector strategy returns the current bounds unchanged.
			Rectangle measure = drawingStrategy.measure(this, gc);
			setBounds(measure);
			drawingStrategy.draw(this, gc);
			gc.dispose();
		}
	}

	public void addUIElementListener(INappiUIElementListener listener) {
		this.uiListener.add(listener);
	}

	public void removeUIElementListener(INappiUIElementListener listener) {
		this.uiListener.remove(listener);
	}

	@Override
	public boolean isFocused() {
		return isFocused;
	}

	@Override
	public void setFocus(boolean hasFocus) {
		// Changes only the flag used for drawing and repaints; it does not request keyboard focus.
		this.isFocused = hasFocus;
		repaintElement();
	}
}
