/*
 * Feeds a JFace tree from a UIMA type system. The roots are all the types the system iterates
 * over, and a type's children are only those features whose range is primitive. hasChildren
 * applies the same primitive test as getChildren, so a type never shows an expand arrow with
 * nothing beneath it.
 */
package de.daltalia.mk.kall.athen.luceneView.widget;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TypeBrowserContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {

		if (inputElement instanceof TypeSystem) {
			List<Type> list = new ArrayList<>();
			((TypeSystem) inputElement).getTypeIterator().forEachRemaining(type -> list.add(type));

			return list.toArray();
		}

		return null;
	}

	@Override
	public Object[] getChildren(Object parentElement) {

		if (parentElement instanceof Type) {
			// Features whose range is not primitive, such as references to other types, are
			// dropped, which keeps the tree two levels deep.
			return ((Type) parentElement).getFeatures().stream().filter(feat -> feat.getRange().isPrimitive()).toArray();
		}

		return null;
	}

	@Override
	public Object getParent(Object element) {

		if (element instanceof Feature)
			return ((Feature) element).getDomain();

		return null;
	}

	@Override
	public boolean hasChildren(Object element) {

		if (element instanceof Type) {
			if (((Type) element).getFeatures().stream().anyMatch(feat -> feat.getRange().isPrimitive()))
				return true;
			else
				return false;
		}

		return false;
	}
}
