/*
 * Builds a document with gold and system IEEntity annotations carrying a Category, then places
 * GoldstandardAnalyzer beside the editor of an EditorViewFixture. Buttons are found by their text,
 * and the modal dialogs they open are driven by runnables queued with asyncExec before the click.
 * Those runnables run once the dialog's own event loop dispatches. One test builds a mapping
 * through the wizard, one writes a mapping as XML and loads it back, and one runs the comparison
 * and checks the marks, the scores, the editor's colour and the result tree.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer;

import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.ESpanMatching;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.GoldMappingConfig;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.MappingConverter;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.XmlMappingConfig;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.athen.part.editor.subordinate.SyncEventBroker;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analyzer next to an editor part showing a document with gold and system entities:
 * Anna, Paris and Rome match, Bob has another category in the system, Carl is gold only.
 */
public class GoldstandardAnalyzerTest {

	/**
	 * entity places each annotation at the first occurrence of its word, so every entity word
	 * occurs once here.
	 */
	private static final String TEXT = "Anna met Bob in Paris, Carl stayed in Rome.";
	private static final String GOLD = "de.daltalia.mk.kallimachos.ie.IEEntityGold";
	private static final String SYSTEM = "de.daltalia.mk.kallimachos.ie.IEEntitySystem";
	/**
	 * A full feature name in type:feature form; the same feature is set on both gold and system
	 * annotations.
	 */
	private static final String CATEGORY = "de.daltalia.mk.kallimachos.ie.IEEntity:Category";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;
	private MPart editorTab;
	private Composite overlay;
	private CAS cas;
	private AnnotationEditorWidget editor;
	private GoldstandardAnalyzer view;

