/*
 * First wizard page. The user picks a gold and a system annotation type, each through an
 * AnnotationStyleEditingDialog, and a span-matching mode from a combo. The picks are stored in
 * fields that the wizard reads through the getters when it leaves the page. The three-column grid
 * holds a caption, a value label and a Choose button for each type, then the mode row. The page
 * starts incomplete and becomes complete once both types have been chosen.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.wizard;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.ESpanMatching;
import de.daltalia.mk.kall.athen.part.editor.dialog.AnnotationStyleEditingDialog;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import org.apache.uima.cas.Type;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class InitialTypeSelectionPage extends WizardPage {

	private AnnotationEditorWidget editor;

	private Type goldType;

	private Type systemType;

	/**
	 * Default mode, matching the combo's initial selection. The combo's listener is added only
	 * after that selection is set, so this field has to carry the default itself.
	 */
	private ESpanMatching spanMatchingMode = ESpanMatching.STRICT;

	public InitialTypeSelectionPage(AnnotationEditorWidget editor) {
		super("Gold- and System-Type Selection");
		setMessage("Select the Types of the Annotations that should be compared");
		this.editor = editor;
		// Keeps Next disabled until both types are chosen.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		setControl(composite);

		Label lbGoldDesc = new Label(composite, SWT.NONE);
		lbGoldDesc.setText("Gold Annotation Type:");
		final Label lbGoldValue = new Label(composite, SWT.NONE);
		lbGoldValue.setText(" - ");
		lbGoldValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button btGold = new Button(composite, SWT.PUSH);
		btGold.setText("Choose...");

		Label lbSystemDesc = new Label(composite, SWT.NONE);
		lbSystemDesc.setText("System Annotation Type:");
		final Label lbSystemValue = new Label(composite, SWT.NONE);
		lbSystemValue.setText(" - ");
		lbSystemValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button btSystem = new Button(composite, SWT.PUSH);
		btSystem.setText("Choose...");

		btGold.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				AnnotationStyleEditingDialog dialog = new AnnotationStyleEditingDialog(getShell(), editor);
				int open = dialog.open();
				// Cancelling the dialog leaves the previous choice and the page state unchanged.
				if (open == Window.OK) {
					Type type = dialog.getSelectedType();
					// OK with no type selected keeps any earlier gold type, but completeness is
					// still recomputed.
					if (type != null) {
						lbGoldValue.setText(type.getShortName());
						// The label shows the short name; the tooltip carries the full type name.
						lbGoldValue.setToolTipText(type.getName());
						goldType = type;
					}
					// The page becomes complete only once both types are set, for example after
					// the system type was already chosen and the gold type is chosen now.
					setPageComplete(goldType != null && systemType != null);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		btSystem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				AnnotationStyleEditingDialog dialog = new AnnotationStyleEditingDialog(getShell(), editor);
				int open = dialog.open();
				if (open == Window.OK) {
					Type type = dialog.getSelectedType();
					if (type != null) {
						lbSystemValue.setText(type.getShortName());
						lbSystemValue.setToolTipText(type.getName());
						systemType = type;
					}
					setPageComplete(goldType != null && systemType != null);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label lbSpanMatchingMode = new Label(composite, SWT.NONE);
		lbSpanMatchingMode.setText("Select Span Matching Mode:");
		lbSpanMatchingMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ComboViewer comboViewer = new ComboViewer(composite);
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Offers every ESpanMatching constant.
		comboViewer.setInput(ESpanMatching.values());
		comboViewer.setSelection(new StructuredSelection(ESpanMatching.STRICT));
		comboViewer.addSelectionChangedListener(e -> {
			// Stores the chosen mode for getSpanMatchingMode.
			spanMatchingMode = (ESpanMatching) comboViewer.getStructuredSelection().getFirstElement();
		});
	}

	public Type getGoldType() {
		return goldType;
	}

	public Type getSystemType() {
		return systemType;
	}

	public ESpanMatching getSpanMatchingMode() {
		return spanMatchingMode;
	}
}
