/*
 * Holds a pipeline's elements and connectors and saves them to or loads them from an XML file
 * through JAXB. getEngineOrder turns the connector graph into a run order: it walks each chain
 * from an element that no connector targets, then appends whatever the walks missed. Connector
 * indexes must lie within the engine list.
 */
package de.daltalia.mk.nappi.core.struct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A pipeline as saved to XML: its elements (reader, engines, writer) and the connectors between
 * them, each connector naming its source and target by their index in the element list.
 */
@XmlRootElement(name = "nappiPipeline")
@XmlAccessorType(XmlAccessType.FIELD)
public class NappiPipelineConfiguration {

	@XmlElement(name = "engine")
	private List<NappiAnalysisEngine> engines = new ArrayList<NappiAnalysisEngine>();

	@XmlElement(name = "connector")
	private List<Connector> connectors = new ArrayList<Connector>();

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Connector {
		@XmlAttribute
		private int from;
		@XmlAttribute
		private int to;

		public Connector() {
		}

		public Connector(int from, int to) {
			this.from = from;
			this.to = to;
		}

		public int getFrom() {
			return from;
		}

		public int getTo() {
			return to;
		}
	}

	public List<NappiAnalysisEngine> getEngines() {
		return engines;
	}

	public List<Connector> getConnectors() {
		return connectors;
	}

	/**
	 * The engines in the order the connectors give: from an element no connector leads to, along
	 * the connectors; unconnected elements follow in list order.
	 */
	public List<NappiAnalysisEngine> getEngineOrder() {
		List<NappiAnalysisEngine> order = new ArrayList<NappiAnalysisEngine>();
		// Marks each element that some connector leads to; such an element never starts a walk.
		boolean[] targets = new boolean[engines.size()];
		connectors.forEach(c -> targets[c.getTo()] = true);
		for (int start = 0; start < engines.size(); start++) {
			int current = start;
			// The order.contains check ends a walk at an element already placed, so a cycle cannot
			// loop forever. Example: engines A,B,C with connectors 0→2 and 2→1 give A, C, B.
			while (!targets[start] && current >= 0 && !order.contains(engines.get(current))) {
				order.add(engines.get(current));
				int from = current;
				// Only the first connector out of an element is followed; -1 ends the walk.
				current = connectors.stream().filter(c -> c.getFrom() == from).mapToInt(Connector::getTo).findFirst().orElse(-1);
			}
		}
		// Appends elements the walks never reached, such as members of a cycle with no entry, in
		// list order.
		engines.stream().filter(e -> !order.contains(e)).forEach(order::add);
		return order;
	}

	public void marshal(String destinationPath) {
		try {
			Marshaller marshaller = JAXBContext.newInstance(NappiPipelineConfiguration.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(this, new File(destinationPath));
		} catch (JAXBException e) {
			// Saving fails loudly, while unmarshal reports its error and returns null instead.
			throw new IllegalStateException("Could not save pipeline to " + destinationPath, e);
		}
	}

	public static NappiPipelineConfiguration unmarshal(String path) {
		try {
			return (NappiPipelineConfiguration) JAXBContext.newInstance(NappiPipelineConfiguration.class)
					.createUnmarshaller().unmarshal(new File(path));
		} catch (JAXBException e) {
			e.printStackTrace();
			// Callers must check for null.
			return null;
		}
	}
}
