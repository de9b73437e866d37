/*
 * Lists word sense annotations in a right-hand table. initTypes first has readSettings load the
 * settings through read, which sets the annotated type, the override type and three columns
 * (covered text, category feature, candidate feature). It then builds the blue style from the
 * category feature and hands over to the superclass, so styleModus exists before super.initTypes
 * runs.
 */
package de.daltalia.mk.kall.wsdView;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;

import de.daltalia.kalimachos.coref.paintingStrategies.FeatureJoniDisplayDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.part.editor.subordinate.ARightViewTablePart;
import de.daltalia.mk.kall.athen.part.editor.subordinate.TableColumnStruct;

import java.util.Arrays;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

/**
 * Table view of the word sense annotations (WSD type of WSDPreferencesDialogue) with their sense
 * category and candidates, drawn as outlines labelled with the category.
 */
public class WSDView extends ARightViewTablePart {

	public static final String ID = "de.daltalia.mk.kall.wsdView.WSDView";

	public WSDView() {
		super(ID);
	}

	@Override
	public boolean initTypes() {
		// A false result from readSettings makes initTypes return false at once, so no style is
		// built and super.initTypes is skipped.
		if (!readSettings(this::read, WSDPreferencesDialogue::new))
			return false;
		StyleRange range = new StyleRange();
		range.background = new Color(overlay.getDisplay(), 27, 139, 224);
		// The drawing strategy gets the category feature name, which is only available once the
		// settings have been read.
		styleModus = new AnnoStyle(new FeatureJoniDisplayDrawingStrategy(range, setting(WSDView_WSD_FEATURE)), range);
		return super.initTypes();
	}

	private void read() {
		typeModusS = setting(WSDView_WSD_Type);
		typeHandledS = setting(WSDView_WSD_OVERRIDE_Type);
		columns = Arrays.asList(new TableColumnStruct("Text", 120, FEAT_COVERED_TEXT),
				new TableColumnStruct("Category", 100, setting(WSDView_WSD_FEATURE)),
				new TableColumnStruct("Candidates", 150, setting(WSDView_WSD_CANDIDATE_FEATURE)));
	}
}
