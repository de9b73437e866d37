/*
 * Opens ValueSpecificationDialog for the Schmerz class on a target CAS with SimpleIEAlgorithm. The
 * test marks a span in the dialog's editor and confirms with the default button, then checks the
 * new child class and the preview. The preview runs the extraction on the target CAS, so its
 * system entity count shows what the terminology finds before and after the class is added.
 */
package de.daltalia.mk.athen.medie.owl.viewdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm;
import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithmTest;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.cas.CAS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;

/** Add children...: spans marked in the segments become the regexes of a new child class; the preview shows what is found. */
public class ValueSpecificationDialogTest {

	@Test
	public void markedSpansBecomeANewChildWithTheirRegexes() {
		OWLOntology ont = SimpleIEAlgorithmTest.terminology();
		OWLClass pain = OWLUtil.getClassForName("Schmerz", ont);
		CAS target = Util_impl.createCas();
		// "leicht" at 10..16 matches no regex of the terminology yet.
		target.setDocumentText("Schmerzen leicht.");
		Util_impl util = new Util_impl(target);
		Shell shell = new Shell(Display.getDefault());
		try {
			ValueSpecificationDialog dialog = new ValueSpecificationDialog(shell, target, new IEOntology(ont),
					new OWLOntologyClassWrapper(ont, pain), null, new SimpleIEAlgorithm());
			// Without blocking, open returns and the test can drive the dialog's shell.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// the preview: the terminology already finds "Schmerzen"
			assertEquals(1, target.getAnnotationIndex(util.getIEEntitySystemType()).size());

			AnnotationEditorWidget editor = find(dialog.getShell(), AnnotationEditorWidget.class);
			editor.getWidget().setSelection(new Point(10, 16));
			// The MouseUp event is what marks the selected "leicht" as a span.
			editor.getWidget().notifyListeners(SWT.MouseUp, new Event());
			dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());

			// The new child is named "newconcept", sits under Schmerz, and has the marked text as
			// its only regex.
			OWLClass child = OWLUtil.getClassForName("newconcept", ont);
			assertTrue(OWLUtil.isSubClassOf(child, pain, ont));
			assertEquals(List.of("leicht"), OWLUtil.getAllAnnotationsOfType("Regex", child, ont).stream()
					.map(a -> ((OWLLiteral) a.getValue()).getLiteral()).collect(Collectors.toList()));
			assertTrue(OWLUtil.isMedicalAttributeClass(child, ont));
			// the preview runs again and finds the new class too
			assertEquals(2, target.getAnnotationIndex(util.getIEEntitySystemType()).size());
			dialog.close();
		} finally {
			shell.dispose();
		}
	}

	private static <T> T find(Composite c, Class<T> type) {
		// Depth-first; returns the first instance of type, or null.
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Composite) {
				T t = find((Composite) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
