/*
 * Checks three pieces of application plumbing without a running workbench: how ApplicationManager
 * subscribes, seen through a broker that records topics; storing and reading a preference through
 * ApplicationUtil; and whether every class named in the application model file can be loaded.
 */
package de.daltalia.mk.kall.athen.appDelegation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.Test;
import org.osgi.service.event.EventHandler;

import de.daltalia.mk.kall.athen.appDelegation.ui.ApplicationManager;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

public class ApplicationDelegationTest {

	/** Records the topics subscribed to. */
	static class RecordingBroker implements IEventBroker {
		/**
		 * Both subscribe overloads append the topic, so one entry is recorded per subscription the
		 * manager makes.
		 */
		final List<String> subscribed = new ArrayList<>();
		public boolean send(String topic, Object data) { return true; }
		public boolean post(String topic, Object data) { return true; }
		public boolean subscribe(String topic, EventHandler eventHandler) { subscribed.add(topic); return true; }
		public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headers) { subscribed.add(topic); return true; }
		public boolean unsubscribe(EventHandler eventHandler) { return true; }
	}

	@Test
	public void aClassIsSubscribedOncePerTopic() {
		RecordingBroker broker = new RecordingBroker();
		ApplicationManager manager = new ApplicationManager(broker);
		EventHandler handler = event -> { };
		manager.registerForEvent(String.class, "topic/a", handler);
		manager.registerForEvent(String.class, "topic/a", handler);
		// A second registration of String for "topic/a" adds nothing, while Integer for the same
		// topic subscribes again, so the list becomes "topic/a", "topic/a", "topic/b".
		manager.registerForEvent(Integer.class, "topic/a", handler);
		manager.registerForEvent(String.class, "topic/b", handler);
		assertEquals(List.of("topic/a", "topic/a", "topic/b"), broker.subscribed);
		// After the unsubscribe, registering the same class and topic again subscribes anew, which
		// makes four recorded subscriptions.
		manager.unsubscribeFromEvent(String.class, "topic/a", handler);
		manager.registerForEvent(String.class, "topic/a", handler);
		assertEquals(4, broker.subscribed.size());
	}

	@Test
	public void preferencesAreStoredAndAbsentKeysGiveTheDefault() {
		// This writes to the real user preferences and persists beyond the test run.
		ApplicationUtil.saveToPreferences("WORKSPACE", "/tmp/some workspace");
		assertEquals("/tmp/some workspace", ApplicationUtil.getFromPreferences("WORKSPACE", "nope"));
		assertEquals("nope", ApplicationUtil.getFromPreferences("no such key", "nope"));
	}

	@Test
	public void everyClassTheApplicationModelNamesExists() throws Exception {
		// The file is read relative to the working directory, so the test must run from the
		// project root.
		String model = new String(Files.readAllBytes(Paths.get("Application.e4xmi")), "UTF-8");
		// The group captures the fully qualified class name that follows the bundle prefix in each
		// bundleclass URI.
		Matcher m = Pattern.compile("bundleclass://de\\.daltalia\\.mkrug\\.kallimachos\\.annotation\\.editor/([\\w.]+)").matcher(model);
		int found = 0;
		while (m.find()) {
			assertNotNull(Class.forName(m.group(1)));
			found++;
		}
		// Requiring at least one match keeps the test from passing when the pattern finds nothing
		// in the file.
		assertEquals(true, found > 0);
	}
}
