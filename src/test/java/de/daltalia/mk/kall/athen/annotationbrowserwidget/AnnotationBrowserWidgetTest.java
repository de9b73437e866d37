/*
 * Each test builds a fresh CAS with two entity annotations carrying a Category value and one
 * relation annotation spanning both, shows it in an editor widget next to a browser widget in one
 * shell, and points the browser at the editor. The tests type into the browser's search fields
 * through search and then check two things: which data objects the fully expanded tree holds,
 * gathered by shown and collect, and which annotations the editor reports as suppressed. The last
 * test drives the part that wraps the browser, using an event broker that records what is sent.
 * tearDown disposes the shell and with it both widgets.
 */
package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.daltalia.kalimachos.coref.paintingStrategies.ItalicDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.athen.textwidget.struct.TypeStyleDataStructure;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.EventHandler;

/**
 * The browser lists the editor's types and annotations; its text, feature and type fields narrow
 * the tree, and the text and feature fields hide the filtered annotations in the editor.
 */
public class AnnotationBrowserWidgetTest {

	private Shell shell;
	private AnnotationEditorWidget editor;
	private AnnotationBrowserWidget browser;
	/**
	 * Filled anew by setUp for each test; the tests compare tree data and suppression results
	 * against these instances.
	 */
	private AnnotationFS anna, bert, gives;

	@Before
	public void setUp() throws Exception {
		TypeSystemDescription tsd = UIMAFramework.getResourceSpecifierFactory().createTypeSystemDescription();
		tsd.addType("test.Entity", "", CAS.TYPE_NAME_ANNOTATION).addFeature("Category", "", CAS.TYPE_NAME_STRING);
		tsd.addType("test.Relation", "", CAS.TYPE_NAME_ANNOTATION);
		CAS cas = CasCreationUtils.createCas(tsd, null, null);
		cas.setDocumentText("Anna gave Bert a book.");
		Type entity = cas.getTypeSystem().getType("test.Entity");
		// Offsets in "Anna gave Bert a book.": 0–4 covers "Anna" and 10–14 covers "Bert", while
		// the relation at 0–14 covers "Anna gave Bert".
		anna = add(cas, entity, 0, 4, "PER");
		bert = add(cas, entity, 10, 14, "LOC");
		gives = add(cas, cas.getTypeSystem().getType("test.Relation"), 0, 14, null);

		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(800, 500);
		editor = new AnnotationEditorWidget(shell, SWT.NONE);
		// search finds the fields by their position among the browser's children.
		browser = new AnnotationBrowserWidget(shell, SWT.NONE);
		shell.open();
		// The editor gets its input before browser.setInput(editor), because the browser takes its
		// types and annotations from the editor.
		editor.setInput(new CASEditorInput(cas, null));
		browser.setInput(editor);
	}

