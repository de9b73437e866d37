/*
 * Orders style entries alphabetically by annotation type short name using String.compareTo, so
 * upper-case names sort before lower-case ones; any other pair compares as equal.
 */
package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.athen.textwidget.struct.TypeStyleDataStructure;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Alphabetical sorter, ordering {@link TypeStyleDataStructure} entries by the
 * short name of their annotation type.
 */
public class TreeViewerAlphabeticalSorter extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof TypeStyleDataStructure && e2 instanceof TypeStyleDataStructure) {
			TypeStyleDataStructure e1Tsds = (TypeStyleDataStructure) e1;
			TypeStyleDataStructure e2Tsds = (TypeStyleDataStructure) e2;

			return e1Tsds.getAnnotationType().getShortName().compareTo(e2Tsds.getAnnotationType().getShortName());
		}
		
		return 0;
	}

}
