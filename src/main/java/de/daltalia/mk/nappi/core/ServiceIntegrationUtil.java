package de.daltalia.mk.nappi.core;

import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Finds analysis engines in jars. A jar offers its engines as services: the file
 * META-INF/services/de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService in the jar
 * names one IAnalysisEngineService class per line. The value of each returned map entry is the
 * location (path or URL) of the jar that holds the service.
 */
public class ServiceIntegrationUtil {

	private static final String SERVICE_FILE = "META-INF/services/" + IAnalysisEngineService.class.getName();
	private static final Pattern JAR_LINK = Pattern.compile("href=\"([^\"]+\\.jar)\"", Pattern.CASE_INSENSITIVE);

	/** One class loader per jar location, so classes of one jar are loaded once. */
	private static final Map<String, URLClassLoader> LOADERS = new HashMap<String, URLClassLoader>();

	/**
	 * The services of all jars in the folder tree below localDir.
	 */
	public static Map<IAnalysisEngineService, String> getAllAnalysisEnginesRecursively(String localDir) {
		Map<IAnalysisEngineService, String> engines = new LinkedHashMap<IAnalysisEngineService, String>();
		for (Path jar : findJars(new File(localDir))) {
			try {
				engines.putAll(loadServices(jar.toUri().toURL(), jar.toString()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return engines;
	}

	/**
	 * The jars of an online repository: a folder (path or file: URL), whose jars are listed
	 * recursively, or a server (http: URL), whose page lists the jars as links.
	 */
	public static Collection<URL> getURLsOfRemoteJars(String onlineRepo) throws IOException {
		URL base = toURL(onlineRepo);
		if ("file".equals(base.getProtocol())) {
			List<URL> urls = new ArrayList<URL>();
			try {
				for (Path jar : findJars(new File(base.toURI()))) {
					urls.add(jar.toUri().toURL());
				}
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
			return urls;
		}
		if (!base.getPath().endsWith("/") && !base.getPath().endsWith(".html")) {
			base = new URL(base, base.getPath() + "/");
		}
		Set<URL> urls = new LinkedHashSet<URL>();
		try (InputStream in = base.openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Matcher matcher = JAR_LINK.matcher(page);
			while (matcher.find()) {
				urls.add(new URL(base, matcher.group(1)));
			}
		}
		return urls;
	}

	/**
	 * The services of one jar of an online repository.
	 */
	public static Map<IAnalysisEngineService, String> deriveAnalysisEnginesFromOnlineRepo(String jarUrl) throws IOException {
		return loadServices(toURL(jarUrl), jarUrl);
	}

	/**
	 * The class loader of the jar at the given location (as returned in the service maps); the
	 * application's own loader for null or an empty location.
	 */
	public static ClassLoader getClassLoader(String location) throws IOException {
		if (location == null || location.isEmpty()) {
			return IAnalysisEngineService.class.getClassLoader();
		}
		return getLoader(toURL(location), location);
	}

	private static List<Path> findJars(File dir) {
		if (!dir.isDirectory()) {
			return new ArrayList<Path>();
		}
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			return paths.filter(p -> p.getFileName().toString().endsWith(".jar") && Files.isRegularFile(p)).sorted()
					.collect(Collectors.toList());
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList<Path>();
		}
	}

	private static URL toURL(String location) throws MalformedURLException {
		if (location.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(location).isAbsolute()) {
			return new URL(location);
		}
		return new File(location).toURI().toURL();
	}

	private static synchronized URLClassLoader getLoader(URL jar, String location) {
		URLClassLoader loader = LOADERS.get(location);
		if (loader == null) {
			// The parent owns IAnalysisEngineService and UIMA, so the services are of the same type.
			loader = new URLClassLoader(new URL[] { jar }, IAnalysisEngineService.class.getClassLoader());
			LOADERS.put(location, loader);
		}
		return loader;
	}

	private static Map<IAnalysisEngineService, String> loadServices(URL jar, String location) throws IOException {
		Map<IAnalysisEngineService, String> services = new LinkedHashMap<IAnalysisEngineService, String>();
		URLClassLoader loader = getLoader(jar, location);
		// findResource looks in this jar only, not in the parent
		URL serviceFile = loader.findResource(SERVICE_FILE);
		if (serviceFile == null) {
			return services;
		}
		List<String> classNames = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(serviceFile.openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String name = line.replaceAll("#.*", "").trim();
				if (!name.isEmpty()) {
					classNames.add(name);
				}
			}
		}
		for (String className : classNames) {
			try {
				Class<?> serviceClass = Class.forName(className, true, loader);
				services.put((IAnalysisEngineService) serviceClass.getDeclaredConstructor().newInstance(), location);
			} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
				e.printStackTrace();
			}
		}
		return services;
	}
}
