package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * e4 part showing the {@link AnnotationBrowserWidget} for the document open in the active editor.
 */
public class AnnotationBrowserPart {

	public static final String PART_ID = "de.daltalia.mk.kall.athen.annotationbrowser.part";

	private AnnotationBrowserWidget browser;

	@PostConstruct
	public void createControls(Composite parent, IEventBroker broker) {
		parent.setLayout(new FillLayout());
		browser = new AnnotationBrowserWidget(parent, SWT.NONE);
		// an editor already open answers with its document
		broker.send("REQUEST_ACTIVE_EDITOR", this);
	}

	@Inject
	@Optional
	public void onEditorInputChanged(@UIEventTopic("EDITOR_INPUT_CHANGED") AnnotationEditorWidget editor) {
		if (browser != null && !browser.isDisposed()) {
			browser.setInput(editor);
		}
	}

	@Inject
	@Optional
	public void onEditorClosed(@UIEventTopic("EDITOR_CLOSED_EVENT") Object closed) {
		// another document's editor closing leaves the shown one
		if (browser != null && !browser.isDisposed()
				&& !(closed instanceof AnnotationEditorWidget && closed != browser.getEditor())) {
			browser.setInput(null);
		}
	}
}
