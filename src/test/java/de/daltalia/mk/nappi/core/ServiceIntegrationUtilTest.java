/*
 * Builds jars in a temporary folder tree, one with a META-INF/services file listing two engine
 * service classes and one without. It then checks that ServiceIntegrationUtil finds the engines by
 * walking the folder. It also checks that the engines are found through a local HTTP server, by
 * following the links on an HTML listing page.
 */
package de.daltalia.mk.nappi.core;

import static org.junit.Assert.assertEquals;

import de.daltalia.mk.nappi.opennlp.sentenceSplitter.OpenNLPSentenceSplitterService;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;
import de.daltalia.mk.nappi.treetagger.chunker.TreeTaggerChunkerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Engines offered as services in jars: in a local folder tree and in an online repository. */
public class ServiceIntegrationUtilTest {

	/**
	 * Creates dir if needed and writes a jar into it. With services set, the jar holds a
	 * provider-configuration entry named after IAnalysisEngineService that contains this text;
	 * with null, the jar is empty.
	 */
	private static File jar(File dir, String name, String services) throws Exception {
		dir.mkdirs();
		File jar = new File(dir, name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			if (services != null) {
				out.putNextEntry(new JarEntry("META-INF/services/" + IAnalysisEngineService.class.getName()));
				out.write(services.getBytes(StandardCharsets.UTF_8));
			}
		}
		return jar;
	}

	/**
	 * Formats each service as its canonical engine name, a space, and the last path segment of the
	 * jar location it maps to. The TreeSet makes the comparison independent of map order.
	 */
	private static TreeSet<String> names(Map<IAnalysisEngineService, String> services) {
		TreeSet<String> names = new TreeSet<String>();
		services.keySet().forEach(s -> names.add(s.getCanonicalEngineName() + " " + new File(services.get(s)).getName()));
		return names;
	}

	@Test
	public void findsServicesInLocalAndOnlineJars() throws Exception {
		File repo = Files.createTempDirectory("nappi-repo").toFile();
		// The comment line and the blank line in the provider file have to be skipped, so only the
		// two class names count as engines.
		jar(new File(repo, "sub"), "engines.jar", "# engines\n" + OpenNLPSentenceSplitterService.class.getName() + "\n\n"
				+ TreeTaggerChunkerService.class.getName() + "\n");
		// A jar without a provider file adds no engine, but it is still one of the two jar URLs
		// counted below.
		jar(repo, "other.jar", null);
		TreeSet<String> expected = new TreeSet<String>(List.of(
				"de.daltalia.mk.nappi.opennlp.sentenceSplitter.OpenNLPSentenceSplitter engines.jar",
				"de.daltalia.mk.nappi.treetagger.chunker.TreeTaggerChunker engines.jar"));

		assertEquals(expected, names(ServiceIntegrationUtil.getAllAnalysisEnginesRecursively(repo.getPath())));
		assertEquals(2, ServiceIntegrationUtil.getURLsOfRemoteJars(repo.getPath()).size());

		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path ending in .jar is answered with engines.jar. Every other path gets a page
			// linking to one jar and one text file.
			byte[] body = path.endsWith(".jar") ? Files.readAllBytes(new File(repo, "sub/engines.jar").toPath())
					: "<html><a href=\"sub/engines.jar\">engines.jar</a> <a href=\"notes.txt\">notes</a></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String online = "http://127.0.0.1:" + server.getAddress().getPort() + "/repo";
			List<URL> urls = new ArrayList<URL>(ServiceIntegrationUtil.getURLsOfRemoteJars(online));
			// The relative link sub/engines.jar ends up below /repo, and the link to notes.txt is
			// left out.
			assertEquals(online + "/sub/engines.jar", urls.get(0).toString());
			assertEquals(1, urls.size());
			assertEquals(expected, names(ServiceIntegrationUtil.deriveAnalysisEnginesFromOnlineRepo(urls.get(0).toString())));
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop(0);
		}
	}
}
