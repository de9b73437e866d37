/*
 * Builds the shared setup of the view tests. It writes the document as XMI, opens an
 * AnnotationEditorPart on it in a shell with an empty overlay below, and makes the view's part the
 * selected element of a new stack. The static mouse and key helpers synthesize button-1 mouse
 * events and key presses through notifyListeners.
 */
package de.daltalia.mk.kall.athen.part.editor.subordinate;

import de.daltalia.mk.kall.athen.appDelegation.ui.ApplicationManager;
import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.part.editor.AnnotationEditorPart;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * A document written as XMI and opened by the editor part in a shell, beside the overlay of a
 * view that is the selected part of its stack, all on a synchronous broker.
 */
public class EditorViewFixture {

	public final Shell shell;
	public final Composite overlay;
	public final SyncEventBroker broker = new SyncEventBroker();
	public final MPart part = MBasicFactory.INSTANCE.createPart();
	/** the editor's tab, dirty once an edit reaches the editor */
	public final MPart editorTab = MBasicFactory.INSTANCE.createPart();
	public final AnnotationEditorWidget editor;

	/**
	 * The file is written first so the part can open it, and the manager gets the fixture's broker
	 * before the part is created on that broker.
	 */
	public EditorViewFixture(CAS doc, File xmi) throws Exception {
		try (OutputStream out = new FileOutputStream(xmi)) {
			XmiCasSerializer.serialize(doc, out);
		}
		shell = new Shell(Display.getDefault());
		// The vertical FillLayout stacks the editor above the overlay, and each takes half the
		// height of the 900 by 600 shell.
		shell.setLayout(new FillLayout(SWT.VERTICAL));
		shell.setSize(900, 600);
		Composite editorParent = new Composite(shell, SWT.NONE);
		overlay = new Composite(shell, SWT.NONE);
		// as the e4 renderer gives a part
		overlay.setLayout(new FillLayout(SWT.VERTICAL));
		shell.open();

		MasterPart.setManager(new ApplicationManager(broker));
		AnnotationEditorPart editorPart = new AnnotationEditorPart();
		editorPart.createComposite(editorParent, broker, editorTab);
		editorPart.open(xmi);
		editor = editorPart.getEditor();

		MPartStack stack = MBasicFactory.INSTANCE.createPartStack();
		part.setElementId("view");
		stack.getChildren().add(part);
		// Selecting the part puts the view on top of its stack, which a view needs before it
		// builds its page.
		stack.setSelectedElement(part);
	}

	/**
	 * Fires a button-1 event of the given type at p; only the listeners run, and no operating
	 * system input is generated.
	 */
	public static void mouse(Control c, int type, Point p) {
		Event e = new Event();
		e.x = p.x;
		e.y = p.y;
		e.button = 1;
		c.notifyListeners(type, e);
	}

	/**
	 * Fires a KeyDown with the given modifiers, key code and character; no KeyUp is sent.
	 */
	public static void key(Control c, int stateMask, int keyCode, char character) {
		Event e = new Event();
		e.stateMask = stateMask;
		e.keyCode = keyCode;
		e.character = character;
		c.notifyListeners(SWT.KeyDown, e);
	}
}
