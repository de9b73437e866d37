/*
 * Tests the settings dialog of GrammarPreferencesHandler against the real user preferences. setUp
 * remembers the three grammar-view keys and tearDown writes them back, so the stored values are
 * restored afterwards. runHandler queues the interaction with asyncExec before calling execute, so
 * it runs from the event loop while the dialog is open. The queued code records the fields' texts,
 * fills them and presses a closing button.
 */
package de.daltalia.mkrug.mainMenu.handler;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;
import static org.junit.Assert.assertEquals;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GrammarPreferencesHandlerTest {

	/**
	 * Lists the settings the dialog edits, in the order its fields appear, which is also the order
	 * stored() and runHandler report.
	 */
	private static final List<String> KEYS = Arrays.asList(GRAMMARVIEW_GRAMMAR_TYPE, GRAMMARVIEW_GRAMMAR_FEATURE,
			GRAMMARVIEW_OVERRIDE_TYPE);
	private final List<String> saved = new ArrayList<>();
	private Shell shell;

	@Before
	public void setUp() {
		for (String key : KEYS)
			saved.add(ApplicationUtil.getFromPreferences(key, null));
		shell = new Shell(Display.getDefault());
	}

	@After
	public void tearDown() {
		shell.dispose();
		// Restores through java.util.prefs on the node de/daltalia/athen. A key that was unset
		// before is removed, and any other key gets its old value back.
		Preferences prefs = Preferences.userRoot().node("de/daltalia/athen");
		for (int i = 0; i < KEYS.size(); i++)
			if (saved.get(i) == null)
				prefs.remove(KEYS.get(i));
			else
				prefs.put(KEYS.get(i), saved.get(i));
	}

	/**
	 * Presses the first button, at any depth, whose text equals label exactly.
	 */
	private static void click(Shell dialog, String label) {
		for (Control b : all(dialog))
			if (b instanceof Button && ((Button) b).getText().equals(label)) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + label);
	}

	private static List<Control> all(Composite c) {
		List<Control> l = new ArrayList<>();
		for (Control child : c.getChildren()) {
			l.add(child);
			if (child instanceof Composite)
				l.addAll(all((Composite) child));
		}
		return l;
	}

	/** Runs the handler; while its dialog is open, acts on the fields and returns what they showed. */
	private List<String> runHandler(Consumer<List<Text>> fill, String button) {
		List<String> shown = new ArrayList<>();
		shell.getDisplay().asyncExec(() -> {
			// If no shell with this title is open when the queued code runs, nothing is done and
			// shown stays empty.
			for (Shell s : shell.getDisplay().getShells())
				if ("Specify View Settings".equals(s.getText())) {
					List<Text> texts = new ArrayList<>();
					for (Control c : all(s))
						if (c instanceof Text)
							texts.add((Text) c);
					// The texts are recorded before fill changes them, so shown is what the dialog
					// displayed on opening.
					texts.forEach(t -> shown.add(t.getText()));
					fill.accept(texts);
					click(s, button);
				}
		});
		new GrammarPreferencesHandler().execute(shell);
		return shown;
	}

	private List<String> stored() {
		List<String> l = new ArrayList<>();
		for (String key : KEYS)
			l.add(ApplicationUtil.getFromPreferences(key, null));
		return l;
	}

	@Test
	public void okStoresTheValuesAReopenedDialogShowsThemCancelKeepsThem() {
		List<String> values = Arrays.asList("de.daltalia.kallimachos.coref.type.GrammaticUnit", "Phrasetype",
				"de.daltalia.kalimachos.coref.type.AlreadyHandled");
		// built-in configuration, one field changed, OK
		runHandler(texts -> {
			// The button is reached through a field's shell, and only the second field, the
			// feature, is typed in.
			click(texts.get(0).getShell(), "Use Built-In Configuration");
			texts.get(1).setText("Phrasetype");
		}, "OK");
		// OK stores the three values in KEYS order.
		assertEquals(values, stored());

		// the reopened dialog shows the stored values; a change cancelled is not stored
		assertEquals(values, runHandler(texts -> texts.get(0).setText("other.Type"), "Cancel"));
		assertEquals(values, stored());
	}
}
