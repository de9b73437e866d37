package de.daltalia.mk.img.editor.widget;

import de.daltalia.mk.img.editor.events.EImageEditorEvents;
import de.daltalia.mk.img.editor.events.IImageEditorListener;
import de.daltalia.mk.img.editor.structs.EditorPolygon;
import de.daltalia.mk.img.editor.structs.ImageEditorInput;
import de.daltalia.mk.img.editor.util.SWT2Dutil;
import de.daltalia.mk.kall.athen.appDelegation.util.CASImageUtil;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A canvas widget that displays an image and the polygons drawn on it.
 * This class provides all relevant features of the editor display.
 *
 */
public class ImageEditorWidget extends Canvas {

	/**
	 * The identifier for mouse selection events.
	 */
	public static final String POLYGON_MOUSE_SELECTION = "POLYGON_MOUSE_SELECTION";

	/**
	 * Identifies that the left mouse button is pressed.
	 */
	public static final int LEFT_BUTTON = 1;
	
	/**
	 * Identifies that the right mouse button is pressed.
	 */
	public static final int RIGHT_BUTTON = 3;
	
	/**
	 * Some of the drawn polygons have points drawn onto the polygon. This integer gives the radius of the those points in pixels.
	 */
	public static final int POINTS_SELECTION_RADIUS = 5;
	
	/**
	 * Determines the speed of zooming in.
	 */
	final float ZOOMIN_RATE = 1.1f;
	
	/**
	 * Determines the speed of zooming out.
	 */
	final float ZOOMOUT_RATE = 0.9f;
	
	/**
	 * Defines the {@link Color} used for the points and lines of the polygon that is being drawn.
	 */
	final Color mouseSelectionColor = new Color(Display.getCurrent(), new RGB(128,0,255));
	
	/**
	 * Defines the {@link Color} used to mark the first point of the drawn polygon when the mouse cursor hovers it.
	 */
	final Color polygonClosedColor = new Color(Display.getCurrent(), new RGB(244,128,66));

	// Mouse cursors that are used for the various modes.
	protected static final Cursor cursorHand = new Cursor(Display.getCurrent(), SWT.CURSOR_HAND);
	protected static final Cursor cursorResizeNE = new Cursor(Display.getCurrent(), SWT.CURSOR_SIZENE);
	protected static final Cursor cursorAllDirections = new Cursor(Display.getCurrent(), SWT.CURSOR_SIZEALL);
	protected static final Cursor cursorStandard = new Cursor(Display.getCurrent(), SWT.CURSOR_ARROW);

	
	/**
	 * The listeners per {@link EImageEditorEvents} that are registered for this {@link ImageEditorWidget}. 
	 */
	private Map<EImageEditorEvents,List<IImageEditorListener>> editorListener;	

	// The {@link ImageEditorInput} for this widget that was set with {@link #setEditorInput(ImageEditorInput)}
	private ImageEditorInput editorInput;

	// The CAS of the input.
	private CAS openedCasView;

	// The background image of the editor.
	private Image originalImage;

	// The currently set transform. Needed to determine the current position of the displayed image inside the widget (programmatically) 
	private AffineTransform transform = new AffineTransform();
	
	/**
	 * Contains the list of Points currently being part of a polygon. 
	 * It resembles polygon points that have been set by the user but do not represent an actual polygon due to the polygon not
	 * being finished. 
	 */
	protected List<Point> freeDrawingPoints;

	/**
	 * The {@link Point} that marks the current point of the polygon that will be created on the next mouse click.
	 */
	protected Point freeDrawingCurrentPoint;
	
	/**
	 * Contains the point of {@link #freeDrawingPoints} that is currently hovered by the mouse cursor.
	 */
	protected Point freeDrawingPointCurrentlyHovered;

	// The current point location of the mouse within the widget
	protected Point currentMouseLocation;

	// The point location of the mouse within the widget when the mouse is pressed.
 	protected Point pointMouseDown;
	
