package de.daltalia.mk.nappi.core.struct;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One element of a pipeline: the analysis engine class, the jar that holds it (empty: the
 * application's own classes) and its configuration parameter values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NappiAnalysisEngine {

	/** What the element is in the pipeline: READER, ENGINE or WRITER. */
	@XmlAttribute
	private String kind;

	@XmlAttribute
	private int x;

	@XmlAttribute
	private int y;

	@XmlElement
	private String engineClass;

	@XmlElement
	private String engineLocation;

	@XmlElement
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	public NappiAnalysisEngine() {
	}

	public NappiAnalysisEngine(String engineClass, String engineLocation) {
		this.engineClass = engineClass;
		this.engineLocation = engineLocation;
	}

	public String getEngineClass() {
		return engineClass;
	}

	public String getEngineLocation() {
		return engineLocation;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