	/**
	 * A null category skips setting the feature, which the relation type needs because it declares
	 * no Category feature.
	 */
	private static AnnotationFS add(CAS cas, Type type, int begin, int end, String category) {
		AnnotationFS a = cas.createAnnotation(type, begin, end);
		if (category != null) {
			a.setFeatureValueFromString(type.getFeatureByBaseName("Category"), category);
		}
		cas.addFsToIndexes(a);
		return a;
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/** the elements the tree shows, all levels expanded */
	private List<Object> shown() {
		// Expanding everything first makes the tree create items for nested levels; without it,
		// collect would see only the top-level items.
		browser.getViewer().expandAll();
		List<Object> shown = new ArrayList<>();
		collect(browser.getViewer().getTree().getItems(), shown);
		return shown;
	}

	/**
	 * Walks the items depth-first, adding each parent's data before its children's.
	 */
	private void collect(TreeItem[] items, List<Object> into) {
		for (TreeItem item : items) {
			into.add(item.getData());
			collect(item.getItems(), into);
		}
	}

	/**
	 * Field 0, 1 and 2 map to children 1, 3 and 5, because a label comes before each field.
	 */
	private void search(int field, String query) {
		// the fields follow their labels: text, features, type
		((Text) browser.getChildren()[2 * field + 1]).setText(query);
	}

	@Test
	public void listsTheTypesAnnotationsAndFeatureValues() {
		// a style without background colour, as the coref view gives direct speech
		StyleRange italic = new StyleRange();
		// The browser gets the same editor again so that it rebuilds with the style that was just
		// changed.
		editor.changeStyle(gives.getType(), new AnnoStyle(new ItalicDrawingStrategy(italic), italic));
		browser.setInput(editor);
		List<Object> shown = shown();
		assertTrue(shown.contains(anna) && shown.contains(bert) && shown.contains(gives));
		assertTrue(shown.stream().anyMatch(o -> o instanceof TypeStyleDataStructure
				&& ((TypeStyleDataStructure) o).getAnnotationType().getName().equals("test.Entity")));
		assertTrue(shown.stream().anyMatch(o -> o instanceof FeatureValueWrapper
				&& "LOC".equals(((FeatureValueWrapper) o).value)));
		// The top-level label is the type's short name with its annotation count in brackets, here
		// one relation.
		assertTrue(java.util.Arrays.stream(browser.getViewer().getTree().getItems())
				.anyMatch(i -> i.getText().equals("Relation [1]")));
	}

	@Test
	public void textFilterKeepsMatchingCoveredTextAndHidesTheRestInTheEditor() {
		// Among the entities only bert's covered text contains "Ber", so anna is suppressed.
		search(0, "Ber");
		// hidden in the editor also while the tree is collapsed
		assertFalse(editor.isSurpressed(bert));
		assertTrue(editor.isSurpressed(anna));
		// "Anna gave Bert" contains it
		assertFalse(editor.isSurpressed(gives));
		List<Object> shown = shown();
		assertTrue(shown.contains(bert));
		assertFalse(shown.contains(anna));

		// An empty query lifts the filter, so anna is visible in the editor and in the tree again.
		search(0, "");
		assertFalse(editor.isSurpressed(anna));
		assertTrue(shown().contains(anna));
	}

	@Test
	public void featureFilterKeepsAnnotationsWhoseFeatureMatches() {
		// The query has the form feature=regex: anna's Category "PER" matches "P.*", while bert's
		// "LOC" does not.
		search(1, "Category=P.*");
		assertFalse(editor.isSurpressed(anna));
		assertTrue(editor.isSurpressed(bert));
		// no such feature: hidden
		assertTrue(editor.isSurpressed(gives));
		List<Object> shown = shown();
		assertTrue(shown.contains(anna));
		assertFalse(shown.contains(bert));
	}

	@Test
	public void typeFilterKeepsOnlyMatchingTypes() {
		// "Relat" is part of test.Relation only, so the Entity type node and its annotations are
		// left out.
		search(2, "Relat");
		List<Object> shown = shown();
		assertTrue(shown.contains(gives));
		assertFalse(shown.contains(anna));
		assertEquals(0, shown.stream().filter(o -> o instanceof TypeStyleDataStructure
				&& ((TypeStyleDataStructure) o).getAnnotationType().getShortName().equals("Entity")).count());
	}

	@Test
	public void emptyTextFieldKeepsAnnotationsSpanningALineBreak() throws Exception {
		// A separate CAS replaces the editor's input; the annotation 0–22 covers the whole
		// 22-character text, including its line break ("Anna gave" is 9 characters, "\n" is 1,
		// "Bert a book." is 12).
		TypeSystemDescription tsd = UIMAFramework.getResourceSpecifierFactory().createTypeSystemDescription();
		tsd.addType("test.Sentence", "", CAS.TYPE_NAME_ANNOTATION);
		CAS cas = CasCreationUtils.createCas(tsd, null, null);
		cas.setDocumentText("Anna gave\nBert a book.");
		AnnotationFS sentence = add(cas, cas.getTypeSystem().getType("test.Sentence"), 0, 22, null);
		editor.setInput(new CASEditorInput(cas, null));
		browser.setInput(editor);
		assertFalse(editor.isSurpressed(sentence));
		assertTrue(shown().contains(sentence));
	}

	@Test
	public void unfinishedRegexInTheSearchFieldsThrowsNothing() {
		// Each query is an invalid regex because a parenthesis is left open; the test passes only
		// if typing it throws nothing and clearing the field restores the unfiltered state.
		search(0, "Ber(");
		search(0, "");
		search(1, "Category=P(");
		search(1, "");
		search(2, "Rel(");
		search(2, "");
		assertFalse(editor.isSurpressed(anna));
		assertTrue(shown().contains(anna));
	}

	@Test
	public void partAsksForTheActiveEditorAndFollowsIt() {
		List<Object> sent = new ArrayList<>();
		// Records the topic and data of each send; post goes through send, and the subscription
		// methods do nothing.
		IEventBroker broker = new IEventBroker() {
			public boolean send(String topic, Object data) {
				sent.add(topic);
				sent.add(data);
				return true;
			}

			public boolean post(String topic, Object data) {
				return send(topic, data);
			}

			public boolean subscribe(String topic, EventHandler eventHandler) {
				return true;
			}

			public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
				return true;
			}

			public boolean unsubscribe(EventHandler eventHandler) {
				return true;
			}
		};
		Composite parent = new Composite(shell, SWT.NONE);
		AnnotationBrowserPart part = new AnnotationBrowserPart();
		part.createControls(parent, broker);
		// Creating the controls sends exactly one event, REQUEST_ACTIVE_EDITOR, with the part
		// itself as its data.
		assertEquals(List.of("REQUEST_ACTIVE_EDITOR", part), sent);

		// The part's browser is the first child of the composite it was given.
		AnnotationBrowserWidget shownBrowser = (AnnotationBrowserWidget) parent.getChildren()[0];
		part.onEditorInputChanged(editor);
		assertSame(editor, shownBrowser.getViewer().getInput());
		// another document's editor closing leaves it, its own closing empties the browser
		part.onEditorClosed(new AnnotationEditorWidget(shell, SWT.NONE));
		assertSame(editor, shownBrowser.getViewer().getInput());
		part.onEditorClosed(editor);
		assertEquals(null, shownBrowser.getViewer().getInput());
	}
}
