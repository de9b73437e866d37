/*
 * A JFace dialog that edits a wrapped OWL property: a name editor sits above a
 * PropertyEditingComposite in a single column. Each part gets its input right after it is created.
 * The dialog is modeless, does not block on open, and opens at a fixed size. Callers read the
 * edited IRI through getNewIRI once the dialog area exists.
 */
package de.daltalia.mk.kall.ie.ieview.dialog;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OWLPropertyWrapperEditDialog extends Dialog  {

    private StyledText widget;
    private Shell shell;
    private IEOntology ontology;
    private OWLOntologyPropertyWrapper propertyToEdit;

    private NameEditingComposite nameEditingComposite;
    private PropertyEditingComposite propertyEditingComposite;

    public OWLPropertyWrapperEditDialog(Shell parentShell, IEOntology ontology,
            OWLOntologyPropertyWrapper propertyToEdit) {
        super(parentShell);
        this.shell = parentShell;
        this.ontology = ontology;
        this.propertyToEdit = propertyToEdit;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The shell title names the property by its IRI fragment.
        parent.getShell().setText(
                "Edit the property " + propertyToEdit.getWrappedProperty().getIRI().getFragment());

        GridLayout layout = new GridLayout(1, false);
        layout.marginBottom = 10;
        layout.marginTop = 10;
        layout.marginLeft = 15;
        layout.marginRight = 15;
        parent.setLayout(layout);

        /**
         *  Name editing
         */

        nameEditingComposite = new NameEditingComposite(parent, SWT.None);
        // The name editor gets the unwrapped property and the plain OWLOntology, while the editor
        // below gets the wrapper and the IEOntology.
        nameEditingComposite.setInput(propertyToEdit.getWrappedProperty(), ontology.getOntology());

        /**
         *  Property editing
         */

        propertyEditingComposite = new PropertyEditingComposite(parent, SWT.None);
        propertyEditingComposite.setInput(propertyToEdit, ontology);



        return parent;
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // Ignores the passed style and uses a fixed closable, titled, bordered, resizable and
        // modeless set; open does not wait for the dialog to close.
        super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER
                | SWT.TITLE | SWT.RESIZE);
        setBlockOnOpen(false);
    }

    /**
     * A fixed 600 by 400 pixel start size replaces the size computed from the contents; the
     * resizable shell lets the user enlarge it.
     */
    protected Point getInitialSize() {
        return new Point(600, 400);
    }

    /**
     * Valid only after createDialogArea has created the name editor; the caller should still
     * confirm the name is free, since the name editor keeps a taken IRI too.
     */
    public String getNewIRI() {
        return nameEditingComposite.getNewIRI();
    }

}
