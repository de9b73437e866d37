package de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets;

import de.daltalia.mk.kall.athen.annotationbrowserwidget.FeatureValueWrapper;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.AnnotationList;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.FeatureList;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CommonArrayFS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Labels the comparison tree column by column: an annotation row shows the covered text of the
 * annotation of each column (column 0 is the gold annotation), a feature row shows the feature
 * value of each column; a value differing from the gold column is shown in red. The tool tip of
 * a row lists all its columns in full.
 */
public class ComparisonTreeLabelProvider extends CellLabelProvider {

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		int column = cell.getColumnIndex();
		String text = "";
		boolean differs = false;

		if (element instanceof AnnotationList) {
			List<AnnotationFS> annos = ((AnnotationList) element).getAnnos();
			if (column < annos.size() && annos.get(column) != null) {
				text = annos.get(column).getCoveredText();
			}
		} else if (element instanceof FeatureList) {
			List<FeatureValueWrapper> wrappers = ((FeatureList) element).getFvWrapper();
			if (column < wrappers.size() && wrappers.get(column).feature != null) {
				FeatureValueWrapper wrapper = wrappers.get(column);
				text = wrapper.feature.getShortName() + ": " + valueText(wrapper.value);
				FeatureValueWrapper gold = wrappers.get(0);
				differs = column > 0 && gold.feature != null && !valueText(gold.value).equals(valueText(wrapper.value));
			}
		}

		cell.setText(text);
		cell.setForeground(differs ? Display.getCurrent().getSystemColor(SWT.COLOR_RED) : null);
	}

	@Override
	public String getToolTipText(Object element) {
		List<String> lines = new ArrayList<>();
		if (element instanceof AnnotationList) {
			for (AnnotationFS anno : ((AnnotationList) element).getAnnos()) {
				if (anno != null) {
					lines.add(anno.getType().getShortName() + " [" + anno.getBegin() + "-" + anno.getEnd() + "]: "
							+ anno.getCoveredText());
				}
			}
		} else if (element instanceof FeatureList) {
			for (FeatureValueWrapper wrapper : ((FeatureList) element).getFvWrapper()) {
				if (wrapper.feature != null) {
					lines.add(wrapper.feature.getName() + " = " + valueText(wrapper.value));
				}
			}
		}
		return lines.isEmpty() ? null : String.join("\n", lines);
	}

	/**
	 * A primitive value as it is, an annotation by its covered text, an array by its elements and
	 * any other structure by its type name.
	 */
	private static String valueText(Object value) {
		if (value == null) {
			return "<null>";
		}
		if (!(value instanceof FeatureStructure)) {
			return String.valueOf(value);
		}
		if (value instanceof AnnotationFS) {
			return ((AnnotationFS) value).getCoveredText();
		}
		if (value instanceof ArrayFS) {
			ArrayFS array = (ArrayFS) value;
			List<String> elements = new ArrayList<>();
			for (int i = 0; i < array.size(); i++) {
				elements.add(valueText(array.get(i)));
			}
			return "[" + String.join(", ", elements) + "]";
		}
		if (value instanceof CommonArrayFS) {
			return "[" + String.join(", ", ((CommonArrayFS) value).toStringArray()) + "]";
		}
		return ((FeatureStructure) value).getType().getShortName();
	}
}
