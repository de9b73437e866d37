/*
 * Drives MedIEOWLView beside an editor through an EditorViewFixture. openView builds the fixture
 * around a document, hands the view the fixture's broker and overlay, puts the shared test
 * terminology into its private ontology field by reflection, and focuses it. The tests press
 * buttons and double-click tree items by firing SWT events directly. They then read results from
 * the editor's CAS, or serialize it to XMI and run the evaluation.
 */
package de.daltalia.mk.athen.medie.owl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithmTest;
import de.daltalia.mk.athen.medie.owl.evaluation.EvaluationUtil;
import de.daltalia.mk.athen.medie.owl.view.widget.TreeHierarchyComposite;
import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.model.OWLOntology;

/** Apply Terminology in the view beside the editor: system relations, labelled TP or FP against gold; gold of a double-clicked class. */
public class MedIEOWLViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by openView, which every test here calls, so tearDown always has a shell to dispose.
	 */
	private EditorViewFixture fx;

	@After
	public void tearDown() {
		fx.shell.dispose();
	}

	@Test
	public void applyTerminologyLabelsTheSystemRelationsAgainstGold() throws Exception {
		CAS cas = SimpleIEAlgorithmTest.document();
		Util_impl util = new Util_impl(cas);
		// Gold entity 0..6 is the first "Fieber"; the single gold relation links it to itself, the
		// shape the extraction gives a boolean.
		AnnotationFS fever = cas.createAnnotation(util.getIEEntityGoldType(), 0, 6);
		cas.addFsToIndexes(fever);
		AnnotationFS gold = cas.createAnnotation(util.getIERelationGoldType(), 0, 6);
		gold.setFeatureValue(util.getIERelationGoldEntityFromFeature(), fever);
		gold.setFeatureValue(util.getIERelationGoldEntityToFeature(), fever);
		cas.addFsToIndexes(gold);
		Composite overlay = openView(cas);
		// Relations are read from the CAS the editor holds, since the view's output is looked for
		// there.
		cas = fx.editor.getCas();
		click(overlay, "Apply Terminology");
		// Drains queued UI events so work posted by the button finishes before the check.
		while (Display.getDefault().readAndDispatch())
			;

		List<String> labels = new ArrayList<>();
		for (AnnotationFS rel : cas.getAnnotationIndex(util.getIERelationSystemType()))
			labels.add(rel.getCoveredText() + "=" + rel.getFeatureValueAsString(util.getIERelationSystemLabelFeature()));
		// Only the Fieber relation lines up with the gold relation; Temperatur and Schmerz have no
		// gold and count as FP.
		assertEquals(List.of("Fieber=TP", "Temperatur 38,5 °C=FP", "Schmerzen stark=FP"), labels);
		// the document is dirty, so Save writes the system annotations
		assertTrue(fx.editorTab.isDirty());
	}

	@Test
	public void goldOfADoubleClickedBooleanClassIsFoundByEvaluate() throws Exception {
		Composite overlay = openView(SimpleIEAlgorithmTest.document());
		// Selecting "Fieber" (0..6) gives the double-click below a span to work on.
		fx.editor.getWidget().setSelectionRange(0, 6);
		TreeViewer viewer = find(overlay).getViewer();
		// Nested items such as Fieber are searched only after expanding the tree.
		viewer.expandAll();
		viewer.getTree().setSelection(find(viewer.getTree().getItems(), "Fieber"));
		viewer.getTree().notifyListeners(SWT.MouseDoubleClick, new Event());

		File file = tmp.newFile("gold.xmi");
		try (FileOutputStream out = new FileOutputStream(file)) {
			XmiCasSerializer.serialize(fx.editor.getCas(), out);
		}
		// One TP means the gold written by the double-click matches the relation the evaluation's
		// extraction finds for Fieber.
		EvaluationUtil.process(file, new IEOntology(SimpleIEAlgorithmTest.terminology()));
		assertEquals(1, EvaluationUtil.loadEvaluationResult(file).getTP());
	}

	@Test
	public void autosaveCanBeSwitchedOffAndOnAgain() throws Exception {
		Composite overlay = openView(SimpleIEAlgorithmTest.document());
		Button autosave = null;
		for (Control c : overlay.getChildren())
			if (c instanceof Button && ((Button) c).getText().equals("Use Autosave?:"))
				autosave = (Button) c;
		// off, on, off, on, as a click toggles the checkbox before its listeners run
		for (int i = 0; i < 4; i++) {
			autosave.setSelection(!autosave.getSelection());
			click(overlay, "Use Autosave?:");
		}
	}

	/** The view beside the editor of the document, with the test terminology loaded. */
	private Composite openView(CAS cas) throws Exception {
		fx = new EditorViewFixture(cas, tmp.newFile("doc.xmi"));
		// broker is static, so it must be set before postConstruct and is shared by every view.
		MedIEOWLView.broker = fx.broker;
		MedIEOWLView view = new MedIEOWLView();
		view.postConstruct(fx.overlay, fx.part);
		Field ontology = MedIEOWLView.class.getDeclaredField("ontology");
		ontology.setAccessible(true);
		OWLOntology terminology = SimpleIEAlgorithmTest.terminology();
		// classes without a category get JDT's shared images, which need the running jdt.ui bundle
		OWLUtil.changeToStructure(OWLUtil.getOWLThing(terminology), terminology);
		OWLUtil.changeToStructure(OWLUtil.getClassForName("Negation", terminology), terminology);
		ontology.set(view, new IEOntology(terminology));
		view.onFocus();
		return fx.overlay;
	}

	private static TreeHierarchyComposite find(Composite parent) {
		// Depth-first; a nested match is searched twice, once to test and once to return it, and
		// null means none.
		for (Control c : parent.getChildren())
			if (c instanceof TreeHierarchyComposite)
				return (TreeHierarchyComposite) c;
			else if (c instanceof Composite && find((Composite) c) != null)
				return find((Composite) c);
		return null;
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem item : items)
			if (item.getText().equals(text))
				return item;
			else if (find(item.getItems(), text) != null)
				return find(item.getItems(), text);
		return null;
	}

	private static void click(Composite parent, String text) {
		// Only direct children are checked; a button nested deeper fails with an AssertionError.
		for (Control c : parent.getChildren())
			if (c instanceof Button && ((Button) c).getText().equals(text)) {
				c.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + text);
	}
}
