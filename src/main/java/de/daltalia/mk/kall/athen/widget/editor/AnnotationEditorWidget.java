package de.daltalia.mk.kall.athen.widget.editor;

import de.daltalia.kalimachos.coref.paintingStrategies.BackgroundGCDrawingStrategy;
import de.daltalia.mk.athen.textwidget.drawingstrategies.IBorderDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.athen.textwidget.struct.AnnotationToDSPair;
import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.athen.textwidget.struct.StyleDataStructure;
import de.daltalia.mk.athen.textwidget.struct.TypeStyleDataStructure;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorBorderComposite;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The annotation editor for one CAS document: an {@link ATHENEditorWidget} that shows the text and draws the
 * annotations of the visible types in their styles, with an {@link ATHENEditorBorderComposite} beside it for the
 * annotations whose style is an {@link IBorderDrawingStrategy}. Holds the style of every annotation type
 * ({@link StyleDataStructure}), the active mode, the suppressed annotations and the current selection, and fires
 * {@link EEditorEvent}s to the registered {@link IAnnotationEditorListener}s.
 */
public class AnnotationEditorWidget extends Composite {

	/** The text widget. */
	private ATHENEditorWidget widget;

	/** The side bar for border annotations. */
	private ATHENEditorBorderComposite border;

	/** The current input, null before the first {@link #setInput(CASEditorInput)}. */
	private CASEditorInput input;

	/** Style, layer and visibility of each annotation type of the input's type system. */
	private StyleDataStructure styleStruct = new StyleDataStructure(new HashMap<>());

	/** The one type whose annotations can be selected by clicking; null = all visible types. */
	private Type activeMode;

	/** Annotations hidden regardless of their type's visibility. */
	private Set<AnnotationFS> surpressed = new HashSet<>();

	/** The visible annotations selected by the last click, caret move or {@link #setSelection(AnnotationFS)}. */
	private List<AnnotationFS> selectedAnnotations = new ArrayList<>();

	/** The listeners per event. */
	private Map<EEditorEvent, List<IAnnotationEditorListener>> editorListener = new EnumMap<>(EEditorEvent.class);

	/** Whether the editor's changes are published to the application (false for embedded editors). */
	private boolean notifyDocumentChange = true;

	/** Word wrap is used unless the editor scrolls horizontally. */
	private boolean wrap;

	private boolean mouseDown;
	private boolean mouseDrag;

	/** True while an update for changed suppressions is queued. */
	private boolean updatePending;

	/** The colours of the default styles. */
	private List<Color> defaultColors = new ArrayList<>();

	/**
	 * Creates the editor.
	 * 
	 * @param parent
	 *            the parent
	 * @param style
	 *            the style of the text widget (e.g. SWT.H_SCROLL for a single line without word wrap); it always
	 *            scrolls vertically
	 */
	public AnnotationEditorWidget(Composite parent, int style) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		border = new ATHENEditorBorderComposite(this, SWT.NONE);
		GridData borderData = new GridData(SWT.FILL, SWT.FILL, false, true);
		borderData.widthHint = ATHENEditorBorderComposite.DEFAULT_WIDTH;
		borderData.exclude = true;
		border.setLayoutData(borderData);
		border.setVisible(false);

		widget = new ATHENEditorWidget(this, style | SWT.V_SCROLL);
		widget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		wrap = (style & SWT.H_SCROLL) == 0;

