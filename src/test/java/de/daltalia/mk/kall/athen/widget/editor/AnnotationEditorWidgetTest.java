/*
 * Tests AnnotationEditorWidget in a real SWT shell over a small UIMA CAS. The CAS holds two token
 * annotations and one named-entity annotation that spans both. setUp builds the type system, the
 * CAS, the shell and the editor, gives both types a style that draws through the recording
 * strategy, and then dispatches pending events. Every test therefore starts with all three
 * annotations visible. Drawing is checked through draw(), which empties the shared drawn list,
 * forces a repaint and returns the order of the calls. Pointer input is simulated by notifying SWT
 * events directly on the inner text widget.
 */
package de.daltalia.mk.kall.athen.widget.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.athen.textwidget.struct.EditorLine;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AnnotationEditorWidgetTest {

	private Display display;
	private Shell shell;
	private AnnotationEditorWidget editor;
	private CAS cas;
	private Type tokenType;
	private Type neType;
	/**
	 * The text gives angela [0,6) "Angela", merkel [7,13) "Merkel" and ne [0,13) "Angela Merkel";
	 * the draw-order and selection assertions compare against these three objects.
	 */
	private AnnotationFS angela;
	private AnnotationFS merkel;
	private AnnotationFS ne;

	/** Records what the editor draws. */
	private final List<AnnotationFS> drawn = new ArrayList<>();

	/**
	 * Serves as the strategy for both types: each drawAnnotation call only appends the annotation
	 * to drawn in call order, so a test sees exactly which annotations the widget painted and in
	 * what order.
	 */
	private final IAnnotationDrawingStrategy recorder = new IAnnotationDrawingStrategy() {
		@Override
		public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
			drawn.add(anno);
		}

		@Override
		public int getPreferredLineHeight(AnnotationFS anno) {
			return 0;
		}
	};

	@Before
	public void setUp() throws Exception {
		// Both test types are subtypes of the built-in annotation type, so they take part in the
		// CAS annotation index and its begin/end ordering.
		TypeSystemDescription tsd = UIMAFramework.getResourceSpecifierFactory().createTypeSystemDescription();
		tsd.addType("test.Token", "", CAS.TYPE_NAME_ANNOTATION);
		tsd.addType("test.NamedEntity", "", CAS.TYPE_NAME_ANNOTATION);
		// The two null arguments leave the type priorities and the index definitions unset.
		cas = CasCreationUtils.createCas(tsd, null, null);
		cas.setDocumentText("Angela Merkel spricht.");
		tokenType = cas.getTypeSystem().getType("test.Token");
		neType = cas.getTypeSystem().getType("test.NamedEntity");
		angela = add(tokenType, 0, 6);
		merkel = add(tokenType, 7, 13);
		ne = add(neType, 0, 13);

		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(600, 400);
		editor = new AnnotationEditorWidget(shell, SWT.NONE);
		shell.open();
		// The input is set before the styles are changed, so the styles are applied to the CAS
		// that is being shown.
		editor.setInput(new CASEditorInput(cas, null));
		StyleRange range = new StyleRange();
		// One StyleRange instance is shared by both styles; drawing goes through the recorder
		// either way, which puts tokens and entities in the same list.
		editor.changeStyle(tokenType, new AnnoStyle(recorder, range));
		editor.changeStyle(neType, new AnnoStyle(recorder, range));
		// Dispatches the queued layout and paint events so that offsets and line positions are
		// valid before a test measures them.
		flush();
	}

	/**
	 * Without addFsToIndexes the annotation would exist but would not appear when the index is
	 * iterated, and the tests read both the editor and the assertions from the index.
	 */
	private AnnotationFS add(Type t, int b, int e) {
		AnnotationFS a = cas.createAnnotation(t, b, e);
		cas.addFsToIndexes(a);
		return a;
	}

	/**
	 * Loops only while readAndDispatch reports that it handled an event; it never sleeps, so it
	 * returns as soon as the queue is empty.
	 */
	private void flush() {
		while (display.readAndDispatch()) {
		}
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Returns a copy, so a later draw() that clears drawn does not change a list a test is still
	 * holding.
	 */
	private List<AnnotationFS> draw() {
		drawn.clear();
		editor.getWidget().drawWidget();
		return new ArrayList<>(drawn);
	}

	@Test
	public void visibleAnnotationsAreDrawnByLayerWithoutHiddenOrSuppressed() {
		assertEquals("Angela Merkel spricht.", editor.getWidget().getText());
		// the end of the text lies on the last line (annotations ending there are looked up so)
		assertEquals(0, editor.getWidget().getLineAtOffset(22));
		// same layer: index order, the entity (longer, same begin) first
		assertEquals(List.of(ne, angela, merkel), draw());
		// a higher layer is drawn later, over the tokens
		editor.changeLayer(neType, 1);
		assertEquals(List.of(angela, merkel, ne), draw());

		// Hiding the token type removes both tokens from drawing, while the entity of the other
		// type is still drawn.
		editor.changeVisibility(tokenType, false);
		assertEquals(List.of(ne), draw());

		editor.changeVisibility(tokenType, true);
		editor.surpressAnnotation(merkel, true);
		flush();
		assertTrue(editor.isSurpressed(merkel));
		assertEquals(List.of(angela, ne), draw());

		editor.allStylesInvisible();
		assertEquals(List.of(), draw());
	}

	@Test
	public void clickSelectsVisibleAnnotationsAndFiresEvents() {
		List<Object> events = new ArrayList<>();
		// Registers one listener per event kind; each listener records "TYPE=payload", so the
		// assertion below checks both the order in which events fire and what they carry.
		for (EEditorEvent ev : EEditorEvent.values()) {
			editor.addListener(ev, (type, payload) -> events.add(type + "=" + payload));
		}
		editor.setActiveMode(neType);
		// Offset 8 lies inside "Merkel" [7,13) and inside ne [0,13); x + 1 and the line top + 2
		// put the pointer inside that character cell.
		Point p = editor.getWidget().getLocationAtOffset(8);
		Event down = new Event();
		down.x = p.x + 1;
		down.y = editor.getWidget().getLineForCharoffset(8).getTopYOffset() + 2;
		down.button = 1;
		// A MouseDown followed by a MouseUp with the same event forms a single left click.
		editor.getWidget().notifyListeners(SWT.MouseDown, down);
		editor.getWidget().notifyListeners(SWT.MouseUp, down);

		assertEquals(8, editor.getWidget().getCaretOffset());
		// only the active mode's annotation is selected
		assertEquals(List.of(ne), editor.getSelectionOfVisibleAnnotations());
		// Asked per type, the selection for tokenType still yields merkel, which lies under the
		// caret, although the visible selection is limited to the active mode.
		assertEquals(List.of(merkel), editor.getCurrentSelectionOfType(tokenType));
		assertEquals(List.of("EDITOR_CARET_CHANGED=8", "EDITOR_SELECTION_CHANGED=" + List.of(ne),
				"EDITOR_WIDGET_MOUSEDOWN=" + new Point(down.x, down.y), "EDITOR_WIDGET_MOUSEUP=" + new Point(down.x, down.y)),
				events);

		// a double click selects the word, also the first one of the text
		Event twice = new Event();
		// Offset 2 lies inside "Angela", the word that starts at offset 0.
		twice.x = editor.getWidget().getLocationAtOffset(2).x + 1;
		twice.y = down.y;
		editor.getWidget().notifyListeners(SWT.MouseDoubleClick, twice);
		assertEquals("Angela", editor.getWidget().getSelectionText());

		events.clear();
		// [14,21) covers "spricht" and leaves out the final ".".
		AnnotationFS verb = cas.createAnnotation(tokenType, 14, 21);
		editor.addAnnotation(verb);
		editor.removeAnnotation(angela);
		assertEquals(List.of("EDITOR_ANNOTATION_ADDED=" + verb, "EDITOR_ANNOTATION_REMOVED=" + angela), events);
		List<AnnotationFS> tokens = new ArrayList<>();
		cas.getAnnotationIndex(tokenType).forEach(tokens::add);
		// Index order after the add and the remove: merkel at 7, then verb at 14; angela is gone.
		assertEquals(List.of(merkel, verb), tokens);
	}

	@Test
	public void removingTheSelectedAnnotationsRemovesEachOfThem() {
		// No active mode is set here, so the click at offset 8 selects both merkel and ne, which
		// gives the 2 asserted below.
		Point p = editor.getWidget().getLocationAtOffset(8);
		Event down = new Event();
		down.x = p.x + 1;
		down.y = editor.getWidget().getLineForCharoffset(8).getTopYOffset() + 2;
		down.button = 1;
		editor.getWidget().notifyListeners(SWT.MouseDown, down);
		editor.getWidget().notifyListeners(SWT.MouseUp, down);
		assertEquals(2, editor.getSelectionOfVisibleAnnotations().size());

		editor.removeAnnotations(editor.getSelectionOfVisibleAnnotations());
		List<AnnotationFS> left = new ArrayList<>();
		cas.getAnnotationIndex().forEach(left::add);
		// The unfiltered annotation index also contains the CAS document annotation, so it is
		// dropped before the comparison.
		left.remove(cas.getDocumentAnnotation());
		assertEquals(List.of(angela), left);
	}

	@Test
	public void pointerPastTheTextEndAndOnAnAnnotationEnd() {
		ATHENEditorWidget w = editor.getWidget();
		int y = w.getLineForCharoffset(8).getTopYOffset() + 2;
		// a double click right of the last character selects nothing
		Event twice = new Event();
		twice.x = w.getLocationAtOffset(21).y + 30;
		twice.y = y;
		w.notifyListeners(SWT.MouseDoubleClick, twice);
		assertEquals("", w.getSelectionText());

		// the space after "Angela" lies in the entity, not in the token [0, 6)
		List<List<AnnotationFS>> hovered = new ArrayList<>();
		// Each hover notification appends the list of annotations under the pointer, so one move
		// must produce exactly one entry.
		w.addAnnotationHoveredListener(hovered::add);
		Event move = new Event();
		// Offset 6 is the space between the words: it is outside angela [0,6), whose end is
		// exclusive, but inside ne.
		move.x = w.getLocationAtOffset(6).x + 1;
		move.y = y;
		w.notifyListeners(SWT.MouseMove, move);
		assertEquals(List.of(List.of(ne)), hovered);
	}

	@Test
	public void hiddenEditorDrawsNothingWhenTheWindowIsActivated() {
		// as the editor of a tab in the background
		editor.setVisible(false);
		drawn.clear();
		// Activating the shell would normally make the editor repaint; with the editor hidden, the
		// recorder must receive no call.
		shell.notifyListeners(SWT.Activate, new Event());
		flush();
		assertEquals(List.of(), drawn);
	}

	@Test
	public void theLastLineOfAWrappedTextIsWrappedToo() throws Exception {
		ATHENEditorWidget w = editor.getWidget();
		// a last word that overflows a line together with the word before it
		GC gc = new GC(w);
		String word = "D";
		// Grows the word until " ab " plus the word is at least as wide as the widget, so the last
		// word cannot share a line with the "ab" before it.
		while (gc.textExtent(" ab " + word).x < w.getBounds().width)
			word += "o";
		gc.dispose();
		// The new CAS reuses the existing type system; the three nulls leave priorities, indexes
		// and properties unset.
		CAS text = CasCreationUtils.createCas(cas.getTypeSystem(), null, null, null);
		// Uses 300 copies of "ab" so the text wraps over many lines, and the overflowing word is
		// placed at the very end.
		text.setDocumentText(String.join(" ", Collections.nCopies(300, "ab")) + " " + word);
		editor.setInput(new CASEditorInput(text, null));
		flush();
		w.drawWidget();
		assertTrue(w.getLineCount() > 1);
		// Each wrapped line, the last one included, must be narrower than the widget; the line
		// content serves as the failure message.
		for (EditorLine line : w.getEditorLines())
			assertTrue(line.getContent(), line.getLineWidth() < w.getBounds().width);
	}
}
