/*
 * Opens a file the editor cannot show directly by converting it to application XMI. It writes the
 * result next to the original and asks the editor to open it via OPEN_XMI_REQUESTED. If no
 * converter gives a supported document, it only shows a message.
 */
package de.daltalia.mk.kall.athen.projectExplorer.actions;

import de.daltalia.mk.kall.athen.projectExplorer.conversion.ADocument;
import de.daltalia.mk.kall.athen.projectExplorer.conversion.DocumentFormatUtil;
import de.daltalia.mk.kall.athen.projectExplorer.conversion.EFormat;

import java.io.File;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class OpenRemainingAction extends Action {

	private IEventBroker broker;
	private File f;

	public OpenRemainingAction(File f, IEventBroker broker) {
		this.broker = broker;
		this.f = f;
	}

	@Override
	public void run() {

		// determineFormat returns null for an unknown ending; convertDocument then returns null
		// and the else branch runs.
		EFormat source = DocumentFormatUtil.determineFormat(f);
		ADocument convertDocument = DocumentFormatUtil.convertDocument(f, source, EFormat.APPLICATION_XMI);
		
		if (convertDocument != null && convertDocument.getFormat() != EFormat.UNSUPPORTED_FORMAT) {
			// The ending is appended, so notes.txt becomes notes.txt.xmi; serialize keeps this
			// name because it already ends in .xmi.
			File toFile = new File(f.getAbsolutePath() + ".xmi");
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Information", "This document will be converted as .xmi, the file will be saved in the same folder and instantly opened in the editor!");
			convertDocument.serialize(toFile);
			broker.send("OPEN_XMI_REQUESTED", toFile);
		} else {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Unsupported Format", "I am sorry to inform you, but your current document cannot be opened since its format is unsupported");
		}

	}

}
