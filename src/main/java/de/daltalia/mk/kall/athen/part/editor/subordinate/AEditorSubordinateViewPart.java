package de.daltalia.mk.kall.athen.part.editor.subordinate;

import de.daltalia.mk.kall.athen.appDelegation.hierarchie.IAnnotationEditorDialog;
import de.daltalia.mk.kall.athen.appDelegation.hierarchie.IPerspectiveDecoupledPart;
import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Base of the views that follow the active annotation editor. A view builds its page when the
 * editor's input changes or the view gets the focus, gets the editor's events (caret, selection,
 * annotation changes, ...) through the on... hooks while it is the selected part of its stack,
 * drops its page when the editor closes, and is coupled to/decoupled from the perspective when
 * it is shown/hidden. Subscriptions go through MasterPart.subscribeForEvent, so a view class is
 * subscribed once per topic.
 */
public abstract class AEditorSubordinateViewPart implements IPerspectiveDecoupledPart {

	/** the composite the page is built into */
	protected Composite overlay;

	/** the editor this view follows, null while there is none */
	protected AnnotationEditorWidget editor;

	/** the part of this view */
	@Inject
	@Optional
	protected MPart part;

	/** static fields of the ViewPart superclass; injected here for subclasses that do not set them */
	@Inject
	@Optional
	protected static EPartService partService;

	@Inject
	@Optional
	private static IEventBroker broker;

	/** true while the handlers of the editor events are subscribed */
	protected boolean isSubscribedToEditorEvents;

	/** element id of the part, used to find it when part is not set */
	protected String viewId;

	/** the class the subscriptions are registered under */
	protected Class<?> class_this;

	/** topics of the editor document -> hook */
	private final Map<String, EventHandler> documentHandlers = new LinkedHashMap<>();

	/** topics of the editor events (the names of the EEditorEvents the editor part publishes) -> hook */
	private final Map<String, EventHandler> editorHandlers = new LinkedHashMap<>();

	public AEditorSubordinateViewPart() {
		// one handler object per topic, because unsubscribing a handler drops it from every topic
		documentHandlers.put("EDITOR_INPUT_CHANGED",
				e -> onEditorInputChanged((AnnotationEditorWidget) e.getProperty(IEventBroker.DATA)));
		documentHandlers.put("EDITOR_CLOSED_EVENT", this::onEditorClosed);
		documentHandlers.put("VIEW_STACK_FOCUS_CHANGED", this::onViewStackChanged);

		editorHandlers.put("EDITOR_ANNOTATION_ADDED", this::onAnnotationAdded);
		editorHandlers.put("EDITOR_ANNOTATION_REMOVED", this::onAnnotationRemoved);
		editorHandlers.put("EDITOR_ANNOTATION_CHANGED", this::onAnnotationChanged);
		editorHandlers.put("EDITOR_SELECTION_CHANGED", this::onAnnotationSelectionChanged);
		editorHandlers.put("EDITOR_WIDGET_DOUBLECLICKED", this::onEditorDoubleClicked);
		editorHandlers.put("EDITOR_SCROLLED", this::onEditorWasScrolled);
		editorHandlers.put("EDITOR_CARET_CHANGED", this::onEditorCaretChanged);
		editorHandlers.put("EDITOR_WIDGET_MOUSEUP", this::onEditorMouseUp);
		editorHandlers.put("EDITOR_WIDGET_MOUSEDOWN", this::onEditorMouseDown);
		editorHandlers.put("EDITOR_TEXT_SELECTION_CHANGED", this::onEditorTextSelectionChanged);
		editorHandlers.put("EDITOR_MOUSE_MOVED", this::onEditorMouseMoved);
	}

	/**
	 * Builds the page into overlay
	 * @param parent the overlay
	 */
	protected abstract void initLayout(Composite parent);

	/**
	 * Resolves the types of the view in the editor's CAS and sets their styles in the editor
	 * @return whether the types are valid
	 */
	public abstract boolean initTypes();

	/** Reads the view's model from the editor's CAS; called before initLayout */
	public void initModel() {
	}

	public void setBroker(IEventBroker broker) {
		if (broker != null)
			AEditorSubordinateViewPart.broker = broker;
	}

	protected IEventBroker getBroker() {
		return broker != null ? broker : MasterPart.getBroker();
	}

	protected EPartService getPartService() {
		return partService != null ? partService : MasterPart.getPartService();
	}

	private Class<?> subscriber(Class<?> cls) {
		if (cls != null)
			return cls;
		return class_this != null ? class_this : getClass();
	}

	/** @return whether this view's part is the selected element of its stack */
	protected boolean isSelectedInStack() {
		MPart p = part;
		if (p == null && viewId != null && getPartService() != null)
			p = getPartService().findPart(viewId);
		if (p == null || p.getParent() == null)
			return false;
		MElementContainer<MUIElement> parent = p.getParent();
		MUIElement selectedElement = parent.getSelectedElement();
		return selectedElement != null && selectedElement.getElementId().equals(p.getElementId());
	}

