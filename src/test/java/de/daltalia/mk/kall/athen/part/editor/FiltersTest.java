/*
 * Checks NameFilter, UnderlyingAnnotationFilter and AnnotationProcessor on a CAS built from an
 * empty type system description, which offers only the built-in types. The text is Anna sah
 * Peter., with Anna at 0 to 4, sah at 5 to 8 and Peter at 9 to 14. Annotations are created but
 * never indexed, and the filters get null for their first two arguments.
 */
package de.daltalia.mk.kall.athen.part.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.part.editor.annotations.AnnotationProcessor;
import de.daltalia.mk.kall.athen.part.editor.annotations.UIMAInfo;

import java.util.Arrays;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.impl.TypeSystemDescription_impl;
import org.apache.uima.util.CasCreationUtils;
import org.junit.Before;
import org.junit.Test;

public class FiltersTest {

	private CAS cas;

	@Before
	public void setUp() throws Exception {
		cas = CasCreationUtils.createCas(new TypeSystemDescription_impl(), null, null);
		cas.setDocumentText("Anna sah Peter.");
	}

	private AnnotationFS anno(int begin, int end) {
		return cas.createAnnotation(cas.getAnnotationType(), begin, end);
	}

	@Test
	public void nameFilterKeepsCoveredTextContainingSearchIgnoringCase() {
		NameFilter filter = new NameFilter();
		// Without a search text every annotation passes. Span 9 to 14 is Peter, which contains pet
		// when case is ignored; Anna does not.
		assertTrue(filter.select(null, null, anno(9, 14)));
		filter.setSearchText("pet");
		assertTrue(filter.select(null, null, anno(9, 14)));
		assertFalse(filter.select(null, null, anno(0, 4)));
		filter.setSearchText("");
		assertTrue(filter.select(null, null, anno(0, 4)));
	}

	@Test
	public void underlyingFilterKeepsOnlyAnnotationsUnderGivenOnesWhileActive() {
		UnderlyingAnnotationFilter filter = new UnderlyingAnnotationFilter();
		// The reference span 0 to 8 covers Anna sah.
		filter.setAnnotations(Arrays.asList(anno(0, 8)));
		// active by default: same span and inside pass, overlapping and outside do not
		assertTrue(filter.select(null, null, anno(0, 8)));
		assertTrue(filter.select(null, null, anno(5, 8)));
		// Span 5 to 14 starts inside the reference but ends past 8, so it does not pass.
		assertFalse(filter.select(null, null, anno(5, 14)));
		assertFalse(filter.select(null, null, anno(9, 14)));
		filter.setActive(false);
		assertTrue(filter.select(null, null, anno(9, 14)));
	}

	/**
	 * Three fields resolved through UIMAInfo: one by a type name, one by a preference key, and one
	 * by a name that is not a type.
	 */
	static class Target {
		@UIMAInfo(variableType = UIMAInfo.VariableType.TYPE, nameOrKey = CAS.TYPE_NAME_ANNOTATION)
		private Type byName;
		@UIMAInfo(variableType = UIMAInfo.VariableType.TYPE, nameOrKey = "FiltersTest type key")
		private Type byKey;
		@UIMAInfo(variableType = UIMAInfo.VariableType.TYPE, nameOrKey = "no.such.Type")
		private Type unknown;
	}

	@Test
	public void processorFillsTypesByNameOrPreferenceKey() {
		// Maps the key to the Sofa type name, so byKey must resolve through the preference to that
		// type.
		ApplicationUtil.saveToPreferences("FiltersTest type key", CAS.TYPE_NAME_SOFA);
		Target t = new Target();
		AnnotationProcessor.processUIMAInfoAnnotations(t, cas);
		assertEquals(cas.getAnnotationType(), t.byName);
		assertEquals(CAS.TYPE_NAME_SOFA, t.byKey.getName());
		assertNull(t.unknown);
	}
}
