package de.daltalia.mk.kall.athen.relationview.ui;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;

import de.daltalia.mk.kall.athen.appDelegation.hierarchie.APreferencesDialogue;

import org.eclipse.swt.widgets.Shell;

/**
 * Settings of the relation view (RelationView): the relation type, its type feature, its two
 * argument (agens) features and the type that marks relations as handled.
 */
public class RelationPreferencesDialogue extends APreferencesDialogue {

	public RelationPreferencesDialogue(Shell parentShell) {
		super(parentShell, new String[] { RELATION_TYPE, RELATION_FEATURE_TYPE, RELATION_FEATURE_AGENS,
				RELATION_FEATURE_AGENS2, RELATION_OVERRIDE_TYPE },
				new String[] { "de.daltalia.kalimachos.coref.type.Relation", "Type", "Agens", "Agens2",
						"de.daltalia.kalimachos.coref.type.AlreadyHandled" });
	}
}
