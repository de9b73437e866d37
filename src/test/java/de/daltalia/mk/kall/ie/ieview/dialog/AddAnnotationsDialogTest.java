/*
 * Opens AddAnnotationsDialog without blocking, over a two-sentence CAS and an ontology with one
 * class. The test finds the dialog's editor widget and regex text field by walking the control
 * tree, then simulates mouse selections by setting the selection and firing MouseUp. A selection
 * is expected to become a sentence-type annotation, a mark, and the regex field is expected to
 * show the marked text. A click into a sentence the dialog did not create is expected to leave the
 * field unchanged. The dialog and its parent shell are closed in finally, so a failed assertion
 * leaves no window open.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import static org.junit.Assert.assertEquals;

import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

/** Marking text in the dialog that turns marks into the regexes of a new class. */
public class AddAnnotationsDialogTest {

	/**
	 * The walk is depth first and puts each parent before its children, so a Label is directly
	 * followed by the next control of the same parent, which the regex lookup relies on.
	 */
	private static void all(Control control, List<Control> found) {
		found.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				all(child, found);
	}

	@Test
	public void selectionBecomesAMarkAndForeignSentencesAreNoMarks() {
		Shell shell = new Shell(Display.getDefault());
		CAS cas = DeserializeXMIHandler.createCas();
		cas.setDocumentText("Er hat Fieber. Sie hustet.");
		Type sentence = new Util_impl(cas).getSentenceType();
		// a sentence that the dialog did not mark
		cas.addFsToIndexes(cas.createAnnotation(sentence, 15, 26));
		OWLOntology ontology = OWLUtil.createOntology("http://www.semanticweb.org/daltalia/test");
		OWLClass symptom = OWLUtil.createNewClass(ontology, "Symptom");
		OWLUtil.addEntityToOntology(symptom, ontology);
		AddAnnotationsDialog dialog = new AddAnnotationsDialog(shell, cas, new IEOntology(ontology),
				new OWLOntologyClassWrapper(ontology, symptom), null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			List<Control> controls = new ArrayList<>();
			all(dialog.getShell(), controls);
			ATHENEditorWidget widget = null;
			Text regex = null;
			// If the editor or the "Regex:" label is not found, widget or regex stays null and the
			// calls below throw NullPointerException.
			for (int i = 0; i < controls.size(); i++) {
				if (controls.get(i) instanceof AnnotationEditorWidget)
					widget = ((AnnotationEditorWidget) controls.get(i)).getWidget();
				if (controls.get(i) instanceof Label && "Regex:".equals(((Label) controls.get(i)).getText()))
					regex = (Text) controls.get(i + 1);
			}
			// "Fieber" selected with the mouse
			widget.setSelectionRange(7, 6);
			// The listener is notified directly with an empty Event, so no real mouse position
			// takes part; the dialog works from the widget's selection, offset 7 and length 6,
			// which is "Fieber".
			widget.notifyListeners(SWT.MouseUp, new Event());
			assertEquals("Fieber", regex.getText());
			List<String> marks = new ArrayList<>();
			for (AnnotationFS mark : cas.getAnnotationIndex(sentence))
				marks.add(mark.getCoveredText());
			// The annotation index orders by begin, so the new mark at 7 comes before the sentence
			// at 15.
			assertEquals(List.of("Fieber", "Sie hustet."), marks);

			// a click into the sentence that the dialog did not mark
			widget.setSelectionRange(20, 0);
			widget.setCaretOffset(20);
			widget.notifyListeners(SWT.MouseUp, new Event());
			assertEquals("Fieber", regex.getText());
		} finally {
			dialog.close();
			shell.dispose();
		}
	}
}
