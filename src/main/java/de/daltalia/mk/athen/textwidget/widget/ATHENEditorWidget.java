package de.daltalia.mk.athen.textwidget.widget;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnotationToDSPair;
import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.athen.textwidget.struct.EditorLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * This Text Widget was designed specifically to fit the needs we
 * encounter in the ATHEN Tool
 * 
 *
 */
public class ATHENEditorWidget extends Canvas {

	/**
	 * The indicator, that the caret is currently not located over a valid position in the text. e.g. between two
	 * lines.
	 */
	public static final int INVALID_OFFSET = -1;

	/**
	 * the curent lineSpacing.
	 */
	private int lineSpacing = 4;

	/**
	 * The current left margin.
	 */
	private int leftMargin;

	/**
	 * The current right margin.
	 */
	private int rightMargin;

	/**
	 * The current top margin.
	 */
	private int topMargin = 200;
	/**
	 * The current bottom margin.
	 */
	private int bottomMargin = 100;

	/**
	 * A list of all registered {@link SelectionListener}.
	 */
	private List<SelectionListener> selectionListener = new ArrayList<>();
	/**
	 * A list of all registered {@link ATHENCaretListener}.
	 */
	private List<ATHENCaretListener> caretListener = new ArrayList<>();

	/**
	 * A list of all registered {@link ATHENAnnotationHoveredListener}.
	 */
	private List<ATHENAnnotationHoveredListener> annotationHoveredListener = new ArrayList<>();

	/**
	 * The current input this widget reads from.
	 */
	private CASEditorInput currentInput;

	/**
	 * The current selected section in this editor.
	 */
	private Point selection;

	/**
	 * Set to true, if the left mouse button is pressed, false otherwise.
	 */
	private boolean mouseDown;

	/**
	 * The selection color. We want to have a light blue here.
	 */
	private Color colorSelection;

	/**
	 * The vertical {@link ScrollBar}.
	 */
	private ScrollBar vBar;

	/**
	 * The horizontal {@link ScrollBar}.
	 */
	private ScrollBar hBar;

	/**
	 * A List of all visible annotations.
	 */
	private List<AnnotationToDSPair> visibleAnnotations;

	/**
	 * A list of the lines of this editor in their wrapped state, e.g. each line element
	 * of the list is one visual line, regardless if it is wrapped or not.
	 */
	private List<EditorLine> editorLines;

	/**
	 * The current top line offset.
	 */
	private int topLineOffset;

	/**
	 * The current bottom line offset, which is the last possible line.
	 */
	private int bottomLineOffset;

	/**
	 * The current left most visible pixel. Default value is 0.
	 */
	private int leftMostPosition;

	/**
	 * The default size of the CARET in pixel.
	 */
	private static final int CURSOR_WIDTH = 1;

	/**
	 * The current caret offset.
	 */
	private int caretOffset;

	/**
	 * The current location of the cursor/ caret of the editor.
	 */
	private Rectangle cursorLocation;

	/**
	 * The blink rate of the caret.
	 */
	private static final int CARET_BLINK_RATE = 500;

	/**
	 * The runnable to toggle the caret.
	 */
	private Runnable cursorRunnable;

	/**
	 * The number of pixels subtracted from the widget width.
	 */
	private static final int DEFAULT_SPACEHOLDER = 5;

	/**
	 * The number of lines to scroll when pg up/pg down are hit.
	 */
	private static final int PAGE_UPDOWN_INCREASE = 5;

	/**
	 * True if wrapping.
	 */
	private boolean useWrap;

	/**
	 * True if this editor is editable.
	 */
	private boolean isEditable;

	/**
	 * Creates a new {@link ATHENEditorWidget}.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style of this canvas.
	 */
	public ATHENEditorWidget(Composite parent, int style) {
		super(parent, style);

	}

	/**
	 * Moves the caret to the nearest possible location in the line above.
	 */
	private void moveCaretUp() {
		EditorLine lineForCharoffset = ATHENEditorWidgetUtil.getLineForCharoffset(caretOffset, getEditorLines());
		if (lineForCharoffset == null) {
			return;
		}
		if (lineForCharoffset.getIndex() <= 0) {
			return;
		}
		GC gc = new GC(this);
		Point bounds = lineForCharoffset.determineBoundsAtOffset(caretOffset, gc);
		EditorLine newLine = getEditorLines().get(lineForCharoffset.getIndex() - 1);
		int offsetNew = newLine.getCharoffsetForPoint(new Point(bounds.x, bounds.x), gc);
		if (offsetNew == ATHENEditorWidget.INVALID_OFFSET) {
			offsetNew = newLine.getNearestOffsetForPoint(new Point(bounds.x, bounds.x), gc);
		}
		gc.dispose();
		// Only offsets inside the text are accepted. The view scrolls by one line when the target
		// line lies outside it.
		if (offsetNew < 0 || offsetNew > getText().length()) {
			return;
		}
		setCaretOffset(offsetNew);
		if (!newLine.isVisible()) {
			scrollUp(1);
		}
	}

	/**
	 * Moves the caret to the nearest possible location in the line below.
	 */
	private void moveCaretDown() {
		EditorLine lineForCharoffset = ATHENEditorWidgetUtil.getLineForCharoffset(caretOffset, getEditorLines());
		if (lineForCharoffset == null) {
			return;
		}
		if (lineForCharoffset.getIndex() >= getEditorLines().size() - 1) {
			return;
		}
		GC gc = new GC(this);
		Point bounds = lineForCharoffset.determineBoundsAtOffset(caretOffset, gc);
		EditorLine newLine = getEditorLines().get(lineForCharoffset.getIndex() + 1);
		int offsetNew = newLine.getCharoffsetForPoint(new Point(bounds.x, bounds.x), gc);
		if (offsetNew == ATHENEditorWidget.INVALID_OFFSET) {
			offsetNew = newLine.getNearestOffsetForPoint(new Point(bounds.x, bounds.x), gc);
		}
		gc.dispose();
		if (offsetNew < 0 || offsetNew > getText().length()) {
			return;
		}
		setCaretOffset(offsetNew);
		if (!newLine.isVisible()) {
			scrollDown(1);
		}
	}

	/**
	 * Scrolls automatically if a selection is made and the mouse moves close to or outside the boundaries of the
	 * current widget.
	 * 
	 * @param y
	 *            the current y position of the mouse
	 */
	private void autoScroll(int y) {
		if (y < 3) {
			scrollUp(3);
		} else if (y < 5) {
			scrollUp(2);
		} else if (y < 10) {
			scrollUp(1);

		}

		// Unlike the top edge, these checks are independent. Within 3 pixels of the bottom all
		// three fire and scroll 3 + 2 + 1 = 6 lines, while the top scrolls at most 3.
		if (y + 3 > getBounds().height) {
			scrollDown(3);
		}

		if (y + 5 > getBounds().height) {
			scrollDown(2);
		}

		if (y + 10 > getBounds().height) {
			scrollDown(1);
		}

	}

