package de.daltalia.mk.kall.wsdView;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;

import de.daltalia.mk.kall.athen.appDelegation.hierarchie.APreferencesDialogue;

import org.eclipse.swt.widgets.Shell;

/**
 * Settings of the word sense disambiguation view (WSDView). The type system of the application
 * has no word sense types, so there is no built-in configuration.
 */
public class WSDPreferencesDialogue extends APreferencesDialogue {

	public WSDPreferencesDialogue(Shell parentShell) {
		super(parentShell, new String[] { WSDView_WSD_Type, WSDView_WSD_FEATURE, WSDView_WSD_CANDIDATE_FEATURE,
				WSDView_WSD_POS_Type, WSDView_WSD_OVERRIDE_Type }, null);
	}
}
