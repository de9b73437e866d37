/*
 * Serves as the event broker in tests by keeping handlers per exact topic and, for both send and
 * post, calling them on the caller's thread before returning; filters and the headless flag are
 * ignored.
 */
package de.daltalia.mk.kall.athen.part.editor.subordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/** Test broker: delivers send and post synchronously to the handlers of the exact topic. */
public class SyncEventBroker implements IEventBroker {

	/**
	 * Topic to handlers in subscription order; a handler subscribed twice is called twice.
	 */
	private final Map<String, List<EventHandler>> handlers = new LinkedHashMap<>();

	@Override
	public boolean send(String topic, Object data) {
		Map<String, Object> props = new HashMap<>();
		props.put(IEventBroker.DATA, data);
		Event event = new Event(topic, props);
		// Iterating a copy lets a handler subscribe or unsubscribe while an event is delivered; an
		// unknown topic delivers nothing and still returns true.
		for (EventHandler h : new ArrayList<>(handlers.getOrDefault(topic, new ArrayList<>())))
			h.handleEvent(event);
		return true;
	}

	@Override
	public boolean post(String topic, Object data) {
		return send(topic, data);
	}

	@Override
	public boolean subscribe(String topic, EventHandler eventHandler) {
		handlers.computeIfAbsent(topic, t -> new ArrayList<>()).add(eventHandler);
		return true;
	}

	@Override
	public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
		return subscribe(topic, eventHandler);
	}

	@Override
	public boolean unsubscribe(EventHandler eventHandler) {
		boolean found = false;
		for (List<EventHandler> l : handlers.values())
			found |= l.remove(eventHandler);
		return found;
	}
}
