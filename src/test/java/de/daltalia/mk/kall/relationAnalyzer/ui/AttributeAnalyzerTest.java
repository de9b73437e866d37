/*
 * Drives the AttributeAnalyzer view in an EditorViewFixture over the document from
 * RelationAnalyzerTest, using that test's helpers to find and click buttons and text fields. With
 * the caret in the relation, it picks "Anna", sets the two spinners, types a type name and clicks
 * ADD. It then checks the relation annotation in the editor's CAS: its attribute span, agens,
 * agens2 and type.
 */
package de.daltalia.mk.kall.relationAnalyzer.ui;

import static de.daltalia.mk.kall.relationAnalyzer.ui.RelationAnalyzerTest.button;
import static de.daltalia.mk.kall.relationAnalyzer.ui.RelationAnalyzerTest.click;
import static de.daltalia.mk.kall.relationAnalyzer.ui.RelationAnalyzerTest.controls;
import static de.daltalia.mk.kall.relationAnalyzer.ui.RelationAnalyzerTest.text;
import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttributeAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EditorViewFixture f;

	@After
	public void tearDown() {
		f.shell.dispose();
	}

	@Test
	public void setsTheAttributeSpanAndType() throws Exception {
		f = new EditorViewFixture(RelationAnalyzerTest.document(), tmp.newFile("doc.xmi"));
		AttributeAnalyzer view = new AttributeAnalyzer();
		// The view is wired in this order: broker first, then postConstruct with the overlay and
		// the part, then onFocus.
		view.setBroker(f.broker);
		view.postConstruct(f.overlay, f.part);
		view.onFocus();

		// Offset 6 lies in "sah", inside the relation that spans 0 to 15.
		f.editor.getWidget().setCaretOffset(6);
		click(button(f.overlay, "Anna"));
		List<Spinner> spinners = new ArrayList<>();
		// Spinners are taken in control-tree order, the first as From and the second as To.
		for (Control c : controls(f.overlay))
			if (c instanceof Spinner)
				spinners.add((Spinner) c);
		// From 2, To 3: "sah Peter"
		spinners.get(0).setSelection(2);
		// Spinner.setSelection sends no Selection event, so the listener is notified by hand.
		spinners.get(0).notifyListeners(SWT.Selection, new Event());
		spinners.get(1).setSelection(3);
		// Counting the four tokens from 1, value 2 is "sah" (5 to 8) and value 3 is "Peter" (9 to
		// 14), which gives the span "sah Peter".
		spinners.get(1).notifyListeners(SWT.Selection, new Event());
		text(f.overlay).setText("looks");
		click(button(f.overlay, "ADD"));

		CAS cas = f.editor.getCas();
		Util_impl u = new Util_impl(cas);
		AnnotationFS rel = cas.getAnnotationIndex(u.getRelationTypeFeature().getDomain()).iterator().next();
		AnnotationFS att = (AnnotationFS) rel.getFeatureValue(u.getRelationAttributeFeature());
		assertEquals("sah Peter", att.getCoveredText());
		// the span in the indexes is the one the relation names
		assertEquals(1, cas.getAnnotationIndex(u.getAttSpanType()).size());
		assertEquals(att, cas.getAnnotationIndex(u.getAttSpanType()).iterator().next());
		assertEquals("Anna", ((AnnotationFS) rel.getFeatureValue(u.getRelationAgensFeature())).getCoveredText());
		// With only "Anna" clicked, both agens and agens2 are expected to hold Anna.
		assertEquals("Anna", ((AnnotationFS) rel.getFeatureValue(u.getRelationAgens2Feature())).getCoveredText());
		assertEquals("looks", rel.getFeatureValueAsString(u.getRelationTypeFeature()));
	}
}
