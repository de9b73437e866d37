/*
 * Drives CorefView against an editor part built by EditorViewFixture. The document has three named
 * entities: Anna with ID 1, Peter with ID 2 and Er with ID 3. Each entity has an AlreadyHandled
 * annotation over the same span, and the text has two sentences. setUp first saves the preferences
 * that name the view's types and features. It then builds the document, hands it to the fixture,
 * injects the part into the view by reflection, and only then constructs and focuses the view.
 * Tests find controls by searching the overlay recursively. They act through Selection, key and
 * drag-and-drop listeners and read the results back from the editor's CAS and the table rows.
 */
package de.daltalia.mk.kall.coreferenceview.part;

import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.athen.part.editor.subordinate.SyncEventBroker;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.awt.EventQueue;
import java.awt.Frame;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The coreference view on an editor part with a small document, driven through its buttons and table. */
public class CorefViewTest {

	/**
	 * Offsets in TEXT: Anna [0,4), Peter [9,14), Max [19,22), Er [24,26); the sentences are [0,23)
	 * and [24,34).
	 */
	private static final String TEXT = "Anna sah Peter und Max. Er lachte.";
	private static final String NE = "de.daltalia.kalimachos.coref.type.NamedEntity";
	private static final String HANDLED = "de.daltalia.kalimachos.coref.type.AlreadyHandled";

