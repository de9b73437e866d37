/*
 * Wizard page for mapping the features of a first UIMA type onto those of a second through a
 * MappingWidget. Each choice is written straight into the mapping collection given to the
 * constructor. With primitivesOnly set, only features whose range is primitive are offered. update
 * rebuilds the rows for new types and also hides the features named sofa, begin and end;
 * createControl does not hide them. Every mapping change re-runs checkPageCompletion.
 * createControl must run before update, because update uses the widget it creates.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.wizard;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.ESpanMatching;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets.MappingWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FeatureMappingPage extends WizardPage {

	/**
	 * Either type may be null, in which case the widget gets empty lists.
	 */
	private Type firstType, secondType;

	private Collection<Pair<Feature, Feature>> mapping;

	private ESpanMatching spanMatching;

	private boolean primitivesOnly;

	private MappingWidget<Feature> widget;

	private LabelProvider labelProvider;

	/**
	 * The mapping is kept by reference, so the caller sees every edit made on this page.
	 */
	protected FeatureMappingPage(Type firstType, Type secondType, boolean primitivesOnly, final Collection<Pair<Feature, Feature>> mapping) {
		super("Feature Mapping");
		this.firstType = firstType;
		this.secondType = secondType;
		this.primitivesOnly = primitivesOnly;
		this.mapping = mapping;
	}


	@Override
	public void createControl(final Composite parent) {
		widget = new MappingWidget<>(parent, SWT.BORDER);
		// Revalidates the page after each selection in any combo.
		widget.addMappingChangedListener(ev -> checkPageCompletion());
		labelProvider = new LabelProvider() {
			@Override
			public String getText(Object obj) {
				if (obj instanceof Feature) {
					return ((Feature) obj).getShortName();
				}
				return "";
			}
		};
		if (firstType != null && secondType != null) {
			// With primitivesOnly false the filter lets every feature pass; with true it keeps
			// only features whose range type is primitive.
			List<Feature> firstFeatures = firstType.getFeatures().stream().filter(feature -> !primitivesOnly || feature.getRange().isPrimitive()).collect(Collectors.toList());
			List<Feature> secondFeatures = secondType.getFeatures().stream().filter(feature -> !primitivesOnly || feature.getRange().isPrimitive()).collect(Collectors.toList());
			widget.setInput(firstFeatures, secondFeatures, labelProvider, mapping);
			// The message names both types by their short names.
			setMessage(new StringBuilder("Create mapping between the Features of ").append(firstType.getShortName()).append(" and ").append(secondType.getShortName()).toString());
		} else {
			widget.setInput(new ArrayList<>(), new ArrayList<>(), labelProvider, mapping);
		}

		setControl(widget);
	}

	/**
	 * Updates the input of the mapping with the features of the new types
	 * @param firstType
	 * @param secondType
	 */
	public void update(Type firstType, Type secondType) {
		this.firstType = firstType;
		this.secondType = secondType;
		if (firstType != null && secondType != null) {
			// On top of the primitive filter, this drops the sofa, begin and end features, so they
			// get no row.
			List<Feature> firstFeatures = firstType.getFeatures().stream().filter(feature -> !primitivesOnly || feature.getRange().isPrimitive()).filter(feature -> !isStandardFeature(feature)).collect(Collectors.toList());
			List<Feature> secondFeatures = secondType.getFeatures().stream().filter(feature -> !primitivesOnly || feature.getRange().isPrimitive()).filter(feature -> !isStandardFeature(feature)).collect(Collectors.toList());
			widget.setInput(firstFeatures, secondFeatures, labelProvider, mapping);
			setMessage(new StringBuilder("Create mapping between the Features of ").append(firstType.getShortName()).append(" and ").append(secondType.getShortName()).toString());
		} else {
			widget.setInput(new ArrayList<>(), new ArrayList<>(), labelProvider, mapping);
		}
	}

	/**
	 * The page is complete only if no target feature appears in two pairs. allMatch stops at the
	 * first failed set.add. For example, with (a, x) and (b, x), the second add of x returns
	 * false, so duplicateFree is false and the error is shown. An empty mapping passes.
	 */
	public void checkPageCompletion() {
		Stream<Feature> stream = mapping.stream().map(pair -> pair.getSecondElement());
		HashSet<Feature> set = new HashSet<>();
		boolean duplicateFree = stream.allMatch(element -> set.add(element));
		if (!duplicateFree) {
			setErrorMessage("Each Feature may only be mapped once!");
		} else {
			setErrorMessage(null);
		}
		setPageComplete(duplicateFree);
	}

	/**
	 * Matches on the short name only, whatever type declares the feature.
	 */
	private boolean isStandardFeature(Feature feature) {
		String name = feature.getShortName();
		if (name.equals("sofa") || name.equals("begin") || name.equals("end")) {
			return true;
		} else {
			return false;
		}
	}

}
