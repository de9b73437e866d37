package de.daltalia.mk.kall.athen.corefExplanationview.widgets;

/**
 * A key with its value, e.g. an entity id with its number of mentions.
 */
public class Pair<K, V> {

	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