	@Before
	public void setUp() throws Exception {
		CAS doc = DeserializeXMIHandler.createCas();
		doc.setDocumentText(TEXT);
		entity(doc, GOLD, "Anna", "PER");
		entity(doc, GOLD, "Bob", "PER");
		entity(doc, GOLD, "Paris", "LOC");
		entity(doc, GOLD, "Carl", "PER");
		entity(doc, GOLD, "Rome", "LOC");
		entity(doc, SYSTEM, "Anna", "PER");
		entity(doc, SYSTEM, "Bob", "LOC");
		entity(doc, SYSTEM, "Paris", "LOC");
		entity(doc, SYSTEM, "Rome", "LOC");
		EditorViewFixture fx = new EditorViewFixture(doc, tmp.newFile("doc.xmi"));
		shell = fx.shell;
		editorTab = fx.editorTab;
		// editor and view side by side: the editor keeps its whole height for the text
		shell.setLayout(new FillLayout());
		// A fixed size gives the editor and the view real bounds for the text measurements and the
		// pixel probe.
		shell.setSize(1000, 500);
		overlay = fx.overlay;
		SyncEventBroker broker = fx.broker;
		editor = fx.editor;
		// Counts and type lookups below use the editor's CAS.
		cas = editor.getCas();
		MPart part = fx.part;
		view = new GoldstandardAnalyzer();
		view.setBroker(broker);
		view.postConstruct(overlay, part);
		view.onFocus();
		// Lays out again after the view adds its controls, so they get bounds.
		shell.layout(true, true);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Example: "Bob" is found at 9, since "Anna met " has 9 characters, giving the span 9..12.
	 */
	private static void entity(CAS doc, String type, String word, String category) {
		Type t = doc.getTypeSystem().getType(type);
		int begin = TEXT.indexOf(word);
		AnnotationFS a = doc.createAnnotation(t, begin, begin + word.length());
		a.setStringValue(doc.getTypeSystem().getFeatureByFullName(CATEGORY), category);
		doc.addFsToIndexes(a);
	}

	/**
	 * Pre-order list with each parent before its children, so a label is directly followed by the
	 * control created after it.
	 */
	private static List<Control> controls(Composite c) {
		List<Control> all = new ArrayList<>();
		for (Control child : c.getChildren()) {
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}

	/**
	 * '&' is stripped so a mnemonic label such as "&OK" matches "OK". The first match in pre-order
	 * is pressed, and a missing button fails the test.
	 */
	private static void click(Composite in, String text) {
		for (Control c : controls(in))
			if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(text)) {
				c.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Disposed shells are skipped, so a dialog closed earlier is not found.
	 */
	private static Shell shell(String title) {
		for (Shell s : Display.getDefault().getShells())
			if (!s.isDisposed() && title.equals(s.getText()))
				return s;
		throw new AssertionError("no shell " + title);
	}

	/** in the type dialog opened by the next click: pick the type, OK */
	private static void chooseTypeLater(String shortName) {
		// Queued with asyncExec, this must be called before the click that opens the dialog; it
		// runs inside that dialog's loop. Every row whose text starts with the short name plus a
		// space is selected, so "IEEntityGold" does not match "IEEntityGoldX".
		Display.getDefault().asyncExec(() -> {
			Shell dialog = shell("Annotation Types");
			Table table = (Table) controls(dialog).stream().filter(c -> c instanceof Table).findFirst().get();
			for (TableItem item : table.getItems())
				if (item.getText().startsWith(shortName + " ")) {
					table.setSelection(item);
					Event e = new Event();
					e.item = item;
					table.notifyListeners(SWT.Selection, e);
				}
			click(dialog, "OK");
		});
	}

	/**
	 * Texts in pre-order, so a value label follows its caption and tests read it at
	 * indexOf(caption) + 1.
	 */
	private List<String> labels() {
		List<String> texts = new ArrayList<>();
		for (Control c : controls(overlay))
			if (c instanceof Label)
				texts.add(((Label) c).getText());
		return texts;
	}

	private int count(String type) {
		return cas.getAnnotationIndex(cas.getTypeSystem().getType(type)).size();
	}

	private static void save(GoldMappingConfig config, File file) throws Exception {
		// as GoldstandardAnalyzer.saveLastConfiguration does after its file dialog
		XmlMappingConfig cfgXml = MappingConverter.convertToXml(config);
		Marshaller marshaller = JAXBContext.newInstance(XmlMappingConfig.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(cfgXml, file);
	}

	@Test
	public void wizardMapsGoldAndSystemTypeAndTheirFeatures() {
		// Queued before the "Create Mapping" click, which opens the wizard and blocks. The nested
		// chooseTypeLater calls are likewise queued before each "Choose..." click.
		Display.getDefault().asyncExec(() -> {
			Shell wizard = shell("Mapping Wizard");
			List<Button> choose = new ArrayList<>();
			for (Control c : controls(wizard))
				if (c instanceof Button && ((Button) c).getText().equals("Choose..."))
					choose.add((Button) c);
			chooseTypeLater("IEEntityGold");
			choose.get(0).notifyListeners(SWT.Selection, new Event());
			chooseTypeLater("IEEntitySystem");
			choose.get(1).notifyListeners(SWT.Selection, new Event());
			click(wizard, "Next >");
			// feature page: Category -> Category
			List<Control> all = controls(wizard);
			// On the feature page the Combo directly after the "Category" label is set to the
			// system feature "Category"; the Selection event passes the choice on.
			for (int i = 0; i < all.size(); i++)
				if (all.get(i) instanceof Label && ((Label) all.get(i)).getText().equals("Category")
						&& all.get(i + 1) instanceof Combo) {
					Combo combo = (Combo) all.get(i + 1);
					combo.select(Arrays.asList(combo.getItems()).indexOf("Category"));
					combo.notifyListeners(SWT.Selection, new Event());
				}
			click(wizard, "Next >");
			click(wizard, "Finish");
		});
		click(overlay, "Create Mapping");

		// One mapping from the wizard, with STRICT span matching, which the wizard pages above
		// never set.
		assertEquals(1, view.mappings.size());
		GoldMappingConfig config = view.mappings.get(0);
		assertEquals(GOLD, config.getGoldType().getName());
		assertEquals(SYSTEM, config.getSystemType().getName());
		Feature category = cas.getTypeSystem().getFeatureByFullName(CATEGORY);
		// Compared as a set, so the order of pairs does not matter.
		assertEquals(Collections.singleton(new Pair<>(category, category)), new HashSet<>(config.getFeatureMapping()));
		assertEquals(ESpanMatching.STRICT, config.getSpanMatchingMode());
		List<String> labels = labels();
		assertEquals("IEEntityGold", labels.get(labels.indexOf("Gold Annotation Type:") + 1));
		assertEquals("IEEntitySystem", labels.get(labels.indexOf("System Annotation Type:") + 1));
	}

	@Test
	public void mappingIsSavedAsXmlAndLoadedBack() throws Exception {
		Type gold = cas.getTypeSystem().getType(GOLD);
		Type system = cas.getTypeSystem().getType(SYSTEM);
		Type ne = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.NamedEntity");
		Feature category = cas.getTypeSystem().getFeatureByFullName(CATEGORY);
		Feature name = ne.getFeatureByBaseName("Name");
		// A type mapping and two feature pairs, with IGNORE_WHITESPACE, so a non-default mode has
		// to survive the round trip.
		GoldMappingConfig config = new GoldMappingConfig(gold, system,
				new HashSet<>(Arrays.asList(new Pair<>(ne, ne))),
				new HashSet<>(Arrays.asList(new Pair<>(category, category), new Pair<>(name, name))));
		config.setSpanMatchingMode(ESpanMatching.IGNORE_WHITESPACE);
		File file = tmp.newFile("mapping.xml");
		save(config, file);

		view.loadMappings(new String[] { file.getAbsolutePath() });

		GoldMappingConfig loaded = view.mappings.get(0);
		assertEquals(gold, loaded.getGoldType());
		assertEquals(system, loaded.getSystemType());
		// Both mappings are compared as sets, since the loaded lists may come back in another
		// order.
		assertEquals(config.getTypeMapping(), new HashSet<>(loaded.getTypeMapping()));
		assertEquals(config.getFeatureMapping(), new HashSet<>(loaded.getFeatureMapping()));
		assertEquals(ESpanMatching.IGNORE_WHITESPACE, loaded.getSpanMatchingMode());
	}

	@Test
	public void compareMarksAndScoresTheTuples() throws Exception {
		Feature category = cas.getTypeSystem().getFeatureByFullName(CATEGORY);
		// No type mapping, only Category to Category, so a system entity with another category
		// does not match.
		GoldMappingConfig config = new GoldMappingConfig(cas.getTypeSystem().getType(GOLD),
				cas.getTypeSystem().getType(SYSTEM), new HashSet<>(),
				new HashSet<>(Arrays.asList(new Pair<>(category, category))));
		File file = tmp.newFile("mapping.xml");
		save(config, file);
		view.loadMappings(new String[] { file.getAbsolutePath() });

		click(overlay, "Compare");
		// the marks make the document dirty, so Save writes them
		assertTrue(editorTab.isDirty());
		// the page is rebuilt (as when the view is brought to the top again), the run repeated:
		// the marks of the first run are replaced
		view.onEditorInputChanged(editor);
		view.loadMappings(new String[] { file.getAbsolutePath() });
		click(overlay, "Compare");

		// TP Anna, Paris, Rome; FN gold Bob, Carl; FP system Bob (other category)
		assertEquals(3, count("de.daltalia.kalimachos.coref.type.TP"));
		assertEquals(2, count("de.daltalia.kalimachos.coref.type.FN"));
		assertEquals(1, count("de.daltalia.kalimachos.coref.type.FP"));
		// the editor draws the TP of Anna green
		Type tp = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.TP");
		AnnotationFS annaTp = cas.getAnnotationIndex(tp).iterator().next();
		// The end is inclusive, hence the -1: Anna's TP spans 0..3.
		Rectangle bounds = editor.getWidget().getTextBounds(annaTp.getBegin(), annaTp.getEnd() - 1);
		// The TP annotation is drawn with its style's strategy into an off-screen image the size
		// of the editor, and the pixel at the centre of Anna's bounds is read.
		Image image = new Image(shell.getDisplay(), editor.getWidget().getSize().x, editor.getWidget().getSize().y);
		GC gc = new GC(image);
		editor.getDSFromType(tp).getStyle().getDrawingStrategy().drawAnnotation(annaTp, editor.getWidget(), gc);
		gc.dispose();
		ImageData data = image.getImageData();
		// The palette turns the raw pixel value into an RGB.
		assertEquals(new RGB(154, 205, 50), data.palette.getRGB(data.getPixel(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2)));
		image.dispose();
		List<String> labels = labels();
		// The expected values are formatted with the same pattern and locale as the labels, so the
		// decimal separator matches.
		DecimalFormat df = new DecimalFormat("#.###");
		assertEquals("3.0", labels.get(labels.indexOf("TP:") + 1));
		assertEquals("1.0", labels.get(labels.indexOf("FP:") + 1));
		assertEquals("2.0", labels.get(labels.indexOf("FN:") + 1));
		// Precision is TP/(TP+FP) = 3/4 = 0.75 and recall is TP/(TP+FN) = 3/5 = 0.6. F1 is
		// 2PR/(P+R) = 0.9/1.35, about 0.667.
		assertEquals(df.format(0.75), labels.get(labels.indexOf("Precision:") + 1));
		assertEquals(df.format(0.6), labels.get(labels.indexOf("Recall:") + 1));
		assertEquals(df.format(2 * 0.75 * 0.6 / 1.35), labels.get(labels.indexOf("F1:") + 1));

		// one row per tuple, gold column first; a row opens to its features
		Tree tree = (Tree) controls(overlay).stream().filter(c -> c instanceof Tree).findFirst().get();
		// Three matched tuples, gold-only Bob and Carl, and system-only Bob make six rows. The
		// last row has an empty gold column.
		assertEquals(6, tree.getItemCount());
		TreeItem bobSystem = tree.getItem(5);
		assertEquals("", bobSystem.getText(0));
		assertEquals("Bob", bobSystem.getText(1));
		TreeItem anna = tree.getItem(0);
		Event expand = new Event();
		expand.item = anna;
		// The Expand event names its row in item, so the listener knows which tuple to fill. Each
		// feature row is read as "gold | system".
		tree.notifyListeners(SWT.Expand, expand);
		List<String> features = new ArrayList<>();
		for (TreeItem f : anna.getItems())
			features.add(f.getText(0) + " | " + f.getText(1));
		assertEquals(true, features.contains("Category: PER | Category: PER"));
	}
}