	/**
	 * Scrolls in line with {@link ATHENEditorWidget#scrollDown(int)}.
	 * 
	 * @param i
	 *            the number of lines to scroll up
	 */
	private void scrollUp(int i) {
		if (!vBar.isVisible()) {
			return;
		}
		vBar.setSelection(Math.max(0, vBar.getSelection() - i));
		// Setting the selection from code does not fire a Selection event, so the listeners are
		// notified by hand. The listener registered in initEventHandler copies the value into
		// topLineOffset and redraws; without this call the view would not move.
		vBar.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Scrolls by a minimum of 1 line and a maximum of all lines, if the corresponding scrollbar
	 * is visible.
	 * 
	 * @param i
	 *            the number of lines to scroll
	 */
	private void scrollDown(int i) {
		if (!vBar.isVisible()) {
			return;
		}
		vBar.setSelection(Math.min(vBar.getMaximum(), vBar.getSelection() + i));
		vBar.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Determines the offset of the character the point is placed over.
	 * 
	 * @param snapHorizontal
	 *            true if you want to snap to the character which is closest horizontally
	 * @param point
	 *            the to convert
	 * @return the corresponding charoffset or {@link ATHENEditorWidget#INVALID_OFFSET} if no
	 *         character->point relation found.
	 */
	private int determineCharoffsetForPoint(Point point, boolean snapHorizontal) {
		EditorLine lineForPoint = getLineForPoint(point);
		if (lineForPoint == null) {
			return INVALID_OFFSET;
		}
		GC gc = new GC(this);
		lineForPoint.assignCharOffsets(gc);
		// This converts the view x into document x when the text is scrolled horizontally. It
		// changes the passed point, which is why callers pass a fresh Point.
		point.x = point.x + leftMostPosition;
		int charOffset = lineForPoint.getCharoffsetForPoint(point, gc);
		gc.dispose();
		// With snapping, a point right of the line's last character maps to the line's exclusive
		// end offset. This lets a click or drag past the line end reach the end of the line.
		if (charOffset == INVALID_OFFSET && snapHorizontal && point.x >= lineForPoint.getPixelIndexOfLastChar()) {
			return lineForPoint.getOffset().y;
		}
		return charOffset;
	}

	/**
	 * Returns the line the point is over or null, if no line is located under the given point.
	 * 
	 * @param p
	 *            the point
	 * @return the line located under the mouse cursor
	 */
	private EditorLine getLineForPoint(Point p) {
		// Only lines from topLineOffset to bottomLineOffset are searched, using the topYOffset set
		// by measureLines. Both edges are inclusive, so a point on a boundary matches the upper
		// line. A point in the lineSpacing gap matches nothing and returns null.
		for (int lineNumber = topLineOffset; lineNumber <= bottomLineOffset; lineNumber++) {
			EditorLine line = editorLines.get(lineNumber);
			int yOffset = line.getTopYOffset();
			if (yOffset <= p.y && yOffset + line.getLineHeight() >= p.y) {
				return line;
			}
			yOffset += line.getLineHeight() + lineSpacing;
		}
		return null;
	}

	/**
	 * Sets the current input for this editor widget. This creates all required runnables.
	 * 
	 * @param input
	 *            the current selected {@link CASEditorInput}.
	 */
	public void setInput(CASEditorInput input) {
		// The order is required: updateScrollbar needs the input's text. The event handlers are
		// installed with the first input only.
		if (this.currentInput == null) {
			initEventHandler();
		}
		this.currentInput = input;
		initLayout();
		initData();
		updateScrollbar();
		drawWidget();

		startCursor();
		// This redraws once more after pending events, such as layout, have been processed.
		Display.getCurrent().asyncExec(() -> drawWidget());

	}

	/**
	 * Initializes the data.
	 */
	private void initData() {
		if (colorSelection == null) {
			colorSelection = new Color(Display.getCurrent(), new RGB(66, 134, 244));
		}
		visibleAnnotations = new ArrayList<>();
		// a new text starts at its beginning
		caretOffset = 0;
		topLineOffset = 0;
		selection = null;

	}

	/**
	 * Initializes the layout of this editor.
	 */
	private void initLayout() {
		this.setLayout(new FillLayout());

	}

	/**
	 * Initializes the event handler associated with this {@link ATHENEditorWidget}.
	 */
	private void initEventHandler() {

		final Shell shell = getShell();
		final ShellAdapter shellListener = new ShellAdapter() {

			@Override
			public void shellActivated(ShellEvent e) {
				Display.getCurrent().asyncExec(() -> drawWidget());
			}
		};
		shell.addShellListener(shellListener);
		addDisposeListener(e -> {
			if (!shell.isDisposed()) {
				shell.removeShellListener(shellListener);
			}
		});

		if (this.getVerticalBar() != null) {
			vBar = this.getVerticalBar();
			vBar.addListener(SWT.Selection, e -> {

				topLineOffset = vBar.getSelection();
				drawWidget();
				// The immediate draw keeps scrolling responsive; the queued one repaints after the
				// scrollbar has settled.
				Display.getCurrent().asyncExec(() -> drawWidget());
			});
			vBar.setVisible(false);
		}
		if (this.getHorizontalBar() != null) {
			hBar = this.getHorizontalBar();
			hBar.addListener(SWT.Selection, e -> {
				leftMostPosition = hBar.getSelection();
				drawWidget();
			});
			hBar.setVisible(false);
		}

		// The selection color is created in initData and released together with the widget.
		addDisposeListener(e -> colorSelection.dispose());

		// exposed areas are drawn again
		addPaintListener(e -> drawWidget());

		addControlListener(new ControlListener() {

			@Override
			public void controlResized(ControlEvent e) {
				// All-zero bounds mean the widget has not been laid out yet. A null input is
				// skipped because updateScrollbar reads the document text.
				if (getBounds().equals(new Rectangle(0, 0, 0, 0))) {
					return;
				}
				if (currentInput == null) {
					return;
				}
				updateScrollbar();
				drawWidget();
			}

			@Override
			public void controlMoved(ControlEvent e) {
				drawWidget();
			}
		});

		addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.PAGE_DOWN) {
					scrollDown(PAGE_UPDOWN_INCREASE);
				}
				if (e.keyCode == SWT.PAGE_UP) {
					scrollUp(PAGE_UPDOWN_INCREASE);
				}
				if (e.keyCode == 'a' && (e.stateMask & SWT.CTRL) == SWT.CTRL) {
					// Ctrl+A selects [0, length), the whole document.
					selection = new Point(0, getText().length());
					drawWidget();
				}

				if (e.keyCode == 'c' && (e.stateMask & SWT.CTRL) == SWT.CTRL) {
					String selectedText = getSelectionText();
					if (!selectedText.isEmpty()) {
						Clipboard clipboard = new Clipboard(Display.getCurrent());
						TextTransfer textTransfer = TextTransfer.getInstance();
						clipboard.setContents(new String[] { selectedText }, new Transfer[] { textTransfer });
						clipboard.dispose();
					}
				}

				if (e.keyCode == SWT.ARROW_UP) {
					moveCaretUp();
				}
				if (e.keyCode == SWT.ARROW_DOWN) {
					moveCaretDown();
				}
				if (e.keyCode == SWT.ARROW_LEFT) {
					setCaretOffset(caretOffset - 1);
				}
				if (e.keyCode == SWT.ARROW_RIGHT) {
					setCaretOffset(caretOffset + 1);
				}
			}
		});

		addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				mouseDown = false;
				drawWidget();

			}

			@Override
			public void mouseDown(MouseEvent e) {
				mouseDown = true;
				if (e.y >= 0) {
					int charOffset = determineCharoffsetForPoint(new Point(e.x, e.y), true);
					if (charOffset != INVALID_OFFSET) {
						// A press only sets the anchor. Its end stays -1 until a drag sets it, so
						// a plain click shows no selection. A press outside any character clears
						// the selection.
						selection = new Point(charOffset, -1);
						setCaretOffset(charOffset);
					} else {
						selection = null;
					}
				}
				drawWidget();
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				int charOffset = determineCharoffsetForPoint(new Point(e.x, e.y), true);
				if (charOffset != INVALID_OFFSET) {

					int endSel = determineWordBoundary(getText(), charOffset, true);
					int begSel = determineWordBoundary(getText(), charOffset, false);
					if (endSel > begSel) {
						// begSel is the index of the delimiter before the word, so adding one
						// starts the selection after it. endSel, the delimiter after the word,
						// serves as the exclusive end.
						selection = new Point(begSel + 1, endSel);
						drawWidget();
					}
				}
			}

			/**
			 * Determines the boundaries of the word size the given charoffset is located in.
			 * 
			 * @param text
			 *            the current text
			 * @param charOffset
			 *            the current offset
			 * @param forward
			 *            determines the direction of "walking".
			 * @return charoffset of the boundary of a word
			 */
			private int determineWordBoundary(String text, int charOffset, boolean forward) {
				if (forward) {
					for (int i = charOffset; i < text.length(); i++) {
						// Word delimiters are whitespace and , ; . : ? !. Without a delimiter in the
						// walked direction the text's end, or -1 before its start, is returned.
						if (String.valueOf(text.charAt(i)).matches("[\\s,;\\.:?!]")) {
							return i;
						}
					}
				} else {
					for (int i = Math.min(charOffset, text.length() - 1); i >= 0; i--) {
						if (String.valueOf(text.charAt(i)).matches("[\\s,;\\.:?!]")) {
							return i;
						}
					}
				}
				return forward ? text.length() : -1;
			}
		});

		addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				if (mouseDown) {
					if (e.y > 0) {
						int offset = determineCharoffsetForPoint(new Point(e.x, e.y), true);
						boolean pastLineEnd = determineCharoffsetForPoint(new Point(e.x, e.y),
								false) == INVALID_OFFSET;
						if (offset != INVALID_OFFSET && selection != null) {
							// The end offset is exclusive, so one is added to include the
							// character under the pointer, but not when the pointer is past the
							// line end. The result is then clamped to the text length.
							selection.y = pastLineEnd ? offset : offset + 1;
							if (selection.y > getText().length()) {
								selection.y = getText().length();
							}
							setSelection(selection);
						}
						autoScroll(e.y);
					}
					drawWidget();
				}

				checkForHoveredAnnotations(new Point(e.x, e.y));

			}

			/**
			 * Checks, if there are annotations available for the {@link ATHENEditorWidget} the
			 * point is currently located in.
			 * 
			 * @param location
			 *            the mouse location
			 */
			private void checkForHoveredAnnotations(Point location) {
				if (location.y > 0) {
					int offset = determineCharoffsetForPoint(new Point(location.x, location.y), false);
					if (offset == INVALID_OFFSET) {
						return;
					}
					List<AnnotationFS> hoveredAnnotations = new ArrayList<>();

					for (AnnotationToDSPair visibleAnno : visibleAnnotations) {
						// The end is exclusive, so an offset equal to getEnd() does not count.
						// Listeners are notified even when the list is empty, but not
						// when the pointer is over no character.
						if (visibleAnno.getAnno().getBegin() <= offset && visibleAnno.getAnno().getEnd() > offset) {
							hoveredAnnotations.add(visibleAnno.getAnno());
						}
					}
					notifyAnnotationHoveredListener(hoveredAnnotations);

					return;

				}

			}

			/**
			 * Sends an annotationhovered event to all registered listener.
			 * 
			 * @param hoveredAnnotations
			 *            the currently hovered annotaitons.
			 */
			private void notifyAnnotationHoveredListener(List<AnnotationFS> hoveredAnnotations) {
				for (ATHENAnnotationHoveredListener hoveredListern : annotationHoveredListener) {
					hoveredListern.annotationHovered(hoveredAnnotations);
				}

			}
		});
		addMouseTrackListener(new MouseTrackListener() {

			private Cursor cursorText = new Cursor(Display.getCurrent(), SWT.CURSOR_IBEAM);
			private Cursor cursorRegular = new Cursor(Display.getCurrent(), SWT.CURSOR_ARROW);

			{
				addDisposeListener(e -> {
					cursorText.dispose();
					cursorRegular.dispose();
				});
			}

			@Override
			public void mouseHover(MouseEvent e) {

			}

			@Override
			public void mouseExit(MouseEvent e) {
				setCursor(cursorRegular);

			}

			@Override
			public void mouseEnter(MouseEvent e) {
				setCursor(cursorText);

			}
		});

	}

	/**
	 * Starts the caret runnable.
	 */
	private void startCursor() {
		if (cursorRunnable != null) {
			getDisplay().timerExec(-1, cursorRunnable);
		}
		this.cursorRunnable = new Runnable() {

			private boolean isCursorVisible = true;
			private int oldCursorOffset = -1;

			@Override
			public void run() {
				if (isDisposed()) {
					return; // we can't do anything from here anymore
				}
				EditorLine line = getLineForCharoffset(caretOffset);
				// The caret must always lie inside some line. An offset with no line stops the
				// blink by throwing.
				if (line == null) {
					throw new IllegalArgumentException("Cursor located on an unexpected location!");
				}
				// The first run records the offset this runnable was started for. setCaretOffset
				// starts a new runnable on every accepted move, and older ones stop rescheduling
				// once the caret differs from their recorded offset.
				if (oldCursorOffset == -1) {
					oldCursorOffset = caretOffset;
				}
				// a newer runnable takes over once the caret has moved
				if (oldCursorOffset != caretOffset) {
					return;
				}

				GC gc = new GC(ATHENEditorWidget.this);
				Point span = line.determineBoundsAtOffset(caretOffset, gc);
				cursorLocation = new Rectangle(span.x, line.getTopYOffset(), CURSOR_WIDTH, line.getAdjustedLineHeight());
				// The caret is drawn straight onto the widget, black on one tick and white on the
				// next, and only while the widget is shown. The black bar is only drawn while its
				// line is visible.
				if (cursorLocation != null && isCursorVisible && line.isVisible() && isVisible()) {
					gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
					gc.fillRectangle(cursorLocation);
					isCursorVisible = !isCursorVisible;
				} else if (cursorLocation != null && !isCursorVisible && isVisible()) {
					gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					gc.fillRectangle(cursorLocation);
					isCursorVisible = !isCursorVisible;
				}
				gc.dispose();
				getDisplay().timerExec(CARET_BLINK_RATE, this);
			}
		};

		// The blink only starts when there is text. The first tick comes after 10 ms and later
		// ticks every CARET_BLINK_RATE ms.
		if (currentInput != null && !currentInput.getCas().getDocumentText().isEmpty()) {
			getDisplay().timerExec(10, cursorRunnable);
		}
	}

	/**
	 * Updates the scrollbar information.
	 */
	private void updateScrollbar() {
		GC gc = new GC(this);
		// The first visible character is captured before re-wrapping, because wrapping at a new
		// width renumbers the lines. Afterwards topLineOffset is moved to whichever line now holds
		// that character, so a resize or font change keeps the same text at the top.
		int firstVisibleCharacter = 0;
		if (editorLines != null && editorLines.size() > topLineOffset) {
			firstVisibleCharacter = editorLines.get(topLineOffset).getOffset().x;
		}

		determineWrappedLines(determineWidgetWidth(), gc);

		int height = 0;
		int maxWidth = 0;

		for (EditorLine el : editorLines) {
			height += el.getLineHeight();
			height += lineSpacing;
			if (el.getLineWidth() > maxWidth) {
				maxWidth = el.getLineWidth();
			}
		}
		System.out.println("update " + editorLines.size());
		// the lines are drawn between the top and the bottom margin
		height += topMargin + bottomMargin;
		if (height > getBounds().height && vBar != null) {

			vBar.setVisible(true);
			vBar.setMinimum(0);
			// The vertical bar counts lines, not pixels. Its maximum is the line count plus
			// PAGE_UPDOWN_INCREASE, so for example 120 lines give a scroll range of 0 to 125.
			vBar.setMaximum(editorLines.size() + PAGE_UPDOWN_INCREASE);
			EditorLine lineForCharoffset = ATHENEditorWidgetUtil.getLineForCharoffset(firstVisibleCharacter,
					editorLines);
			if (lineForCharoffset != null) {

				vBar.setSelection(lineForCharoffset.getLineNumber());
				topLineOffset = lineForCharoffset.getLineNumber();
			} else {
				vBar.setSelection(0);
				topLineOffset = 0;
			}

		} else if (height < getBounds().height && vBar != null) {
			vBar.setVisible(false);
			vBar.setSelection(0);
			topLineOffset = 0;
		}

		if (maxWidth > getBounds().width && hBar != null) {
			hBar.setVisible(true);
			hBar.setMinimum(0);
			// The horizontal range is the width that does not fit plus 10. For example, a widest
			// line of 1500 in a 778-pixel widget gives a maximum of 732.
			hBar.setMaximum(maxWidth - determineWidgetWidth() + 10);
			hBar.setSelection(0);
			leftMostPosition = 0;
		} else if (hBar != null) {
			hBar.setVisible(false);
			hBar.setSelection(0);
			leftMostPosition = 0;
		}

		gc.dispose();
		update();
		drawWidget();
		Display.getCurrent().asyncExec(() -> drawWidget());

	}

	/**
	 * Sets the font on this {@link ATHENEditorWidget}.
	 * 
	 * @param newFont
	 *            the new font
	 */
	public void setTextFont(Font newFont) {
		this.setFont(newFont);
		updateScrollbar();
		drawWidget();
	}

	/**
	 * Draws this widget.
	 */
	public void drawWidget() {
		// A hidden editor (a tab in the background) would draw over the one shown.
		if (isDisposed() || !isVisible()) {
			return;
		}
		long time = System.currentTimeMillis();
		GC gc = new GC(this);
		if (getClientArea().width == 0 || getClientArea().height == 0) {
			gc.dispose();
			return;
		}
		Image imOff = null;
		// Everything is drawn into an off-screen image first and copied in one step. Without
		// wrapping, the image is wider than the client area by the horizontal scroll range, so
		// long lines can be drawn whole and the visible strip cut out afterwards.
		if (useWrap) {
			imOff = new Image(Display.getCurrent(), getClientArea());
		} else {
			imOff = new Image(Display.getCurrent(), new Rectangle(getBounds().x, getBounds().y,
					hBar == null ? getClientArea().width : hBar.getMaximum() + getClientArea().width,
					getClientArea().height));
		}
		GC gcOff = new GC(imOff);
		gcOff.setFont(this.getFont());
		// The order matters. measureLines clears each line's style ranges and sets visibility and
		// topYOffset, which the annotation strategies and the line drawing both read. Annotations
		// are painted before the text so the text lands on top of them.
		measureLines(gcOff);
		updateStyleRanges(gcOff);
		drawAnnotations(gcOff);
		drawLines(gcOff);
		if (useWrap) {
			gc.drawImage(imOff, 0, 0);
		} else {
			// The source x is clamped so the copied strip never runs past the image's right edge.
			// For example, an image 1400 wide, a client width of 800 and a leftMostPosition of 700
			// copy from x = 600.
			gc.drawImage(imOff, Math.min(leftMostPosition, imOff.getBounds().width - getClientArea().width), 0,
					getClientArea().width, imOff.getBounds().height, 0, 0, getClientArea().width,
					getClientArea().height);
		}
		imOff.dispose();
		gcOff.dispose();
		gc.dispose();

	}

	/**
	 * DrawsThe annotations inside this {@link ATHENEditorWidget}.
	 * 
	 * @param gcOff
	 *            the offscreeen gc
	 */
	private void drawAnnotations(GC gcOff) {
		Set<IAnnotationDrawingStrategy> strategies = new HashSet<IAnnotationDrawingStrategy>();
		for (AnnotationToDSPair pair : visibleAnnotations) {
			// Annotations ending at or before the first visible character, or starting after the
			// bottom line's end, are skipped.
			if (pair.getAnno().getEnd() <= this.getOffsetAtLine(topLineOffset)
					|| pair.getAnno().getBegin() > this.editorLines.get(bottomLineOffset).getOffset().y) {
				continue;
			}
			// The strategy may change the font and colors of the shared GC. They are restored
			// after each annotation so the next strategy and the text drawing start from the same
			// state.
			Font defaultFont = gcOff.getFont();
			Color defaultForedGround = gcOff.getForeground();
			Color defaultbackground = gcOff.getBackground();
			IAnnotationDrawingStrategy drawingstrategy = pair.getDrawingstrategy();
			drawingstrategy.drawAnnotation(pair.getAnno(), this, gcOff);
			strategies.add(drawingstrategy);
			gcOff.setFont(defaultFont);
			gcOff.setBackground(defaultbackground);
			gcOff.setForeground(defaultForedGround);
		}
		// Each distinct strategy is told exactly once, after all of its annotations in view have
		// been drawn.
		for (IAnnotationDrawingStrategy strategy : strategies) {
			strategy.annotationDrawingComplete();
		}

	}

	/**
	 * Adds the style ranges the drawing strategies determine for the visible annotations.
	 * 
	 * 
	 * @param gcOff
	 *            the current image gc
	 */
	private void updateStyleRanges(GC gcOff) {
		for (AnnotationToDSPair pair : visibleAnnotations) {
			for (StyleRange range : pair.getDrawingstrategy().determineStyleRanges(pair.getAnno(), this, gcOff)) {
				setStyleRange(range);
			}
		}
	}

	/**
	 * Measures all lines, so that they are drawable.
	 * 
	 * @param gcOff
	 *            the offscreen gc
	 */
	private void measureLines(GC gcOff) {
		int yOffset = 0;
		yOffset = this.getTopMargin();
		int lineOffset = 0;
		boolean bottomlineSet = false;
		for (EditorLine line : editorLines) {
			// Style ranges are rebuilt on every redraw. Clearing them here keeps ranges added in
			// an earlier pass, such as the selection range, from piling up.
			line.getStyleRanges().clear();
			if (lineOffset < topLineOffset) {
				lineOffset++;
				line.setVisible(false);
				continue;
			}

			// The first line that starts below the height minus the bottom margin becomes
			// bottomLineOffset. It and every line after it are hidden. With the default top margin
			// of 200, the first visible line is drawn at y = 200.
			if (yOffset > (getBounds().height - bottomMargin)) {
				line.setVisible(false);
				if (!bottomlineSet) {
					bottomLineOffset = line.getLineNumber();
					bottomlineSet = true;
				}
				continue;
			}
			line.setVisible(true);
			line.setTopYOffset(yOffset);
			yOffset += line.getLineHeight();
			yOffset += lineSpacing;
			lineOffset++;
		}
		// If every remaining line fits, the last line is the bottom line.
		if (!bottomlineSet) {
			bottomLineOffset = editorLines.size() - 1;
		}

	}

	/**
	 * Returns the top margin.
	 * 
	 * @return the previously defined top margin.
	 */
	private int getTopMargin() {
		return topMargin;
	}

	/**
	 * Draws all text lines.
	 * 
	 * @param gcOff
	 *            the offscreen gc
	 */
	private void drawLines(GC gcOff) {
		Point validSelection = validateSelection();

		if (validSelection()) {
			setStyleRange(new StyleRange(validSelection.x, (validSelection.y - validSelection.x),
					Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), colorSelection));
		}
		for (EditorLine line : editorLines) {
			if (!line.isVisible()) {
				continue; // we don't care about these lines.
			}
			drawLine(gcOff, line.getTopYOffset(), validateSelection(), line);
		}
	}

	/**
	 * Draws the given line transparently, the style ranges with a font of their own (italic direct
	 * speech) in that font.
	 * 
	 * @param gcOff
	 *            the current offscreen gc
	 * @param line
	 *            the corresponding {@link EditorLine}
	 */
	private void drawLine(GC gcOff, EditorLine line) {
		List<StyleRange> styleRanges = line.getStyleRanges();
		Collections.sort(styleRanges, new Comparator<StyleRange>() {

			@Override
			public int compare(StyleRange o1, StyleRange o2) {
				return (o1.start - o2.start);
			}
		});
		if (styleRanges.size() == 0) {
			gcOff.drawText(line.getContent(), 0, line.getTopYOffset(), true);

			return;
		}
		int xOffset = 0;
		int charOffset = line.getOffset().x;
		for (StyleRange sr : styleRanges) {
			if (sr.font == null) {
				continue;
			}
			if (charOffset < sr.start) {
				String srText = getText().substring(charOffset, sr.start);
				Point textExtentFirst = measureLineWidthInPixel(gcOff, srText);
				gcOff.drawText(srText, xOffset, line.getTopYOffset(), true);
				xOffset += textExtentFirst.x;
				charOffset = sr.start;
				xOffset += drawStyleRange(gcOff, sr, xOffset, line.getTopYOffset());
				charOffset += sr.length;
			} else {
				xOffset += drawStyleRange(gcOff, sr, xOffset, line.getTopYOffset());
				charOffset += sr.length;
			}

		}
		if (charOffset < line.getOffset().y) {
			gcOff.drawText(getText().substring(charOffset, line.getOffset().y), xOffset, line.getTopYOffset(), true);
		}

	}

	/**
	 * Draws the given style range at the given offset.
	 * 
	 * @param gcOff
	 *            the to use graphics context
	 * @param sr
	 *            the style range to draw
	 * @param xOffset
	 *            the left boundary of the stylerange
	 * @param yOffset
	 *            the top boundary of the style range
	 * @return the width of the stylerange in pixels.
	 */
	private int drawStyleRange(GC gcOff, StyleRange sr, int xOffset, int yOffset) {
		Color tempBack = gcOff.getBackground();
		Color tempFore = gcOff.getForeground();
		Font tempFont = gcOff.getFont();
		if (sr.font != null) {
			gcOff.setFont(sr.font);
		}
		if (sr.foreground != null) {
			gcOff.setForeground(sr.foreground);

		}
		if (sr.background != null) {
			gcOff.setBackground(sr.background);
		}
		String srText = getText().substring(sr.start, sr.start + sr.length);
		Point textExtentFirst = measureLineWidthInPixel(gcOff, srText);
		gcOff.drawText(srText, xOffset, yOffset, true);
		gcOff.setFont(tempFont);
		gcOff.setForeground(tempFore);
		gcOff.setBackground(tempBack);

		return textExtentFirst.x;
	}

	/**
	 * Draws the given line.
	 * 
	 * @param gcOff
	 *            the current offscreen gc
	 * @param yOffset
	 *            the y offset to place the text at
	 * @param validSelection
	 *            the current valid {@link Point} representing the current selection.
	 * @param line
	 *            the corresponding {@link EditorLine}
	 */
	private void drawLine(GC gcOff, int yOffset, Point validSelection, EditorLine line) {
		// Offsets are half-open: a line spans [getOffset().x, getOffset().y) and a selection spans
		// [x, y). The branches below are checked in order, so each later one only sees selections
		// the earlier ones rejected.
		if (validSelection != null && validSelection.x >= line.getOffset().x
				&& validSelection.y <= line.getOffset().y) {
			// we have a selection which begins and ends inside this line.
			drawSingleLineSelection(gcOff, yOffset, validSelection, line);
			return;
		} else if (validSelection != null && validSelection.x >= line.getOffset().x
				&& validSelection.y > line.getOffset().y && validSelection.x < line.getOffset().y) {
			drawSelectionStartsinLine(gcOff, yOffset, validSelection, line);
			return;
		} else if (validSelection != null && validSelection.x < line.getOffset().x
				&& validSelection.y < line.getOffset().y && validSelection.y > line.getOffset().x) {
			drawSelectionEndsInLine(gcOff, yOffset, validSelection, line);
			return;
		} else if (validSelection != null && validSelection.x < line.getOffset().x
				&& validSelection.y >= line.getOffset().y) {
			Color defaultBG = gcOff.getBackground();
			gcOff.setBackground(colorSelection);
			gcOff.drawText(line.getContent(), 0, yOffset);
			gcOff.setBackground(defaultBG);
			return;
		} else {
			// Unselected text is drawn transparently so annotation marks painted beneath it stay
			// visible. Selected text is drawn opaque on the selection color.
			drawLine(gcOff, line);
			return;
		}

	}

	/**
	 * Returns the width at which wordwrapped text needs to be wrapped. Currently this is the width of the
	 * widget minus the vertical scrollbar and a small spacing.
	 * 
	 * @return the widget width
	 */
	private int determineWidgetWidth() {
		// Example: a widget 800 wide with a 17-pixel vertical bar wraps at 800 - 17 - 5 = 778.
		int widgetWidth = getBounds().width - (vBar == null ? 0 : vBar.getSize().x) - DEFAULT_SPACEHOLDER;
		return widgetWidth;
	}

	/**
	 * Draws the given line. In this case, the selection starts before this line and ends inside
	 * this line. This means the portion of the text up to the selection end is colored.
	 * 
	 * @param gcOff
	 *            the offscreen gc
	 * @param yOffset
	 *            the y offset to draw at
	 * @param validSelection
	 *            the current selection
	 * @param line
	 *            the associated line.
	 */
	private void drawSelectionEndsInLine(GC gcOff, int yOffset, Point validSelection, EditorLine line) {
		String firstPart = currentInput.getCas().getDocumentText().substring(line.getOffset().x, validSelection.y);
		String secondPart = currentInput.getCas().getDocumentText().substring(validSelection.y, line.getOffset().y);

		Point textExtentFirst = measureLineWidthInPixel(gcOff, firstPart);
		Color defaultBG = gcOff.getBackground();
		gcOff.setBackground(colorSelection);
		gcOff.drawText(firstPart, 0, yOffset);
		gcOff.setBackground(defaultBG);
		gcOff.drawText(secondPart, textExtentFirst.x, yOffset, true);
	}

	/**
	 * Draws the given line. In this case, the selection starts inside this line and ends after
	 * this line. This means the portion of the text inside this line is colored.
	 * 
	 * @param gcOff
	 *            the offscreen gc to draw on
	 * @param yOffset
	 *            the y offset to draw at
	 * @param validSelection
	 *            the current valid section point
	 * @param line
	 *            the corresponding {@link EditorLine}
	 */
	private void drawSelectionStartsinLine(GC gcOff, int yOffset, Point validSelection, EditorLine line) {
		String firstPart = currentInput.getCas().getDocumentText().substring(line.getOffset().x, validSelection.x);
		String secondPart = currentInput.getCas().getDocumentText().substring(validSelection.x, line.getOffset().y);

		Point textExtentFirst = measureLineWidthInPixel(gcOff, firstPart);
		Color defaultBG = gcOff.getBackground();
		gcOff.drawText(firstPart, 0, yOffset, true);
		gcOff.setBackground(colorSelection);
		gcOff.drawText(secondPart, textExtentFirst.x, yOffset);
		gcOff.setBackground(defaultBG);
	}

	/**
	 * Draws the given line whose text needs to be colored, because its the same line the selection starts
	 * and ends in.
	 * 
	 * @param gcOff
	 *            the current offscreen gc
	 * @param yOffset
	 *            the y offset
	 * @param validSelection
	 *            the current valid text selection
	 * @param line
	 *            the line the text to draw is located in
	 */
	private void drawSingleLineSelection(GC gcOff, int yOffset, Point validSelection, EditorLine line) {
		String firstPart = currentInput.getCas().getDocumentText().substring(line.getOffset().x, validSelection.x);
		String secondPart = currentInput.getCas().getDocumentText().substring(validSelection.x, validSelection.y);
		String thirdPart = currentInput.getCas().getDocumentText().substring(validSelection.y, line.getOffset().y);

		Point textExtentFirst = measureLineWidthInPixel(gcOff, firstPart);
		Point textExtentSecond = measureLineWidthInPixel(gcOff, secondPart);

		gcOff.drawText(firstPart, 0, yOffset, true);
		Color defaultBG = gcOff.getBackground();
		gcOff.setBackground(colorSelection);
		gcOff.drawText(secondPart, textExtentFirst.x, yOffset);
		gcOff.setBackground(defaultBG);
		gcOff.drawText(thirdPart, textExtentFirst.x + textExtentSecond.x, yOffset, true);
	}

	/**
	 * Returns the current selection with its start before its end.
	 * 
	 * @return the ordered selection or null, if there is no complete selection
	 */
	private Point validateSelection() {
		// A y of -1 marks a selection that has only an anchor: the mouse was pressed but not yet
		// dragged. The returned copy is ordered, while selection itself keeps the anchor in x, so
		// dragging backwards from the anchor still works.
		if (selection == null || selection.y == -1) {
			return null;
		}
		Point temp = new Point(selection.x, selection.y);
		temp.x = Math.min(selection.x, selection.y);
		temp.y = Math.max(selection.x, selection.y);

		return temp;
	}

	/**
	 * Returns the corresponding {@link EditorLine} or null, if only invalid lines are found.
	 * 
	 * @param x
	 *            the char index
	 * @return the {@link EditorLine}
	 */
	public EditorLine getLineForCharoffset(int x) {
		return ATHENEditorWidgetUtil.getLineForCharoffset(x, editorLines);
	}

	/**
	 * Returns the text of this widget, e.g. the document text of the current input.
	 * 
	 * @return the current text
	 */
	public String getText() {
		return currentInput.getCas().getDocumentText();
	}

	/**
	 * Splits the current text into multiple lines considering the current pixel width of the widget.
	 * 
	 * @param widgetWidth
	 *            the available pixel width to use
	 * @param gc
	 *            the currently used gc
	 */
	private void determineWrappedLines(int widgetWidth, GC gc) {
		this.editorLines = new ArrayList<>();
		int lineOffset = 0;
		int lineNumber = 0;
		int indexOf;
		do {
			indexOf = getText().indexOf("\n", lineOffset);
			String prelimLine;
			if (indexOf == -1) {
				prelimLine = getText().substring(lineOffset);
			} else {
				prelimLine = getText().substring(lineOffset, indexOf + 1);
			}
			// Each segment keeps its trailing newline. For example, "ab\ncd" yields "ab\n" as
			// [0,3) and "cd" as [3,5). An empty segment after a final newline is skipped, so empty
			// text produces no lines at all.
			if (prelimLine.length() > 0) {
				Point textExtent = measureLineWidthInPixel(gc, prelimLine);
				// Without wrapping, an overlong line is kept whole regardless of the available
				// width.
				if (textExtent.x <= widgetWidth || !useWrap) {
					EditorLine editorLine = new EditorLine(prelimLine,
							new Point(lineOffset, lineOffset + prelimLine.length()), textExtent.y, textExtent.x);
					editorLine.setLineNumber(lineNumber);
					lineNumber++;
					editorLines.add(editorLine);
				} else {
					List<EditorLine> wrappedLines = wrapLine(prelimLine, lineOffset, gc, widgetWidth);
					for (EditorLine l : wrappedLines) {
						l.setLineNumber(lineNumber);
						lineNumber++;
						editorLines.add(l);
					}
				}
				lineOffset += prelimLine.length();
			}

		} while (indexOf != -1);
	}

	/**
	 * Measures the given line, in chunks if the text string is at least 10000 characters long.
	 * 
	 * @param gc
	 *            the gc of the current widget.
	 * @param prelimLine
	 *            the current non-wrapped line
	 * @return the bounding box of the given line
	 */
	private Point measureLineWidthInPixel(GC gc, String prelimLine) {
		// Very long strings are measured in 10000-character pieces. Widths are summed and the
		// tallest height kept, so a 25000-character line is measured as 10000 + 10000 + 5000.
		if (prelimLine.length() < 10000) {
			return gc.textExtent(prelimLine);
		}
		Point maxBounds = new Point(0, 0);
		int stepSize = 10000;
		for (int i = 0; i < prelimLine.length(); i += stepSize) {
			String snippet = prelimLine.substring(i, Math.min(prelimLine.length(), i + stepSize));
			Point textExtent = gc.textExtent(snippet);
			maxBounds.y = Math.max(textExtent.y, maxBounds.y);
			maxBounds.x = maxBounds.x + textExtent.x;
		}

		return maxBounds;
	}

	/**
	 * Wraps the line, which is currently too long for this widget.
	 * 
	 * @param prelimLine
	 *            the to wrap line
	 * @param lineBeg
	 *            the offset of this lines beginning
	 * @param gc
	 *            the widget gc.
	 * @param widgetWidth
	 *            the currently available pixelwidth
	 * @return a list of editor lines.
	 */
	private List<EditorLine> wrapLine(String prelimLine, int lineBeg, GC gc, int widgetWidth) {

		return ATHENEditorWidgetUtil.wrapLine(prelimLine, lineBeg, gc, widgetWidth);
	}

	/**
	 * Returns the index of the top line.
	 * 
	 * @return the top line index
	 */
	public int getTopIndex() {
		return topLineOffset;
	}

	/**
	 * Returns the current text selection.
	 * 
	 * @return the current selection
	 */
	public Point getSelection() {
		return validateSelection();
	}

	/**
	 * Returns the current caret offset.
	 * 
	 * @return the current caret offset.
	 */
	public int getCaretOffset() {
		return caretOffset;
	}

	/**
	 * Returns the number of lines this editor is currently using.
	 * 
	 * @return the number of lines
	 */
	public int getLineCount() {
		return editorLines.size();
	}

	/**
	 * Returns the line index for the given offset.
	 * 
	 * @param offset
	 *            the to convert the offset
	 * @return the corresponding index
	 */
	public int getLineAtOffset(int offset) {
		// The offset must fall inside some line, or be the end of the text (the last line, as in
		// StyledText); otherwise the lookup returns null and this call throws.
		if (offset == getCharCount() && !editorLines.isEmpty()) {
			return editorLines.size() - 1;
		}
		return getLineForCharoffset(offset).getLineNumber();
	}

	/**
	 * Returns the current selected text.
	 * 
	 * @return the current selected text
	 */
	public String getSelectionText() {
		if (selection == null || selection.y == -1) {
			return "";
		}
		Point validSelection = validateSelection();
		String substring = getText().substring(validSelection.x, validSelection.y);

		return substring;
	}

	/**
	 * Returns the currently set left margin.
	 * 
	 * @return the currently set left margin
	 */
	public int getLeftMargin() {
		return leftMargin;
	}

	/**
	 * Returns the text bounds for the given charoffsets.
	 * 
	 * @param from
	 *            offset inclusive
	 * @param to
	 *            offset exklusive
	 * @return the respective text bounds.
	 * @throws IllegalArgumentException
	 *             if either from or to parameter are invalid
	 */
	public Rectangle getTextBounds(int from, int to) throws IllegalArgumentException {

		return ATHENEditorWidgetUtil.getTextBounds(from, to, this);
	}

	/**
	 * Sets the line spacing and redraws the widget.
	 * 
	 * @param newLineSpacing
	 *            the new line spacing.
	 */
	public void setLineSpacing(int newLineSpacing) {
		this.lineSpacing = newLineSpacing;
		drawWidget();
	}

	/**
	 * Selects the given text section.
	 * 
	 * @param from
	 *            inclusive
	 * @param length
	 *            the length which is included in the selection.
	 */

	public void setSelectionRange(int from, int length) {
		// A length of 0 gives an empty selection whose start equals its end. It still counts as
		// complete.
		setSelection(new Point(from, from + length));
	}

	/**
	 * Selects the given text section and notifies the registered selection listeners.
	 * 
	 * @param point
	 *            the selection start and end offsets
	 */
	public void setSelection(Point point) {
		selection = point;
		Point validSelection = validateSelection();
		// Listeners are told only about a complete selection. An anchor-only selection is stored
		// but not reported.
		if (validSelection != null) {
			for (SelectionListener listener : selectionListener) {
				Event e = new Event();
				e.widget = this;
				SelectionEvent e2 = new SelectionEvent(e);
				e2.x = validSelection.x;
				e2.y = validSelection.y;
				listener.widgetSelected(e2);
			}
		}
		drawWidget();

	}

	/**
	 * Turns word wrapping on or off.
	 * 
	 * @param useWrap
	 *            true if word wrapping should be used
	 */
	public void setWordWrap(boolean useWrap) {
		this.useWrap = useWrap;
		updateScrollbar();

	}

	/**
	 * Sets the bottom margin to the given number of pixels.
	 * 
	 * @param bottomMargin
	 *            the bottom margin in pixels
	 */
	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
		drawWidget();

	}

	/**
	 * Always returns 0.
	 * 
	 * @deprecated use {@link ATHENEditorWidget#getLineHeight(int)}
	 * @return the line height.
	 */
	@Deprecated
	public int getLineHeight() {
		return 0;
	}

	/**
	 * Sets the top margin to the given value.
	 * 
	 * @param topMargin
	 *            the new top margin
	 */
	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
		drawWidget();

	}

	/**
	 * Returns the line index that the offset is on.
	 * 
	 * @param caretOffset
	 *            the to search line
	 * @return the corresponding line number
	 */
	public int getLineIndex(int caretOffset) {
		return getLineForCharoffset(caretOffset).getLineNumber();
	}

	/**
	 * Shows the current selection.
	 */
	public void showSelection() {
		if (!validSelection()) {
			return;
		}
		Point validSelection = validateSelection();
		EditorLine lineForCharoffset = getLineForCharoffset(validSelection.x);
		// This scrolls only when the line holding the selection start is hidden, and then puts
		// that line at the top.
		if (lineForCharoffset == null || lineForCharoffset.isVisible()) {
			return;
		}
		setTopIndex(lineForCharoffset.getLineNumber());
	}

	/**
	 * Returns true if there is a valid selection.
	 * 
	 * @return true if there is a valid selection.
	 */
	private boolean validSelection() {
		if (selection == null || selection.y == -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sets the current caret offset to the given index.
	 * 
	 * @param newCaretPosition
	 *            the new caret offset.
	 */
	public void setCaretOffset(int newCaretPosition) {
		// Accepted offsets run from 0 to length - 1, so the caret cannot sit after the last
		// character. Each accepted move notifies the caret listeners and starts a fresh blink
		// runnable.
		if (newCaretPosition < 0 || newCaretPosition >= getText().length()) {
			return;
		}
		caretOffset = newCaretPosition;
		for (ATHENCaretListener cl : caretListener) {
			cl.caretMoved(caretOffset);
		}
		startCursor();
		drawWidget();

	}

	/**
	 * Sets the index of the top line.
	 * 
	 * @param topIndex
	 *            the new top index.
	 */
	public void setTopIndex(int topIndex) {
		this.topLineOffset = topIndex;
		if (vBar != null) {
			vBar.setSelection(topLineOffset);
		}
		drawWidget();

	}

	/**
	 * Returns the index of the bottom line.
	 * 
	 * @return the bottom line index.
	 */
	public int getBottomIndex() {
		return this.bottomLineOffset;
	}

	/**
	 * Returns the current charoffset of the line.
	 * 
	 * @param lineNumber
	 *            the line index
	 * @return the corresponding offfset
	 */
	public int getOffsetAtLine(int lineNumber) {
		if (!(editorLines == null || lineNumber < 0 || lineNumber >= editorLines.size())) {
			return editorLines.get(lineNumber).getOffset().x;
		}
		throw new IllegalArgumentException("Expected a valid line number! but was " + lineNumber);
	}

	/**
	 * Returns the currently used line spacing.
	 * 
	 * @return the lineSpacing
	 */
	public int getLineSpacing() {
		return lineSpacing;
	}

	/**
	 * Turns on or off editable mode.
	 * 
	 * @param isEditable
	 *            the isEditable to set
	 */
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	/**
	 * Sets the margins of this editor to the given values.
	 * 
	 * @param left
	 *            the new left margin in pixels
	 * @param top
	 *            the new top margin in pixels
	 * @param right
	 *            the new right margin in pixels
	 * @param bottom
	 *            the new bottom margin in pixels
	 */
	public void setMargins(int left, int top, int right, int bottom) {
		leftMargin = left;
		rightMargin = right;
		topMargin = top;
		bottomMargin = bottom;
		updateScrollbar();

	}

	/**
	 * Adds a new {@link SelectionAdapter}. Please not that only the
	 * {@link SelectionAdapter#widgetSelected(SelectionEvent)} listener is required.
	 * 
	 * @param selectionAdapter
	 *            the listener to register
	 */
	public void addSelectionListener(SelectionAdapter selectionAdapter) {
		this.selectionListener.add(selectionAdapter);

	}

	/**
	 * Adds this CaretListener to the currently registered.
	 * 
	 * @param caretListener
	 *            the listener.
	 */
	public void addCaretListener(ATHENCaretListener caretListener) {
		this.caretListener.add(caretListener);

	}

	public void addAnnotationHoveredListener(ATHENAnnotationHoveredListener listener) {
		this.annotationHoveredListener.add(listener);

	}

	/**
	 * The currently set right margin.
	 * 
	 * @return the rightMargin in pixels
	 */
	public int getRightMargin() {
		return rightMargin;
	}

	/**
	 * Returns the style ranges in the given range.
	 * 
	 * @param offset
	 *            the offset to start
	 * @param length
	 *            the distance from offset to consider
	 * @return the corresponding line styles
	 * @deprecated the result of this method is always an empty list
	 */
	@Deprecated
	public List<StyleRange> getStyleRanges(int offset, int length) {
		return new ArrayList<StyleRange>();
	}

	/**
	 * Returns the location of a specific charoffset.
	 * 
	 * @param offset
	 *            the charoffset
	 * @return the corresponding point.
	 * @throws IllegalArgumentException
	 *             when no line is found for the offset
	 */
	public Point getLocationAtOffset(int offset) {

		EditorLine lineForCharoffset = getLineForCharoffset(offset);
		if (lineForCharoffset == null) {
			throw new IllegalArgumentException("Unable to locate a line at offset: " + offset);
		}
		GC gc = new GC(this);
		Point boundsAtOffset = lineForCharoffset.determineBoundsAtOffset(offset, gc);
		gc.dispose();
		return boundsAtOffset;
	}

	/**
	 * Returns the position of the baseline. When no line or character can be found at the given position, -1 will be
	 * returned.
	 * 
	 * @param offset
	 *            the charoffset to get the position of the baseline.
	 * @return the text baseline position or -1
	 */
	public int getBaseline(int offset) {
		EditorLine lineForCharoffset = getLineForCharoffset(offset);
		if (lineForCharoffset == null) {
			return -1;
		}
		// This returns the bottom edge of the line box, top plus height.
		return lineForCharoffset.getTopYOffset() + lineForCharoffset.getLineHeight();
	}

	/**
	 * Returns the line height of the line the given offset is located in.
	 * 
	 * @param offset
	 *            the offset to search a line for
	 * @return the height or -1, when no corresponding height is found.
	 */
	public int getLineHeight(int offset) {
		EditorLine lineForCharoffset = getLineForCharoffset(offset);
		if (lineForCharoffset == null) {
			return -1;
		}
		return lineForCharoffset.getLineHeight();
	}

	/**
	 * Returns the number of characters of the current text.
	 * 
	 * @return the character count
	 */
	public int getCharCount() {
		return getText().length();
	}

	/**
	 * Adds the stylerange to all associated lines.
	 * 
	 * @param styleRange
	 *            the to add {@link StyleRange}
	 */
	public void setStyleRange(StyleRange styleRange) {
		// determineLinesForRange takes an inclusive end
		List<EditorLine> involvedLines = determineLinesForRange(styleRange.start,
				styleRange.start + styleRange.length - 1);
		for (EditorLine line : involvedLines) {
			StyleRange clone = cloneStyleRange(styleRange);
			int end = clone.start + clone.length;
			int start = clone.start;
			// Each touched line gets its own copy clipped to that line's span. The copies share
			// the original font and color objects.
			if (start <= line.getOffset().x && end >= line.getOffset().y) {
				clone.start = line.getOffset().x;
				clone.length = line.getOffset().y - line.getOffset().x;
			} else if (start < line.getOffset().x && end <= line.getOffset().y) {
				clone.start = line.getOffset().x;
				// Example: a range starting at 5 with length 10 (end 15) on line [8,20) becomes
				// start 8 with length 10 - 3 = 7, which still ends at 15.
				clone.length -= clone.start - start; // we reduce the length by the value by which the start
														// recalcuated
			} else if (start > line.getOffset().x && end > line.getOffset().y) {
				clone.length = line.getOffset().y - clone.start;
			}
			line.addStyleRange(clone);
		}
	}

	/**
	 * Creates a full copy of the given {@link StyleRange}.
	 * 
	 * @param styleRange
	 *            the style range to clone
	 * @return the cloned range.
	 */
	private StyleRange cloneStyleRange(StyleRange styleRange) {
		StyleRange sr = new StyleRange();
		sr.background = styleRange.background;
		sr.font = styleRange.font;
		sr.foreground = styleRange.foreground;
		sr.start = styleRange.start;
		sr.length = styleRange.length;
		return sr;
	}

	/**
	 * Determines a list of all EditorLines which correspond to the given range offsets.
	 * 
	 * @param start
	 *            (inclusive)
	 * @param end
	 *            (inclusive)
	 * @return a list of editor lines
	 */
	private List<EditorLine> determineLinesForRange(int start, int end) {
		return ATHENEditorWidgetUtil.determineLinesForRange(start, end, editorLines);
	}

	public void redrawRange(int offset, int length, boolean b) {
		// ignored for now.
	}

	/**
	 * Sets a new list of anntations.
	 * 
	 * @param visibleAnnotations
	 *            a new list of visible annotations.
	 */
	public void setVisibleAnnotations(List<AnnotationToDSPair> visibleAnnotations) {
		this.visibleAnnotations = visibleAnnotations;
		drawWidget();
	}

	/**
	 * Returns a list of contours describing the given annotation.
	 * 
	 * @param anno
	 *            the to calculate boundaries for annotation
	 * @param gc
	 *            the current gc
	 * @return a list of all boundaries of this annotation.
	 */
	public List<Rectangle> getContours(AnnotationFS anno, GC gc) {
		return ATHENEditorWidgetUtil.getContours(anno, gc, editorLines);
	}

	/**
	 * Returns a list of all currently know {@link EditorLine}s.
	 * 
	 * @return the current editor lines
	 */
	public List<EditorLine> getEditorLines() {
		return editorLines;
	}

	@Override
	public void layout() {
		super.layout();
		drawWidget();
	}

	@Override
	public void update() {
		super.update();
		drawWidget();
	}

}
