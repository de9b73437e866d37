package de.daltalia.mk.kall.athen.socialnetworks;

/**
 * A person of the social network: one coreference chain (entity ID) of the document. Nodes are
 * equal when their IDs are, so a node of a rebuilt graph finds its cached icon again.
 */
public class NovelNode {

	private final String id;
	private String name;
	private final String gender;

	public NovelNode(String id, String name, String gender) {
		this.id = id;
		this.name = name;
		this.gender = gender;
	}

	public String getId() {
		return id;
	}

	/** @return "f", "m", "n" or null */
	public String getGender() {
		return gender;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The vertex label. */
	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NovelNode && id.equals(((NovelNode) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
