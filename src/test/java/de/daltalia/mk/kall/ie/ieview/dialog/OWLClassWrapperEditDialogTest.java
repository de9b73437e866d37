/*
 * Opens OWLClassWrapperEditDialog for one class in blocking mode and expects open to return
 * Window.CANCEL and the dialog's shell to be gone. An Escape press and release are posted at OS
 * level from a runnable queued to run inside the dialog's event loop.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

public class OWLClassWrapperEditDialogTest {

	@Test
	public void escapeClosesTheDialogLikeCancel() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		OWLOntology ontology = OWLUtil.createOntology("http://www.semanticweb.org/daltalia/test");
		OWLClass fever = OWLUtil.createNewClass(ontology, "Fieber");
		OWLUtil.addEntityToOntology(fever, ontology);
		OWLClassWrapperEditDialog dialog = new OWLClassWrapperEditDialog(shell, new IEOntology(ontology),
				new OWLOntologyClassWrapper(ontology, fever));
		// Escape typed while the name field has the focus
		display.asyncExec(() -> {
			dialog.getShell().forceActive();
			// The loop waits until the dialog is the active shell because events from display.post
			// go to the window that has the focus.
			while (display.getActiveShell() != dialog.getShell())
				display.readAndDispatch();
			Event key = new Event();
			key.type = SWT.KeyDown;
			key.keyCode = SWT.ESC;
			key.character = SWT.ESC;
			display.post(key);
			key.type = SWT.KeyUp;
			display.post(key);
		});
		// open blocks until the dialog closes, so it returns only after the posted Escape has been
		// handled.
		assertEquals(Window.CANCEL, dialog.open());
		// A closed JFace window drops its shell, so null shows the dialog was really disposed.
		assertNull(dialog.getShell());
		shell.dispose();
	}
}
