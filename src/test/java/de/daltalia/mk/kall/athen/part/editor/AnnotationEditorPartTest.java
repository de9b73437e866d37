/*
 * Tests AnnotationEditorPart against a RecordingBroker that delivers at once on the calling thread
 * and keeps every topic and payload. setUp writes a one-sentence CAS with a sentence, a named
 * entity and a POS annotation to a temporary XMI file. open() builds a part for that file in the
 * shared shell, then drains the event queue so that any work the part queued has run. The tests
 * check the events an opened editor publishes, that an edit marks the tab dirty and survives
 * saving, and that focus decides which editor answers a request for the active one.
 */
package de.daltalia.mk.kall.athen.part.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.event.EventHandler;

public class AnnotationEditorPartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A broker that delivers synchronously and records what is sent ("topic") and posted ("post:topic"). */
	private static class RecordingBroker implements IEventBroker {
		/**
		 * topics and data are parallel lists: entry i of data is the payload recorded with entry i
		 * of topics.
		 */
		final List<String> topics = new ArrayList<>();
		final List<Object> data = new ArrayList<>();
		final Map<String, List<EventHandler>> handlers = new HashMap<>();

		/**
		 * Records before delivering and looks handlers up by the bare topic, so send and post
		 * reach the same subscribers and differ only in the recorded prefix. Iterating over a copy
		 * lets a handler subscribe or unsubscribe during delivery without a
		 * ConcurrentModificationException.
		 */
		private boolean deliver(String topic, Object d, String prefix) {
			topics.add(prefix + topic);
			data.add(d);
			Map<String, Object> props = new HashMap<>();
			// DATA is the IEventBroker constant under which handlers read the payload.
			props.put(DATA, d);
			for (EventHandler h : new ArrayList<>(handlers.getOrDefault(topic, List.of()))) {
				h.handleEvent(new org.osgi.service.event.Event(topic, props));
			}
			return true;
		}

		public boolean send(String topic, Object d) {
			return deliver(topic, d, "");
		}

		public boolean post(String topic, Object d) {
			return deliver(topic, d, "post:");
		}

		public boolean subscribe(String topic, EventHandler h) {
			return handlers.computeIfAbsent(topic, k -> new ArrayList<>()).add(h);
		}

		/**
		 * The filter and headless arguments are ignored.
		 */
		public boolean subscribe(String topic, String filter, EventHandler h, boolean headless) {
			return subscribe(topic, h);
		}

		/**
		 * Removes the handler from every topic it was registered under.
		 */
		public boolean unsubscribe(EventHandler h) {
			handlers.values().forEach(l -> l.remove(h));
			return true;
		}

		/**
		 * Returns the payload of the latest recording of the topic; pass post: plus the topic to
		 * look up posts. A topic never recorded gives index -1 and an IndexOutOfBoundsException.
		 */
		Object last(String topic) {
			return data.get(topics.lastIndexOf(topic));
		}
	}

	private Display display;
	private Shell shell;
	private RecordingBroker broker = new RecordingBroker();
	private File file;

	@Before
	public void setUp() throws Exception {
		CAS cas = Util_impl.createCas();
		cas.setDocumentText("Angela Merkel spricht in Berlin.");
		Util_impl util = new Util_impl(cas);
		// The text is 32 characters long. The sentence spans all of it, the named entity covers
		// Angela Merkel (0 to 13) and the POS annotation covers Angela (0 to 6).
		cas.addFsToIndexes(cas.createAnnotation(util.getSentenceType(), 0, 32));
		cas.addFsToIndexes(cas.createAnnotation(util.getNamedEntityType(), 0, 13));
		cas.addFsToIndexes(cas.createAnnotation(util.getPOSType(), 0, 6));
		file = tmp.newFile("doc.xmi");
		try (OutputStream out = new FileOutputStream(file)) {
			XmiCasSerializer.serialize(cas, out);
		}
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(600, 400);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	private AnnotationEditorPart open(MPart mpart) {
		// A fresh composite per call lets two parts share the shell, which
		// viewsFollowTheFocusedEditor needs.
		Composite parent = new Composite(shell, SWT.NONE);
		AnnotationEditorPart part = new AnnotationEditorPart();
		part.createComposite(parent, broker, mpart);
		shell.layout(true, true);
		shell.open();
		// Runs pending events until none are left, so asynchronous work of the part is done before
		// the test asserts.
		while (display.readAndDispatch()) {
		}
		return part;
	}

	private MPart mpartFor(File f) {
		MPart mpart = MBasicFactory.INSTANCE.createPart();
		// The part finds its file under FILE_KEY in the persisted state, stored as an absolute
		// path.
		mpart.getPersistedState().put(AnnotationEditorPart.FILE_KEY, f.getAbsolutePath());
		return mpart;
	}

	private static List<String> typeNames(Object annos) {
		List<String> names = new ArrayList<>();
		// The payload must be a list of AnnotationFS; only their short type names are kept.
		for (Object a : (List<?>) annos) {
			names.add(((AnnotationFS) a).getType().getShortName());
		}
		return names;
	}

	@Test
	public void opensXmiAndPublishesEditorEvents() {
		MPart mpart = mpartFor(file);
		AnnotationEditorPart part = open(mpart);
		AnnotationEditorWidget editor = part.getEditor();
		assertEquals("doc.xmi", mpart.getLabel());
		assertSame(editor, broker.last("EDITOR_INPUT_CHANGED"));
		assertEquals("Angela Merkel spricht in Berlin.", editor.getWidget().getText());
		assertEquals(file, editor.getOpenedFile());

		// a click into "Angela" moves the caret and selects the visible annotations there
		Event e = new Event();
		// Offset 2 lies inside Angela: x is one pixel right of that character's left edge and y is
		// two pixels below the top of its line.
		Point p = editor.getWidget().getLocationAtOffset(2);
		e.x = p.x + 1;
		e.y = editor.getWidget().getLineForCharoffset(2).getTopYOffset() + 2;
		e.button = 1;
		editor.getWidget().notifyListeners(SWT.MouseDown, e);
		assertEquals(Integer.valueOf(2), broker.last("EDITOR_CARET_CHANGED"));
		// Offset 2 is covered by all three annotations (0 to 32, 0 to 13 and 0 to 6), listed here
		// from widest to narrowest.
		assertEquals(List.of("Sentence", "NamedEntity", "POS"), typeNames(broker.last("EDITOR_SELECTION_CHANGED")));
		editor.getWidget().notifyListeners(SWT.MouseMove, e);
		assertEquals(new Point(e.x, e.y), broker.last("EDITOR_MOUSE_MOVED"));

		// a view that asks for the active editor gets it posted
		broker.send("REQUEST_ACTIVE_EDITOR", this);
		// The part answers the synchronous request by posting, which the broker records with the
		// post: prefix.
		assertSame(editor, broker.last("post:EDITOR_INPUT_CHANGED"));

		part.preDestroy();
		assertSame(editor, broker.last("EDITOR_CLOSED_EVENT"));
	}

	@Test
	public void editIsSavedToTheXmi() throws Exception {
		MPart mpart = mpartFor(file);
		AnnotationEditorPart part = open(mpart);
		AnnotationEditorWidget editor = part.getEditor();
		Type neType = new Util_impl(editor.getCas()).getNamedEntityType();
		// Offsets 25 to 31 cover Berlin, without the final period.
		AnnotationFS berlin = editor.getCas().createAnnotation(neType, 25, 31);
		editor.addAnnotation(berlin);
		assertSame(berlin, broker.last("EDITOR_ANNOTATION_ADDED"));
		assertTrue(mpart.isDirty());

		part.save();
		assertFalse(mpart.isDirty());
		CAS reread = Util_impl.createCas();
		try (InputStream in = new FileInputStream(file)) {
			// Reads the file into a new CAS to see what save wrote to disk; the named-entity index
			// yields both entities in text order.
			XmiCasDeserializer.deserialize(in, reread);
		}
		List<String> entities = new ArrayList<>();
		reread.getAnnotationIndex(neType).forEach(a -> entities.add(a.getCoveredText()));
		assertEquals(List.of("Angela Merkel", "Berlin"), entities);

		// an embedded editor's changes are not published
		editor.setNotifyDocumentChange(false);
		int published = broker.topics.size();
		// With notification off, the removal publishes no topic, and the tab stays clean, as it
		// has been since the save.
		editor.removeAnnotation(berlin);
		assertEquals(published, broker.topics.size());
		assertFalse(mpart.isDirty());
	}

	@Test
	public void viewsFollowTheFocusedEditor() throws Exception {
		File second = tmp.newFile("second.xmi");
		// REPLACE_EXISTING is needed because newFile has already created the target as an empty
		// file.
		java.nio.file.Files.copy(file.toPath(), second.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		AnnotationEditorPart first = open(mpartFor(file));
		AnnotationEditorPart other = open(mpartFor(second));
		assertSame(other.getEditor(), broker.last("EDITOR_INPUT_CHANGED"));

		first.onFocus();
		assertSame(first.getEditor(), broker.last("EDITOR_INPUT_CHANGED"));
		int published = broker.topics.size();
		// A second focus on the editor that is already active must publish nothing.
		first.onFocus();
		assertEquals("focusing the active editor again changes nothing", published, broker.topics.size());

		broker.send("REQUEST_ACTIVE_EDITOR", this);
		// Both parts are subscribed, but only the active one answers, so exactly one post follows
		// the request.
		assertEquals(1, broker.topics.stream().skip(published).filter(t -> t.equals("post:EDITOR_INPUT_CHANGED")).count());
		assertSame(first.getEditor(), broker.last("post:EDITOR_INPUT_CHANGED"));
		first.preDestroy();
		other.preDestroy();
	}
}
