package de.daltalia.mk.kall.athen.attributeAcceptingView.widgets;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;

import de.daltalia.mk.kall.athen.appDelegation.hierarchie.APreferencesDialogue;

import org.eclipse.swt.widgets.Shell;

/**
 * Settings of the attribute accepting view (AttributeAcceptingView): the named entity type and
 * its ID feature, the attribute type with its features, and the type that marks attributes as
 * handled. The type system of the application has no attribute type, so there is no built-in
 * configuration.
 */
public class AttributeMappingPreferencesDialog extends APreferencesDialogue {

	public AttributeMappingPreferencesDialog(Shell parentShell) {
		super(parentShell, new String[] { ATTRIBUTEAGREEMENTVIEW_NETYPE, ATTRIBUTEAGREEMENTVIEW_NE_FEATURE_ID,
				ATTRIBUTEAGREEMENTVIEW_ATTTYPE, ATTRIBUTEAGREEMENTVIEW_ATT_NEFEATURE, ATTRIBUTEAGREEMENTVIEW_ATTID,
				ATTRIBUTEAGREEMENTVIEW_ATTCATEGORY, ATTRIBUTEAGREEMENTVIEW_ATTPRIORITY,
				ATTRIBUTEAGREEMENTVIEW_ATTTEMPORARY, ATTRIBUTEAGREEMENTVIEW_ISUNCERTAIN,
				ATTRIBUTEAGREEMENTVIEW_ATT_TYPE_OVERRIDE }, null);
	}
}
