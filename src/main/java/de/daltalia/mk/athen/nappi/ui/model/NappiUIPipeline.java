/*
 * Keeps the pipeline editor's boxes and connectors in one list and converts that list to and from
 * a NappiPipelineConfiguration. Saving writes one engine record per box in list order and stores
 * each connector as two indices into that box order. Loading disposes the present elements,
 * creates one box per record and then rebuilds the connectors from those indices. The order of the
 * engine records is therefore what ties the saved connectors to their boxes.
 */
package de.daltalia.mk.athen.nappi.ui.model;

import de.daltalia.mk.athen.nappi.ui.communication.INappiUIElementListener;
import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * The elements (engine boxes and connectors) of the pipeline drawn on a canvas. The canvas is the
 * parent of the elements and listens to them.
 */
public class NappiUIPipeline {

	private static final String READER = "READER";
	private static final String ENGINE = "ENGINE";
	private static final String WRITER = "WRITER";

	private final Composite owner;
	private final List<INappiPipelineElement> elements = new ArrayList<INappiPipelineElement>();

	public NappiUIPipeline(Composite owner) {
		this.owner = owner;
	}

	public List<INappiPipelineElement> getConnector() {
		// A new list on each call, so a caller can remove elements while iterating it.
		return elements.stream().filter(e -> e instanceof ANappiConnector).collect(Collectors.toList());
	}

	public List<INappiPipelineElement> getPipelineElements() {
		// A copy, so setNappiPipelineConfiguration can remove elements while looping over it.
		return new ArrayList<INappiPipelineElement>(elements);
	}

	public void addUIComponent(INappiPipelineElement element) {
		elements.add(element);
	}

	/**
	 * Removes the element and disposes its widget; a deleted box takes its connectors with it.
	 */
	public void removeUIComponent(INappiPipelineElement element) {
		if (element instanceof ANappiEngineElement) {
			// getConnector returns a snapshot, so the recursive removal of a connector does not
			// disturb this loop.
			for (INappiPipelineElement connector : getConnector()) {
				ANappiConnector conn = (ANappiConnector) connector;
				if (conn.getEngineFrom() == element || conn.getEngineTo() == element) {
					removeUIComponent(conn);
				}
			}
		}
		elements.remove(element);
		element.getComposite().dispose();
	}

	public NappiPipelineConfiguration getNappiPipelineConfiguration() {
		NappiPipelineConfiguration configuration = new NappiPipelineConfiguration();
		// This order fixes the indices the connectors are saved with below.
		List<ANappiEngineElement> boxes = elements.stream().filter(e -> e instanceof ANappiEngineElement)
				.map(e -> (ANappiEngineElement) e).collect(Collectors.toList());
		for (ANappiEngineElement box : boxes) {
			NappiAnalysisEngine engine = box.getEngine();
			// A box with no engine is still saved, as an empty record, so its kind and position
			// survive a reload; otherwise only the engine's class and location are copied.
			NappiAnalysisEngine saved = engine == null ? new NappiAnalysisEngine()
					: new NappiAnalysisEngine(engine.getEngineClass(), engine.getEngineLocation());
			// setNappiPipelineConfiguration reads this kind back to choose the box class.
			saved.setKind(box instanceof NappiUIDocumentReader ? READER : box instanceof NappiUIDocumentWriter ? WRITER : ENGINE);
			Point location = box.getLocation();
			saved.setLocation(location.x, location.y);
			Map<String, String> params = new LinkedHashMap<String, String>();
			if (box.getParamsEngineConfigurationParams() != null) {
				box.getParamsEngineConfigurationParams().forEach((name, value) -> {
					// Null values are dropped and the others are stored as text, which the
					// pipeline runner converts back to the parameter's type.
					if (value != null) {
						params.put(name, String.valueOf(value));
					}
				});
			}
			saved.setParameters(params);
			configuration.getEngines().add(saved);
		}
		for (INappiPipelineElement element : getConnector()) {
			ANappiConnector connector = (ANappiConnector) element;
			// Connectors with an unattached end are not saved.
			if (connector.getEngineFrom() != null && connector.getEngineTo() != null) {
				configuration.getConnectors().add(new NappiPipelineConfiguration.Connector(
						boxes.indexOf(connector.getEngineFrom()), boxes.indexOf(connector.getEngineTo())));
			}
		}
		return configuration;
	}

	/**
	 * Replaces the elements by those of the configuration.
	 */
	public void setNappiPipelineConfiguration(NappiPipelineConfiguration configuration) {
		if (configuration == null) {
			return;
		}
		for (INappiPipelineElement element : getPipelineElements()) {
			// Removing a box already removed its connectors, which may come later in this
			// snapshot; the check keeps them from being disposed twice.
			if (elements.contains(element)) {
				removeUIComponent(element);
			}
		}
		// New elements report to the canvas only if the owner implements the listener interface.
		INappiUIElementListener listener = owner instanceof INappiUIElementListener ? (INappiUIElementListener) owner : null;
		List<ANappiEngineElement> boxes = new ArrayList<ANappiEngineElement>();
		for (NappiAnalysisEngine engine : configuration.getEngines()) {
			ANappiEngineElement box;
			if (READER.equals(engine.getKind())) {
				box = new NappiUIDocumentReader(owner, SWT.NONE);
			} else if (WRITER.equals(engine.getKind())) {
				box = new NappiUIDocumentWriter(owner, SWT.NONE);
			} else {
				box = new NappiUIAnalysisEngine(owner, SWT.NONE);
			}
			if (listener != null) {
				box.addUIElementListener(listener);
			}
			// A record without an engine class yields an empty box, matching how such a box is
			// saved.
			if (engine.getEngineClass() != null) {
				box.setEngine(engine);
			}
			box.setParamsEngineConfigurationParams(new LinkedHashMap<String, Object>(engine.getParameters()));
			box.setLocation(engine.getX(), engine.getY());
			boxes.add(box);
			addUIComponent(box);
		}
		for (NappiPipelineConfiguration.Connector conn : configuration.getConnectors()) {
			NappiStandardConnector connector = new NappiStandardConnector(owner, SWT.NONE);
			if (listener != null) {
				connector.addUIElementListener(listener);
			}
			// The saved indices must lie within the box list; an out-of-range index such as -1
			// throws an IndexOutOfBoundsException.
			connector.setEngineFrom(boxes.get(conn.getFrom()));
			connector.setEngineTo(boxes.get(conn.getTo()));
			addUIComponent(connector);
		}
	}
}
