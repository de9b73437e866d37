/*
 * Keeps the workbench services and the application manager in static fields, so other classes
 * reach them through static getters that return whatever those fields hold. postConstruct
 * completes or creates the manager and hides the parts whose stored preference is "false". It then
 * installs one part listener that couples IPerspectiveDecoupledPart objects to the perspective
 * when their part becomes visible and decouples them when it is hidden. Its last step loads the
 * contributed views.
 */
package de.daltalia.mk.kall.athen.appDelegation.ui;

import de.daltalia.mk.athen.extensionpoints.EvaluateExtensionPointsUtil;
import de.daltalia.mk.kall.athen.appDelegation.hierarchie.IPerspectiveDecoupledPart;
import de.daltalia.mk.kall.athen.appDelegation.structs.ClassEventPair;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class MasterPart {

	@Inject
	private static IEventBroker broker;
	@Inject
	private static MApplication app;
	@Inject
	private static EPartService partService;
	@Inject
	private static EModelService modelService;
	static ApplicationManager manager;

	private static Map<Consumer<Event>, EventHandler> map;
	private static IPartListener partListener;


	public static void setManager(ApplicationManager appManager){
		manager = appManager;
	}



	@PostConstruct
	public void postConstruct(Composite parent) {
		// A null manager means LifeCycleManager did not set one; otherwise the broker-only manager
		// is given the remaining services and its part mapping is built.
		if(manager==null){
			manager = new ApplicationManager(broker,modelService,app,partService);
		}else{
			manager.setApp(app);
			manager.setModelService(modelService);
			manager.setPartService(partService);
			manager.updatePartMapping();
		}
		List<MPart> parts = modelService.findElements(app, null, MPart.class, null);
		for(MPart p: parts){
			String contributorURI = p.getElementId();
			// The part's element id is the key, and "null" is the default returned when nothing is
			// stored.
			String fromPreferences = ApplicationUtil.getFromPreferences(contributorURI, "null");
			// A part is hidden only when its stored value is exactly "false"; a missing key or any
			// other value leaves the part as it is.
			if(!fromPreferences.equals("null")&&fromPreferences.equals("false")){
				p.setVisible(false);
				partService.hidePart(p);
			}
		}
		IPartListener listener = new IPartListener(){

			@Override
			public void partVisible(MPart part) {
				if(part!=null){
					if(part.getObject()!=null){
						if(part.getObject() instanceof IPerspectiveDecoupledPart){
							((IPerspectiveDecoupledPart)part.getObject()).coupleToPerspective();
						}
					}
				}
			}
			@Override
			public void partHidden(MPart part) {
				if(part!=null){
					if(part.getObject()!=null){
						if(part.getObject() instanceof IPerspectiveDecoupledPart){
							((IPerspectiveDecoupledPart)part.getObject()).decoupleFromPerspective();
						}
					}
				}
			}
			@Override
			public void partDeactivated(MPart part) {
			}
			@Override
			public void partBroughtToTop(MPart part) {
			}
			@Override
			public void partActivated(MPart part) {
			}
		};
		// Each postConstruct call replaces the listener added by the previous call.
		if(partListener!=null){
			partService.removePartListener(partListener);
		}
		partListener = listener;
		partService.addPartListener(listener);
		// Runs on every postConstruct call, so each call adds another round of contributed parts.
		EvaluateExtensionPointsUtil.loadATHENViews(RegistryFactory.getRegistry());
	}
	public static HashSet<ClassEventPair> getSubscribingSet(){
		return ApplicationManager.getSubscribingSet();
	}
	/**
	 * The manager must be set before this call, or it throws NullPointerException; the same holds
	 * for unsubscribeFromEvent.
	 */
	public static void subscribeForEvent(Class<?> subscribingClass,String event,EventHandler handler) {
		manager.registerForEvent(subscribingClass, event, handler);
	}
	public static void unsubscribeFromEvent(Class<?> subscribingClass,String event,EventHandler handler) {
		manager.unsubscribeFromEvent(subscribingClass, event, handler);
	}
	public static IEventBroker getBroker(){
		// The broker is injected when MasterPart is created; parts created before it get the one
		// LifeCycleManager handed to the manager.
		if(broker==null && manager!=null){
			return manager.getBroker();
		}
		return broker;
	}
	public static MApplication getMApplication(){
		return app;
	}
	public static EPartService getPartService(){
		return partService;
	}
	public static EModelService getModelService(){
		return modelService;
	}

}
