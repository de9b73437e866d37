package de.daltalia.mk.kall.athen.part.editor;

import java.io.File;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Application addon: opens the XMI file sent on the topic OPEN_XMI_REQUESTED (payload the File) in an
 * {@link AnnotationEditorPart}.
 */
public class AnnotationEditorAddon {

	@PostConstruct
	public void postConstruct(IEventBroker broker, MApplication app) {
		// the main window's part service: the request may come while another shell (a dialog, the
		// Lucene or evaluation window) is active, when the application has no active window
		broker.subscribe("OPEN_XMI_REQUESTED", e -> AnnotationEditorPart.openDocument(
				(File) e.getProperty(IEventBroker.DATA), app.getChildren().get(0).getContext().get(EPartService.class)));
	}
}
