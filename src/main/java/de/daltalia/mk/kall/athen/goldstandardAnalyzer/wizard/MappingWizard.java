/*
 * Multi-step wizard that builds a GoldMappingConfig. The user picks gold and system types, then
 * maps their features. If any mapped gold feature has a non-primitive range, the user selects and
 * maps further types. One primitives-only FeatureMappingPage is then added for each mapped type
 * pair. getNextPage chooses the route and copies values out of a page when leaving it. The mapping
 * collections are created here and shared by reference with the pages that edit them.
 * performFinish merges everything into the config, which getGoldMappingConfig returns afterwards.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.wizard;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.ESpanMatching;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.GoldMappingConfig;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class MappingWizard extends Wizard {

	/**
	 * Used both as a page message and as a marker: getNextPage and canFinish compare messages to
	 * it with equals.
	 */
	public static final String MESSAGE_TITLE_COMPLETE = "Mapping Complete";

	private Type goldType, systemType;

	private TypeSystem typeSystem;

	private ESpanMatching spanMatchingMode;

	private GoldMappingConfig config;

	private InitialTypeSelectionPage pageInitialTypeSelection;

	private FeatureMappingPage pageInitialMapping;

	private MessagePage pageMessageAdditionalTypes;

	private TypeSelectionPage pageTypeSelection;

	private TypeMappingPage pageTypeMapping;

	private MessagePage pageMessageFeatureMapping;

	private Collection<Pair<Feature, Feature>> featureMapping;

	private Collection<Pair<Type, Type>> typeMapping;

	/**
	 * One feature page per mapped type pair, so an existing pair keeps its page and choices when
	 * the type mapping is revisited.
	 */
	private Map<Pair<Type, Type>, FeatureMappingPage> subPages;

	/**
	 * Mapping collection of each sub page, kept here so performFinish can merge them.
	 */
	private Map<Pair<Type, Type>, Collection<Pair<Feature, Feature>>> subMappings;

	/**
	 * Order in which sub pages are visited; the maps above have no order.
	 */
	private List<FeatureMappingPage> subPageOrder;


	public MappingWizard(AnnotationEditorWidget editor) {
		setWindowTitle("Mapping Wizard");

		typeSystem = editor.getCas().getTypeSystem();

		pageInitialTypeSelection = new InitialTypeSelectionPage(editor);
		featureMapping = new HashSet<>();
		// goldType and systemType are still null here, so the page starts empty; update fills it
		// when leaving the first page.
		pageInitialMapping = new FeatureMappingPage(goldType, systemType, false, featureMapping);
		pageMessageAdditionalTypes = new MessagePage();
		addPage(pageInitialTypeSelection);
		addPage(pageInitialMapping);
		addPage(pageMessageAdditionalTypes);
		
		typeMapping = new HashSet<>();
		// The same set instance is given to both the selection page and the mapping page.
		Collection<Type> types = new HashSet<>();
		pageTypeSelection = new TypeSelectionPage(typeSystem, types);
		pageTypeMapping= new TypeMappingPage(types, typeMapping);
		pageMessageFeatureMapping = new MessagePage("", "Now that the Types have been selected and mapped their Features need to be mapped as well.");
		addPage(pageTypeSelection);
		addPage(pageTypeMapping);
		addPage(pageMessageFeatureMapping);
		
		subPages = new HashMap<>();
		subMappings = new HashMap<>();
		subPageOrder = new ArrayList<>();
	}

	@Override
	public IWizardPage getNextPage(IWizardPage currentPage) {
		if (currentPage == null) {
			return pageInitialTypeSelection;
		} else if (currentPage == pageInitialTypeSelection) {
			// Reads the user's picks only at this transition, so going back and changing them
			// takes effect on the next Next.
			goldType = pageInitialTypeSelection.getGoldType();
			systemType = pageInitialTypeSelection.getSystemType();
			spanMatchingMode = pageInitialTypeSelection.getSpanMatchingMode();
			pageInitialMapping.update(goldType, systemType);
			return pageInitialMapping;
		} else if (currentPage == pageInitialMapping) {
			// True when every mapped gold feature has a primitive range, which also holds for an
			// empty mapping. One pair from a feature with an annotation range makes it false and
			// routes to type selection.
			boolean primitivesOnly = featureMapping.stream().allMatch(pair -> pair.getFirstElement().getRange().isPrimitive());
			if (primitivesOnly) {
				pageMessageAdditionalTypes.setMessage(MESSAGE_TITLE_COMPLETE);
				pageMessageAdditionalTypes.setText("The mapping is complete.");
				return pageMessageAdditionalTypes;
			} else {
				pageMessageAdditionalTypes.setMessage("Mapping Incomplete");
				pageMessageAdditionalTypes.setText("The mapping contains Features which are Annotations. \nThe Annotation Types that can appear as these Features need to be selected and mapped.");
				return pageMessageAdditionalTypes;
			}
		} else if (currentPage == pageMessageAdditionalTypes) {
			// Decides by the message set just above: the complete variant ends the wizard here.
			if (pageMessageAdditionalTypes.getMessage().equals(MESSAGE_TITLE_COMPLETE)) {
				return null;
			} else {
				return pageTypeSelection;
			}
		} else if (currentPage == pageTypeSelection) {
			pageTypeMapping.update();
			return pageTypeMapping;
		} else if (currentPage == pageTypeMapping) {
			// Syncs the sub pages with the current type mapping before they are visited.
			manageSubPages();
			return pageMessageFeatureMapping;
		} else if (currentPage == pageMessageFeatureMapping) {
			// No mapped type pairs means there is no sub page, and so no next page.
			return subPageOrder.size() > 0 ? subPageOrder.get(0) : null;
		} else if (subPageOrder.contains(currentPage)) {
			int index = subPageOrder.indexOf(currentPage);
			// After the last sub page, a completion page is created and added so that canFinish
			// becomes true there.
			if (index == subPageOrder.size() - 1) {
				MessagePage page = new MessagePage(MESSAGE_TITLE_COMPLETE, "All mappings have been completed.");
				addPage(page);
				return page;
			} else {
				return subPageOrder.get(index + 1);
			}
		}
		return null;
	}

	@Override
	public boolean canFinish() {
		IWizardPage currentPage = getContainer().getCurrentPage();
		// Finish is allowed only on a message page whose message equals the completion title;
		// every other page returns false.
		if (currentPage instanceof MessagePage) {
			return currentPage.getMessage().equals(MESSAGE_TITLE_COMPLETE);
		} else {
			return false;
		}
	}

	@Override
	public boolean performFinish() {
		// Flattens the pairs from every sub page into featureMapping, so the config holds one
		// collection covering the initial types and all mapped type pairs.
		subMappings.forEach((typePair, features) -> featureMapping.addAll(features));
		config = new GoldMappingConfig(goldType, systemType, typeMapping, featureMapping);
		config.setSpanMatchingMode(spanMatchingMode);
		return true;
	}

	/**
	 * Drops the page and mapping of any type pair no longer in typeMapping and creates pages for
	 * new pairs. Pairs still present keep their pages and choices.
	 */
	private void manageSubPages() {
		// remove obsolete mapping pages
		Set<Pair<Type, Type>> obsoletePages = subPages.keySet().stream().filter(pair -> !typeMapping.contains(pair)).collect(Collectors.toSet());
		obsoletePages.forEach(pair -> {
			FeatureMappingPage page = subPages.remove(pair);
			subMappings.remove(pair);
			subPageOrder.remove(page);
		});
		// add missing mapping pages
		typeMapping.stream().filter(pair -> !subPages.containsKey(pair)).forEach(pair -> {
			createMappingPage(pair);
		});
	}

	private void createMappingPage(Pair<Type, Type> pair) {
		HashSet<Pair<Feature, Feature>> mapping = new HashSet<>();
		// Sub pages offer only features with primitive ranges.
		FeatureMappingPage page = new FeatureMappingPage(pair.getFirstElement(), pair.getSecondElement(), true, mapping);
		subPages.put(pair, page);
		subMappings.put(pair, mapping);
		subPageOrder.add(page);
		addPage(page);
	}

	public GoldMappingConfig getGoldMappingConfig() {
		return config;
	}

}
