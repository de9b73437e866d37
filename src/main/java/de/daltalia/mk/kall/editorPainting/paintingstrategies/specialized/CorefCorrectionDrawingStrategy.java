package de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.widget.ATHENEditorWidget;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.editorPainting.util.EditorDrawingUtil;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;

/**
 * Marks the coreference debug annotations: a box in the style's colour (with a thicker line)
 * around those not resolved correctly, a thin green box around the correctly resolved ones. The
 * feature telling which is the one named by the preference "Enter IsResolvedCorrectly".
 */
public class CorefCorrectionDrawingStrategy implements IAnnotationDrawingStrategy {

	private StyleRange styleRange;

	public CorefCorrectionDrawingStrategy(StyleRange range) {
		this.styleRange = range;
	}

	@Override
	public void drawAnnotation(AnnotationFS anno, ATHENEditorWidget widget, GC gc) {
		if (anno.getEnd() - anno.getBegin() == 0) {
			return;
		}
		Feature isCorrectFeat = anno.getType().getFeatureByBaseName(
				ApplicationUtil.getFromPreferences(ApplicationPreferences.EXPLAIN_COREF_ISRESOLVEDCORRECTLY, "null"));
		String isCorrect = isCorrectFeat == null ? null : anno.getFeatureValueAsString(isCorrectFeat);
		int lineWidth = gc.getLineWidth();
		if ("true".equals(isCorrect)) {
			gc.setForeground(widget.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		} else {
			gc.setForeground(styleRange.background);
			gc.setLineWidth(2);
		}
		EditorDrawingUtil.drawBoxAroundAnnotation(anno, widget, gc);
		gc.setLineWidth(lineWidth);
	}

	@Override
	public int getPreferredLineHeight(AnnotationFS anno) {
		return 0;
	}
}
