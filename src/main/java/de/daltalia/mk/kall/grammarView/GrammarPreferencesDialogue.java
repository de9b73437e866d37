package de.daltalia.mk.kall.grammarView;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;

import de.daltalia.mk.kall.athen.appDelegation.hierarchie.APreferencesDialogue;

import org.eclipse.swt.widgets.Shell;

/**
 * Settings of the grammar view (GrammarView): the constituent type, its grammatical function
 * feature and the type that marks constituents as handled.
 */
public class GrammarPreferencesDialogue extends APreferencesDialogue {

	public GrammarPreferencesDialogue(Shell parentShell) {
		super(parentShell, new String[] { GRAMMARVIEW_GRAMMAR_TYPE, GRAMMARVIEW_GRAMMAR_FEATURE, GRAMMARVIEW_OVERRIDE_TYPE },
				new String[] { "de.daltalia.kallimachos.coref.type.GrammaticUnit", "SyntacticRole",
						"de.daltalia.kalimachos.coref.type.AlreadyHandled" });
	}
}
