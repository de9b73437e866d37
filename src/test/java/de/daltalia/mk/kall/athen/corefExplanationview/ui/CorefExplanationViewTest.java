/*
 * Drives the coreference explanation view together with an annotation editor in one shell. setUp
 * resets the view's preference keys, builds a three-sentence document with four debug mentions
 * (two resolved correctly, two not), named-entity annotations and a direct-speech annotation,
 * writes it to XMI, couples the view to a part stack with a fake part service, and opens the file
 * through an editor part; the view then asks for its settings, which takeBuiltInSettings answers
 * from the event queue. The tests locate controls by type and index or by label through controls,
 * control and click, and read results from the editor's CAS, the view's tables and the AWT chart
 * windows. tearDown disposes every AWT frame and every SWT shell, including dialogs the tests left
 * open.
 */
package de.daltalia.mk.kall.athen.corefExplanationview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.athen.appDelegation.ui.ApplicationManager;
import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.AnnotationEditorPart;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.athen.part.editor.subordinate.SyncEventBroker;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorefExplanationViewTest {

	private static final String DEBUG = "de.daltalia.mk.kallimachos.CoreferenceDebugtype";
	private static final String NE = "de.daltalia.kalimachos.coref.type.NamedEntity";
	/**
	 * annotate locates covered strings by their first occurrence in this text, so each one must
	 * occur in it and the earliest position is used.
	 */
	private static final String TEXT = "\"Komm her\", sagte Hans zu Anna. Er lachte. Sie ging.";

	private Shell shell;
	private Composite overlay;
	private AnnotationEditorWidget editor;
	private Type debug;
	private CorefExplanationView view;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Features are alternating name/value pairs set from strings; a covered string missing from
	 * TEXT gives begin -1.
	 */
	private AnnotationFS annotate(CAS doc, String type, String covered, String... features) {
		Type t = doc.getTypeSystem().getType(type);
		int begin = TEXT.indexOf(covered);
		AnnotationFS a = doc.createAnnotation(t, begin, begin + covered.length());
		for (int i = 0; i < features.length; i += 2)
			a.setFeatureValueFromString(t.getFeatureByBaseName(features[i]), features[i + 1]);
		doc.addFsToIndexes(a);
		return a;
	}

	/**
	 * Each mention gets a debug annotation and a named-entity annotation with the same ID; IDs are
	 * shared by a name and a later pronoun ("Er" uses 1, "Sie" uses 2).
	 */
	private void mention(CAS doc, String covered, String id, String gender, String correct) {
		annotate(doc, DEBUG, covered, "ID", id, "Gender", gender, "Numerus", "singular", "Person", "3", "IsNE",
				"true", "IsResolvedCorrectly", correct);
		annotate(doc, NE, covered, "ID", id);
	}

	/**
	 * Returns the first named-entity annotation with exactly this covered text and fails the test
	 * if there is none.
	 */
	private AnnotationFS neAnno(CAS doc, String covered) {
		for (AnnotationFS a : doc.getAnnotationIndex(doc.getTypeSystem().getType(NE)))
			if (a.getCoveredText().equals(covered))
				return a;
		throw new AssertionError(covered);
	}

	/**
	 * If no shell has the settings title yet, this posts itself to the event queue again, so it
	 * keeps polling until the dialog appears; it presses "Use Built-In Configuration" and then OK,
	 * and handles only one dialog.
	 */
	private void takeBuiltInSettings() {
		for (Shell settings : Display.getDefault().getShells())
			if (settings.getText().equals("Specify Coreference Explanation Settings")) {
				for (Control c : controls(settings))
					if (c instanceof Button && ((Button) c).getText().equals("Use Built-In Configuration"))
						c.notifyListeners(SWT.Selection, new Event());
				for (Control c : controls(settings))
					if (c instanceof Button && ((Button) c).getText().equals("OK"))
						c.notifyListeners(SWT.Selection, new Event());
				return;
			}
		Display.getDefault().asyncExec(this::takeBuiltInSettings);
	}

	@Before
	public void setUp() throws Exception {
		// nothing set yet for the view, nor for the coreference view, whose settings the entity
		// overview reads (a fresh install)
		for (String key : new String[] { "Enter CorefDebugType", "Enter Debug-ID", "Enter IsNEFeature",
				"DebugGender Feature", "DebugNumerus Feature", "Debug PersonFeature", "Enter ResolvedToFeature",
				"Enter IsResolvedCorrectly", "Enter Subject Feature", "Enter Conversation Type", "Enter Agent Feature",
				"Enter Recipient Feature", "COREFERENCE_ERROR_CATEGORIES" })
			ApplicationUtil.saveToPreferences(key, "null");
		// These two keys are removed rather than set to "null", so they are absent from that
		// preferences node as on a fresh install.
		Preferences.userRoot().node("de/daltalia/athen").remove("Enter Named-Entity-Type");
		Preferences.userRoot().node("de/daltalia/athen").remove("Enter Named-Entity ID Feature");

		// direct speech of Hans to Anna, two correctly and two wrongly resolved mentions, three sentences
		CAS doc = DeserializeXMIHandler.createCas();
		doc.setDocumentText(TEXT);
		mention(doc, "Hans", "1", "male", "true");
		mention(doc, "Anna", "2", "female", "true");
		mention(doc, "Er", "1", "male", "false");
		mention(doc, "Sie", "2", "female", "false");
		AnnotationFS speech = annotate(doc, "de.daltalia.kalimachos.coref.type.DirectSpeech", "\"Komm her\"");
		Type ds = speech.getType();
		// Speaker and SpokenTo point at named-entity annotations; the interaction dialog counts
		// pairs of these.
		speech.setFeatureValue(ds.getFeatureByBaseName("Speaker"), neAnno(doc, "Hans"));
		speech.setFeatureValue(ds.getFeatureByBaseName("SpokenTo"), neAnno(doc, "Anna"));
		for (String sentence : new String[] { "\"Komm her\", sagte Hans zu Anna.", "Er lachte.", "Sie ging." })
			annotate(doc, "de.daltalia.kalimachos.coref.type.Sentence", sentence);
		// The document goes through a file because the editor part opens documents from files.
		File xmi = tmp.newFile("doc.xmi");
		try (OutputStream out = new FileOutputStream(xmi)) {
			XmiCasSerializer.serialize(doc, out);
		}

		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 500);
		Composite editorParent = new Composite(shell, SWT.NONE);
		overlay = new Composite(shell, SWT.NONE);
		shell.open();

		SyncEventBroker broker = new SyncEventBroker();
		// The manager is set statically before any part is created, so the view and the editor
		// part share this synchronous broker.
		MasterPart.setManager(new ApplicationManager(broker));

		// the view is on top of its stack and coupled to the perspective
		MPartStack stack = MBasicFactory.INSTANCE.createPartStack();
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setElementId("de.daltalia.mkrug.kallimachos.annotation.editor.part.corefexplain");
		stack.getChildren().add(part);
		stack.setSelectedElement(part);
		view = new CorefExplanationView();
		// The proxy answers only findPart with the view's element id, returning the part on top of
		// the stack; every other call returns null.
		view.partService = (EPartService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EPartService.class },
				(p, m, a) -> m.getName().equals("findPart") && part.getElementId().equals(a[0]) ? part : null);
		view.broker = broker;
		// The view builds its controls inside overlay, whose children a later test counts.
		view.postConstruct(overlay);
		view.coupleToPerspective();

		// the editor part opens the document and tells the view, which asks for its settings: the
		// user takes the built-in ones
		Display.getDefault().asyncExec(this::takeBuiltInSettings);
		AnnotationEditorPart editorPart = new AnnotationEditorPart();
		editorPart.createComposite(editorParent, broker, MBasicFactory.INSTANCE.createPart());
		editorPart.open(xmi);
		// The editor holds the CAS read back from the file, not doc, so debug and debugAnno refer
		// to that CAS.
		editor = editorPart.getEditor();
		debug = editor.getCas().getTypeSystem().getType(DEBUG);
		shell.layout(true, true);
	}

	@After
	public void tearDown() {
		// Statistic windows are AWT frames and dialogs are SWT shells, so both kinds are disposed
		// to keep tests independent.
		for (Frame f : Frame.getFrames())
			f.dispose();
		for (Shell s : Display.getDefault().getShells())
			s.dispose();
	}

	private List<Control> controls(Composite c) {
		List<Control> all = new ArrayList<>();
		for (Control child : c.getChildren()) {
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}

	/**
	 * Returns the control of the given type at this position in depth-first order; too high an
	 * index throws IndexOutOfBoundsException.
	 */
	private <T extends Control> T control(Composite parent, Class<T> type, int index) {
		List<T> found = new ArrayList<>();
		for (Control c : controls(parent))
			if (type.isInstance(c))
				found.add(type.cast(c));
		return found.get(index);
	}

	/**
	 * The first button in the view whose trimmed label matches gets a selection event; no match
	 * fails the test.
	 */
	private void click(String text) {
		for (Control c : controls(overlay))
			if (c instanceof Button && ((Button) c).getText().trim().equals(text)) {
				c.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + text);
	}

	private AnnotationFS debugAnno(String covered) {
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(debug))
			if (a.getCoveredText().equals(covered))
				return a;
		throw new AssertionError(covered);
	}

	/**
	 * Finds a visible statistics frame by title and assumes its content pane is a ChartPanel whose
	 * chart has a category plot.
	 */
	private CategoryDataset statistics(String title) {
		for (Frame f : Frame.getFrames())
			if (f instanceof CorefErrorStatistics && f.isVisible() && f.getTitle().equals(title))
				return ((ChartPanel) ((CorefErrorStatistics) f).getContentPane()).getChart().getCategoryPlot()
						.getDataset();
		throw new AssertionError("no window " + title);
	}

	@Test
	public void listsDebugAnnotationsAndWritesTheChosenErrorCategory() {
		assertEquals(4, control(overlay, Table.class, 0).getItemCount());
		// Two of the four mentions are marked as correctly resolved, so the accuracy is 2 / 4 =
		// 50.0%.
		assertEquals("Link Accuracy: 50.0%", control(overlay, Text.class, 0).getText());

		// with "Er" selected, choosing a category writes it there and selects the next error, "Sie"
		editor.setSelection(debugAnno("Er"));
		Combo combo = control(overlay, Combo.class, 0);
		// The category is chosen by its item text rather than a fixed index.
		combo.select(Arrays.asList(combo.getItems()).indexOf("falsches Geschlecht"));
		combo.notifyListeners(SWT.Selection, new Event());

		assertEquals("falsches Geschlecht",
				debugAnno("Er").getFeatureValueAsString(debug.getFeatureByBaseName("ErrorCategory")));
		assertEquals(Arrays.asList(debugAnno("Sie")), editor.getSelectionOfVisibleAnnotations());
		// The caret moves to where "Sie" begins, which shows the next error was also brought into
		// view.
		assertEquals(TEXT.indexOf("Sie"), editor.getWidget().getCaretOffset());
	}

	@Test
	public void statisticsWindowsCountErrorsPerWordAndPerCategory() {
		// Both errors get the same category, so the per-category chart has a single column with a
		// count of 2, while the per-word chart has one column per word, each with 1.
		debugAnno("Er").setFeatureValueFromString(debug.getFeatureByBaseName("ErrorCategory"), "Sonstiges");
		debugAnno("Sie").setFeatureValueFromString(debug.getFeatureByBaseName("ErrorCategory"), "Sonstiges");
		click("Error Statistic in words");
		click("Error Statistics per Category");

		CategoryDataset perWord = statistics("Error Statistik pro Wort");
		assertEquals(new HashSet<>(Arrays.asList("Er", "Sie")), new HashSet<>(perWord.getColumnKeys()));
		assertEquals(1, perWord.getValue("Errors", "Er").intValue());
		CategoryDataset perCategory = statistics("Error Statistik pro Kategorie");
		assertEquals(Arrays.asList("Sonstiges"), perCategory.getColumnKeys());
		assertEquals(2, perCategory.getValue("Errors", "Sonstiges").intValue());

		// closing a window disposes only that window
		for (Frame f : Frame.getFrames())
			if (f instanceof CorefErrorStatistics && f.isVisible())
				f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		for (Frame f : Frame.getFrames())
			assertFalse(f.isDisplayable());
	}

	@Test
	public void entityOverviewListsEntitiesAndSentencesAndExportsThemAsTSV() throws Exception {
		// Rows list the entities first and then the sentences, with an X in each entity's column
		// where it appears; "Er lachte." counts for the first entity through the shared ID.
		click("Open Entity Appearance Overview");
		Shell dialog = null;
		for (Shell s : Display.getDefault().getShells())
			if (s.getText().equals("Meta-analysis of the underlying document"))
				dialog = s;
		Table table = control(dialog, Table.class, 0);
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < table.getItemCount(); i++)
			rows.add(Arrays.asList(table.getItem(i).getText(0), table.getItem(i).getText(1),
					table.getItem(i).getText(2)));
		assertEquals(Arrays.asList(Arrays.asList("Hans", "X", ""), Arrays.asList("Anna", "", "X"),
				Arrays.asList("\"Komm her\", sagte Hans zu Anna.", "X", "X"), Arrays.asList("Er lachte.", "X", ""),
				Arrays.asList("Sie ging.", "", "X")), rows);

		// Export as TSV, typing the file name into the file dialog
		File tsv = new File(tmp.getRoot(), "overview.tsv");
		// The keystrokes come from another thread, because the UI thread stays inside the Export
		// handler until the file dialog closes.
		Robot robot = new Robot();
		new Thread(() -> type(robot, tsv.getAbsolutePath())).start();
		dialog.forceActive();
		// The event loop runs until the dialog is the active shell, so the file dialog it opens
		// gets the keyboard.
		while (Display.getDefault().getActiveShell() != dialog)
			Display.getDefault().readAndDispatch();
		for (Control c : controls(dialog))
			if (c instanceof Button && ((Button) c).getText().equals("Export as TSV"))
				c.notifyListeners(SWT.Selection, new Event());

		List<String> lines = Files.readAllLines(tsv.toPath());
		// One header line plus five rows, one per table row.
		assertEquals(6, lines.size());
		assertEquals("ID\tHans\tAnna\t", lines.get(0));
		// The mentions of an entity may be listed in either order, hence the regex with both
		// alternatives.
		assertTrue(lines.get(1), lines.get(1).matches("Hans; (Hans; Er; |Er; Hans; )\tX\t \t"));
		assertEquals("Er lachte.\tX\t \t", lines.get(4));
	}

	@Test
	public void interactionDialogCountsWhoSpeaksToWhom() {
		// The single direct speech gives one row: speaker, addressee and a count of 1.
		click("Open Interaction Diagram");
		for (Shell s : Display.getDefault().getShells())
			if (s.getText().equals("Interaction Diagram")) {
				Table table = control(s, Table.class, 0);
				assertEquals(1, table.getItemCount());
				assertEquals(Arrays.asList("Hans", "Anna", "1"), Arrays.asList(table.getItem(0).getText(0),
						table.getItem(0).getText(1), table.getItem(0).getText(2)));
				return;
			}
		throw new AssertionError("no interaction dialog");
	}

	@Test
	public void directSpeechIsShownInItalics() {
		// These bounds cover the direct speech at the start of the text.
		Rectangle speech = editor.getWidget().getTextBounds(0, 10);
		ImageData shown = shot(speech);
		editor.changeVisibility(editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.DirectSpeech"),
				false);
		// Hiding the direct-speech type changes the pixels there, which shows its style had been
		// drawn.
		assertFalse(Arrays.equals(shot(speech).data, shown.data));
	}

	/** the widget's pixels in the rectangle, as drawn on screen */
	private ImageData shot(Rectangle r) {
		// The widget is painted before copying, so the copied area shows its current state; the
		// temporary image is disposed once its data has been read.
		editor.getWidget().drawWidget();
		Image image = new Image(Display.getDefault(), r.width, r.height);
		GC gc = new GC(editor.getWidget());
		gc.copyArea(image, r.x, r.y);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	@Test
	public void aViewCoupledTwiceStopsMarkingOnceDecoupled() {
		Type speaker = editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.temp3");
		// The view is coupled a second time here; moving the caret to offset 3, inside the direct
		// speech, must still give exactly one temp3 annotation.
		view.coupleToPerspective();
		editor.getWidget().setCaretOffset(3);
		assertEquals(1, editor.getCas().getAnnotationIndex(speaker).size());

		// decoupled, a caret move outside the direct speech leaves the document as it is
		view.decoupleFromPerspective();
		// Offset 40 lies in "Er lachte.", outside the direct speech.
		editor.getWidget().setCaretOffset(40);
		assertEquals(1, editor.getCas().getAnnotationIndex(speaker).size());
	}

	@Test
	public void selectionMarksPrecedingMentionsAlsoWithoutGenderAndNoneForOtherTypes() {
		Type agree = editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.temp1");
		Type disagree = editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.temp2");
		// "Er" without a gender: neither Hans nor Anna before it agrees
		debugAnno("Er").setFeatureValueFromString(debug.getFeatureByBaseName("Gender"), null);
		editor.setSelection(debugAnno("Er"));
		assertEquals(0, editor.getCas().getAnnotationIndex(agree).size());
		assertEquals(2, editor.getCas().getAnnotationIndex(disagree).size());

		// the direct speech is no mention, so nothing is compared with it
		Type ds = editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.DirectSpeech");
		// Selecting the direct-speech annotation leaves both types empty.
		editor.setSelection(editor.getCas().getAnnotationIndex(ds).iterator().next());
		assertEquals(0, editor.getCas().getAnnotationIndex(agree).size());
		assertEquals(0, editor.getCas().getAnnotationIndex(disagree).size());
	}

	@Test
	public void cancellingTheSettingsOfAnUnknownDebugTypeLeavesTheViewEmpty() {
		ApplicationUtil.saveToPreferences("Enter CorefDebugType", "no.such.Type");
		// Queued before the input change so it can press Cancel in the settings dialog that an
		// unknown debug type brings up.
		Display.getDefault().asyncExec(this::cancelSettings);
		view.onEditorInputChanged(editor);
		assertEquals(0, overlay.getChildren().length);

		// the view no longer follows the editor's selection
		editor.setSelection(debugAnno("Er"));
	}

	/**
	 * Polls like takeBuiltInSettings, but presses Cancel; it stops only after pressing a Cancel
	 * button and re-posts itself otherwise.
	 */
	private void cancelSettings() {
		for (Shell settings : Display.getDefault().getShells())
			if (settings.getText().equals("Specify Coreference Explanation Settings")) {
				for (Control c : controls(settings))
					if (c instanceof Button && ((Button) c).getText().equals("Cancel")) {
						c.notifyListeners(SWT.Selection, new Event());
						return;
					}
			}
		Display.getDefault().asyncExec(this::cancelSettings);
	}

	/** types the text and Enter as a user would, once the file dialog has the keyboard */
	private static void type(Robot robot, String text) {
		try {
			// The 1500 ms pause gives the file dialog time to open and take the keyboard.
			robot.delay(1500);
			for (char ch : text.toCharArray()) {
				// '/' and '.' use explicit key codes; every other character uses the extended key
				// code of its lower-case form, with Shift held for upper case, so 'T' is typed as
				// Shift plus t.
				int code = ch == '/' ? KeyEvent.VK_SLASH : ch == '.' ? KeyEvent.VK_PERIOD
						: KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(ch));
				boolean upper = Character.isUpperCase(ch);
				if (upper)
					robot.keyPress(KeyEvent.VK_SHIFT);
				robot.keyPress(code);
				robot.keyRelease(code);
				if (upper)
					robot.keyRelease(KeyEvent.VK_SHIFT);
			}
			// Enter confirms the file name and closes the dialog, which lets the Export handler go
			// on.
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		} catch (Exception e) {
			// Any failure is rethrown unchecked and ends only this background thread.
			throw new IllegalStateException(e);
		}
	}
}
