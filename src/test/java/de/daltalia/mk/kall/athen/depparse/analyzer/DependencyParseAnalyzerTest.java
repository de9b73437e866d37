/*
 * Builds a two-sentence document with one dependency annotation per word, each holding a relation
 * and a head word number. It shows DependencyParseAnalyzer for the second sentence and clicks
 * "Peter" and then the anchor drawn at "Anna". It then checks in the editor's CAS that Peter's
 * dependency now has Anna as its head while keeping its relation.
 */
package de.daltalia.mk.kall.athen.depparse.analyzer;

import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.DependencyDrawingStrategy;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyParseAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EditorViewFixture f;

	@After
	public void tearDown() {
		f.shell.dispose();
	}

	/**
	 * Adds one dependency over b..e, with the relation and head number set from strings through
	 * Util_impl's features.
	 */
	private void dep(CAS cas, Util_impl u, int b, int e, String rel, String head) {
		AnnotationFS d = cas.createAnnotation(u.getDependencyType(), b, e);
		d.setFeatureValueFromString(u.depRelFeature(), rel);
		d.setFeatureValueFromString(u.getWordNumerFeature(), head);
		cas.addFsToIndexes(d);
	}

	/**
	 * The move before the press lets handlers that track the pointer see the position before the
	 * click.
	 */
	private void click(Control c, Point p) {
		EditorViewFixture.mouse(c, SWT.MouseMove, p);
		EditorViewFixture.mouse(c, SWT.MouseDown, p);
		EditorViewFixture.mouse(c, SWT.MouseUp, p);
	}

	@Test
	public void clickingADependentThenAHeadAnchorChangesTheHeadInTheDocument() throws Exception {
		CAS doc = DeserializeXMIHandler.createCas();
		doc.setDocumentText("Er lachte.\nAnna sah Peter.");
		Util_impl u = new Util_impl(doc);
		doc.addFsToIndexes(doc.createAnnotation(u.getSentenceType(), 0, 10));
		doc.addFsToIndexes(doc.createAnnotation(u.getSentenceType(), 11, 26));
		// Word spans: "Er" 0..2, "lachte" 3..9, "Anna" 11..15, "sah" 16..19, "Peter" 20..25. A
		// head of "2" names the second word of the sentence, i.e. the verb, and "0" marks the
		// root.
		dep(doc, u, 0, 2, "SB", "2");
		dep(doc, u, 3, 9, "ROOT", "0");
		dep(doc, u, 11, 15, "SB", "2");
		dep(doc, u, 16, 19, "ROOT", "0");
		dep(doc, u, 20, 25, "OA", "2");
		f = new EditorViewFixture(doc, tmp.newFile("doc.xmi"));

		DependencyParseAnalyzer view = new DependencyParseAnalyzer();
		view.setBroker(f.broker);
		view.postConstruct(f.overlay, f.part);
		view.onFocus();
		// the caret in the second sentence shows it in the analyzer
		f.editor.getWidget().setCaretOffset(13);
		assertEquals("Anna sah Peter.", view.analyzerWidget.getCas().getDocumentText());

		// click "Peter", then the anchor of "Anna"
		Control text = view.analyzerWidget.getWidget();
		// getTextBounds takes an inclusive end, so 9..13 spans "Peter" in the analyzer text; the
		// click lands 2 pixels inside it.
		Rectangle peter = view.analyzerWidget.getWidget().getTextBounds(9, 13);
		click(text, new Point(peter.x + 2, peter.y + 2));
		// The anchor area is computed from Anna's bounds (0..3) with the same drawing strategy, so
		// the click at +4 falls inside the drawn anchor.
		Rectangle anna = new DependencyDrawingStrategy().calculateAnchorArea(view.analyzerWidget.getWidget().getTextBounds(0, 3));
		click(text, new Point(anna.x + 4, anna.y + 4));

		Util_impl e = new Util_impl(f.editor.getCas());
		// Ordered by begin, the three dependencies are Anna, sah and Peter, so index 2 is Peter
		// and index 0 is Anna.
		List<AnnotationFS> deps = e.getCovered(11, 26, e.getDependencyType());
		assertEquals(3, deps.size());
		AnnotationFS peterDep = deps.get(2);
		assertEquals("Peter", peterDep.getCoveredText());
		// Head number 1 is Anna, the first word of the sentence. The head word text, the head
		// annotation and the unchanged "OA" relation are checked next.
		assertEquals("1", peterDep.getFeatureValueAsString(e.getWordNumerFeature()));
		assertEquals("Anna", peterDep.getFeatureValueAsString(e.getHeadWordFeature()));
		assertEquals(deps.get(0), peterDep.getFeatureValue(e.getDependencyHeadAnnoFeature()));
		assertEquals("OA", peterDep.getFeatureValueAsString(e.depRelFeature()));
	}
}