		widget.addCaretListener(offset -> onCaretMoved(offset));
		widget.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fireEvent(EEditorEvent.EDITOR_TEXT_SELECTION_CHANGED, new Point(e.x, e.y));
			}
		});
		if (widget.getVerticalBar() != null) {
			widget.getVerticalBar().addListener(SWT.Selection,
					e -> fireEvent(EEditorEvent.EDITOR_SCROLLED, widget.getVerticalBar().getSelection()));
		}
		widget.addControlListener(new org.eclipse.swt.events.ControlAdapter() {
			@Override
			public void controlResized(org.eclipse.swt.events.ControlEvent e) {
				if (input != null && border.getVisible()) {
					border.updateBounds();
				}
			}
		});
		addDisposeListener(e -> disposeColors());
	}

	/**
	 * Registers the listeners for the mouse and the keys. They are added after the text widget's own handlers, which
	 * it installs with its first input, so they see the caret and selection already updated.
	 */
	private void initEventHandler() {
		widget.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				mouseDown = false;
				mouseDrag = false;
				fireEvent(EEditorEvent.EDITOR_WIDGET_MOUSEUP, new Point(e.x, e.y));
			}

			@Override
			public void mouseDown(MouseEvent e) {
				mouseDown = true;
				mouseDrag = false;
				fireEvent(EEditorEvent.EDITOR_WIDGET_MOUSEDOWN, new Point(e.x, e.y));
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				fireEvent(EEditorEvent.EDITOR_WIDGET_DOUBLECLICKED, new Point(e.x, e.y));
			}
		});
		widget.addMouseMoveListener(e -> {
			if (mouseDown) {
				mouseDrag = true;
			}
			fireEvent(EEditorEvent.EDITOR_MOUSE_MOVED, new Point(e.x, e.y));
		});
		widget.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if ((e.stateMask & SWT.ALT) != 0 && (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)) {
					fireEvent(EEditorEvent.EDITOR_ALT_ENTER_PRESSED, e);
				} else if ((e.stateMask & SWT.CTRL) != 0) {
					fireEvent(EEditorEvent.EDITOR_CTRL_PRESSED, e);
				} else if (e.character != 0) {
					fireEvent(EEditorEvent.EDITOR_KEY_PRESSED, e.character);
				}
			}
		});
	}

	/**
	 * The caret moved: the visible annotations at the caret become the selection.
	 */
	private void onCaretMoved(int offset) {
		List<AnnotationFS> selection = new ArrayList<>();
		for (AnnotationToDSPair pair : getVisiblePairs()) {
			AnnotationFS anno = pair.getAnno();
			if (anno.getBegin() <= offset && offset < anno.getEnd()
					&& (activeMode == null || anno.getType().equals(activeMode))) {
				selection.add(anno);
			}
		}
		selectedAnnotations = selection;
		fireEvent(EEditorEvent.EDITOR_CARET_CHANGED, offset);
		fireEvent(EEditorEvent.EDITOR_SELECTION_CHANGED, new ArrayList<>(selectedAnnotations));
	}

	/**
	 * Sets the document: builds a default style for every annotation type of its type system, shows the text and
	 * draws the annotations of the visible types.
	 * 
	 * @param input
	 *            the CAS and its file (the file may be null)
	 */
	public void setInput(CASEditorInput input) {
		boolean first = this.input == null;
		this.input = input;
		surpressed.clear();
		selectedAnnotations = new ArrayList<>();
		activeMode = null;
		initStyles(input.getCas());
		widget.setInput(input);
		if (first) {
			initEventHandler();
		}
		widget.setWordWrap(wrap);
		updateWidget();
	}

	/**
	 * One style per annotation type: its background filled in its own colour, layer 0, visible except for the
	 * document annotation and the base annotation type.
	 */
	private void initStyles(CAS cas) {
		disposeColors();
		TypeSystem ts = cas.getTypeSystem();
		Type annotationType = cas.getAnnotationType();
		Type documentType = ts.getType(CAS.TYPE_NAME_DOCUMENT_ANNOTATION);
		List<Type> types = new ArrayList<>();
		Iterator<Type> it = ts.getTypeIterator();
		while (it.hasNext()) {
			Type t = it.next();
			if (ts.subsumes(annotationType, t)) {
				types.add(t);
			}
		}
		types.sort(Comparator.comparing(Type::getName));
		HashMap<TypeStyleDataStructure, Boolean> map = new HashMap<>();
		for (int i = 0; i < types.size(); i++) {
			Type t = types.get(i);
			StyleRange range = new StyleRange();
			Color color = new Color(getDisplay(), new RGB((i * 67) % 360, 0.3f, 1f));
			defaultColors.add(color);
			range.background = color;
			AnnoStyle style = new AnnoStyle(new BackgroundGCDrawingStrategy(range), range);
			map.put(new TypeStyleDataStructure(t, style, 0), !t.equals(annotationType) && !t.equals(documentType));
		}
		styleStruct = new StyleDataStructure(map);
	}

	private void disposeColors() {
		for (Color c : defaultColors) {
			c.dispose();
		}
		defaultColors.clear();
	}

	/**
	 * Recomputes the drawn annotations: those of the visible types, lowest layer first, without the suppressed
	 * ones; border styles go to the side bar.
	 */
	public void updateWidget() {
		if (input == null || widget.isDisposed()) {
			return;
		}
		List<AnnotationToDSPair> pairs = new ArrayList<>();
		List<AnnotationToDSPair> borderPairs = new ArrayList<>();
		for (AnnotationToDSPair pair : getVisiblePairs()) {
			if (pair.getDrawingstrategy() instanceof IBorderDrawingStrategy) {
				borderPairs.add(pair);
			} else {
				pairs.add(pair);
			}
		}
		widget.setVisibleAnnotations(pairs);
		boolean showBorder = !borderPairs.isEmpty();
		if (showBorder || border.getVisible()) {
			((GridData) border.getLayoutData()).exclude = !showBorder;
			border.setVisible(showBorder);
			border.setInput(borderPairs, widget);
			layout(true);
		}
	}

	/**
	 * The annotations to draw, ordered by the layer of their type (stable, so within a layer in index order).
	 */
	private List<AnnotationToDSPair> getVisiblePairs() {
		List<AnnotationToDSPair> pairs = new ArrayList<>();
		if (input == null) {
			return pairs;
		}
		Map<Type, TypeStyleDataStructure> visible = new HashMap<>();
		for (Map.Entry<TypeStyleDataStructure, Boolean> e : styleStruct.getStyleMap().entrySet()) {
			if (Boolean.TRUE.equals(e.getValue()) && e.getKey().getStyle() != null
					&& e.getKey().getStyle().getDrawingStrategy() != null) {
				visible.put(e.getKey().getAnnotationType(), e.getKey());
			}
		}
		if (visible.isEmpty()) {
			return pairs;
		}
		int length = getCas().getDocumentText() == null ? 0 : getCas().getDocumentText().length();
		Map<AnnotationToDSPair, Integer> layers = new HashMap<>();
		for (AnnotationFS anno : getCas().getAnnotationIndex()) {
			TypeStyleDataStructure ds = visible.get(anno.getType());
			// empty spans have no contour to draw
			if (ds == null || surpressed.contains(anno) || anno.getBegin() >= anno.getEnd() || anno.getEnd() > length) {
				continue;
			}
			AnnotationToDSPair pair = new AnnotationToDSPair(anno, ds.getStyle().getDrawingStrategy());
			layers.put(pair, ds.getLayer());
			pairs.add(pair);
		}
		pairs.sort(Comparator.comparingInt(layers::get));
		return pairs;
	}

	/**
	 * @return the CAS of the current input, or null
	 */
	public CAS getCas() {
		return input == null ? null : input.getCas();
	}

	/**
	 * @return the text widget
	 */
	public ATHENEditorWidget getWidget() {
		return widget;
	}

	/**
	 * @return the file of the current input, or null
	 */
	public File getOpenedFile() {
		return input == null ? null : input.getEditorInputFile();
	}

	/**
	 * @return the current input, or null
	 */
	public CASEditorInput getInput() {
		return input;
	}

	/**
	 * @param notify
	 *            false for an editor whose changes are not to be published to the application (e.g. one embedded in
	 *            a view or dialog)
	 */
	public void setNotifyDocumentChange(boolean notify) {
		this.notifyDocumentChange = notify;
	}

	public boolean isNotifyDocumentChange() {
		return notifyDocumentChange;
	}

	/**
	 * Registers the listener for the event.
	 */
	public void addListener(EEditorEvent eventType, IAnnotationEditorListener listener) {
		editorListener.computeIfAbsent(eventType, k -> new ArrayList<>()).add(listener);
	}

	public void removeListener(EEditorEvent eventType, IAnnotationEditorListener listener) {
		List<IAnnotationEditorListener> list = editorListener.get(eventType);
		if (list != null) {
			list.remove(listener);
		}
	}

	/**
	 * Notifies the listeners of the event.
	 */
	protected void fireEvent(EEditorEvent eventType, Object changedObject) {
		List<IAnnotationEditorListener> list = editorListener.get(eventType);
		if (list == null) {
			return;
		}
		for (IAnnotationEditorListener listener : new ArrayList<>(list)) {
			listener.performEditorChange(eventType, changedObject);
		}
	}

	/**
	 * Adds the annotation to the CAS indexes and draws it.
	 */
	public void addAnnotation(AnnotationFS anno) {
		getCas().addFsToIndexes(anno);
		updateWidget();
		fireEvent(EEditorEvent.EDITOR_ANNOTATION_ADDED, anno);
	}

	/**
	 * Removes the annotation from the CAS indexes.
	 */
	public void removeAnnotation(AnnotationFS anno) {
		removeFromIndexes(anno);
		updateWidget();
		fireEvent(EEditorEvent.EDITOR_ANNOTATION_REMOVED, anno);
	}

	public void removeAnnotations(List<AnnotationFS> annos) {
		annos = new ArrayList<>(annos);
		for (AnnotationFS anno : annos) {
			removeFromIndexes(anno);
		}
		updateWidget();
		for (AnnotationFS anno : annos) {
			fireEvent(EEditorEvent.EDITOR_ANNOTATION_REMOVED, anno);
		}
	}

	private void removeFromIndexes(AnnotationFS anno) {
		getCas().removeFsFromIndexes(anno);
		surpressed.remove(anno);
		selectedAnnotations.remove(anno);
	}

	/**
	 * The feature values of the annotation changed: redraws and tells the listeners.
	 */
	public void changeAnnotation(AnnotationFS anno) {
		updateWidget();
		fireEvent(EEditorEvent.EDITOR_ANNOTATION_CHANGED, anno);
	}

	public void changeAnnotations(List<AnnotationFS> annos) {
		updateWidget();
		for (AnnotationFS anno : annos) {
			fireEvent(EEditorEvent.EDITOR_ANNOTATION_CHANGED, anno);
		}
	}

	/**
	 * Shows or hides the annotations of the type.
	 */
	public void changeVisibility(Type type, boolean isVisible) {
		styleStruct.changeVisibilityOfType(type, isVisible);
		updateWidget();
	}

	/**
	 * Hides the annotations of all types.
	 */
	public void allStylesInvisible() {
		for (TypeStyleDataStructure ds : styleStruct.getStyleMap().keySet()) {
			styleStruct.getStyleMap().put(ds, false);
		}
		updateWidget();
	}

	/**
	 * Sets the layer of the type; higher layers are drawn over lower ones.
	 */
	public void changeLayer(Type type, int layer) {
		TypeStyleDataStructure ds = styleStruct.getDSFromType(type);
		if (ds != null) {
			ds.setLayer(layer);
			updateWidget();
		}
	}

	/**
	 * Sets the style the annotations of the type are drawn in.
	 */
	public void changeStyle(Type type, AnnoStyle style) {
		TypeStyleDataStructure ds = styleStruct.getDSFromType(type);
		if (ds == null) {
			styleStruct.addTypeSytle(new TypeStyleDataStructure(type, style, 0), false);
		} else {
			ds.setStyles(style);
		}
		updateWidget();
	}

	public StyleDataStructure getStyleStruct() {
		return styleStruct;
	}

	public TypeStyleDataStructure getDSFromType(Type type) {
		return styleStruct.getDSFromType(type);
	}

	/**
	 * Only annotations of this type can be selected by clicking; null for all visible types.
	 */
	public void setActiveMode(Type type) {
		this.activeMode = type;
	}

	public Type getActiveMode() {
		return activeMode;
	}

	/**
	 * Hides or shows the single annotation regardless of its type's visibility. The editor is redrawn once after a
	 * run of such calls.
	 */
	public void surpressAnnotation(AnnotationFS anno, boolean surpress) {
		boolean changed = surpress ? surpressed.add(anno) : surpressed.remove(anno);
		if (changed && !updatePending) {
			updatePending = true;
			getDisplay().asyncExec(() -> {
				updatePending = false;
				if (!isDisposed()) {
					updateWidget();
				}
			});
		}
	}

	public boolean isSurpressed(AnnotationFS anno) {
		return surpressed.contains(anno);
	}

	/**
	 * Selects the text range and scrolls it into view.
	 * 
	 * @param start
	 *            the start offset
	 * @param length
	 *            the length of the range
	 * @param moveCursor
	 *            whether the caret moves to the start of the range
	 */
	public void highlightRange(int start, int length, boolean moveCursor) {
		if (moveCursor) {
			widget.setCaretOffset(start);
		}
		widget.setSelectionRange(start, length);
		widget.showSelection();
	}

	/**
	 * Makes the annotation the selected one.
	 */
	public void setSelection(AnnotationFS anno) {
		selectedAnnotations = new ArrayList<>(Collections.singletonList(anno));
		fireEvent(EEditorEvent.EDITOR_SELECTION_CHANGED, new ArrayList<>(selectedAnnotations));
	}

	/**
	 * @return the visible annotations selected by the last click, caret move or {@link #setSelection(AnnotationFS)}
	 */
	public List<AnnotationFS> getSelectionOfVisibleAnnotations() {
		return selectedAnnotations;
	}

	/**
	 * @return the annotations of the type (visible or not) that cover the text selection, or the caret if nothing
	 *         is selected
	 */
	public List<AnnotationFS> getCurrentSelectionOfType(Type type) {
		Point range = getSelectedRange();
		List<AnnotationFS> result = new ArrayList<>();
		if (getCas() == null) {
			return result;
		}
		for (AnnotationFS anno : getCas().getAnnotationIndex(type)) {
			if (anno.getBegin() > range.x) {
				break;
			}
			if (range.x == range.y ? range.x < anno.getEnd() : range.y <= anno.getEnd()) {
				result.add(anno);
			}
		}
		return result;
	}

	/**
	 * @return the annotations of the type that contain the offset
	 */
	public List<AnnotationFS> getCoveringAnnotationOfType(int offset, Type type) {
		List<AnnotationFS> result = new ArrayList<>();
		for (AnnotationFS anno : getCas().getAnnotationIndex(type)) {
			if (anno.getBegin() > offset) {
				break;
			}
			if (offset < anno.getEnd()) {
				result.add(anno);
			}
		}
		return result;
	}

	/**
	 * @return the text selection (start, end); start equals end at the caret when no text is selected
	 */
	public Point getSelectedRange() {
		Point selection = widget.getSelection();
		if (selection == null) {
			return new Point(widget.getCaretOffset(), widget.getCaretOffset());
		}
		return selection;
	}

	/**
	 * @return true while the mouse is dragged over the text
	 */
	public boolean getMouseDrag() {
		return mouseDrag;
	}
}