 	// The point location of the mouse within the widget when the mouse is moved (= where the mouse currently is)
	protected Point pointMouseCurrently;

	/**
	 * Contains the {@link EditorPolygon} objects that are currently selected by the user. 
	 */
	protected List<EditorPolygon> selectedEditorPolygons;
	
	/**
	 * Maps keys to the {@link EditorPolygon} objects that shall be displayed on the annotation area.
	 */
	protected Map<String, EditorPolygon> polygonMap;

	/**
	 * The list of the {@link Integer} array of the {@link EditorPolygon} objects
	 * that are currently hovered by the mouse.
	 */
	protected List<int[]> pointArraysCurrentlyHovered;

	/**
	 * Is true during the Polygon drawing mode. 
	 * In this mode, polygons can be drawn on the displayed image.
	 */
	protected boolean isInPolygonDrawingMode = false;

	/**
	 * Is true iff the left mouse button is pressed and not released yet.
	 */
	protected boolean mouseDownPressed = false;

	/**
	 * Is true if the user currently moves a selected {@link EditorPolygon}. 
	 */
	protected boolean inPolygonMovingOrResizingMode;

	/**
	 * Is true if the user currently resizes a selected {@link EditorPolygon}.
	 */
	protected boolean isInResize;
	
	/** 
	 * Defines the {@link KeyListener} for the {@link ImageEditorWidget} 
	 * @see ImageEditorKeyListener
	 */
	private ImageEditorKeyListener keyListener;

	/** 
	 * Defines the {@link MouseListener} for the {@link ImageEditorWidget} 
	 * @see ImageEditorMouseListener
	 */
	private MouseListener mouseListener;

	/** 
	 * Defines the {@link MouseMoveListener} for the {@link ImageEditorWidget} 
	 * @see ImageEditorMouseMoveListener
	 */
	private MouseMoveListener mouseMoveListener;

	/** 
	 * Defines the {@link MouseWheelListener} for the {@link ImageEditorWidget} 
	 * @see ImageEditorMouseWheelListener
	 */
	private MouseWheelListener mouseWheelListener;

	/** 
	 * Defines the {@link PaintListener} for the {@link ImageEditorWidget} 
	 * @see ImageEditorWidgetPaintListener
	 */
	private ImageEditorWidgetPaintListener paintListener;

