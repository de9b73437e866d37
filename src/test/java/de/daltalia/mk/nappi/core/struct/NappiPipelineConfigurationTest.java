/*
 * Builds a pipeline configuration of a reader and one engine joined by a connector. It marshals
 * this to a temporary XML file and reads it back, checking that kind, location, class, jar path,
 * parameters and connector ends survive the round trip.
 */
package de.daltalia.mk.nappi.core.struct;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class NappiPipelineConfigurationTest {

	@Test
	public void xmlRoundTrip() throws Exception {
		NappiPipelineConfiguration configuration = new NappiPipelineConfiguration();
		// Made with the no-argument constructor, so it has no engine class, and the loaded copy
		// must keep that null.
		NappiAnalysisEngine reader = new NappiAnalysisEngine();
		reader.setKind("READER");
		reader.setLocation(20, 30);
		NappiAnalysisEngine engine = new NappiAnalysisEngine("a.b.Tagger", "/repo/tagger.jar");
		engine.setKind("ENGINE");
		engine.getParameters().put("PARAM_MODEL_LOCATION", "/models/german.par");
		engine.getParameters().put("PARAM_POS_FEATURE", "POSTag");
		configuration.getEngines().add(reader);
		configuration.getEngines().add(engine);
		// The connector's 0 and 1 match the positions of the reader and the engine in the engine
		// list.
		configuration.getConnectors().add(new NappiPipelineConfiguration.Connector(0, 1));
		File file = File.createTempFile("pipeline", ".xml");

		configuration.marshal(file.getPath());
		NappiPipelineConfiguration loaded = NappiPipelineConfiguration.unmarshal(file.getPath());

		assertEquals(2, loaded.getEngines().size());
		NappiAnalysisEngine loadedReader = loaded.getEngines().get(0);
		assertEquals("READER", loadedReader.getKind());
		assertEquals(null, loadedReader.getEngineClass());
		// The location set as one call comes back as separate x and y values.
		assertEquals(20, loadedReader.getX());
		assertEquals(30, loadedReader.getY());
		NappiAnalysisEngine loadedEngine = loaded.getEngines().get(1);
		assertEquals("a.b.Tagger", loadedEngine.getEngineClass());
		assertEquals("/repo/tagger.jar", loadedEngine.getEngineLocation());
		// Map equality ignores entry order, so the parameters may be written in any order.
		assertEquals(Map.of("PARAM_MODEL_LOCATION", "/models/german.par", "PARAM_POS_FEATURE", "POSTag"), loadedEngine.getParameters());
		assertEquals(1, loaded.getConnectors().size());
		assertEquals(0, loaded.getConnectors().get(0).getFrom());
		assertEquals(1, loaded.getConnectors().get(0).getTo());
	}
}
