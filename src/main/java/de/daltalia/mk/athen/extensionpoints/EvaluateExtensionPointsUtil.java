/*
 * Reads the configuration elements contributed to the view extension point and instantiates each
 * one's "class" attribute. For each instance that implements IAthenView, it builds a new part
 * whose contribution URI is the view's id, adds that part to a fixed part stack and activates it.
 * Part building uses MasterPart's static model and part services, so those must be set before
 * loadATHENViews runs; MasterPart.postConstruct calls it as its last step.
 */
package de.daltalia.mk.athen.extensionpoints;

import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class EvaluateExtensionPointsUtil {

	public static void loadATHENViews(IExtensionRegistry registry){
		IConfigurationElement[] config = registry.getConfigurationElementsFor(ExtensionPointConstants.I_ATHEN_VIEW_ID);
		// A CoreException from one element skips only that element.
		for (IConfigurationElement e : config)
		{
			try
			{
				System.out.println("Evaluating extension");
				// Instantiates the class named in the "class" attribute and throws CoreException
				// if that fails.
				final Object o = e.createExecutableExtension("class");
				System.out.println(o.getClass());
				// An instance that does not implement IAthenView is created and then dropped.
				if (o instanceof IAthenView) {
					executeExtension(o);
				}
			}
			catch (CoreException ex)
			{
				System.out.println(ex.getMessage());
			}
		}
	}
	private static void executeExtension(final Object o) {
		ISafeRunnable runnable = new ISafeRunnable() {

			@Override
			public void handleException(Throwable e) {
				System.out.println("Exception in client");
			}

			@Override
			public void run() throws Exception {
				String contributionViewId = ((IAthenView)o).getContributionViewId();
				MPart part = MasterPart.getModelService().createModelElement(MPart.class);
				part.setLabel("I wess es doch ah net");
				part.setElementId("jkljljljlkjlkjlkjl");
				part.setContributionURI(contributionViewId);
				MPartDescriptor descriptor = MasterPart.getModelService().createModelElement(MPartDescriptor.class);
				EModelService modelService = MasterPart.getModelService();
				MPartStack viewStack = (MPartStack) modelService.find("de.daltalia.jdoe.kallimachos.annotation.editor.partstack.0",
						MasterPart.getMApplication());

				viewStack.getChildren().add(part);
				MasterPart.getPartService().showPart(part, EPartService.PartState.ACTIVATE);
			}
		};
		// Runs inside SafeRunner, so an exception in run, such as a NullPointerException when find
		// returns null for an unknown stack id, goes to handleException and the loop in
		// loadATHENViews continues.
		SafeRunner.run(runnable);
	}

}
