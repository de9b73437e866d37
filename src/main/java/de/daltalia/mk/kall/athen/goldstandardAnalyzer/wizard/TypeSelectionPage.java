/*
 * Builds a check list of every type the type system places under the annotation type, sorted by
 * full name, and writes each check or uncheck straight into the collection passed to the
 * constructor, so the caller sees the choice without asking the page for it. The page's completion
 * flag is recomputed from that same collection's emptiness in the constructor and after every
 * check change.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.wizard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page listing the annotation types of the type system with check boxes. The checked types
 * are kept in the caller's collection, which the type mapping page reads; the page is complete
 * once at least one type is checked.
 */
public class TypeSelectionPage extends WizardPage {

	private TypeSystem typeSystem;

	private Collection<Type> types;

	public TypeSelectionPage(TypeSystem typeSystem, Collection<Type> types) {
		super("Type Selection");
		this.typeSystem = typeSystem;
		this.types = types;
		setMessage("Select the Annotation Types that can appear as values of the mapped Features");
		// A collection that already holds types makes the page complete before its control is even
		// built.
		setPageComplete(!types.isEmpty());
	}

	@Override
	public void createControl(Composite parent) {
		CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.V_SCROLL);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object obj) {
				return ((Type) obj).getName();
			}
		});

		Type annotationType = typeSystem.getType(CAS.TYPE_NAME_ANNOTATION);
		List<Type> annotationTypes = new ArrayList<>();
		Iterator<Type> it = typeSystem.getTypeIterator();
		while (it.hasNext()) {
			Type type = it.next();
			// subsumes is reflexive, so the annotation type itself is listed along with its
			// subtypes at any depth.
			if (typeSystem.subsumes(annotationType, type)) {
				annotationTypes.add(type);
			}
		}
		annotationTypes.sort(Comparator.comparing(Type::getName));
		viewer.setInput(annotationTypes);
		// Pre-checks the types that are already in the caller's collection.
		viewer.setCheckedElements(types.toArray());

		viewer.addCheckStateListener(e -> {
			if (e.getChecked()) {
				types.add((Type) e.getElement());
			} else {
				types.remove(e.getElement());
			}
			// Unchecking the last type makes the page incomplete again.
			setPageComplete(!types.isEmpty());
		});

		setControl(viewer.getControl());
	}
}
