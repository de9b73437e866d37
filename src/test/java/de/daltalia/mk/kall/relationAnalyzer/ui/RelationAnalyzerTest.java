/*
 * Tests RelationAnalyzer in an EditorViewFixture by clicking its buttons as a user would, then
 * reading the relation annotation from the editor's CAS. The static helpers document, controls,
 * button, click and text are shared with AttributeAnalyzerTest. Each test builds the fixture from
 * a fresh document and a temporary XMI file, and tearDown disposes its shell.
 */
package de.daltalia.mk.kall.relationAnalyzer.ui;

import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RelationAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EditorViewFixture f;

	@After
	public void tearDown() {
		f.shell.dispose();
	}

	/** "Anna sah Peter." in one relation, with both names and the four tokens */
	static CAS document() {
		// The relation is created with no features set, since the view is expected to fill them
		// in.
		CAS doc = DeserializeXMIHandler.createCas();
		doc.setDocumentText("Anna sah Peter.");
		Util_impl u = new Util_impl(doc);
		// The relation type is taken as the domain of the relation-type feature and spans the
		// whole 15-character text.
		doc.addFsToIndexes(doc.createAnnotation(u.getRelationTypeFeature().getDomain(), 0, 15));
		doc.addFsToIndexes(doc.createAnnotation(u.getNamedEntityType(), 0, 4));
		doc.addFsToIndexes(doc.createAnnotation(u.getNamedEntityType(), 9, 14));
		// The four tokens are "Anna", "sah", "Peter" and the final period at 14 to 15.
		for (int[] t : new int[][] { { 0, 4 }, { 5, 8 }, { 9, 14 }, { 14, 15 } })
			doc.addFsToIndexes(doc.createAnnotation(u.getPOSType(), t[0], t[1]));
		return doc;
	}

	/**
	 * Only descendants of c are returned, depth first, each parent before its children; c itself
	 * is not included.
	 */
	static List<Control> controls(Composite c) {
		List<Control> all = new ArrayList<>();
		for (Control child : c.getChildren()) {
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}

	/**
	 * The first button in walk order whose text equals the label is returned, and a missing one
	 * fails the test with that label.
	 */
	static Button button(Composite c, String text) {
		for (Control b : controls(c))
			if (b instanceof Button && ((Button) b).getText().equals(text))
				return (Button) b;
		throw new AssertionError("no button " + text);
	}

	static void click(Button b) {
		// The empty Event leaves every field at its default, so listeners see no mouse position or
		// modifiers.
		b.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The first Text in walk order is taken, so a view with several text fields yields only the
	 * first.
	 */
	static Text text(Composite c) {
		for (Control t : controls(c))
			if (t instanceof Text)
				return (Text) t;
		throw new AssertionError("no text field");
	}

	@Test
	public void fillsAgensAgens2AndTypeFromTheButtons() throws Exception {
		f = new EditorViewFixture(document(), tmp.newFile("doc.xmi"));
		RelationAnalyzer view = new RelationAnalyzer();
		view.setBroker(f.broker);
		view.postConstruct(f.overlay, f.part);
		view.onFocus();
		// The call only asserts that the button exists and throws AssertionError otherwise; its
		// result is not used.
		button(f.overlay, "Select a Relation...");

		f.editor.getWidget().setCaretOffset(6);
		// The first person button clicked is expected to fill Agens, and the second Agens2.
		click(button(f.overlay, "Anna"));
		click(button(f.overlay, "Peter"));
		text(f.overlay).setText("sees");
		click(button(f.overlay, "ADD"));

		Util_impl u = new Util_impl(f.editor.getCas());
		AnnotationFS rel = f.editor.getCas().getAnnotationIndex(u.getRelationTypeFeature().getDomain()).iterator().next();
		assertEquals("Anna", ((AnnotationFS) rel.getFeatureValue(u.getRelationAgensFeature())).getCoveredText());
		assertEquals("Peter", ((AnnotationFS) rel.getFeatureValue(u.getRelationAgens2Feature())).getCoveredText());
		assertEquals("sees", rel.getFeatureValueAsString(u.getRelationTypeFeature()));
	}

	/** A stored Dummy-Speaker Agens survives a caret move and a second ADD. */
	@Test
	public void keepsStoredParticipantsOnAddAfterCaretMove() throws Exception {
		f = new EditorViewFixture(document(), tmp.newFile("doc.xmi"));
		RelationAnalyzer view = new RelationAnalyzer();
		view.setBroker(f.broker);
		view.postConstruct(f.overlay, f.part);
		view.onFocus();

		f.editor.getWidget().setCaretOffset(6);
		click(button(f.overlay, "Dummy-Speaker"));
		click(button(f.overlay, "Peter"));
		// The first ADD stores Dummy-Speaker and Peter on the relation before any type name is
		// typed.
		click(button(f.overlay, "ADD"));
		// Offset 7 is still inside the relation, so the second ADD works on the same relation.
		f.editor.getWidget().setCaretOffset(7);
		text(f.overlay).setText("says");
		click(button(f.overlay, "ADD"));

		Util_impl u = new Util_impl(f.editor.getCas());
		AnnotationFS rel = f.editor.getCas().getAnnotationIndex(u.getRelationTypeFeature().getDomain()).iterator().next();
		AnnotationFS agens = (AnnotationFS) rel.getFeatureValue(u.getRelationAgensFeature());
		// The dummy agens is recognised by its NE type feature value, not by covered text.
		assertEquals("DummySpeaker", agens.getFeatureValueAsString(u.getNeFeatureType()));
		assertEquals("Peter", ((AnnotationFS) rel.getFeatureValue(u.getRelationAgens2Feature())).getCoveredText());
		assertEquals("says", rel.getFeatureValueAsString(u.getRelationTypeFeature()));
	}
}
