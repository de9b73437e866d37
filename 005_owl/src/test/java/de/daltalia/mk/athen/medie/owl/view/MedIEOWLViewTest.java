package de.daltalia.mk.athen.medie.owl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithmTest;
import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.model.OWLOntology;

/** Apply Terminology in the view beside the editor: system relations, labelled TP or FP against gold. */
public class MedIEOWLViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	@After
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void applyTerminologyLabelsTheSystemRelationsAgainstGold() throws Exception {
		CAS cas = SimpleIEAlgorithmTest.document();
		Util_impl util = new Util_impl(cas);
		AnnotationFS fever = cas.createAnnotation(util.getIEEntityGoldType(), 0, 6);
		cas.addFsToIndexes(fever);
		AnnotationFS gold = cas.createAnnotation(util.getIERelationGoldType(), 0, 6);
		gold.setFeatureValue(util.getIERelationGoldEntityFromFeature(), fever);
		gold.setFeatureValue(util.getIERelationGoldEntityToFeature(), fever);
		cas.addFsToIndexes(gold);

		EditorViewFixture fx = new EditorViewFixture(cas, tmp.newFile("doc.xmi"));
		shell = fx.shell;
		cas = fx.editor.getCas();
		Composite overlay = fx.overlay;
		MedIEOWLView.broker = fx.broker;
		MedIEOWLView view = new MedIEOWLView();
		view.postConstruct(overlay, fx.part);
		Field ontology = MedIEOWLView.class.getDeclaredField("ontology");
		ontology.setAccessible(true);
		OWLOntology terminology = SimpleIEAlgorithmTest.terminology();
		// classes without a category get JDT's shared images, which need the running jdt.ui bundle
		OWLUtil.changeToStructure(OWLUtil.getOWLThing(terminology), terminology);
		OWLUtil.changeToStructure(OWLUtil.getClassForName("Negation", terminology), terminology);
		ontology.set(view, new IEOntology(terminology));
		view.onFocus();
		click(overlay, "Apply Terminology");
		while (Display.getDefault().readAndDispatch())
			;

		List<String> labels = new ArrayList<>();
		for (AnnotationFS rel : cas.getAnnotationIndex(util.getIERelationSystemType()))
			labels.add(rel.getCoveredText() + "=" + rel.getFeatureValueAsString(util.getIERelationSystemLabelFeature()));
		assertEquals(List.of("Fieber=TP", "Temperatur 38,5 °C=FP", "Schmerzen stark=FP"), labels);
		// the document is dirty, so Save writes the system annotations
		assertTrue(fx.editorTab.isDirty());
	}

	private static void click(Composite parent, String text) {
		for (Control c : parent.getChildren())
			if (c instanceof Button && ((Button) c).getText().equals(text)) {
				c.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + text);
	}
}
