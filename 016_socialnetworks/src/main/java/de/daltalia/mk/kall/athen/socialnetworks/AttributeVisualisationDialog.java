package de.daltalia.mk.kall.athen.socialnetworks;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AttributeVisualisationDialog extends Dialog {
	private Composite parent;
	private AnnotationEditorWidget editor;
	private String id;

	/**
	 * id is only used in the shell title.
	 */
	protected AttributeVisualisationDialog(Shell parentShell, AnnotationEditorWidget annotationEditorWidget, String id) {
		super(parentShell);
		this.editor = annotationEditorWidget;
		this.id = id;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.parent = parent;
		parent.getShell().setText("Shows all attributes for NE with ID "+id);
		this.parent = parent;
		GridLayout layout = new GridLayout();

		return parent;
	}
	@Override
	protected void setShellStyle(int newShellStyle) {
		// The requested style is replaced by a fixed closable, modeless, titled style. With
		// blocking turned off, open() returns at once and several dialogs can stay open.
		super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE);
		setBlockOnOpen(false);
	}

}
