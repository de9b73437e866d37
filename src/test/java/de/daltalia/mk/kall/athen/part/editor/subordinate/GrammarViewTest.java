/*
 * Drives GrammarView over a document of two GrammaticUnit annotations, Anna as subject and Peter
 * as object; only Anna carries an AlreadyHandled mark. setUp points the three grammar view
 * preferences at those types and the SyntacticRole feature, and keeps the old values for tearDown.
 * It opens the document through EditorViewFixture and sets the part service and broker on
 * ARightViewTablePart's static fields. The tests read the table as text|function rows and the CAS
 * annotations as covered texts. One test runs filtering, adding, editing, accepting, removing and
 * caret tracking; the other answers a mismatching setting in the settings dialog.
 */
package de.daltalia.mk.kall.athen.part.editor.subordinate;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;
import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.grammarView.GrammarView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The grammar view, a table view on ARightViewTablePart (in this package for the part's fields). */
public class GrammarViewTest {

	private static final String UNIT = "de.daltalia.kallimachos.coref.type.GrammaticUnit";
	private static final String HANDLED = "de.daltalia.kalimachos.coref.type.AlreadyHandled";
	/**
	 * Keys are in the same order as the values set in setUp: type, feature, override type.
	 */
	private static final List<String> KEYS = Arrays.asList(GRAMMARVIEW_GRAMMAR_TYPE, GRAMMARVIEW_GRAMMAR_FEATURE,
			GRAMMARVIEW_OVERRIDE_TYPE);
	private final List<String> saved = new ArrayList<>();
	private Shell shell;
	private Composite overlay;
	private AnnotationEditorWidget editor;
	private CAS cas;
	private MPart part;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		List<String> settings = Arrays.asList(UNIT, "SyntacticRole", HANDLED);
		for (int i = 0; i < KEYS.size(); i++) {
			// The previous value, or null when the key had none, is kept for tearDown.
			saved.add(ApplicationUtil.getFromPreferences(KEYS.get(i), null));
			ApplicationUtil.saveToPreferences(KEYS.get(i), settings.get(i));
		}

		// two constituents, the first one handled
		CAS doc = DeserializeXMIHandler.createCas();
		doc.setDocumentText("Anna sah Peter.");
		Type unit = doc.getTypeSystem().getType(UNIT);
		// Anna (0 to 4) gets the role Subj and Peter (9 to 14) gets the role Obj.
		for (int[] span : new int[][] { { 0, 4 }, { 9, 14 } }) {
			AnnotationFS a = doc.createAnnotation(unit, span[0], span[1]);
			a.setStringValue(unit.getFeatureByBaseName("SyntacticRole"), span[0] == 0 ? "Subj" : "Obj");
			doc.addFsToIndexes(a);
		}
		doc.addFsToIndexes(doc.createAnnotation(doc.getTypeSystem().getType(HANDLED), 0, 4));
		EditorViewFixture fx = new EditorViewFixture(doc, tmp.newFile("doc.xmi"));
		shell = fx.shell;
		overlay = fx.overlay;
		editor = fx.editor;
		cas = editor.getCas();
		SyncEventBroker broker = fx.broker;
		MPart part = fx.part;
		part.setElementId(GrammarView.ID);
		// Each findPart call returns the view's part; every other method of the proxy returns
		// null.
		ARightViewTablePart.partService = (EPartService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> m.getName().equals("findPart") ? part : null);
		// These fields are static, so they are set before the view is created and are shared by
		// every instance.
		ARightViewTablePart.broker = broker;
		this.part = part;
	}

	/** The view is shown (as MasterPart couples a visible part), then focused: it asks for the active editor. */
	private void showView() {
		GrammarView view = new GrammarView();
		view.part = part;
		// part is assigned before postConstruct builds the view into the overlay.
		view.postConstruct(overlay);
		view.coupleToPerspective();
		view.onFocus();
		// Runs the events queued while showing and focusing before the test reads the table.
		flush();
	}

	@After
	public void tearDown() {
		shell.dispose();
		// Keys that had no previous value are removed, and the others are restored.
		Preferences prefs = Preferences.userRoot().node("de/daltalia/athen");
		for (int i = 0; i < KEYS.size(); i++)
			if (saved.get(i) == null)
				prefs.remove(KEYS.get(i));
			else
				prefs.put(KEYS.get(i), saved.get(i));
	}

	private void flush() {
		// Dispatches until the queue is empty.
		while (shell.getDisplay().readAndDispatch())
			;
	}

	private List<Control> controls(Composite c) {
		List<Control> all = new ArrayList<>();
		for (Control child : c.getChildren()) {
			// Disposed controls are skipped so that pages torn down by a rebuild are not matched.
			if (child.isDisposed())
				continue;
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}

	private <T extends Control> T control(Class<T> cls, String text) {
		// With a null text, the first control of the class matches; otherwise the control must be
		// a Button with exactly that text.
		for (Control c : controls(overlay))
			if (cls.isInstance(c) && (text == null || ((Button) c).getText().equals(text)))
				return cls.cast(c);
		throw new AssertionError("no " + text);
	}

	private void click(String button) {
		control(Button.class, button).notifyListeners(SWT.Selection, new Event());
		flush();
	}

	/** the rows as "text|function" */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TableItem item : control(Table.class, null).getItems())
			rows.add(item.getText(0) + "|" + item.getText(1));
		return rows;
	}

	private List<String> covered(String type) {
		List<String> l = new ArrayList<>();
		for (AnnotationFS a : cas.getAnnotationIndex(cas.getTypeSystem().getType(type)))
			l.add(a.getCoveredText());
		return l;
	}

	private AnnotationFS unit(String text) {
		for (AnnotationFS a : cas.getAnnotationIndex(cas.getTypeSystem().getType(UNIT)))
			if (a.getCoveredText().equals(text))
				return a;
		throw new AssertionError("no " + text);
	}

	@Test
	public void listsFiltersAddsAcceptsRemovesAndFollowsTheCaret() {
		showView();
		assertEquals(Arrays.asList("Anna|Subj", "Peter|Obj"), rows());

		// the filters: only handled, search text
		control(Button.class, "Only handled").setSelection(true);
		// setSelection fires no event, so click sends the checkbox's Selection after the state is
		// set.
		click("Only handled");
		assertEquals(Arrays.asList("Anna|Subj"), rows());
		control(Button.class, "Only handled").setSelection(false);
		click("Only handled");
		Text search = null;
		// The search field is the Text with SWT.SEARCH style; the last one found is used.
		for (Control c : controls(overlay))
			if (c instanceof Text && (c.getStyle() & SWT.SEARCH) != 0)
				search = (Text) c;
		search.setText("pet");
		// Filtering reacts to KeyUp; pet keeps only Peter because case is ignored.
		search.notifyListeners(SWT.KeyUp, new Event());
		assertEquals(Arrays.asList("Peter|Obj"), rows());
		search.setText("");
		search.notifyListeners(SWT.KeyUp, new Event());

		// a new one from the text selection is handled at once
		editor.getWidget().setSelection(new Point(5, 8));
		// Offsets 5 to 8 select sah; the new unit is marked handled at once and shows an empty
		// function.
		click("New Annotation:");
		assertEquals(Arrays.asList("Anna", "sah", "Peter"), covered(UNIT));
		assertEquals(Arrays.asList("Anna", "sah"), covered(HANDLED));
		assertEquals(Arrays.asList("Anna|Subj", "sah|", "Peter|Obj"), rows());

		// its function, still unset, is edited in the table
		Table table = control(Table.class, null);
		table.setSelection(1);
		// Clicking inside column 1 of the selected row opens a Text cell editor, the table's first
		// child; DefaultSelection commits its value to SyntacticRole.
		Rectangle cell = table.getItem(1).getBounds(1);
		Event down = new Event();
		down.button = 1;
		down.x = cell.x + 2;
		down.y = cell.y + 2;
		table.notifyListeners(SWT.MouseDown, down);
		Text cellEditor = (Text) table.getChildren()[0];
		cellEditor.setText("Pred");
		cellEditor.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals("Pred", unit("sah").getStringValue(unit("sah").getType().getFeatureByBaseName("SyntacticRole")));

		// accept the selected one
		editor.setSelection(unit("Peter"));
		// Accepting adds the handled mark to Peter, so all three units are handled.
		click("Accept Annotation");
		assertEquals(Arrays.asList("Anna", "sah", "Peter"), covered(HANDLED));

		// remove the selected one with its handled mark
		editor.setSelection(unit("sah"));
		// Removing sah deletes its unit and its handled mark.
		click("Remove Annotation");
		assertEquals(Arrays.asList("Anna", "Peter"), covered(UNIT));
		assertEquals(Arrays.asList("Anna", "Peter"), covered(HANDLED));
		assertEquals(Arrays.asList("Anna|Subj", "Peter|Obj"), rows());

		// the row under the editor's caret is selected
		editor.getWidget().setCaretOffset(10);
		// Offset 10 lies inside Peter (9 to 14), which is row 1 after the removal.
		assertEquals(1, control(Table.class, null).getSelectionIndex());
	}

	@Test
	public void settingsThatDoNotFitTheDocumentAreAskedFor() {
		// The unit type has no feature named NoSuchFeature, so the view asks for its settings when
		// shown.
		ApplicationUtil.saveToPreferences(GRAMMARVIEW_GRAMMAR_FEATURE, "NoSuchFeature");
		// Queued before showView because the dialog runs while showView is still executing; the
		// runnable picks the built-in configuration and presses the default button.
		shell.getDisplay().asyncExec(() -> {
			for (Shell s : shell.getDisplay().getShells())
				if ("Specify View Settings".equals(s.getText())) {
					for (Control c : controls(s))
						if (c instanceof Button && ((Button) c).getText().equals("Use Built-In Configuration"))
							c.notifyListeners(SWT.Selection, new Event());
					s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
		});
		showView();
		// After the built-in configuration is chosen, the preference holds SyntacticRole again and
		// the rows appear as before.
		assertEquals("SyntacticRole", ApplicationUtil.getFromPreferences(GRAMMARVIEW_GRAMMAR_FEATURE, null));
		assertEquals(Arrays.asList("Anna|Subj", "Peter|Obj"), rows());
	}
}
