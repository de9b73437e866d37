package de.daltalia.mk.kall.athen.projectExplorer.actions;

import de.daltalia.mk.kall.athen.part.editor.AnnotationEditorPart;

import java.io.File;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.action.Action;

/**
 * Opens an XMI document in the annotation editor.
 */
public class OpenXMIResourceAction extends Action {

	private File f;
	private IEventBroker broker;
	private EPartService partService;

	public OpenXMIResourceAction(File f, IEventBroker broker, EPartService partService) {
		this.f = f;
		this.broker = broker;
		this.partService = partService;
	}

	@Override
	public void run() {
		if (partService != null) {
			AnnotationEditorPart.openDocument(f, partService);
		} else {
			// without the part service the editor addon opens it
			broker.send("OPEN_XMI_REQUESTED", f);
		}
	}
}
