/*
 * Orders the person shell's CorefGlobalStruct rows by one column at a time. setColumn is called
 * with the clicked column index and getDirection gives the matching SWT sort indicator; compare
 * picks a count difference or a text comparison by that index and negates it when descending. The
 * view is kept only to reach the name feature for column 0.
 */
package de.daltalia.mk.kall.athen.corefGlobalview.widgets;

import de.daltalia.mk.kall.athen.corefGlobalview.structs.CorefGlobalStruct;
import de.daltalia.mk.kall.athen.corefGlobalview.ui.CorefGlobalView;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * Sorts the person shell's clusters by the clicked column: 0 true name, 1 #names, 2
 * #appellatives, 3 #pronouns, 4 system name, 5 synonyms, 6 appellative, 7 gender, 8 numerus, 9
 * age. A click on the sort column flips the order, a click on another starts descending.
 */
public class ColViewerComparatorCorefGlobalShell extends ViewerComparator {

	/**
	 * Direction is 1 for descending and 0 for ascending, so 1 - direction toggles between them.
	 */
	private static final int DESCENDING = 1;

	/**
	 * Starts at 0, the true name column, sorted descending.
	 */
	private int propertyIndex;
	private int direction = DESCENDING;

	private CorefGlobalView view;

	public ColViewerComparatorCorefGlobalShell(CorefGlobalView view) {
		this.view = view;
	}

	/** @return SWT.DOWN or SWT.UP, as Table.setSortDirection expects */
	public int getDirection() {
		return direction == DESCENDING ? SWT.DOWN : SWT.UP;
	}

	public void setColumn(int column) {
		if (column == propertyIndex) {
			// Same column: 1 becomes 0 and 0 becomes 1.
			direction = 1 - direction;
		} else {
			propertyIndex = column;
			direction = DESCENDING;
		}
	}

	private static int compare(String s1, String s2) {
		// String.valueOf turns null into the text "null", so missing values are compared as text
		// instead of throwing.
		return String.valueOf(s1).compareTo(String.valueOf(s2));
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		CorefGlobalStruct p1 = (CorefGlobalStruct) e1;
		CorefGlobalStruct p2 = (CorefGlobalStruct) e2;
		int rc;
		switch (propertyIndex) {
		case 1:
			// Count columns compare by difference: 3 names against 1 gives 2.
			rc = p1.getNrTrueName() - p2.getNrTrueName();
			break;
		case 2:
			rc = p1.getNrAppelatives() - p2.getNrAppelatives();
			break;
		case 3:
			rc = p1.getNrPron() - p2.getNrPron();
			break;
		case 4:
			rc = compare(p1.getSystemName(), p2.getSystemName());
			break;
		case 5:
			rc = compare(p1.getSynonyme(), p2.getSynonyme());
			break;
		case 6:
			rc = compare(p1.getAppelative(), p2.getAppelative());
			break;
		case 7:
			rc = compare(p1.getGender(), p2.getGender());
			break;
		case 8:
			rc = compare(p1.getNumerus(), p2.getNumerus());
			break;
		case 9:
			rc = compare(p1.getAge(), p2.getAge());
			break;
		default:
			// Column 0 and any index not listed compare the name feature of each cluster's first
			// mention.
			rc = compare(p1.getAnnos().get(0).getFeatureValueAsString(view.getNameFeature()),
					p2.getAnnos().get(0).getFeatureValueAsString(view.getNameFeature()));
		}
		// Descending negates the result: counts 3 and 1 give rc 2, returned as -2, so the larger
		// count comes first.
		return direction == DESCENDING ? -rc : rc;
	}
}
