package de.daltalia.mkrug.mainMenu.handler;

import de.daltalia.mk.kall.athen.appDelegation.hierarchie.IPerspectiveDecoupledPart;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler, used for starting a dialogue for choosing a perspective.
 * If a perspective is chosen and the dialogue is confirmed - 
 * switch to that perspective and decouple or couple the parts
 * that became hidden or visible.
 */
public class SwitchPerspectiveHandler {

	@Inject
	EPartService partService;

	@Inject
	EModelService modelService;

	@Inject
	MApplication app;

	@Inject
	IEventBroker broker;

	/**
	 * @param partService the part service of the window the command runs in; the application's one
	 *            (the field) needs an active window, and there is none right after the dialog closes
	 */
	@Execute
	public void execute(Shell shell, EPartService partService) {
		SwitchPerspectiveDialog dialog = 
				new SwitchPerspectiveDialog(shell, 
				partService, modelService, app		);
		int open = dialog.open();
		// Cancelling, or confirming with no perspective selected, leaves the current perspective
		// untouched.
		if (open != Window.OK || dialog.getActivePerspective() == null)
			return;

		// Snapshot taken before switching; comparing it with the set taken afterwards yields the
		// parts that were hidden or revealed.
		Set<MPart> partsVisibleBefore = partService.getParts().stream().filter(
				part -> partService.isPartVisible(part))
				.collect(Collectors.toSet());

		partService.switchPerspective(dialog.getActivePerspective());

		Set<MPart> partsVisibleAfter = partService.getParts().stream().filter(
				part -> partService.isPartVisible(part))
				.collect(Collectors.toSet());

		// Parts visible before but not after are decoupled; only parts whose object implements
		// IPerspectiveDecoupledPart are affected, and parts without an object are skipped.
		partsVisibleBefore.stream().filter(
				part -> !partsVisibleAfter.contains(part))
				.filter(part -> part != null 
				&& part.getObject() != null 
				&& part.getObject() instanceof IPerspectiveDecoupledPart)
				.map(part -> (IPerspectiveDecoupledPart) part.getObject())
				.forEach(part -> {
					part.decoupleFromPerspective();
					System.out.println("decoupled: " + part.getClass());
				});

		// Newly visible parts are coupled; parts visible in both perspectives fall in neither
		// difference and get no call.
		partsVisibleAfter.stream().filter(
				part -> !partsVisibleBefore.contains(part))
				.filter(part -> part != null 
				&& part.getObject() != null 
				&& part.getObject() instanceof IPerspectiveDecoupledPart)
				.map(part -> (IPerspectiveDecoupledPart) part.getObject())
				.forEach(part -> {
					part.coupleToPerspective();
					System.out.println("coupled: " + part.getClass());
				});
		System.out.println(
				modelService.findElements(app, null, MPart.class, null).size());

		System.out.println("subscribed classes: ");

	}

	@CanExecute
	public boolean canExecute() {
		return true;
	}
}
