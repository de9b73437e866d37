/*
 * Builds a CAS with three named-entity mentions in two ID clusters and attaches a CorefGlobalView
 * to an EditorViewFixture. It then drives the view's widgets with synthetic SWT events. The test
 * first checks that the view's table lists one row per cluster. It then presses the view's button
 * to open the person editing shell, renames Anna's cluster through the in-place text editor, and
 * checks both the view and the editor's dirty flag. Finally it checks both clusters, merges them
 * with the first toolbar item, and reads the IDs back from the editor's CAS.
 */
package de.daltalia.mk.kall.athen.corefGlobalview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.athen.part.editor.subordinate.EditorViewFixture;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The global person view opens the person editing shell, which renames clusters and merges the checked ones. */
public class CorefGlobalViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both the shell lookup and tearDown go through this display's shells, so they also reach
	 * shells the view opens on its own.
	 */
	private final Display display = Display.getDefault();

	@After
	public void tearDown() {
		// Disposes every open shell, including the person editing shell the view opened, so a
		// later lookup by title cannot pick up a leftover.
		for (Shell s : display.getShells())
			s.dispose();
	}

	/**
	 * Depth-first search in child order that returns the first control of the class, or null when
	 * there is none. A matching descendant of a nested composite is searched for twice, once to
	 * test for it and once to return it. Callers get the first Table or Button in that order.
	 */
	private static <T extends Control> T find(Composite c, Class<T> cls) {
		for (Control child : c.getChildren()) {
			if (cls.isInstance(child))
				return cls.cast(child);
			if (child instanceof Composite && find((Composite) child, cls) != null)
				return find((Composite) child, cls);
		}
		return null;
	}

	@Test
	public void mergesCheckedClusters() throws Exception {
		// The view is told which type and which features hold the entity ID and the entity name;
		// these are saved before the view is built.
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_TYPE,
				"de.daltalia.kalimachos.coref.type.NamedEntity");
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_ID, "ID");
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_NAME, "Name");
		CAS cas = Util_impl.createCas();
		cas.setDocumentText("Anna sah Peter. Er lachte.");
		Type ne = new Util_impl(cas).getNamedEntityType();
		// Each row is begin, end, ID, Name over "Anna sah Peter. Er lachte.": "Anna" at 0..4 with
		// ID 1 and no name, then "Peter" at 9..14 and "Er" at 16..18, both with ID 2 and named
		// Peter. That gives two clusters.
		for (Object[] m : new Object[][] { { 0, 4, "1", null }, { 9, 14, "2", "Peter" }, { 16, 18, "2", "Peter" } }) {
			AnnotationFS a = cas.createAnnotation(ne, (Integer) m[0], (Integer) m[1]);
			a.setFeatureValueFromString(ne.getFeatureByBaseName("ID"), (String) m[2]);
			a.setFeatureValueFromString(ne.getFeatureByBaseName("Name"), (String) m[3]);
			cas.addFsToIndexes(a);
		}
		EditorViewFixture fx = new EditorViewFixture(cas, tmp.newFile("doc.xmi"));
		// The assertions at the end read the CAS the editor holds, not the local one built above.
		cas = fx.editor.getCas();
		Composite overlay = fx.overlay;
		fx.part.setElementId(CorefGlobalView.VIEW_ID);
		CorefGlobalView view = new CorefGlobalView();
		// The view's part is put into the private field of AEditorSubordinateViewPart before
		// postConstruct, together with the broker, so the view is built with the part whose
		// element ID is VIEW_ID.
		Field f = AEditorSubordinateViewPart.class.getDeclaredField("part");
		f.setAccessible(true);
		f.set(view, fx.part);
		view.setBroker(fx.broker);
		view.postConstruct(overlay);
		view.onEditorInputChanged(fx.editor);
		// Two rows, one per distinct ID: 1 and 2.
		assertEquals(2, find(overlay, Table.class).getItemCount());

		// the view opens the shell
		find(overlay, Button.class).notifyListeners(SWT.Selection, new Event());
		// If no shell carries this title, personShell stays null and the find below fails.
		Shell personShell = null;
		for (Shell s : display.getShells())
			if ("Personeditingshell".equals(s.getText()))
				personShell = s;
		Table clusters = find(personShell, Table.class);
		assertEquals(2, clusters.getItemCount());

		// Anna's unnamed cluster named in the name column: the view shows the new name, the document is dirty
		clusters.setSelection(0);
		// A MouseDown at the centre of column 0 of the selected first row opens the Text editor
		// inside the table.
		Rectangle name = clusters.getItem(0).getBounds(0);
		EditorViewFixture.mouse(clusters, SWT.MouseDown, new Point(name.x + name.width / 2, name.y + name.height / 2));
		Text nameEditor = find(clusters, Text.class);
		nameEditor.setText("Anna Schmidt");
		// DefaultSelection commits the typed name. The loop then dispatches pending events until
		// none are left, so updates posted to the view arrive before the assertions.
		nameEditor.notifyListeners(SWT.DefaultSelection, new Event());
		while (display.readAndDispatch())
			;
		assertEquals("Anna Schmidt", find(overlay, Table.class).getItem(0).getText(0));
		assertTrue(fx.editorTab.isDirty());

		// both clusters checked and merged: all mentions take the first row's ID (Peter's: names sort descending)
		clusters.getItem(0).setChecked(true);
		clusters.getItem(1).setChecked(true);
		clusters.setSelection(0);
		clusters.notifyListeners(SWT.Selection, new Event());
		ToolItem merge = find(personShell, ToolBar.class).getItem(0);
		assertEquals(true, merge.getEnabled());
		merge.notifyListeners(SWT.Selection, new Event());

		List<String> ids = new ArrayList<>();
		// The annotation index yields the mentions in begin order: Anna, Peter, Er.
		for (AnnotationFS a : cas.getAnnotationIndex(ne))
			ids.add(a.getFeatureValueAsString(ne.getFeatureByBaseName("ID")));
		assertEquals(List.of("2", "2", "2"), ids);
		// One cluster remains after the merge. A disposed table yields -1, so the assertion fails
		// with a value instead of an exception.
		assertEquals(1, clusters.isDisposed() ? -1 : clusters.getItemCount());
	}
}
