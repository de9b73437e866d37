package de.daltalia.mkrug.kallimachos.annotation.editor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.kall.athen.appDelegation.ui.ApplicationManager;
import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.part.editor.subordinate.SyncEventBroker;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.athen.widget.editor.EEditorEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.TypeDescription;
import org.apache.uima.resource.metadata.impl.TypeSystemDescription_impl;
import org.apache.uima.util.CasCreationUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GeneralAnnotationViewTest {

	private Shell shell;
	private CAS cas;
	private Type entity;
	private AnnotationEditorWidget editor;
	private Composite overlay;
	private List<Object> changed = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TypeSystemDescription_impl tsd = new TypeSystemDescription_impl();
		TypeDescription t = tsd.addType("test.Entity", "", CAS.TYPE_NAME_ANNOTATION);
		t.addFeature("Label", "", CAS.TYPE_NAME_STRING);
		t.addFeature("Certain", "", CAS.TYPE_NAME_BOOLEAN);
		cas = CasCreationUtils.createCas(tsd, null, null);
		cas.setDocumentText("Anna sah Peter.");
		entity = cas.getTypeSystem().getType("test.Entity");
		AnnotationFS anna = cas.createAnnotation(entity, 0, 4);
		anna.setStringValue(entity.getFeatureByBaseName("Label"), "PER");
		cas.addFsToIndexes(anna);

		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(900, 500);
		editor = new AnnotationEditorWidget(shell, SWT.NONE);
		editor.setInput(new CASEditorInput(cas, null));
		overlay = new Composite(shell, SWT.NONE);
		shell.open();

		// the editor's events reach the views through the broker, as the editor part publishes them
		SyncEventBroker broker = new SyncEventBroker();
		MasterPart.setManager(new ApplicationManager(broker));
		for (EEditorEvent ev : EEditorEvent.values())
			editor.addListener(ev, (type, data) -> broker.send(type.name(), data));
		broker.subscribe("REQUEST_ACTIVE_EDITOR", e -> broker.send("EDITOR_INPUT_CHANGED", editor));
		broker.subscribe("EDITOR_ANNOTATION_CHANGED", e -> changed.add(e.getProperty(IEventBroker.DATA)));

		MPartStack stack = MBasicFactory.INSTANCE.createPartStack();
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setElementId(GeneralAnnotationView.viewId);
		stack.getChildren().add(part);
		stack.setSelectedElement(part);
		GeneralAnnotationView.partService = (EPartService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EPartService.class },
				(p, m, a) -> m.getName().equals("findPart") && part.getElementId().equals(a[0]) ? part : null);

		GeneralAnnotationView view = new GeneralAnnotationView();
		view.setBroker(broker);
		view.postConstruct(overlay);
		view.onFocus();
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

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
		click((Button) all.get(all.indexOf(field) + 1));
	}

	private List<AnnotationFS> entities() {
		List<AnnotationFS> l = new ArrayList<>();
		for (AnnotationFS a : cas.getAnnotationIndex(entity))
			l.add(a);
		return l;
	}

	@Test
	public void showsAddsRemovesAndSetsAnnotationsOfTheChosenType() {
		// choose the type
		for (Control c : controls(overlay))
			if (c instanceof Text) {
				((Text) c).setText("Entity");
				break;
			}
		click(button("Select"));

		// the annotation under the caret with its features
		editor.getWidget().setCaretOffset(2);
		assertEquals("PER", featureField("Label").getText());
		assertEquals("false", featureField("Certain").getText());
		set("Label", "LOC");
		set("Certain", "true");
		AnnotationFS anna = entities().get(0);
		assertEquals("LOC", anna.getStringValue(entity.getFeatureByBaseName("Label")));
		Feature certain = entity.getFeatureByBaseName("Certain");
		assertTrue(anna.getBooleanValue(certain));
		assertEquals(2, changed.size());

		// add one from the text selection
		editor.getWidget().setSelection(new Point(9, 14));
		click(button("Add Annotation"));
		assertEquals(2, entities().size());
		assertEquals("Peter", entities().get(1).getCoveredText());

		// remove the one under the caret
		editor.getWidget().setCaretOffset(10);
		assertEquals("null", featureField("Label").getText());
		click(button("Remove Annotation"));
		assertEquals(1, entities().size());
		assertEquals("Anna", entities().get(0).getCoveredText());
	}
}
