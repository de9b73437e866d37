/*
 * Lists the relations named by the relation settings in a two-column table and draws each one as
 * an arrow between its two argument annotations. initTypes first reads the settings through read,
 * then builds the arrow style, then runs the superclass setup; the superclass uses the type names
 * and columns that read fills in.
 */
package de.daltalia.mk.kall.athen.relationview.ui;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;

import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.part.editor.subordinate.ARightViewTablePart;
import de.daltalia.mk.kall.athen.part.editor.subordinate.TableColumnStruct;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.RelationDanielDrawingStrategy;

import java.util.Arrays;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

/**
 * Table view of the relations (relation type of RelationPreferencesDialogue) with their type
 * feature, drawn as arrows from the agens to the agens2 annotation.
 */
public class RelationView extends ARightViewTablePart {

	public static final String ID = "de.daltalia.mk.kall.athen.relationview.ui.RelationView";

	public RelationView() {
		super(ID);
	}

	@Override
	public boolean initTypes() {
		// When the settings cannot be read, no style is built and setup stops with false.
		if (!readSettings(this::read, RelationPreferencesDialogue::new))
			return false;
		StyleRange range = new StyleRange();
		// The same range gives the arrows their colour and serves as the style's range.
		range.background = new Color(overlay.getDisplay(), 32, 47, 214);
		styleModus = new AnnoStyle(new RelationDanielDrawingStrategy(range, setting(RELATION_FEATURE_AGENS),
				setting(RELATION_FEATURE_AGENS2)), range);
		return super.initTypes();
	}

	private void read() {
		typeModusS = setting(RELATION_TYPE);
		typeHandledS = setting(RELATION_OVERRIDE_TYPE);
		// The first column shows each relation's covered text, the second the value of its
		// configured type feature.
		columns = Arrays.asList(new TableColumnStruct("Text", 150, FEAT_COVERED_TEXT),
				new TableColumnStruct("Type", 100, setting(RELATION_FEATURE_TYPE)));
	}
}
