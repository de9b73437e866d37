/*
 * Checks two widgets that edit class annotations on the shared test terminology.
 * OWLAnnotationValueEditingSupport is bound to a table viewer; OWLAnnotationEditComposite is
 * switched from a postprocessing class to an attribute class. Each test disposes its own shell in
 * finally, whatever the assertions do.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithmTest;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;

/** Editing a value in the annotation table replaces the annotation on the class. */
public class OWLAnnotationValueEditingSupportTest {

	@Test
	public void anEditedValueReplacesTheAnnotationOfTheSameProperty() {
		OWLOntology ont = SimpleIEAlgorithmTest.terminology();
		OWLClass pain = OWLUtil.getClassForName("Schmerz", ont);
		Shell shell = new Shell(Display.getDefault());
		try {
			TableViewer viewer = new TableViewer(shell);
			viewer.setContentProvider(new ArrayContentProvider());
			OWLAnnotationValueEditingSupport editing = new OWLAnnotationValueEditingSupport(viewer);
			editing.setOntology(ont);
			editing.setActiveClass(pain);
			// Schmerz has one Regex annotation from clazz, "Schmerzen", and setValue receives that
			// annotation object.
			OWLAnnotation regex = OWLUtil.getAllAnnotationsOfType("Regex", pain, ont).get(0);

			editing.setValue(regex, "Schmerz(en)?");

			List<OWLAnnotation> regexes = OWLUtil.getAllAnnotationsOfType("Regex", pain, ont);
			// Only the new literal remains under Regex, and its property is the same one as
			// before.
			assertEquals(List.of("Schmerz(en)?"),
					regexes.stream().map(a -> ((OWLLiteral) a.getValue()).getLiteral()).collect(Collectors.toList()));
			assertEquals(regex.getProperty(), regexes.get(0).getProperty());
			// The table is refreshed to one row per annotation on the class.
			assertEquals(OWLUtil.getAnnotationsOnEntity(pain, ont).size(), viewer.getTable().getItemCount());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void aClassShownAfterAPostprocessingNodeGetsItsTableAndAddButtonBack() {
		OWLOntology ont = SimpleIEAlgorithmTest.terminology();
		// This class is shown first so the assertions can check that switching to Schmerz brings
		// the table and add button back.
		OWLClass script = OWLUtil.createNewClass(ont, "Nachbearbeitung");
		OWLUtil.addEntityToOntology(script, ont);
		OWLUtil.changeToPostProcessing(script, ont);
		OWLClass pain = OWLUtil.getClassForName("Schmerz", ont);
		Shell shell = new Shell(Display.getDefault());
		try {
			OWLAnnotationEditComposite composite = new OWLAnnotationEditComposite(shell, SWT.NONE);
			composite.setInput(ont, script);
			composite.setInput(ont, pain);

			// The table must be visible and filled; the text field gets the regex to add.
			for (Control c : composite.getChildren()) {
				if (c instanceof Table)
					assertTrue(c.getVisible() && ((Table) c).getItemCount() > 0);
				else if (c instanceof Text)
					((Text) c).setText("Schmerz.*");
			}
			// Every button on the composite is fired; the assertions expect a new Regex
			// "Schmerz.*" and nothing else.
			for (Control c : composite.getChildren())
				if (c instanceof Button)
					c.notifyListeners(SWT.Selection, new Event());
			// "Schmerz.*" sorts before "Schmerzen" because '.' comes before 'e'.
			assertEquals(List.of("Schmerz.*", "Schmerzen"), OWLUtil.getAllAnnotationsOfType("Regex", pain, ont).stream()
					.map(a -> ((OWLLiteral) a.getValue()).getLiteral()).sorted().collect(Collectors.toList()));
			// Nothing from the postprocessing class may land on Schmerz.
			assertEquals(0, OWLUtil.getAllAnnotationsOfType("POSTPROCESSING", pain, ont).size());
		} finally {
			shell.dispose();
		}
	}
}
