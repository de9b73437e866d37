/*
 * Shows an editable ontology tree beside the active annotation editor and keeps the loaded
 * terminology and its file path in fields. Loading goes through setOntology, which stores both
 * fields and pushes the ontology to the tree if the tree is alive. If an ontology arrives before
 * initLayout has built the tree, initLayout applies it afterwards. Saving writes the stored
 * ontology to a chosen file. Each text selection in the editor is forwarded to the tree as a
 * range.
 */
package de.daltalia.mk.kall.ie.ieview;

import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.ie.ieview.widget.IEOntologyTreeComposite;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.osgi.service.event.Event;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

/**
 * The IE ontology view: the class and property trees of a terminology beside the active annotation
 * editor, so classes become gold entities and properties gold relations of its document. The
 * terminology is loaded from and saved to an .owl file; a text selection in the editor narrows
 * the property tree to the properties that fit the selected entities.
 */
public class IEOntologyView extends AEditorSubordinateViewPart {

	public static final String ID = "de.daltalia.mk.kall.ie.ieview.IEOntologyView";

	/**
	 * The broker is static, so every instance shares it; postConstruct passes it to the base
	 * class.
	 */
	@Inject
	static IEventBroker broker;

	private IEOntology ontology;
	private String ontologyPath;
	private IEOntologyTreeComposite tree;

	@Inject
	public IEOntologyView() {
		super.viewId = ID;
	}

	@PostConstruct
	public void postConstruct(Composite parent, MPart part) {
		super.overlay = parent;
		super.part = part;
		super.setBroker(broker);
	}

	@Focus
	@Override
	public void onFocus() {
		super.onFocus();
	}

	@Override
	public boolean initTypes() {
		// Reads the editor's CAS, so the editor must be set by now; makes gold entities and
		// relations visible and always reports success.
		Util_impl util = new Util_impl(editor.getCas());
		editor.changeVisibility(util.getIEEntityGoldType(), true);
		editor.changeVisibility(util.getIERelationGoldType(), true);
		return true;
	}

	@Override
	protected void initLayout(Composite parent) {
		parent.setLayout(new GridLayout(2, false));

		Button buttonLoad = new Button(parent, SWT.PUSH);
		buttonLoad.setText("Load Terminology");
		buttonLoad.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(parent.getShell(), SWT.OPEN);
				dlg.setFilterExtensions(new String[] { "*.owl", "*.*" });
				String path = dlg.open();
				// A cancelled dialog returns null and leaves the current ontology and path
				// unchanged.
				if (path != null)
					setOntology(IEOntology.loadOntologyFromFile(path), path);
			}
		});

		Button buttonSave = new Button(parent, SWT.PUSH);
		buttonSave.setText("Save Terminology");
		buttonSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Saving does nothing until an ontology has been loaded.
				if (ontology == null)
					return;
				FileDialog dlg = new FileDialog(parent.getShell(), SWT.SAVE);
				dlg.setFilterExtensions(new String[] { "*.owl" });
				// The suggested file name is the stored path if there is one, otherwise the
				// ontology IRI's fragment plus ".owl"; a fragment "Terms" gives "Terms.owl".
				dlg.setFileName(ontologyPath != null ? ontologyPath : OWLUtil.getOntologyIRI(ontology.getOntology()).getFragment() + ".owl");
				String path = dlg.open();
				if (path != null) {
					// The path is stored before writing, so it becomes the default name even if
					// the save then fails.
					ontologyPath = path;
					try {
						IEOntology.saveOntologyToFile(path, ontology);
					} catch (OWLOntologyStorageException ex) {
						// A storage error is shown to the user in a dialog and is not rethrown.
						MessageDialog.openError(parent.getShell(), "Save Terminology", ex.getMessage());
					}
				}
			}
		});

		tree = new IEOntologyTreeComposite(parent, SWT.NONE, editor);
		GridData gdTree = new GridData(GridData.FILL_BOTH);
		// The tree spans both grid columns, below the two buttons.
		gdTree.horizontalSpan = 2;
		tree.setLayoutData(gdTree);
		// Applies an ontology that was set before the tree existed.
		if (ontology != null)
			tree.setOntology(ontology);
	}

	/** Shows the terminology read from path in the trees. */
	public void setOntology(IEOntology ontology, String path) {
		this.ontology = ontology;
		this.ontologyPath = path;
		// If the tree has not been built yet or is disposed, only the fields are updated;
		// initLayout applies them later.
		if (tree != null && !tree.isDisposed())
			tree.setOntology(ontology);
	}

	@Override
	public void onEditorTextSelectionChanged(Event event) {
		// Selection events can arrive before the tree or the editor exists, so both are checked
		// first.
		if (tree != null && !tree.isDisposed() && editor != null)
			tree.setEditorTextSelection(editor.getSelectedRange());
	}
}
