/*
 * Shows a dialog listing every perspective in the application model and returns the one the user
 * picks. The entries are added in the order of the perspectives list, so a list index maps
 * straight back to that list.
 */
package de.daltalia.mkrug.mainMenu.handler;

import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog listing the perspectives of the application model, the shown one selected. OK (or a
 * double click) makes the selected one the perspective to switch to.
 * @see SwitchPerspectiveHandler
 */
public class SwitchPerspectiveDialog extends Dialog {

	private final EModelService modelService;
	private final MApplication app;

	/**
	 * Filled in createDialogArea; okPressed looks up the selected index here.
	 */
	private List<MPerspective> perspectives;
	private org.eclipse.swt.widgets.List list;

	/** the chosen perspective, null until OK is pressed with a selection */
	private MPerspective activePerspective;

	public SwitchPerspectiveDialog(Shell parentShell, EPartService partService, EModelService modelService,
			MApplication app) {
		super(parentShell);
		this.modelService = modelService;
		this.app = app;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText("Switch Perspective");
		Composite area = (Composite) super.createDialogArea(parent);
		list = new org.eclipse.swt.widgets.List(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 250;
		list.setLayoutData(data);
		// Null id and tags match every perspective in the model.
		perspectives = modelService.findElements(app, null, MPerspective.class, null);
		for (MPerspective p : perspectives) {
			list.add(p.getLabel() != null ? p.getLabel() : p.getElementId());
			// Preselects the perspective its parent stack currently shows; if there is none,
			// nothing is selected.
			if (p.getParent() != null && p.getParent().getSelectedElement() == p)
				list.select(list.getItemCount() - 1);
		}
		// Double click or Enter fires DefaultSelection, which runs okPressed and closes the
		// dialog.
		list.addListener(SWT.DefaultSelection, e -> okPressed());
		return area;
	}

	@Override
	protected void okPressed() {
		int index = list.getSelectionIndex();
		// With no selection the dialog still closes with OK, but getActivePerspective returns
		// null.
		activePerspective = index < 0 ? null : perspectives.get(index);
		super.okPressed();
	}

	public MPerspective getActivePerspective() {
		return activePerspective;
	}
}
