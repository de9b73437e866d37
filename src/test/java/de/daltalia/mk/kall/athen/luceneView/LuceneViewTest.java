/*
 * Runs the Lucene window end to end on the shared SWT display, with an IEventBroker proxy that
 * only records the arguments of each send call. The index wizard is driven from a runnable queued
 * before the Create Index click. The query field, the hit table and the Info dialog are then read
 * through their widgets. Widgets are found by depth-first search and by tooltip, message or button
 * text. Events are fired with notifyListeners, so no real input reaches the window.
 */
package de.daltalia.mk.kall.athen.luceneView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.lucene.LuceneTestDocuments;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;
import de.daltalia.mkrug.mainMenu.handler.ShowLuceneViewHandler;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Lucene window opened by ShowLuceneViewHandler, driven through its buttons: the wizard
 * creates an index over POS (tag, lemma), NamedEntity and Sentence, split by Sentence, and fills it from a folder, a
 * feature query lists the sentences, a double-click asks to open the file, Info shows the
 * configuration.
 */
public class LuceneViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Disposes every shell of the shared default display, including any view, wizard or info shell
	 * a failing test leaves open, so the next test starts with none and shellTitled cannot match a
	 * stale one.
	 */
	@After
	public void dispose() {
		for (Shell s : Display.getDefault().getShells())
			s.dispose();
	}

	@Test
	public void createIndexQueryOpenHitAndShowInfo() throws Exception {
		File docs = tmp.newFolder("docs");
		File indexDir = tmp.newFolder("index");
		LuceneTestDocuments.write(docs);
		Util_impl util = new Util_impl(Util_impl.createCas());
		List<Object[]> sent = new ArrayList<>();
		// Each send call adds its argument array, topic first and data second; post and subscribe
		// calls are answered but not recorded.
		IEventBroker broker = (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEventBroker.class }, (p, m, args) -> {
					if (m.getName().equals("send"))
						sent.add(args);
					// Boolean methods such as send and subscribe get true, all others get null.
					return m.getReturnType() == boolean.class ? true : null;
				});

		Display display = Display.getDefault();
		new ShowLuceneViewHandler().execute(null, broker);
		Shell shell = shellTitled(display, "Lucene View");

		// Queued before the click because the test never dispatches events itself, so the wizard
		// is found and finished by this runnable while the Create Index click is still being
		// handled.
		display.asyncExec(() -> {
			Shell wizard = shellTitled(display, "Index Creation Wizard");
			Tree tree = find(wizard, Tree.class, t -> true);
			for (TreeItem item : tree.getItems()) {
				Type type = (Type) item.getData();
				// Types are matched by name because the tree's types come from the view, while
				// util wraps a separately created CAS.
				if (type.getName().equals(util.getNamedEntityType().getName()) || type.getName().equals(util.getSentenceType().getName()))
					check(tree, item);
				if (type.getName().equals(util.getPOSType().getName())) {
					check(tree, item);
					Event expand = new Event();
					expand.item = item;
					// Expand is fired before the children are read, so a tree that adds its
					// feature items on expansion has them to check.
					tree.notifyListeners(SWT.Expand, expand);
					for (TreeItem child : item.getItems()) {
						String name = ((Feature) child.getData()).getName();
						if (name.equals(util.getPOSTagFeature().getName()) || name.equals(util.getLemmaFeature().getName()))
							check(tree, child);
					}
				}
			}
			click(find(wizard, Button.class, b -> b.getText().contains("Next")));
			// String.valueOf turns a null tooltip into the text null, so controls without a
			// tooltip are skipped instead of throwing.
			find(wizard, Text.class, t -> String.valueOf(t.getToolTipText()).contains("documents")).setText(docs.getPath());
			find(wizard, Text.class, t -> String.valueOf(t.getToolTipText()).contains("index should")).setText(indexDir.getPath());
			select(find(wizard, Combo.class, c -> String.valueOf(c.getToolTipText()).contains("Token")), util.getPOSType().getName());
			select(find(wizard, Combo.class, c -> String.valueOf(c.getToolTipText()).contains("partitions")), util.getSentenceType().getName());
			Button finish = find(wizard, Button.class, b -> b.getText().contains("Finish"));
			assertTrue(finish.isEnabled());
			click(finish);
		});
		click(find(shell, Button.class, b -> b.getText().equals("Create Index")));

		Text query = find(shell, Text.class, t -> "Enter query".equals(t.getMessage()));
		// Queries take the form feature short name, equals sign, value; this one asks for POS tags
		// equal to NE.
		query.setText(util.getPOSTagFeature().getShortName() + "=NE");
		query.notifyListeners(SWT.DefaultSelection, new Event());
		Table table = find(shell, Table.class, t -> true);
		assertEquals(2, table.getItemCount());
		// The two hits may come in either order, so the row is chosen by the file name in column
		// 0; column 1 holds the sentence text.
		int row = table.getItem(0).getText(0).endsWith("doc2.xmi") ? 0 : 1;
		assertEquals("Anna lacht", table.getItem(row).getText(1).trim());

		table.setSelection(row);
		// DefaultSelection stands for a double-click; exactly one send must follow, carrying the
		// absolute path of the hit's file.
		table.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(1, sent.size());
		assertEquals("OPEN_XMI_REQUESTED", sent.get(0)[0]);
		assertEquals(new File(docs, "doc2.xmi").getAbsoluteFile(), sent.get(0)[1]);

		click(find(shell, Button.class, b -> b.getText().equals("Info")));
		Shell info = shellTitled(display, "Index Information");
		// The Info dialog must show the chosen token and partition types by their short names.
		assertNotNull(find(info, Label.class, l -> l.getText().equals(util.getPOSType().getShortName())));
		assertNotNull(find(info, Label.class, l -> l.getText().equals(util.getSentenceType().getShortName())));
	}

	/**
	 * Returns the first open shell with exactly this title and fails the test when none is open.
	 */
	private static Shell shellTitled(Display display, String title) {
		for (Shell s : display.getShells())
			if (title.equals(s.getText()))
				return s;
		throw new AssertionError(title + " not open");
	}

	/**
	 * setChecked fires no event, so a Selection event with detail CHECK is sent, as a user's click
	 * on the box would send.
	 */
	private static void check(Tree tree, TreeItem item) {
		item.setChecked(true);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, e);
	}

	/**
	 * Combo.select fires no event either; the Selection event sent afterwards lets the wizard
	 * react to the new value.
	 */
	private static void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Searches depth-first in child order and returns the first match, or null when none matches;
	 * a matching composite is returned before its children are searched.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> cls, Predicate<T> test) {
		for (Control c : parent.getChildren()) {
			if (cls.isInstance(c) && test.test(cls.cast(c)))
				return cls.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite) c, cls, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
