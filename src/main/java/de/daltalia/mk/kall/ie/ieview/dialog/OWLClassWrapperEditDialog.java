/*
 * A JFace dialog that edits a wrapped OWL class by stacking three parts in one column: a name
 * editor, an annotation editor and the construction-property table. Each part gets its input right
 * after it is created, from the wrapped class and the IEOntology given to the constructor. The
 * name and annotation editors receive the plain OWLOntology, while the construction table receives
 * the IEOntology. The dialog is modeless and does not block on open, so callers read the edited
 * IRI later through getNewIRI.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OWLClassWrapperEditDialog extends Dialog  {

	private StyledText widget;
	private Shell shell;
	private IEOntology ontology;
	private OWLOntologyClassWrapper classToEdit;

	private OWLAnnotationEditComposite annotationComposite;
	private ComplexClassComposite complexClassComposite;
	private NameEditingComposite nameEditingComposite;

	public OWLClassWrapperEditDialog(Shell parentShell, IEOntology ontology,
			OWLOntologyClassWrapper classToEdit) {
		super(parentShell);
		this.shell = parentShell;
		this.ontology = ontology;
		this.classToEdit = classToEdit;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The shell title names the class by its IRI fragment.
		parent.getShell().setText(
				"Edit the class "
						+ classToEdit.getWrappedClass().getIRI()
						.getFragment());

		// One column, so the three parts stack from top to bottom in the order they are created,
		// inside 10-pixel top and bottom margins and 15-pixel side margins.
		GridLayout layout = new GridLayout(1, false);
		layout.marginBottom = 10;
		layout.marginTop = 10;
		layout.marginLeft = 15;
		layout.marginRight = 15;
		parent.setLayout(layout);

		nameEditingComposite = new NameEditingComposite(parent, SWT.None);
		nameEditingComposite.setInput(classToEdit.getWrappedClass(), ontology.getOntology());

		annotationComposite = new OWLAnnotationEditComposite(parent, SWT.BORDER);
		annotationComposite.setInput(ontology.getOntology(), classToEdit.getWrappedClass());

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 5;
		// complexClassComposite below gets its own GridData with the same settings.
		annotationComposite.setLayoutData(gd);

		complexClassComposite = new ComplexClassComposite(parent, SWT.BORDER);
		complexClassComposite.setInput(ontology, classToEdit.getWrappedClass());
		GridData complexGd = new GridData(GridData.FILL_HORIZONTAL);
		complexGd.horizontalSpan = 5;
		complexClassComposite.setLayoutData(complexGd);

		return parent;
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// The passed style is replaced by a fixed set: closable, titled, bordered, resizable and
		// modeless; without blocking, open returns before the dialog closes.
		super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER
				| SWT.TITLE | SWT.RESIZE);
		setBlockOnOpen(false);
	}

	/**
	 * nameEditingComposite is created in createDialogArea, so this needs the dialog area to exist
	 * first.
	 */
	public String getNewIRI() {
		return nameEditingComposite.getNewIRI();
	}

}