	public void standardSubscribeToEditorDocumentChangedEvents(Class<?> cls) {
		for (Map.Entry<String, EventHandler> e : documentHandlers.entrySet())
			MasterPart.subscribeForEvent(subscriber(cls), e.getKey(), e.getValue());
	}

	public void standardUnsubscribeFromEditorDocumentChangedEvents(Class<?> cls) {
		for (Map.Entry<String, EventHandler> e : documentHandlers.entrySet())
			MasterPart.unsubscribeFromEvent(subscriber(cls), e.getKey(), e.getValue());
	}

	public void standardSubscribeToEditorEvents(Class<?> cls) {
		for (Map.Entry<String, EventHandler> e : editorHandlers.entrySet())
			MasterPart.subscribeForEvent(subscriber(cls), e.getKey(), e.getValue());
		isSubscribedToEditorEvents = true;
	}

	public void standardUnsubscribeFromEditorEvents(Class<?> cls) {
		for (Map.Entry<String, EventHandler> e : editorHandlers.entrySet())
			MasterPart.unsubscribeFromEvent(subscriber(cls), e.getKey(), e.getValue());
		isSubscribedToEditorEvents = false;
	}

	/**
	 * The part is shown: follow the editor's documents again, and rebuild the page for a known
	 * editor.
	 */
	@Override
	public void coupleToPerspective() {
		standardSubscribeToEditorDocumentChangedEvents(null);
		if (!isSubscribedToEditorEvents && editor != null)
			onEditorInputChanged(editor);
	}

	/** The part is hidden: stop following the editor. */
	@Override
	public void decoupleFromPerspective() {
		standardUnsubscribeFromEditorEvents(null);
		standardUnsubscribeFromEditorDocumentChangedEvents(null);
	}

	/**
	 * Called by the subclasses' @Focus method. Tells the other views of the stack, rebuilds the
	 * page for a known editor, or asks for the active editor.
	 */
	public void onFocus() {
		getBroker().send("VIEW_STACK_FOCUS_CHANGED", "");
		if (!isSubscribedToEditorEvents && editor != null)
			onEditorInputChanged(editor);
		if (editor == null) {
			// subscribed first, so an answer sent as EDITOR_INPUT_CHANGED arrives
			standardSubscribeToEditorDocumentChangedEvents(null);
			getBroker().send("REQUEST_ACTIVE_EDITOR", this);
		}
	}

	/**
	 * Another editor (or input) is active. Only the part selected in its stack builds its page and
	 * follows the editor's events.
	 */
	public void onEditorInputChanged(AnnotationEditorWidget editor) {
		this.editor = editor;
		if (isSelectedInStack()) {
			initTypes();
			for (Control c : overlay.getChildren())
				c.dispose();
			initModel();
			initLayout(overlay);
			if (!isSubscribedToEditorEvents)
				standardSubscribeToEditorEvents(null);
			overlay.layout();
			overlay.getParent().layout();
		} else {
			standardUnsubscribeFromEditorEvents(null);
		}
	}

	/** The editor was closed: the page is dropped. */
	public void onEditorClosed(Event event) {
		if (overlay != null && !overlay.isDisposed())
			for (Control c : overlay.getChildren())
				c.dispose();
		standardUnsubscribeFromEditorEvents(null);
		editor = null;
	}

	/** Another part of the stack got the focus: stop following the editor's events. */
	public void onViewStackChanged(Event event) {
		if (!isSelectedInStack())
			standardUnsubscribeFromEditorEvents(null);
	}

	public void onAnnotationAdded(Event event) {
	}

	public void onAnnotationRemoved(Event event) {
	}

	public void onAnnotationChanged(Event event) {
	}

	public void onAnnotationSelectionChanged(Event event) {
	}

	public void onEditorDoubleClicked(Event event) {
	}

	public void onEditorWasScrolled(Event event) {
	}

	public void onEditorCaretChanged(Event event) {
	}

	public void onEditorMouseUp(Event event) {
	}

	public void onEditorMouseDown(Event event) {
	}

	public void onEditorTextSelectionChanged(Event event) {
	}

	public void onEditorMouseMoved(Event event) {
	}

	/**
	 * Reads the view's settings until the editor's document fits them, in between asking for them
	 * with the view's settings dialog and storing them, as CorefExplanationView does
	 * @param read reads the settings from the preferences; true when the document fits them
	 * @param dialog creates the view's settings dialog
	 * @return false if the dialog is cancelled
	 */
	protected <D extends Dialog & IAnnotationEditorDialog> boolean readSettings(BooleanSupplier read,
			Function<Shell, D> dialog) {
		while (!read.getAsBoolean()) {
			D d = dialog.apply(overlay.getShell());
			if (d.open() != Window.OK)
				return false;
			d.getPreferences().forEach(ApplicationUtil::saveToPreferences);
		}
		return true;
	}
}
