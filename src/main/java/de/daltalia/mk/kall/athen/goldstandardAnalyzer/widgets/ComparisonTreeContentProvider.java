package de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets;

import de.daltalia.mk.kall.athen.annotationbrowserwidget.FeatureValueWrapper;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.AnnotationList;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.FeatureList;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.NAryTupel;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The content provider for the comparison table
 *
 */
public class ComparisonTreeContentProvider implements ITreeContentProvider {
	
	private static final String UIMA_FEAT_SOFA = "uima.cas.AnnotationBase:sofa";

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		//only if the input is a collection
		if (inputElement instanceof Collection<?>) {
			// Returns null rather than an empty array for an empty collection, so an empty input
			// shows no rows.
			Collection<?> coll = (Collection<?>) inputElement;
			
			if (coll.isEmpty()) {
				return null;
			}
			//if the elements are tupels, the annotations of one row must be wrapped into the corresponding AnnotationList object
			if (coll.iterator().next() instanceof NAryTupel) {

				// Only the first element is checked: if it is an NAryTupel, the whole input is
				// cast to a List of tupels.
				List<NAryTupel> tupels = (List<NAryTupel>) inputElement;
				
				List<AnnotationList> annoList = new ArrayList<>();

				for (NAryTupel tupel : tupels) {
					List<AnnotationFS> annos = new ArrayList<>();
					for (int i = 0; i < tupel.getTupelDimension(); i++) {
						// Index i in the list matches dimension i of the tupel, so each annotation
						// lands in the column of its dimension.
						annos.add(i, tupel.getElementAt(i));
					}
					annoList.add(new AnnotationList(annos));
				}
				
				return annoList.toArray(new AnnotationList[0]);
				
			} else {

				return ((Collection<?>) inputElement).toArray();
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		
		//return the single annotations to show it in a new row
		if (parentElement instanceof NAryTupel) {
			NAryTupel tupel = (NAryTupel) parentElement;
			List<AnnotationFS> annos = new ArrayList<>();
			for (int i = 0; i < tupel.getTupelDimension(); i++) {
				annos.add(i, tupel.getElementAt(i));
			}
			return new Object[]{new AnnotationList(annos)};
		}
		//return the nested features if we have to deal with assigned
		if (parentElement instanceof AnnotationList) {

			AnnotationList annoList = (AnnotationList) parentElement;
			
			List<FeatureList> featureLists = new ArrayList<>();
			
			//FIRST: Find all features of all annos
			List<Feature> uniqueFeatures = new ArrayList<>();
			Set<String> uniqueNames = new HashSet<>();
			for (AnnotationFS anno : annoList.getAnnos()) {
				if (anno != null) {
					for (Feature f : anno.getType().getFeatures()) {
						// The sofa feature is never listed as a row.
						if (!f.getName().equals(UIMA_FEAT_SOFA)) {
							// Features are merged by short name, so features with the same base
							// name from different types share one row. The first one seen is kept.
							if (!uniqueNames.contains(f.getShortName())) {
								uniqueFeatures.add(f);
								uniqueNames.add(f.getShortName());
							}
						}
					}
				}
			}
			
			//SECOND: For every unique feature add the feature value of every annotation (if the annotation has the feature)
			for (Feature feat : uniqueFeatures) {
				List<FeatureValueWrapper> fvWrappers = new ArrayList<>();
				
				for (AnnotationFS anno : annoList.getAnnos()) {

					//We have to add an empty wrapper even if an anno is null, so that the values are not shifted
					if (anno == null) {
						fvWrappers.add(new FeatureValueWrapper(null, null));	
					} else {
					
						Object value = null;
						boolean featAvailable = false;
						// The lookup is by base name on each annotation's own type, so it finds
						// the feature even when the collected one came from another type.
						if (anno.getType().getFeatureByBaseName(feat.getShortName()) != null) {
							Feature f = anno.getType().getFeatureByBaseName(feat.getShortName());
							featAvailable = true;
							// Whether the value is read as a string depends on the range of the
							// feature of this annotation's own type.
							value = f.getRange().isPrimitive() ? anno.getFeatureValueAsString(f) : anno.getFeatureValue(anno.getType().getFeatureByBaseName(f.getShortName()));
						}
						
						if (featAvailable) {
							fvWrappers.add(new FeatureValueWrapper(anno.getType().getFeatureByBaseName(feat.getShortName()), value));
						} else {
							// One wrapper per annotation is still added, with a null feature and
							// value, so every FeatureList has one entry per column.
							fvWrappers.add(new FeatureValueWrapper(null, value));
						}
					}
				}
				
				featureLists.add(new FeatureList(fvWrappers));
			}
			
			return featureLists.toArray(new FeatureList[0]);
		}
		
		return null;
	}
	
	/**
	 * Get the pairs of feature values of the given annotations
	 * @param firstElement
	 * @param secondElement
	 * @return the feature value pairs, or null if neither element is an annotation
	 */
	private Object[] getChildrenOfAnnotations(final Object firstElement, final Object secondElement) {
		
		AnnotationFS firstAnno = null;
		AnnotationFS secondAnno = null;
		List<Feature> features = null;
		if (secondElement != null && secondElement instanceof AnnotationFS) {
			secondAnno = (AnnotationFS) secondElement;
			features = secondAnno.getType().getFeatures();
		}
		if (firstElement != null && firstElement instanceof AnnotationFS) {
			firstAnno = (AnnotationFS) firstElement;
			// When both are annotations, the features of the first element's type decide which
			// pairs are built.
			features = firstAnno.getType().getFeatures();
		}
		
		if (features == null) {
			return null;
		}
		
		List<Pair<FeatureValueWrapper, FeatureValueWrapper>> children = new ArrayList<>();
		for (Feature feat : features) {
			if (!feat.getName().equals(UIMA_FEAT_SOFA)) {

				FeatureValueWrapper ffv = null;
				if (firstAnno != null) {
					ffv = new FeatureValueWrapper(feat, feat.getRange().isPrimitive() ? firstAnno.getFeatureValueAsString(feat) : firstAnno.getFeatureValue(firstAnno.getType().getFeatureByBaseName(feat.getShortName())));
				}

				FeatureValueWrapper sfv = null;
				if (secondAnno != null) {
					sfv = new FeatureValueWrapper(feat, feat.getRange().isPrimitive() ? secondAnno.getFeatureValueAsString(feat) : secondAnno.getFeatureValue(secondAnno.getType().getFeatureByBaseName(feat.getShortName())));
				}

				children.add(new Pair<FeatureValueWrapper, FeatureValueWrapper>(ffv, sfv));
			}
		}
		
		return children.toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	@Override
	public Object getParent(Object element) {
		// Always null; the viewer never asks for the parent.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	@Override
	public boolean hasChildren(Object element) {
		
		if (element instanceof NAryTupel) {
			// A tupel of dimension zero is shown without an expand arrow.
			if (((NAryTupel) element).getTupelDimension() > 0) {
				return true;
			} else {
				return false;
			}
		}
		
		if (element instanceof AnnotationList) {
			AnnotationList list = (AnnotationList) element;
			
			// This is true even when every entry is null, because only emptiness is checked.
			return !list.getAnnos().isEmpty();
		}
		
		return false;
	}

}