	private Shell shell;
	private Composite overlay;
	private AnnotationEditorWidget editor;
	private CAS cas;
	private Type neType;
	private Feature id;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the settings of the dialog's built-in configuration */
	static void builtInSettings() {
		// Stores the type names and feature base names the view reads from the preferences; setUp
		// calls this before the CAS and the view are created.
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_TYPE, NE);
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_OV_TYPE, HANDLED);
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_ID, "ID");
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_NAME, "Name");
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_GENDER, "Gender");
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_NUMERUS, "Numerus");
	}

	@Before
	public void setUp() throws Exception {
		builtInSettings();
		CAS doc = DeserializeXMIHandler.createCas();
		doc.setDocumentText(TEXT);
		Type ne = doc.getTypeSystem().getType(NE);
		Type handled = doc.getTypeSystem().getType(HANDLED);
		// Each row is {begin, end, ID}; the ID is set from its string form through the feature
		// with base name "ID".
		int[][] mentions = { { 0, 4, 1 }, { 9, 14, 2 }, { 24, 26, 3 } }; // Anna, Peter, Er
		for (int[] m : mentions) {
			AnnotationFS a = doc.createAnnotation(ne, m[0], m[1]);
			a.setFeatureValueFromString(ne.getFeatureByBaseName("ID"), String.valueOf(m[2]));
			doc.addFsToIndexes(a);
			// Each entity gets an AlreadyHandled annotation over the same span, so handled()
			// starts at 3.
			doc.addFsToIndexes(doc.createAnnotation(handled, m[0], m[1]));
		}
		Type sentence = doc.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Sentence");
		doc.addFsToIndexes(doc.createAnnotation(sentence, 0, 23));
		doc.addFsToIndexes(doc.createAnnotation(sentence, 24, 34));
		// The fixture receives a fresh file in the temporary folder, which the TemporaryFolder
		// rule deletes after each test.
		EditorViewFixture fx = new EditorViewFixture(doc, tmp.newFile("doc.xmi"));
		shell = fx.shell;
		overlay = fx.overlay;
		SyncEventBroker broker = fx.broker;
		editor = fx.editor;
		// Later lookups and assertions go through the editor's CAS, which is the one the view
		// works on.
		cas = editor.getCas();
		neType = cas.getTypeSystem().getType(NE);
		id = neType.getFeatureByBaseName("ID");
		MPart part = fx.part;
		part.setElementId(CorefView.VIEW_ID);

		CorefView view = new CorefView();
		// The private field "part" is declared in AEditorSubordinateViewPart, so it is fetched
		// from that class and opened with setAccessible before postConstruct runs.
		Field f = AEditorSubordinateViewPart.class.getDeclaredField("part");
		f.setAccessible(true);
		f.set(view, part);
		view.setBroker(broker);
		// The call order is part, then broker, then postConstruct on the overlay, then onFocus,
		// and finally a flush so the table is filled before the tests read it.
		view.postConstruct(overlay);
		view.onFocus();
		flush();
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	private static void flush() {
		while (Display.getDefault().readAndDispatch())
			;
	}

	/**
	 * Collects controls depth-first in pre-order: each child is followed by all of its
	 * descendants.
	 */
	private List<Control> controls(Composite c) {
		List<Control> all = new ArrayList<>();
		for (Control child : c.getChildren()) {
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}

	/**
	 * Fires Selection on the first button whose text matches exactly, then flushes; it throws
	 * AssertionError when no such button exists, so a renamed button fails loudly.
	 */
	private void click(String text) {
		for (Control c : controls(overlay))
			if (c instanceof Button && ((Button) c).getText().equals(text)) {
				c.notifyListeners(SWT.Selection, new Event());
				flush();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	private Table table() {
		for (Control c : controls(overlay))
			if (c instanceof Table)
				return (Table) c;
		throw new AssertionError("no table");
	}

	/** the rows as "text:id" in the order shown */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TableItem item : table().getItems())
			rows.add(item.getText(3) + ":" + item.getText(2));
		return rows;
	}

	private List<String> entities() {
		List<String> l = new ArrayList<>();
		// The annotation index orders entities by begin offset, not by ID.
		for (AnnotationFS a : cas.getAnnotationIndex(neType))
			l.add(a.getCoveredText() + ":" + a.getFeatureValueAsString(id));
		return l;
	}

	private int handled() {
		return cas.getAnnotationIndex(cas.getTypeSystem().getType(HANDLED)).size();
	}

	@Test
	public void createsAndDeletesEntities() {
		assertEquals(3, table().getItemCount());

		// a new entity over the selected "Max" gets the next ID and is handled
		editor.getWidget().setSelection(new Point(19, 22));
		click("New Entity");
		// Max is listed third, by offset, but gets ID 4, the next ID after 1 to 3; a fourth
		// AlreadyHandled mark is added with it.
		assertEquals(List.of("Anna:1", "Peter:2", "Max:4", "Er:3"), entities());
		assertEquals(4, handled());
		assertEquals(4, table().getItemCount());

		// the entity under the caret is deleted with its handled mark
		editor.getWidget().setCaretOffset(10);
		click("Delete Entity");
		assertEquals(List.of("Anna:1", "Max:4", "Er:3"), entities());
		assertEquals(3, handled());
		assertEquals(3, table().getItemCount());
	}

	/** a row dragged onto another: the dragged entity's chain joins the target's */
	@Test
	public void mergesByDragAndDrop() throws Exception {
		Table table = table();
		int er = rows().indexOf("Er:3");
		int peter = rows().indexOf("Peter:2");
		// The selected "Er" row is the one being dragged; Peter's row is the drop target.
		table.setSelection(er);

		DragSource source = (DragSource) table.getData(DND.DRAG_SOURCE_KEY);
		for (DragSourceListener l : source.getDragListeners())
			l.dragStart(null);
		DropTarget target = (DropTarget) table.getData(DND.DROP_TARGET_KEY);
		// DNDEvent is not public, so it is built by reflection with the Peter row as item, a move
		// operation and the local selection transfer type; a DropTargetEvent is then created from
		// it.
		Class<?> dndEventClass = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> c = dndEventClass.getDeclaredConstructor();
		c.setAccessible(true);
		Event e = (Event) c.newInstance();
		e.widget = target;
		e.item = table.getItem(peter);
		e.detail = DND.DROP_MOVE;
		Field dataType = dndEventClass.getDeclaredField("dataType");
		dataType.setAccessible(true);
		dataType.set(e, LocalSelectionTransfer.getTransfer().getSupportedTypes()[0]);
		DropTargetEvent drop = DropTargetEvent.class.getConstructor(dndEventClass).newInstance(e);
		for (DropTargetListener l : target.getDropListeners())
			l.drop(drop);
		flush();

		// Er now carries Peter's ID 2, while Peter keeps it.
		assertEquals(List.of("Anna:1", "Peter:2", "Er:2"), entities());
		// Column 1 of Er's row shows "2" after the merge.
		assertEquals("2", table.getItem(rows().indexOf("Er:2")).getText(1));
	}

	/** Ctrl+u on two selected rows toggles the number of both entities */
	@Test
	public void togglesNumberOfAllSelectedRows() {
		Table table = table();
		table.setSelection(new int[] { rows().indexOf("Anna:1"), rows().indexOf("Peter:2") });
		Event key = new Event();
		// Ctrl+U is sent as a KeyDown on the table with the two rows selected.
		key.keyCode = 'u';
		key.stateMask = SWT.CTRL;
		table.notifyListeners(SWT.KeyDown, key);
		flush();

		Feature numerus = neType.getFeatureByBaseName("Numerus");
		List<String> values = new ArrayList<>();
		for (AnnotationFS a : cas.getAnnotationIndex(neType))
			values.add(a.getCoveredText() + ":" + a.getFeatureValueAsString(numerus));
		// Both selected entities now hold "si", while the unselected Er keeps no value, read back
		// as "null".
		assertEquals(List.of("Anna:si", "Peter:si", "Er:null"), values);
	}

	/** the social network window opens on the open document (Swing, on the AWT event thread) */
	@Test
	public void showsSocialNetwork() throws Exception {
		click("Show social network");
		// An empty invokeAndWait returns only after the AWT events queued before it have run, so
		// the window is shown before the frames are searched.
		EventQueue.invokeAndWait(() -> {
		});
		Frame network = null;
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible() && frame.getTitle().equals("Soziales Netzwerk"))
				network = frame;
		assertNotNull(network);
		// Disposes the frame so the Swing window does not outlive the test.
		network.dispose();
	}
}
