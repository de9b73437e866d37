/*
 * Builds a table view of grammar constituents beside the editor, using the type names and function
 * feature read from the grammar preferences. initTypes first reads those settings through read,
 * then sets a bracket-drawing style, and only then hands over to the base class.
 */
package de.daltalia.mk.kall.grammarView;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;

import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.part.editor.subordinate.ARightViewTablePart;
import de.daltalia.mk.kall.athen.part.editor.subordinate.TableColumnStruct;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.GrammarRealDrawingStrategy;

import java.util.Arrays;

import org.eclipse.swt.custom.StyleRange;

/**
 * Table view of the constituents (grammar type of GrammarPreferencesDialogue) with their
 * grammatical function, drawn as brackets labelled with phrase type and roles.
 */
public class GrammarView extends ARightViewTablePart {

	public static final String ID = "de.daltalia.mk.kall.grammarView.GrammarView";

	public GrammarView() {
		super(ID);
	}

	@Override
	public boolean initTypes() {
		// When the settings cannot be read, initTypes returns false at once, so neither the style
		// nor the base class setup runs.
		if (!readSettings(this::read, GrammarPreferencesDialogue::new))
			return false;
		styleModus = new AnnoStyle(new GrammarRealDrawingStrategy(), new StyleRange());
		return super.initTypes();
	}

	private void read() {
		typeModusS = setting(GRAMMARVIEW_GRAMMAR_TYPE);
		typeHandledS = setting(GRAMMARVIEW_OVERRIDE_TYPE);
		// Each row shows the covered text in a column 150 wide and the configured function feature
		// in a column 100 wide.
		columns = Arrays.asList(new TableColumnStruct("Text", 150, FEAT_COVERED_TEXT),
				new TableColumnStruct("Function", 100, setting(GRAMMARVIEW_GRAMMAR_FEATURE)));
	}
}
