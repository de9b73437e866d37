package de.daltalia.mk.kall.athen.socialnetworks;

/**
 * A link between two persons of the social network; its weight is how often they co-occur.
 */
public class NovelEdge {

	private int weight;

	public NovelEdge(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/** The edge label. */
	@Override
	public String toString() {
		return String.valueOf(weight);
	}
}
