package de.daltalia.mk.kall.athen.corefGlobalview.ui;

import static org.junit.Assert.assertEquals;

import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.kall.athen.appDelegation.ui.ApplicationManager;
import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.athen.part.editor.subordinate.SyncEventBroker;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Test;

/** The global person view opens the person editing shell, which merges the checked clusters. */
public class CorefGlobalViewTest {

	private final Display display = Display.getDefault();
	private Shell shell;

	@After
	public void tearDown() {
		for (Shell s : display.getShells())
			s.dispose();
	}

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
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_TYPE,
				"de.daltalia.kalimachos.coref.type.NamedEntity");
		ApplicationUtil.saveToPreferences(ApplicationPreferences.COREFVIEW_NE_ID, "ID");
		CAS cas = Util_impl.createCas();
		cas.setDocumentText("Anna sah Peter. Er lachte.");
		Type ne = new Util_impl(cas).getNamedEntityType();
		for (Object[] m : new Object[][] { { 0, 4, "1" }, { 9, 14, "2" }, { 16, 18, "2" } }) {
			AnnotationFS a = cas.createAnnotation(ne, (Integer) m[0], (Integer) m[1]);
			a.setFeatureValueFromString(ne.getFeatureByBaseName("ID"), (String) m[2]);
			cas.addFsToIndexes(a);
		}
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		AnnotationEditorWidget editor = new AnnotationEditorWidget(shell, SWT.NONE);
		editor.setInput(new CASEditorInput(cas, null));
		Composite overlay = new Composite(shell, SWT.NONE);
		shell.open();

		SyncEventBroker broker = new SyncEventBroker();
		MasterPart.setManager(new ApplicationManager(broker));
		MPartStack stack = MBasicFactory.INSTANCE.createPartStack();
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setElementId(CorefGlobalView.VIEW_ID);
		stack.getChildren().add(part);
		stack.setSelectedElement(part);
		CorefGlobalView view = new CorefGlobalView();
		Field f = AEditorSubordinateViewPart.class.getDeclaredField("part");
		f.setAccessible(true);
		f.set(view, part);
		view.setBroker(broker);
		view.postConstruct(overlay);
		view.onEditorInputChanged(editor);
		assertEquals(2, find(overlay, Table.class).getItemCount());

		// the view opens the shell
		find(overlay, Button.class).notifyListeners(SWT.Selection, new Event());
		Shell personShell = null;
		for (Shell s : display.getShells())
			if ("Personeditingshell".equals(s.getText()))
				personShell = s;
		Table clusters = find(personShell, Table.class);
		assertEquals(2, clusters.getItemCount());

		// both clusters checked and merged: all mentions take the first cluster's ID
		clusters.getItem(0).setChecked(true);
		clusters.getItem(1).setChecked(true);
		clusters.setSelection(0);
		clusters.notifyListeners(SWT.Selection, new Event());
		ToolItem merge = find(personShell, ToolBar.class).getItem(0);
		assertEquals(true, merge.getEnabled());
		merge.notifyListeners(SWT.Selection, new Event());

		List<String> ids = new ArrayList<>();
		for (AnnotationFS a : cas.getAnnotationIndex(ne))
			ids.add(a.getFeatureValueAsString(ne.getFeatureByBaseName("ID")));
		assertEquals(List.of("1", "1", "1"), ids);
		assertEquals(1, clusters.isDisposed() ? -1 : clusters.getItemCount());
	}
}
