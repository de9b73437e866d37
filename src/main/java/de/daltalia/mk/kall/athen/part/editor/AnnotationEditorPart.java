package de.daltalia.mk.kall.athen.part.editor;

import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.img.editor.part.ImageEditorPart;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.athen.widget.editor.EEditorEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.event.EventHandler;

/**
 * The editor of one XMI document: shows it in an {@link AnnotationEditorWidget} and publishes what happens in it to
 * the application's event broker, for the views that follow the active editor:
 * <ul>
 * <li>EDITOR_INPUT_CHANGED (the AnnotationEditorWidget) when a document is opened, when another editor becomes the
 * active one, and as answer to REQUEST_ACTIVE_EDITOR;</li>
 * <li>EDITOR_CLOSED_EVENT (the AnnotationEditorWidget) when it is closed;</li>
 * <li>each {@link EEditorEvent} of the widget under the topic of its name, e.g. EDITOR_CARET_CHANGED (Integer),
 * EDITOR_SELECTION_CHANGED (List of AnnotationFS), EDITOR_MOUSE_MOVED (Point), EDITOR_ANNOTATION_ADDED /
 * _REMOVED / _CHANGED (AnnotationFS).</li>
 * </ul>
 * Annotations added, removed or changed make the part dirty; saving writes the CAS back to its XMI file.
 */
public class AnnotationEditorPart {

	/** The id of the part descriptor the editors are created from. */
	public static final String PART_DESCRIPTOR_ID = "de.daltalia.mk.kall.athen.part.editor.AnnotationEditorPart";

	/** The key of the part's persisted state that holds the path of its XMI file. */
	public static final String FILE_KEY = "xmiFile";

	/** The editor the views follow: the one that was focused or opened last. */
	private static AnnotationEditorPart activeEditor;

	private AnnotationEditorWidget editor;

	private IEventBroker broker;

	private MPart part;

	/** Answers REQUEST_ACTIVE_EDITOR when this is the active editor. */
	private EventHandler requestHandler;

	/**
	 * Opens the XMI file in an editor: the one that already shows it, or a new one from the part descriptor.
	 * 
	 * @return the editor's part
	 */
	public static MPart openDocument(File file, EPartService partService) {
		// an XMI that holds an image opens in the image editor
		String descriptorId = ImageEditorPart.holdsImage(file) ? ImageEditorPart.PART_DESCRIPTOR_ID : PART_DESCRIPTOR_ID;
		for (MPart p : partService.getParts()) {
			if (descriptorId.equals(p.getElementId())
					&& file.getAbsolutePath().equals(p.getPersistedState().get(FILE_KEY))) {
				partService.showPart(p, PartState.ACTIVATE);
				return p;
			}
		}
		MPart p = partService.createPart(descriptorId);
		p.getPersistedState().put(FILE_KEY, file.getAbsolutePath());
		p.setLabel(file.getName());
		p.setTooltip(file.getAbsolutePath());
		p.setCloseable(true);
		partService.showPart(p, PartState.ACTIVATE);
		return p;
	}

	@PostConstruct
	public void createComposite(Composite parent, IEventBroker broker, MPart part) {
		this.broker = broker;
		this.part = part;
		parent.setLayout(new FillLayout());
		editor = new AnnotationEditorWidget(parent, SWT.NONE);
		for (EEditorEvent eventType : EEditorEvent.values()) {
			editor.addListener(eventType, this::publish);
		}
		requestHandler = e -> {
			if (activeEditor == this && editor.getCas() != null) {
				// posted, so the requesting view has subscribed to it by the time it arrives
				broker.post("EDITOR_INPUT_CHANGED", editor);
			}
		};
		broker.subscribe("REQUEST_ACTIVE_EDITOR", requestHandler);

		String path = part.getPersistedState().get(FILE_KEY);
		if (path != null) {
			open(new File(path));
		}
	}

	/**
	 * Reads the XMI file into a CAS of the application type system and shows it.
	 */
	public void open(File file) {
		CAS cas = DeserializeXMIHandler.createCas();
		try (InputStream in = new FileInputStream(file)) {
			XmiCasDeserializer.deserialize(in, cas);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(editor.getShell(), "Cannot open document",
					"The document " + file.getAbsolutePath() + " cannot be read: " + e.getMessage());
			return;
		}
		editor.setInput(new CASEditorInput(cas, file));
		part.getPersistedState().put(FILE_KEY, file.getAbsolutePath());
		part.setLabel(file.getName());
		part.setDirty(false);
		activeEditor = this;
		broker.send("EDITOR_INPUT_CHANGED", editor);
	}

	/**
	 * Publishes the widget's event to the application.
	 */
	private void publish(EEditorEvent eventType, Object changedObject) {
		if (!editor.isNotifyDocumentChange()) {
			return;
		}
		if (eventType == EEditorEvent.EDITOR_ANNOTATION_ADDED || eventType == EEditorEvent.EDITOR_ANNOTATION_REMOVED
				|| eventType == EEditorEvent.EDITOR_ANNOTATION_CHANGED) {
			part.setDirty(true);
		}
		broker.send(eventType.name(), changedObject);
	}

	/**
	 * The focused editor becomes the one the views follow.
	 */
	@Focus
	public void onFocus() {
		editor.getWidget().setFocus();
		if (activeEditor != this && editor.getCas() != null) {
			activeEditor = this;
			broker.send("EDITOR_INPUT_CHANGED", editor);
		}
	}

	/**
	 * Writes the CAS back to its XMI file.
	 */
	@Persist
	public void save() {
		if (editor.getCas() == null) {
			return;
		}
		try (OutputStream out = new FileOutputStream(editor.getOpenedFile())) {
			XmiCasSerializer.serialize(editor.getCas(), out);
			part.setDirty(false);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(editor.getShell(), "Cannot save document",
					"The document " + editor.getOpenedFile() + " cannot be written: " + e.getMessage());
		}
	}

	@PreDestroy
	public void preDestroy() {
		broker.unsubscribe(requestHandler);
		if (activeEditor == this) {
			activeEditor = null;
		}
		broker.send("EDITOR_CLOSED_EVENT", editor);
	}

	/**
	 * @return the editor widget
	 */
	public AnnotationEditorWidget getEditor() {
		return editor;
	}
}
