package de.daltalia.mk.kall.athen.corefExplanationview.ui;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.uima.cas.text.AnnotationFS;

/**
 * One row of the entity appearance overview: the text shown, the row's own id (an entity id,
 * "Group..." or "Sent..."), the entity ids the row involves (an X in their columns) and, for a
 * sentence row, the sentence annotation.
 */
public class AnnotationContainerModel {

	private String textToDisplay;
	private String id;
	private Collection<String> idsWithX;
	private AnnotationFS anno;

	public AnnotationContainerModel(String textToDisplay, String id, String... idsWithX) {
		this.textToDisplay = textToDisplay;
		this.id = id;
		this.idsWithX = new LinkedHashSet<>(Arrays.asList(idsWithX));
	}

	public String getTextToDisplay() {
		return textToDisplay;
	}

	public String getId() {
		return id;
	}

	public AnnotationFS getAnno() {
		return anno;
	}

	public void setAnno(AnnotationFS anno) {
		this.anno = anno;
	}

	public void addAdditionalId(String id) {
		idsWithX.add(id);
	}

	public boolean hasIdWith(String id) {
		return idsWithX.contains(id);
	}

	public Collection<String> getIdsWithX() {
		return idsWithX;
	}
}
