/*
 * Checks the class tree filters, the property filter and the annotation table filter on the shared
 * test terminology. JUnit creates a new instance per test, so the ontology fields are fresh and
 * display names set in one test do not reach another. shownClasses walks the class tree from the
 * root through collect, asking the filter about each node with its parent, and returns the kept
 * names sorted.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import static org.junit.Assert.assertEquals;

import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithmTest;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.ViewerFilter;
import org.junit.Test;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;

/** The filters of the ontology trees and of the annotation table. */
public class TreeFiltersTest {

	private final OWLOntology ont = SimpleIEAlgorithmTest.terminology();
	private final IEOntology ontology = new IEOntology(ont);

	/** The names of the class nodes (depth first) the filter keeps. */
	private List<String> shownClasses(ViewerFilter filter) {
		List<String> shown = new ArrayList<>();
		collect(filter, OWLUtil.getRootClass(ont), shown);
		return shown.stream().sorted().collect(Collectors.toList());
	}

	private void collect(ViewerFilter filter, OWLOntologyClassWrapper node, List<String> shown) {
		// A rejected node cuts off its whole subtree, so a match only shows if the filter keeps
		// all its ancestors.
		if (!filter.select(null, node.getParent(), node))
			return;
		shown.add(node.getWrappedClass().getIRI().getFragment());
		node.getChildren().forEach(child -> collect(filter, child, shown));
	}

	@Test
	public void searchKeepsMatchesByNameOrDisplayNameAndTheirAncestors() {
		OWLUtil.setDisplayName(OWLUtil.getClassForName("Temperatur", ont), ont, "Körpertemperatur");
		OWLEntitiyTreeFilter filter = new OWLEntitiyTreeFilter(ontology);
		filter.setSearchText("STAR");
		// Sorting is by char code, so capitals come first. "STAR" matches "stark" regardless of
		// case, and Schmerz, test and Thing stay as its ancestors.
		assertEquals(List.of("Schmerz", "Thing", "stark", "test"), shownClasses(filter));
		filter.setSearchText("körper");
		// "körper" matches the display name "Körpertemperatur", not the class name.
		assertEquals(List.of("Temperatur", "Thing", "test"), shownClasses(filter));
	}

	@Test
	public void editorSelectionKeepsThePropertiesWhoseDomainOrRangeHoldsTheEntities() {
		OWLObjectProperty value = property("hatWert", "Schmerz", "stark");
		property("hatEinheit", "Temperatur", "Temperatur");
		CAS cas = Util_impl.createCas();
		cas.setDocumentText("stark");
		// The entity is never added to the indexes; the filter only receives it in the selection
		// list.
		AnnotationFS entity = cas.createAnnotation(new Util_impl(cas).getIEEntityGoldType(), 0, 5);
		entity.setFeatureValueFromString(new Util_impl(cas).getIEEntityGoldCategoryFeature(), "stark");

		OWLEntitiyTreeFilter filter = new OWLEntitiyTreeFilter(ontology);
		filter.setEditorSelection(List.of(entity));
		List<String> shown = new ArrayList<>();
		for (OWLOntologyPropertyWrapper p : OWLUtil.getRootProperty(ont).getAllSubsumedChildren())
			if (filter.select(null, null, p))
				shown.add(p.getWrappedProperty().getIRI().getFragment());
		// Only hatWert has the class stark in its domain or range; hatEinheit uses Temperatur for
		// both and is dropped.
		assertEquals(List.of(value.getIRI().getFragment()), shown);
	}

	private OWLObjectProperty property(String name, String domain, String range) {
		OWLObjectProperty p = OWLUtil.createNewProperty(ont, name);
		OWLUtil.addEntityToOntology(p, ont);
		OWLUtil.addClassToDomain(p, ont, OWLUtil.getClassForName(domain, ont));
		OWLUtil.addClassToRange(p, ont, OWLUtil.getClassForName(range, ont));
		return p;
	}

	@Test
	public void categoryFilterKeepsTheClassesOfOneCategoryUnderTheRoot() {
		// Only Thing and the root pass as STRUCTURE, and collect never descends past the rejected
		// classes below.
		assertEquals(List.of("Thing", "test"), shownClasses(new OWLNodeCategoryTreeFilter(ontology, "STRUCTURE")));
	}

	@Test
	public void annotationTableHidesWhatTheClassEditorEditsElsewhere() {
		OWLUtil.setDisplayName(OWLUtil.getClassForName("Schmerz", ont), ont, "Schmerzen");
		SurpressAnnotationTableFilter filter = new SurpressAnnotationTableFilter();
		List<String> shown = new ArrayList<>();
		for (OWLAnnotation anno : OWLUtil.getAnnotationsOnEntity(OWLUtil.getClassForName("Schmerz", ont), ont))
			if (filter.select(null, null, anno))
				shown.add(anno.getProperty().getIRI().getFragment());
		// Only the node type and Regex annotations stay visible; the display name set above is
		// hidden, as is anything else on the class.
		assertEquals(List.of("MEDIE_NODE_TYPE", "Regex"), shown.stream().sorted().collect(Collectors.toList()));
	}
}
