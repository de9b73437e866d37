/*
 * Drives GeneralAnnotationView through its SWT controls the way a user would. setUp builds a
 * one-sentence document with a NamedEntity and a Chapter and opens it in an editor through
 * EditorViewFixture. It also answers the view's part lookup with a proxy and focuses the view. The
 * tests then choose a type by name, move the caret or selection in the editor widget and press the
 * view's buttons. They check the CAS, the EDITOR_ANNOTATION_CHANGED events and the editor tab's
 * dirty flag. Controls are found by walking the overlay's widget tree, so the helpers depend on
 * each feature row being laid out as label, field, Set button.
 */
package de.daltalia.mkrug.kallimachos.annotation.editor.ui;

import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.athen.part.editor.subordinate.SyncEventBroker;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneralAnnotationViewTest {

	private static final String NE = "de.daltalia.kalimachos.coref.type.NamedEntity";
	private static final String CHAPTER = "de.daltalia.kalimachos.coref.type.Chapter";
	private Shell shell;
	private MPart editorTab;
	private CAS cas;
	private Type neType;
	private AnnotationEditorWidget editor;
	private Composite overlay;
	/**
	 * Holds the data of each EDITOR_ANNOTATION_CHANGED event, collected by the subscription in
	 * setUp.
	 */
	private List<Object> changed = new ArrayList<>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// a document with one named entity in a chapter, as XMI
		CAS doc = DeserializeXMIHandler.createCas();
		// Anna spans 0–4, Peter 9–14, and the chapter covers all 15 characters.
		doc.setDocumentText("Anna sah Peter.");
		Type ne = doc.getTypeSystem().getType(NE);
		AnnotationFS anna = doc.createAnnotation(ne, 0, 4);
		anna.setStringValue(ne.getFeatureByBaseName("Name"), "Anna");
		doc.addFsToIndexes(anna);
		doc.addFsToIndexes(doc.createAnnotation(doc.getTypeSystem().getType(CHAPTER), 0, 15));
		EditorViewFixture fx = new EditorViewFixture(doc, tmp.newFile("doc.xmi"));
		shell = fx.shell;
		editorTab = fx.editorTab;
		overlay = fx.overlay;
		SyncEventBroker broker = fx.broker;
		// The event count is checked right after a click, which relies on this broker delivering
		// events before the click returns.
		broker.subscribe("EDITOR_ANNOTATION_CHANGED", e -> changed.add(e.getProperty(IEventBroker.DATA)));
		editor = fx.editor;
		// The assertions read the editor's CAS, the one the view changes, rather than doc.
		cas = editor.getCas();
		neType = cas.getTypeSystem().getType(NE);
		MPart part = fx.part;
		part.setElementId(GeneralAnnotationView.viewId);
		// A dynamic proxy implements EPartService. findPart called with the part's element id, set
		// just above to the view id, returns the fixture's part, and every other call returns
		// null.
		GeneralAnnotationView.partService = (EPartService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EPartService.class },
				(p, m, a) -> m.getName().equals("findPart") && part.getElementId().equals(a[0]) ? part : null);

		// the view gets the focus and asks for the active editor
		GeneralAnnotationView view = new GeneralAnnotationView();
		view.setBroker(broker);
		view.postConstruct(overlay);
		view.onFocus();
	}

	@After
	public void tearDown() {
		// Disposing the shell releases the widgets created for this test.
		shell.dispose();
	}

	/**
	 * Walks the tree depth-first, each parent before its children, in SWT's child order.
	 * featureField and set rely on this order to find a row's field and Set button right after its
	 * label.
	 */
	private List<Control> controls(Composite c) {
		List<Control> all = new ArrayList<>();
		for (Control child : c.getChildren()) {
			if (child.isDisposed())
				continue;
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}

	private Button button(String text) {
		for (Control c : controls(overlay))
			if (c instanceof Button && ((Button) c).getText().trim().equals(text))
				return (Button) c;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Sends a bare Selection event straight to the button's listeners, which is what a click
	 * triggers.
	 */
	private void click(Button b) {
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** the value field of a feature row (label, field, Set button) */
	private Text featureField(String feature) {
		List<Control> all = controls(overlay);
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof Label && ((Label) all.get(i)).getText().startsWith(feature + " as "))
				return (Text) all.get(i + 1);
		throw new AssertionError("no feature " + feature);
	}

	private void set(String feature, String value) {
		Text field = featureField(feature);
		field.setText(value);
		List<Control> all = controls(overlay);
		// The Set button is the control right after the field.
		click((Button) all.get(all.indexOf(field) + 1));
	}

	private List<AnnotationFS> annotations(Type type) {
		List<AnnotationFS> l = new ArrayList<>();
		for (AnnotationFS a : cas.getAnnotationIndex(type))
			l.add(a);
		return l;
	}

	private void chooseType(String shortName) {
		// The first Text in the overlay is taken as the type-name field.
		for (Control c : controls(overlay))
			if (c instanceof Text) {
				((Text) c).setText(shortName);
				break;
			}
		click(button("Select"));
	}

	@Test
	public void showsAddsRemovesAndSetsAnnotationsOfTheChosenType() {
		chooseType("NamedEntity");

		// the annotation under the caret with its features
		editor.getWidget().setCaretOffset(2);
		assertEquals("Anna", featureField("Name").getText());
		set("Name", "Anna Maria");
		assertEquals("Anna Maria", annotations(neType).get(0).getStringValue(neType.getFeatureByBaseName("Name")));
		// Setting one feature posts exactly one change event.
		assertEquals(1, changed.size());

		// nothing selected adds nothing; then add one from the text selection
		click(button("Add Annotation"));
		assertEquals(1, annotations(neType).size());
		// The selection 9–14 is Peter, and the new annotation sorts after Anna by begin offset.
		editor.getWidget().setSelection(new Point(9, 14));
		click(button("Add Annotation"));
		assertEquals(2, annotations(neType).size());
		assertEquals("Peter", annotations(neType).get(1).getCoveredText());

		// remove the one under the caret
		editor.getWidget().setCaretOffset(10);
		// Caret 10 is inside Peter, whose Name was never set, so the field shows the text null.
		assertEquals("null", featureField("Name").getText());
		click(button("Remove Annotation"));
		assertEquals(1, annotations(neType).size());
		assertEquals("Anna", annotations(neType).get(0).getCoveredText());

		// a Boolean feature shows and keeps its value
		chooseType("Chapter");
		// Caret 5 is inside the chapter, which covers the whole text. The Boolean field shows
		// false, and the text true is stored as a boolean value.
		editor.getWidget().setCaretOffset(5);
		assertEquals("false", featureField("IsFootNote").getText());
		set("IsFootNote", "true");
		Type chapter = cas.getTypeSystem().getType(CHAPTER);
		assertTrue(annotations(chapter).get(0).getBooleanValue(chapter.getFeatureByBaseName("IsFootNote")));
	}

	@Test
	public void enterInAFeatureFieldSetsTheValueAndMarksTheDocumentDirty() {
		chooseType("NamedEntity");
		editor.getWidget().setCaretOffset(2);
		Text field = featureField("Name");
		field.setText("Anna Maria");
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		// A KeyUp carrying the carriage-return key code applies the field's value without the Set
		// button.
		field.notifyListeners(SWT.KeyUp, enter);
		assertEquals("Anna Maria", annotations(neType).get(0).getStringValue(neType.getFeatureByBaseName("Name")));
		assertTrue(editorTab.isDirty());
	}
}
