/*
 * Wizard page that maps the selected types onto the same collection of types through a
 * MappingWidget, editing the shared mapping in place. After each change, the page is complete only
 * if no type is a target twice and no type is both a source and a target.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.wizard;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets.MappingWidget;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.cas.Type;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TypeMappingPage extends WizardPage {

	private Collection<Type> types;

	private Collection<Pair<Type, Type>> mapping;

	private MappingWidget<Type> widget;

	private LabelProvider labelProvider;

	public TypeMappingPage(Collection<Type> types, Collection<Pair<Type, Type>> mapping) {
		super("Type Mapping");
		this.types = types;
		this.mapping = mapping;
		setMessage("Map the previously selected Types (each only once)");
		labelProvider = new LabelProvider() {
			@Override
			public String getText(Object obj) {
				if (obj instanceof Type) {
					return ((Type) obj).getShortName();
				}
				return "";
			}
		};
	}

	@Override
	public void createControl(final Composite parent) {
		widget = new MappingWidget<>(parent, SWT.BORDER);
		widget.addMappingChangedListener(ev -> checkPageCompletion());
		setControl(widget);
		// Both sides come from the same collection, so any type can be mapped onto any other,
		// itself included.
		widget.setInput(types, types, labelProvider, mapping);
	}

	/**
	 * Rebuilds the rows from the current contents of the shared types collection.
	 */
	public void update() {
		widget.setInput(types, types, labelProvider, mapping);
	}

	private void checkPageCompletion() {
		Stream<Type> stream = mapping.stream().map(pair -> pair.getSecondElement());
		HashSet<Type> set = new HashSet<>();
		boolean duplicateFree = stream.allMatch(element -> set.add(element));
		Set<Type> goldTypes = mapping.stream().map(pair -> pair.getFirstElement()).collect(Collectors.toSet());
		// Catches chains: with (A, B) and (B, C), B is a target in one pair and a source in
		// another, so the page shows an error and stays incomplete.
		boolean typeOnBothSides = mapping.stream().map(pair -> pair.getSecondElement()).anyMatch(type -> goldTypes.contains(type));
		if (!duplicateFree || typeOnBothSides) {
			setErrorMessage("Each Type may only be mapped once!");
		} else {
			setErrorMessage(null);
		}
		setPageComplete(duplicateFree && !typeOnBothSides);
	}
	

}
