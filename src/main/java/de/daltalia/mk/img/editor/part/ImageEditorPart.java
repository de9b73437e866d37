package de.daltalia.mk.img.editor.part;

import de.daltalia.mk.img.editor.structs.ImageEditorInput;
import de.daltalia.mk.img.editor.widget.ImageEditorWidget;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.annotation.PostConstruct;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The editor of an XMI document that holds an image (see ImageToApplicationXMIFormatConverter):
 * shows it in an {@link ImageEditorWidget}.
 */
public class ImageEditorPart {

	/** The id of the part descriptor the image editors are created from. */
	public static final String PART_DESCRIPTOR_ID = "de.daltalia.mk.img.editor.part.ImageEditorPart";

	/** The key of the part's persisted state that holds the path of its XMI file. */
	public static final String FILE_KEY = "xmiFile";

	private ImageEditorWidget editor;

	private MPart part;

	/**
	 * Reads the XMI file into a CAS of the application type system; null if it cannot be read.
	 */
	public static CAS read(File file) {
		CAS cas = ApplicationUtil.createCAS();
		try (InputStream in = new FileInputStream(file)) {
			XmiCasDeserializer.deserialize(in, cas);
			return cas;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True if the XMI file's first view holds an image.
	 */
	public static boolean holdsImage(File file) {
		CAS cas = read(file);
		if (cas == null || !cas.getViewIterator().hasNext()) {
			return false;
		}
		String mimeType = cas.getViewIterator().next().getSofaMimeType();
		return mimeType != null && mimeType.startsWith("image/");
	}

	@PostConstruct
	public void createComposite(Composite parent, MPart part) {
		this.part = part;
		// the widget lays itself out with GridData
		parent.setLayout(new GridLayout());
		editor = new ImageEditorWidget(parent, SWT.NONE);
		String path = part.getPersistedState().get(FILE_KEY);
		if (path != null) {
			open(new File(path));
		}
	}

	public void open(File file) {
		CAS cas = read(file);
		if (cas == null) {
			MessageDialog.openError(editor.getShell(), "Cannot open document",
					"The document " + file.getAbsolutePath() + " cannot be read.");
			return;
		}
		editor.setEditorInput(new ImageEditorInput(file, cas));
		editor.getParent().layout();
		part.getPersistedState().put(FILE_KEY, file.getAbsolutePath());
		part.setLabel(file.getName());
	}

	@Focus
	public void onFocus() {
		editor.setFocus();
	}

	public ImageEditorWidget getEditor() {
		return editor;
	}
}
