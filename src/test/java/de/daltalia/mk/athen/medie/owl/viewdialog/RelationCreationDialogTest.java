/*
 * Opens an annotation editor on a text with two gold entities and opens RelationCreationDialog
 * without blocking. The test then works the dialog through SWT events to build a gold relation.
 * controls flattens the dialog's widget tree depth-first, composites included. click fires the
 * first button whose text starts with an entity's covered text.
 */
package de.daltalia.mk.athen.medie.owl.viewdialog;

import static org.junit.Assert.assertEquals;

import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** Create Relation: the entities in the selection fill From and To by clicks, the typed label is the relation's. */
public class RelationCreationDialogTest {

	@Test
	public void clicksFillFromThenToAndTheLabelIsTyped() {
		CAS cas = Util_impl.createCas();
		cas.setDocumentText("Schmerzen stark.");
		Util_impl util = new Util_impl(cas);
		// "Schmerzen" is 0..9 and "stark" 10..15; the period at 15 lies outside both.
		AnnotationFS pain = cas.createAnnotation(util.getIEEntityGoldType(), 0, 9);
		AnnotationFS strong = cas.createAnnotation(util.getIEEntityGoldType(), 10, 15);
		cas.addFsToIndexes(pain);
		cas.addFsToIndexes(strong);
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			AnnotationEditorWidget editor = new AnnotationEditorWidget(shell, SWT.NONE);
			editor.setInput(new CASEditorInput(cas, null));
			shell.open();
			// The selection 0..15 covers both entities, which the dialog offers as buttons.
			editor.getWidget().setSelection(new Point(0, 15));

			RelationCreationDialog dialog = new RelationCreationDialog(shell, editor);
			// Without blocking, open returns and the test can drive the dialog's shell.
			dialog.setBlockOnOpen(false);
			dialog.open();
			List<Control> controls = controls(dialog.getShell());
			// The first click fills From and the second fills To, so From is stark even though it
			// comes later in the text.
			click(controls, "stark");
			click(controls, "Schmerzen");
			controls.stream().filter(c -> c instanceof Text).map(c -> (Text) c).findFirst().get().setText("Intensität");

			AnnotationFS rel = dialog.getCreatedRelation();
			// The relation spans from the smaller begin, 0, to the larger end, 15.
			assertEquals(0, rel.getBegin());
			assertEquals(15, rel.getEnd());
			assertEquals(strong, rel.getFeatureValue(util.getIERelationGoldEntityFromFeature()));
			assertEquals(pain, rel.getFeatureValue(util.getIERelationGoldEntityToFeature()));
			assertEquals("Intensität", rel.getFeatureValueAsString(util.getIERelationGoldLabelFeature()));
			dialog.close();
		} finally {
			shell.dispose();
		}
	}

	private static void click(List<Control> controls, String covered) {
		// startsWith allows more text on the button after the covered text.
		controls.stream().filter(c -> c instanceof Button && ((Button) c).getText().startsWith(covered)).findFirst().get()
				.notifyListeners(SWT.Selection, new Event());
	}

	private static List<Control> controls(Composite c) {
		List<Control> all = new ArrayList<>();
		for (Control child : c.getChildren()) {
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}
}
