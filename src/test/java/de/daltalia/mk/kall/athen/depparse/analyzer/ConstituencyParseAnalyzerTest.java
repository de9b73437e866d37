/*
 * Builds a two-sentence document, shows ConstituencyParseAnalyzer beside an EditorViewFixture, and
 * moves the caret into the second sentence so the analyzer holds only that sentence. Key events
 * then create a unit over a selection, try the same keys with nothing selected, and remove a unit.
 * The GrammaticUnit annotations written back to the editor's CAS are checked after creation and
 * after removal.
 */
package de.daltalia.mk.kall.athen.depparse.analyzer;

import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConstituencyParseAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Assigned in the test body and disposed in tearDown.
	 */
	private EditorViewFixture f;

	@After
	public void tearDown() {
		f.shell.dispose();
	}

	@Test
	public void unitsCreatedFromTheSelectionAndRemovedAreWrittenToTheDocument() throws Exception {
		// once a JCas is made (as CASImageUtil does), the CASes of the type system give FSArray values
		Util_impl.createCas().getJCas();
		CAS doc = DeserializeXMIHandler.createCas();
		// "Er lachte." covers 0..10, the newline sits at 10, and "Anna sah Peter." covers 11..26;
		// the two sentence annotations below match these spans.
		doc.setDocumentText("Er lachte.\nAnna sah Peter.");
		Util_impl u = new Util_impl(doc);
		doc.addFsToIndexes(doc.createAnnotation(u.getSentenceType(), 0, 10));
		doc.addFsToIndexes(doc.createAnnotation(u.getSentenceType(), 11, 26));
		f = new EditorViewFixture(doc, tmp.newFile("doc.xmi"));

		ConstituencyParseAnalyzer view = new ConstituencyParseAnalyzer();
		view.setBroker(f.broker);
		view.postConstruct(f.overlay, f.part);
		view.onFocus();
		// Offset 13 lies in 11..26, so the analyzer switches to the second sentence.
		f.editor.getWidget().setCaretOffset(13);
		assertEquals("Anna sah Peter.", view.analyzerWidget.getCas().getDocumentText());

		Control text = view.analyzerWidget.getWidget();
		// with nothing selected Alt+Enter and Ctrl+y create nothing
		EditorViewFixture.key(text, SWT.ALT, SWT.CR, '\r');
		// The character carries the control code that Ctrl+y produces, 25, which is 'y' minus 96.
		EditorViewFixture.key(text, SWT.CTRL, 'y', (char) 25);
		// Alt+Enter over "Peter", Ctrl+y (NP) over "Anna sah Peter"
		view.analyzerWidget.getWidget().setSelection(new Point(9, 14));
		EditorViewFixture.key(text, SWT.ALT, SWT.CR, '\r');
		view.analyzerWidget.getWidget().setSelection(new Point(0, 14));
		EditorViewFixture.key(text, SWT.CTRL, 'y', (char) 25);

		CAS cas = f.editor.getCas();
		Type gu = cas.getTypeSystem().getType("de.daltalia.kallimachos.coref.type.GrammaticUnit");
		Feature phrase = gu.getFeatureByBaseName("Phrasetype");
		Feature layer = gu.getFeatureByBaseName("Layer");
		Feature father = gu.getFeatureByBaseName("Parsefather");
		// In document offsets the units lie at 11..25 and 20..25, i.e. 11 plus the analyzer
		// offsets; both fall inside the second sentence's span.
		List<AnnotationFS> units = new Util_impl(cas).getCovered(11, 26, gu);
		assertEquals(2, units.size());
		// Ordered by begin, the NP comes first. It is on layer 2 because it contains "Peter" on
		// layer 1, and it is Peter's Parsefather.
		assertEquals("Anna sah Peter", units.get(0).getCoveredText());
		assertEquals("NP", units.get(0).getFeatureValueAsString(phrase));
		assertEquals("2", units.get(0).getFeatureValueAsString(layer));
		assertEquals("Peter", units.get(1).getCoveredText());
		assertEquals("1", units.get(1).getFeatureValueAsString(layer));
		assertEquals(units.get(0), units.get(1).getFeatureValue(father));

		// d selects the first unit, d again the next one, Del removes it
		EditorViewFixture.key(text, 0, 'd', 'd');
		EditorViewFixture.key(text, 0, 'd', 'd');
		EditorViewFixture.key(text, 0, SWT.DEL, (char) 127);
		units = new Util_impl(cas).getCovered(11, 26, gu);
		assertEquals(1, units.size());
		assertEquals("Anna sah Peter", units.get(0).getCoveredText());
		assertEquals("1", units.get(0).getFeatureValueAsString(layer));
	}
}
