/*
 * Checks that loadATHENViews keeps going after a contribution whose class cannot be created.
 * Registry and contributions are dynamic proxies. The registry answers every call with the same
 * two elements. Each element records its name on any call and then either throws a CoreException
 * or returns its name.
 */
package de.daltalia.mk.athen.extensionpoints;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

/** The views that other bundles contribute, as they are loaded at start. */
public class EvaluateExtensionPointsUtilTest {

	/** a contribution whose class is created by the given answer */
	private static IConfigurationElement element(List<String> created, String name, boolean fails) {
		return (IConfigurationElement) Proxy.newProxyInstance(IConfigurationElement.class.getClassLoader(),
				new Class<?>[] { IConfigurationElement.class }, (proxy, method, args) -> {
					created.add(name);
					if (fails)
						throw new CoreException(Status.error("no class " + name));
					return name;
				});
	}

	@Test
	public void aContributionThatFailsLeavesTheOthers() {
		List<String> created = new ArrayList<>();
		IConfigurationElement[] elements = { element(created, "example.Missing", true),
				element(created, "example.Other", false) };
		IExtensionRegistry registry = (IExtensionRegistry) Proxy.newProxyInstance(
				IExtensionRegistry.class.getClassLoader(), new Class<?>[] { IExtensionRegistry.class },
				(proxy, method, args) -> elements);
		EvaluateExtensionPointsUtil.loadATHENViews(registry);
		// The list shows that the second element was still called after the first threw, and that
		// each was called exactly once.
		assertEquals(List.of("example.Missing", "example.Other"), created);
	}
}
