/*
 * Enables the save command only while there is an active part and it is dirty, then has the part
 * service save it, which runs that part's @Persist method.
 */
package de.daltalia.mk.kall.athen.part.editor;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Saves the active part (its @Persist method), e.g. the {@link AnnotationEditorPart}, when it is dirty.
 */
public class SaveEditorHandler {

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_PART) MPart part) {
		return part != null && part.isDirty();
	}

	@Execute
	public void execute(EPartService partService, @Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// false: the part is saved without a confirmation prompt.
		partService.savePart(part, false);
	}
}
