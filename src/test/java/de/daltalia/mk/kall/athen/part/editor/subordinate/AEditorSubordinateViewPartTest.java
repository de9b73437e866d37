/*
 * Tests AEditorSubordinateViewPart through View, a subclass whose page is one label and which
 * counts page builds and records caret payloads. Each test installs a SyncEventBroker as the
 * manager's broker and builds a stack of two parts with a selected. A view builds its page and
 * receives editor events only while its part is the selected element of its stack. The tests cover
 * following and dropping the editor, views not on top, duplicate subscriptions, and focusing
 * without an editor.
 */
package de.daltalia.mk.kall.athen.part.editor.subordinate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.daltalia.mk.kall.athen.appDelegation.ui.ApplicationManager;
import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;

public class AEditorSubordinateViewPartTest {

	private Shell shell;
	private SyncEventBroker broker;
	private AnnotationEditorWidget editor;
	private MPartStack stack;
	private MPart partA;
	private MPart partB;

	/** a view recording what its hooks get */
	class View extends AEditorSubordinateViewPart {
		int layouts;
		List<Object> carets = new ArrayList<>();

		View(MPart part) {
			// The base class's overlay, part and broker are set directly, and each view gets its
			// own overlay in the test shell.
			overlay = new Composite(shell, SWT.NONE);
			this.part = part;
			setBroker(broker);
		}

		@Override
		protected void initLayout(Composite parent) {
			layouts++;
			// Adds one label per build, so the overlay's child count tells whether a page is shown
			// and whether a rebuild replaced the old page.
			new Label(parent, SWT.NONE);
		}

		@Override
		public boolean initTypes() {
			return false;
		}

		@Override
		public void onEditorCaretChanged(Event event) {
			carets.add(event.getProperty(IEventBroker.DATA));
		}
	}

	private MPart part(String id) {
		MPart p = MBasicFactory.INSTANCE.createPart();
		p.setElementId(id);
		// The part joins the stack so the view can check whether it is the stack's selected
		// element.
		stack.getChildren().add(p);
		return p;
	}

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
		broker = new SyncEventBroker();
		// The manager is given the same broker the views use.
		MasterPart.setManager(new ApplicationManager(broker));
		editor = new AnnotationEditorWidget(shell, SWT.NONE);
		stack = MBasicFactory.INSTANCE.createPartStack();
		partA = part("a");
		partB = part("b");
		stack.setSelectedElement(partA);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void followsTheEditorWhileSelectedInItsStack() {
		View v = new View(partA);
		v.coupleToPerspective();
		// Input arrives while partA is on top: the editor is taken and the page is built once.
		broker.send("EDITOR_INPUT_CHANGED", editor);
		assertSame(editor, v.editor);
		assertEquals(1, v.layouts);
		assertEquals(1, v.overlay.getChildren().length);
		broker.send("EDITOR_CARET_CHANGED", 5);

		// another view of the stack gets the focus: no more editor events
		stack.setSelectedElement(partB);
		broker.send("VIEW_STACK_FOCUS_CHANGED", "");
		// Caret 6 is sent while partB is selected and is not recorded, as the final list 5, 7
		// shows.
		broker.send("EDITOR_CARET_CHANGED", 6);
		// back on top: the page is rebuilt and followed again
		stack.setSelectedElement(partA);
		// Focus rebuilds the page: this is the second build and the overlay still has one child,
		// so the old page was replaced.
		v.onFocus();
		assertEquals(2, v.layouts);
		assertEquals(1, v.overlay.getChildren().length);
		broker.send("EDITOR_CARET_CHANGED", 7);
		assertEquals(Arrays.asList(5, 7), v.carets);

		// Closing the editor empties the overlay and drops the editor; later caret events are
		// ignored.
		broker.send("EDITOR_CLOSED_EVENT", "");
		assertEquals(0, v.overlay.getChildren().length);
		assertNull(v.editor);
		broker.send("EDITOR_CARET_CHANGED", 8);
		assertEquals(Arrays.asList(5, 7), v.carets);

		// Once the view is decoupled, new input builds nothing.
		v.decoupleFromPerspective();
		broker.send("EDITOR_INPUT_CHANGED", editor);
		assertEquals(2, v.layouts);
	}

	@Test
	public void anInputForAViewNotOnTopOfItsStackBuildsNothing() {
		View v = new View(partB);
		v.coupleToPerspective();
		// The editor is taken even though partB is not on top, but no page is built and no caret
		// is recorded.
		broker.send("EDITOR_INPUT_CHANGED", editor);
		assertSame(editor, v.editor);
		assertEquals(0, v.layouts);
		broker.send("EDITOR_CARET_CHANGED", 5);
		assertEquals(0, v.carets.size());
	}

	@Test
	public void subscribesOncePerClassAndTopic() {
		View v = new View(partA);
		// shown twice (part listener and perspective switch): one page, one delivery per event
		v.coupleToPerspective();
		// The second coupling must not add a second subscription or a second build.
		v.coupleToPerspective();
		broker.send("EDITOR_INPUT_CHANGED", editor);
		assertEquals(1, v.layouts);
		View other = new View(partA);
		// A second View subscribing under the same class gets nothing: caret 3 is delivered once,
		// to the first view.
		other.standardSubscribeToEditorEvents(View.class);
		broker.send("EDITOR_CARET_CHANGED", 3);
		assertEquals(Arrays.asList(3), v.carets);
		assertEquals(0, other.carets.size());
	}

	@Test
	public void focusWithoutEditorAsksForTheActiveOne() {
		List<Object> requests = new ArrayList<>();
		// Answers the request within the send, so the editor arrives while onFocus is still
		// running.
		broker.subscribe("REQUEST_ACTIVE_EDITOR", e -> {
			requests.add(e.getProperty(IEventBroker.DATA));
			broker.send("EDITOR_INPUT_CHANGED", editor);
		});
		View v = new View(partA);
		v.onFocus();
		// The request's payload is the view that asked.
		assertEquals(Arrays.asList(v), requests);
		assertSame(editor, v.editor);
		assertEquals(1, v.layouts);
	}
}
