package de.daltalia.mk.kall.athen.appDelegation.structs;

import java.util.Objects;

/**
 * A subscribing class together with the event topic it subscribed to. Two pairs are equal when
 * both the class and the topic are equal, so ApplicationManager subscribes a class once per topic.
 */
public class ClassEventPair {

	private final Class<?> subscribingClass;
	private final String event;

	public ClassEventPair(Class<?> subscribingClass, String event) {
		this.subscribingClass = subscribingClass;
		this.event = event;
	}

	public Class<?> getSubscribingClass() {
		return subscribingClass;
	}

	public String getEvent() {
		return event;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClassEventPair)) {
			return false;
		}
		ClassEventPair other = (ClassEventPair) obj;
		return Objects.equals(subscribingClass, other.subscribingClass) && Objects.equals(event, other.event);
	}

	@Override
	public int hashCode() {
		return Objects.hash(subscribingClass, event);
	}
}
