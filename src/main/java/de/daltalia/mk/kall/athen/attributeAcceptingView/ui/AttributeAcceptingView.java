/*
 * Sets up a right-side table view of attribute annotations. initTypes hands read and the settings
 * dialog's constructor to readSettings, stops with false when that fails, and otherwise builds a
 * drawing style labelled by the category feature before passing on to the superclass. read fills
 * the inherited typeModusS, typeHandledS and columns fields from the stored settings.
 */
package de.daltalia.mk.kall.athen.attributeAcceptingView.ui;

import static de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences.*;

import de.daltalia.kalimachos.coref.paintingStrategies.FeatureJoniDisplayDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.attributeAcceptingView.widgets.AttributeMappingPreferencesDialog;
import de.daltalia.mk.kall.athen.part.editor.subordinate.ARightViewTablePart;
import de.daltalia.mk.kall.athen.part.editor.subordinate.TableColumnStruct;

import java.util.Arrays;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

/**
 * Table view of the attributes (attribute type of AttributeMappingPreferencesDialog) with their
 * ID, category, priority, temporary and uncertainty features, drawn as outlines labelled with the
 * category.
 */
public class AttributeAcceptingView extends ARightViewTablePart {

	public static final String ID = "de.daltalia.mk.kall.athen.attributeAcceptingView.ui.AttributeAcceptingView";

	public AttributeAcceptingView() {
		super(ID);
	}

	@Override
	public boolean initTypes() {
		// A false result ends setup here, so no style is built and super.initTypes is not reached.
		if (!readSettings(this::read, AttributeMappingPreferencesDialog::new))
			return false;
		// One StyleRange object goes to both the drawing strategy and the AnnoStyle, so they share
		// its background colour.
		StyleRange range = new StyleRange();
		// The colour is made on overlay's display, so overlay must already be set when initTypes
		// runs.
		range.background = new Color(overlay.getDisplay(), 224, 139, 27);
		styleModus = new AnnoStyle(
				new FeatureJoniDisplayDrawingStrategy(range, setting(ATTRIBUTEAGREEMENTVIEW_ATTCATEGORY)), range);
		return super.initTypes();
	}

	private void read() {
		typeModusS = setting(ATTRIBUTEAGREEMENTVIEW_ATTTYPE);
		typeHandledS = setting(ATTRIBUTEAGREEMENTVIEW_ATT_TYPE_OVERRIDE);
		// Each column pairs a header, a width and a feature name; only the Text column has a fixed
		// feature, FEAT_COVERED_TEXT, while the others take their feature names from the settings.
		columns = Arrays.asList(new TableColumnStruct("Text", 120, FEAT_COVERED_TEXT),
				new TableColumnStruct("ID", 50, setting(ATTRIBUTEAGREEMENTVIEW_ATTID)),
				new TableColumnStruct("Category", 100, setting(ATTRIBUTEAGREEMENTVIEW_ATTCATEGORY)),
				new TableColumnStruct("Priority", 60, setting(ATTRIBUTEAGREEMENTVIEW_ATTPRIORITY)),
				new TableColumnStruct("Temporary", 70, setting(ATTRIBUTEAGREEMENTVIEW_ATTTEMPORARY)),
				new TableColumnStruct("Uncertain", 70, setting(ATTRIBUTEAGREEMENTVIEW_ISUNCERTAIN)));
	}
}
