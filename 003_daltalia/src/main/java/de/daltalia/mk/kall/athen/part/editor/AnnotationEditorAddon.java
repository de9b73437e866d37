package de.daltalia.mk.kall.athen.part.editor;

import java.io.File;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Application addon: opens the XMI file sent on the topic OPEN_XMI_REQUESTED (payload the File) in an
 * {@link AnnotationEditorPart}.
 */
public class AnnotationEditorAddon {

	@PostConstruct
	public void postConstruct(IEventBroker broker, EPartService partService) {
		broker.subscribe("OPEN_XMI_REQUESTED",
				e -> AnnotationEditorPart.openDocument((File) e.getProperty(IEventBroker.DATA), partService));
	}
}