	/**
	 * Creates an {@link ImageEditorWidget} instance.
	 * @param parent The {@link Composite} instance in which the {@link ImageEditorWidget} is initialized.
	 * @param style Unused; the widget always uses its own style bits.
	 */
	public ImageEditorWidget(Composite parent, int style) {
		// The style argument is ignored. NO_BACKGROUND skips the platform background erase because
		// every paint covers the whole client area, either with the off-screen buffer or with a
		// filled rectangle. The two style bits create the scroll bars that initScrollBars fetches.
		super(parent, SWT.NO_BACKGROUND | SWT.V_SCROLL | SWT.H_SCROLL);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		this.setLayout(gridLayout);
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		this.setLayoutData(gd);
		
		// Resizing changes the client area, which syncScrollBars uses for the thumb and page sizes
		// and for centering an image smaller than the view.
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent event) {
				syncScrollBars();
			}
		});

		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent event) {
				// The cursors are static, shared by every editor, and stay alive.
				mouseSelectionColor.dispose();
				// The image was created from the CAS view in initialize and belongs to this
				// widget.
				if (originalImage != null && !originalImage.isDisposed()) {
					originalImage.dispose();
				}
				// The paint listener allocates a new buffer on every paint and disposes the
				// previous one, so only the last buffer can still be alive here.
				disposeScreenImage();
			}
		});

		// Both bars start disabled and stay so until syncScrollBars finds the scaled image larger
		// than the client area.
		this.initScrollBars();
	}

	/*
	 * Updates the transform by applying a scale with the provided center point and scale factor 'by'.
	 */
	public void centerZoom (double dx, double dy, double by, AffineTransform af) {
		// preConcatenate applies each step in screen space after the existing transform. Moving
		// (dx, dy) to the origin, scaling and moving back keeps the screen point under the mouse
		// fixed. For example, with an identity transform, dx = 100 and by = 1.1, image x 100 stays
		// at 100 and image x 200 lands at 210. af is changed in place.
		af.preConcatenate(AffineTransform.getTranslateInstance(-dx, -dy));
		af.preConcatenate(AffineTransform.getScaleInstance(by, by));
		af.preConcatenate(AffineTransform.getTranslateInstance(dx, dy));
		this.transform = af;
		syncScrollBars();
	}

	/*
	 * Increases the zoom.
	 */
	public void zoomIn () {
		if (this.originalImage == null) {
			return;
		}
		// currentMouseLocation is dereferenced without a check, so it must have been set before
		// zooming. It holds image coordinates; the zoom centre is the cursor's widget position.
		Point centre = SWT2Dutil.transformPoint(this.transform, this.currentMouseLocation);
		double dx = centre.x;
		double dy = centre.y;
		centerZoom(dx, dy, this.ZOOMIN_RATE, this.transform);
	}

	/*
	 * Decreases the zoom.
	 */
	public void zoomOut () {
		if (this.originalImage == null) {
			return;
		}
		Point centre = SWT2Dutil.transformPoint(this.transform, this.currentMouseLocation);
		double dx = centre.x;
		double dy = centre.y;
		// One step in and one step out multiply to 1.1 * 0.9 = 0.99, so the previous scale is not
		// restored exactly.
		centerZoom(dx, dy, this.ZOOMOUT_RATE, this.transform);
	}
	
	/**
	 * Replaces the key, mouse, mouse move and mouse wheel listeners of the widget with new ones.  
	 */
	private void addListener(){
		// Removing the previous listeners first keeps repeated setEditorInput calls from handling
		// each event more than once.
		this.removeFormerListener();
		// add all listener
		this.keyListener = new ImageEditorKeyListener();
		this.addKeyListener(this.keyListener);

		this.mouseListener = new ImageEditorMouseListener();
		this.addMouseListener(this.mouseListener);

		this.mouseMoveListener  = new ImageEditorMouseMoveListener();
		this.addMouseMoveListener(this.mouseMoveListener);

		this.mouseWheelListener = new ImageEditorMouseWheelListener();
		this.addMouseWheelListener(mouseWheelListener);
	}
	
	/**
	 * Retrieves the {@link EImageEditorState} that is associated with the current editor state.
	 * @return Current {@link EImageEditorState}
	 * @see EImageEditorState
	 */
	protected EImageEditorState determineEditorState() {
		// The checks are ordered. A held button with no hovered point updates the selection unless
		// a polygon is being moved or resized. A hovered point is only moved outside polygon
		// drawing mode. Callers must handle the null result.
		if(this.mouseDownPressed 
				&& this.freeDrawingPointCurrentlyHovered == null 
				&& ! this.inPolygonMovingOrResizingMode) {
			// left mouse button held to update mouse selection
			return EImageEditorState.STATE_UPDATE_MOUSE_SELECTION;
		}
		if(this.mouseDownPressed 
				&& this.freeDrawingPointCurrentlyHovered != null 
				&& ! this.isInPolygonDrawingMode) {
			// left mouse button held on a hovered point to move it
			return EImageEditorState.STATE_MOVE_POLYGON_POINT;
		}
		
		// currently no specific state should be returned
		return null;
	}

	/**
	 * Removes all listeners from the widget.
	 */
	private void removeFormerListener(){
		// Each check allows this to run before any listener has been created.
		if(this.keyListener != null){
			this.removeKeyListener(keyListener);
		}
		if(this.mouseListener != null){
			this.removeMouseListener(mouseListener);
		}
		if(this.mouseMoveListener != null){
			this.removeMouseMoveListener(this.mouseMoveListener);
		}
		if(this.mouseWheelListener != null){
			this.removeMouseWheelListener(this.mouseWheelListener);
		}
	}

	/**
	 * Deletes an annotation.
	 * @param o The {@link Object} that shall be deleted. 
	 * Should either be a {@link FeatureStructure} or an {@link EditorPolygon}.
	 */
	public void deleteElement(Object o) {
		if(o instanceof FeatureStructure) {
			FeatureStructure fs = (FeatureStructure) o;
		} else if(o instanceof EditorPolygon) {
			EditorPolygon p = (EditorPolygon) o;
			this.deleteEditorPolygon(p);
		}
	}

	/**
	 * Removes the polygon from the map.
	 */
	private void deleteEditorPolygon(EditorPolygon p) {
		// This is a linear search by equals, and only the first matching key is removed. If p is
		// absent, key stays null and HashMap.remove(null) changes nothing unless a null key was
		// stored. polygonMap exists only after setEditorInput.
		String key = null;
		for(String v: polygonMap.keySet()){
			if(polygonMap.get(v).equals(p)){
				key = v;
				break;
			}
		}
		this.polygonMap.remove(key);
	}

	/**
	 * Initializes the horizontal a vertical {@link ScrollBar}.
	 */
	protected void initScrollBars() {
		ScrollBar horizontal = getHorizontalBar();
		horizontal.setEnabled(false);
		// The scroll bar selection is kept equal to the negated image translation. See
		// scrollHorizontally.
		horizontal.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent event) {
                ImageEditorWidget.this.scrollHorizontally((ScrollBar)event.widget);
            }
		});
		ScrollBar vertical = getVerticalBar();
		vertical.setEnabled(false);
		vertical.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent event) {
                ImageEditorWidget.this.scrollVertically((ScrollBar)event.widget);
            }
		});
	}

	/**
	 * Performs a horizontal scroll on the provided {@link ScrollBar}.
	 */
	private void scrollHorizontally(ScrollBar scrollBar) {
		if (this.originalImage == null) {
			return;
		}
		// Pre-concatenating a shift of (select - tx) sets the x translation to exactly -selection
		// and leaves the scale alone. For example, tx = -40 and a selection of 100 shift by -60,
		// giving tx = -100.
		AffineTransform af = this.transform;
		double tx = af.getTranslateX();
		double select = -scrollBar.getSelection();
		af.preConcatenate(AffineTransform.getTranslateInstance(select-tx, 0));
		this.transform = af;
		syncScrollBars();
	}

	/**
	 * Performs a vertical scroll on the provided {@link ScrollBar}.
	 */
	private void scrollVertically(ScrollBar scrollBar) {
		if (this.originalImage == null) {
			return;
		}
		AffineTransform af = this.transform;
		double ty = af.getTranslateY();
		// This works the same way as the horizontal case, for the y translation.
		double select = -scrollBar.getSelection();
		af.preConcatenate(AffineTransform.getTranslateInstance(0, select -ty));
		this.transform = af;
		syncScrollBars();
	}

	/**
	 * Synchronizes the scroll bars with the editor.
	 * This means that they are adapted to the current position of the displayed image
	 * or initialized if they don't exist yet.
	 */
	public void syncScrollBars() {
		// Without an image, only a repaint happens, and the paint listener fills the background.
		if (this.originalImage == null) {
			redraw();
			return;
		}
		AffineTransform af = this.transform;

		double sx = af.getScaleX();
		double sy = af.getScaleY();
		double tx = af.getTranslateX();
		double ty = af.getTranslateY();
		// A positive translation would leave a gap left of or above the image. Clamping to 0
		// prevents this, and centering below overrides it when the image is smaller than the view.
		if (tx > 0) {
			tx = 0;
		}
		if (ty > 0) {
			ty = 0;
		}

		ScrollBar horizontal = getHorizontalBar();
		// One arrow step is 1% of the client width, and a page step is the whole width.
		horizontal.setIncrement(this.getClientArea().width / 100);
		horizontal.setPageIncrement(this.getClientArea().width);
		Rectangle imageBound = this.originalImage.getBounds();
		int cw = this.getClientArea().width;
		int ch = this.getClientArea().height;
		// When the scaled image is wider than the view, -tx may not exceed maximum - cw, so no gap
		// appears at the right. For example, a 1000 px image at sx = 2 with cw = 800 gives maximum
		// 2000 and tx >= -1200.
		if (imageBound.width * sx > cw) {
			horizontal.setMaximum((int) (imageBound.width * sx));
			horizontal.setEnabled(true);
			if ((int) -tx > (horizontal.getMaximum() - cw)) {
				tx = - horizontal.getMaximum() + cw;
			}
		} else {
			horizontal.setEnabled(false);
			// A narrower image is centered. For example, cw = 800 and a 400 px image at sx = 1
			// give tx = 200.
			tx = (cw - imageBound.width * sx) / 2;
		}
		horizontal.setSelection((int) -tx);
		// A thumb equal to the client width makes the thumb-to-maximum ratio show the visible
		// fraction.
		horizontal.setThumb(this.getClientArea().width);

		ScrollBar vertical = getVerticalBar();
		vertical.setIncrement(this.getClientArea().height / 100);
		vertical.setPageIncrement(this.getClientArea().height);
		if (imageBound.height * sy > ch) {
			vertical.setMaximum((int) (imageBound.height * sy));
			vertical.setEnabled(true);
			if ((int) -ty > (vertical.getMaximum() - ch)) {
				ty = - vertical.getMaximum() + ch;
			}
		} else {
			vertical.setEnabled(false);
			ty = (ch - imageBound.height * sy) / 2;
		}
		vertical.setSelection((int) -ty);
		vertical.setThumb(this.getClientArea().height);

		// The transform is rebuilt from the scale and the clamped translation only. After every
		// sync it is a pure scale plus translation.
		af = AffineTransform.getScaleInstance(sx, sy);
		af.preConcatenate(AffineTransform.getTranslateInstance(tx, ty));
		this.transform = af;
		redraw();
	}
	
	/**
	 * Sets the {@link ImageEditorInput} for this widget.
	 * @param imageEditorInput
	 */
	public void setEditorInput(ImageEditorInput imageEditorInput) {
		this.editorInput = imageEditorInput;
		// Only the first view of the CAS is displayed.
		CAS casView = this.editorInput.getCas().getViewIterator().next();
		if (casView != null) {
			this.initialize(casView);
			this.addListener();	//add general listeners
			this.addPaintListener();
		}
	}

	/**
	 * Every call replaces all per-input state, including the editor listener map. Listeners
	 * registered earlier are dropped, and addListener(EImageEditorEvents, ...) fails before the
	 * first input because the map is still null.
	 */
	private void initialize(CAS casView) {
		this.openedCasView = casView;
		this.polygonMap = new HashMap<String, EditorPolygon>();
		if (this.originalImage != null && !this.originalImage.isDisposed()) {
			this.originalImage.dispose();
		}
		this.originalImage  = CASImageUtil.casViewToImage(this.openedCasView);
		this.editorListener = new HashMap<EImageEditorEvents, List<IImageEditorListener>>();
		this.freeDrawingPoints = new LinkedList<Point>();
		this.selectedEditorPolygons = new ArrayList<EditorPolygon>();
		this.pointArraysCurrentlyHovered = new LinkedList<int[]>();
		// On the first input the paint listener is added only after this call, so this
		// notification reaches only paint listeners registered earlier.
		this.invokeReload();
	}

	/**
	 * Notifies the paint listeners of the widget.
	 */
	public void invokeReload() {
		Event event = new Event();
		// The GC is only valid for this synthetic paint event and is disposed right after it.
		// Listeners must not keep it.
		event.gc  = new GC(this);
		this.notifyListeners(SWT.Paint, event);
		event.gc.dispose();
	}

	/**
	 * Adds new {@link PaintListener}. 
	 * @see #ImageEditorWidgetPaintListener
	 */
	private void addPaintListener() {
		// The listener of a former input is replaced, together with its buffer.
		if (this.paintListener != null) {
			this.removePaintListener(this.paintListener);
			this.disposeScreenImage();
		}
		this.paintListener = new ImageEditorWidgetPaintListener();
		this.addPaintListener(this.paintListener);
	}

	/**
	 * Disposes the off-screen buffer of the current paint listener, if it is still alive.
	 */
	private void disposeScreenImage() {
		if (this.paintListener != null && this.paintListener.getScreenImage() != null
				&& !this.paintListener.getScreenImage().isDisposed()) {
			this.paintListener.getScreenImage().dispose();
		}
	}

	/**
	 * Adds the provided {@link IImageEditorListener} to the {@link #editorListener} map.
	 * @param eventType {@link EImageEditorEvents} on which the listener shall listen to.
	 * @param listener {@link IImageEditorListener} that shall be added 
	 */
	public void addListener(EImageEditorEvents eventType, IImageEditorListener listener) {
		// Adding the same listener twice makes it fire twice.
		if(this.editorListener.containsKey(eventType)){
			this.editorListener.get(eventType).add(listener);
		} else {
			List<IImageEditorListener> listenerList = new ArrayList<IImageEditorListener>();
			listenerList.add(listener);
			this.editorListener.put(eventType, listenerList);
		}
	}
	
	/**
	 * Removes the provided {@link IImageEditorListener} from the {@link #editorListener} map.
	 * @param eventType {@link EImageEditorEvents} on which the listener shall be removed.
	 * @param listener {@link IImageEditorListener} that shall be removed.
	 */
	public void removeListener(EImageEditorEvents eventType, IImageEditorListener listener) {
		if(this.editorListener.containsKey(eventType)){
			// List.remove(Object) removes only the first occurrence.
			this.editorListener.get(eventType).remove(listener);
		}
	}
	
	/**
	 * Fires all {@link #editorListener} on the provided {@link EImageEditorEvents}.
	 * @param eventType {@link EImageEditorEvents} whose listeners shall be notified.
	 * @param toFire {@link Object} that shall be transmitted to {@link IImageEditorListener#performEditorChange(EImageEditorEvents, Object)}
	 */
	protected void fireEvent(EImageEditorEvents eventType, Object toFire) {
		// Listeners run in registration order over the live list. A listener must not add or
		// remove listeners for the same event type while being notified.
		List<IImageEditorListener> list = this.editorListener.get(eventType);
		if(list == null){
			return;
		}
		for(IImageEditorListener listener: list){
			listener.performEditorChange(eventType, toFire);
		}
	}
	
	/**
	 * @return The current CAS of the provided {@link ImageEditorInput}.
	 */
	public CAS getCas() {
		return this.editorInput.getCas();
	}

	/**
	 * Reverts the mouse cursor location transform for the provided {@link Point}.
	 * @param point for which the transform shall be reverted.
	 * @return The transformed {@link Point}.
	 */
	protected Point revertTransformForPoint(Point point) {
		// This maps widget coordinates to image coordinates with the inverse of the current
		// transform.
		return SWT2Dutil.inverseTransformPoint(transform, point);
	}
	
	/**
	 * @return The {@link EditorPolygon} list that is currently selected. 
	 */
	public List<EditorPolygon> getSelectedEditorPolygons() {
		// The live list is returned, so changes by callers change the selection.
		return this.selectedEditorPolygons;
	}
	
	/**
	 * @return The background image of the editor.
	 */
	public Image getOriginalImage() {
		return this.originalImage;
	}
	

	/**
	 *  Returns the current transform of the displayed image.
	 */
	public AffineTransform getTranform() {
		// The live transform is returned, and zooming and scrolling mutate or replace it.
		return this.transform;
	}
}
