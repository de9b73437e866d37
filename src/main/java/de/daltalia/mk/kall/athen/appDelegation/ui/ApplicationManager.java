/*
 * Holds the workbench services and a mapping from each part in the application to the perspectives
 * that contain it. It also keeps a static set of class and event pairs that limits broker
 * subscriptions to one per pair. It is built in two stages: LifeCycleManager creates it with only
 * a broker, and MasterPart later sets the app, model service and part service and calls
 * updatePartMapping. The full constructor does both stages at once. Because the set is static,
 * each constructor call replaces it for every instance.
 */
package de.daltalia.mk.kall.athen.appDelegation.ui;

import de.daltalia.mk.kall.athen.appDelegation.structs.ClassEventPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.service.event.EventHandler;

public class ApplicationManager {
	private IEventBroker broker;
	private EModelService modelService;
	private MApplication app;
	private EPartService partService;
	private HashMap<MPart, List<MPerspective>> partMapping;
	private static HashSet<ClassEventPair> subscribingSet;


	public ApplicationManager(final IEventBroker broker,EModelService service,MApplication app,EPartService partService){
		this.broker = broker;
		subscribingSet = new HashSet<>();
		partMapping = new HashMap<MPart, List<MPerspective>>();
		this.modelService = service;
		this.app = app;
		this.partService = partService;
		updatePartMapping();
	}


	/**
	 * Leaves modelService and app null, so updatePartMapping fails until setApp and
	 * setModelService have been called.
	 */
	public ApplicationManager(IEventBroker eventBroker) {
		this.broker = eventBroker;
		subscribingSet = new HashSet<>();
		partMapping = new HashMap<MPart, List<MPerspective>>();
	}


	/**
	 * Gives every current part an empty list, then scans each perspective's parts and appends the
	 * perspective to the lists of the parts found there. For example, part P inside perspectives A
	 * and B maps to [A, B], and a part in no perspective maps to []. Keys for parts that are no
	 * longer found remain in the map.
	 */
	public void updatePartMapping(){
		List<MPart> parts = modelService.findElements(app, null, MPart.class, null);
		List<MPerspective> perspectives = modelService.findElements(app, null, MPerspective.class, null);
		for(MPart part:parts){
			partMapping.put(part, new ArrayList<MPerspective>());
		}
		for(MPerspective pers: perspectives){
			for(MPart part:parts){
				List<MPart> findElements = modelService.findElements(pers, null, MPart.class, null);
				boolean contained = false;
				for(MPart persParts: findElements){
					if(persParts.equals(part)){
						contained = true;
						break;
					}
				}
				if(contained){
					List<MPerspective> list = partMapping.get(part);
					list.add(pers);
				}
			}

		}
	}



	public static HashSet<ClassEventPair> getSubscribingSet() {
		return subscribingSet;
	}



	/**
	 * Subscribes only when no equal pair is in the set, so a second handler for the same class and
	 * event is not subscribed to the broker.
	 */
	public void registerForEvent(Class<?> subscribingClass,String event,EventHandler handler){
		if(!subscribingSet.contains(new ClassEventPair(subscribingClass, event))){
			broker.subscribe(event, handler);
			subscribingSet.add(new ClassEventPair(subscribingClass, event));
		}
	}

	/**
	 * IEventBroker.unsubscribe removes the handler from every topic it was subscribed to, not only
	 * from this event.
	 */
	public void unsubscribeFromEvent(Class<?> subscribingClass,String event,EventHandler handler){
		subscribingSet.remove(new ClassEventPair(subscribingClass, event));
		broker.unsubscribe(handler);
	}


	public IEventBroker getBroker() {
		return broker;
	}


	public void setBroker(IEventBroker broker) {
		this.broker = broker;
	}


	public EModelService getModelService() {
		return modelService;
	}


	public void setModelService(EModelService modelService) {
		this.modelService = modelService;
	}


	public MApplication getApp() {
		return app;
	}


	public void setApp(MApplication app) {
		this.app = app;
	}


	public EPartService getPartService() {
		return partService;
	}


	public void setPartService(EPartService partService) {
		this.partService = partService;
	}


	public HashMap<MPart, List<MPerspective>> getPartMapping() {
		return partMapping;
	}


	public void setPartMapping(HashMap<MPart, List<MPerspective>> partMapping) {
		this.partMapping = partMapping;
	}



	public static void setSubscribingSet(HashSet<ClassEventPair> subscribingSet) {
		ApplicationManager.subscribingSet = subscribingSet;
	}






}
