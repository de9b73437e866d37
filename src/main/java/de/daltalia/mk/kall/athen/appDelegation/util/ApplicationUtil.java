package de.daltalia.mk.kall.athen.appDelegation.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.uima.cas.CAS;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.FrameworkUtil;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

/**
 * Settings, bundle resources and CAS creation for the whole application.
 */
public class ApplicationUtil {

	/** The settings node; values are kept across restarts. */
	private static final Preferences PREFERENCES = Preferences.userRoot().node("de/daltalia/athen");

	public static String getFromPreferences(String key, String defaultValue) {
		return PREFERENCES.get(key, defaultValue);
	}

	public static void saveToPreferences(String key, String value) {
		PREFERENCES.put(key, value);
		try {
			PREFERENCES.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/** An image from the bundle (path relative to the bundle root, e.g. "icons/x.png"). */
	public static Image createImage(String path) {
		try (InputStream in = getBundleRessourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			return new Image(Display.getDefault(), in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static URL getBundleURL(String path) {
		String relative = path.startsWith("/") ? path.substring(1) : path;
		return ApplicationUtil.class.getClassLoader().getResource(relative);
	}

	/** A bundle resource as a file on disk (inside the OSGi bundle it is extracted if needed). */
	public static File getBundleRessource(String path) {
		URL url = getBundleURL(path);
		if (url == null) {
			return null;
		}
		try {
			if (FrameworkUtil.getBundle(ApplicationUtil.class) != null) {
				url = FileLocator.toFileURL(url);
				return new File(url.getPath());
			}
			return new File(url.toURI());
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static InputStream getBundleRessourceAsStream(String path) {
		String relative = path.startsWith("/") ? path.substring(1) : path;
		return ApplicationUtil.class.getClassLoader().getResourceAsStream(relative);
	}

	/** The workspace's repository of NLP engines, created by AnnotationWorkspace. */
	public static File getLocalNappiRepository() {
		return new File(getFromPreferences(ApplicationPreferences.WORKSPACE, "."), "nappiExternalRepo");
	}

	/** An empty CAS with the application type system (see Util_impl.createCas). */
	public static CAS createCAS() {
		return Util_impl.createCas();
	}
}
