/*
 * Feeds a JFace tree viewer with the contents of a UIMA CAS, starting from an editor widget as
 * input. getElements turns the editor into roots: either the CAS indexes minus the Sofa index or,
 * when only the annotation index remains, the editor's style entries from lowest layer to highest.
 * getChildren then walks from index to feature structures, from style entry to annotations of its
 * type, from structure to one FeatureValueWrapper per shown feature, and from wrapper to the
 * structures it references. hasChildren follows the same branches without building arrays, and
 * getParent always returns null.
 */
package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.athen.textwidget.struct.TypeStyleDataStructure;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AnnotationContentProvider implements ITreeContentProvider {
	/** store cas for convenience */
	private CAS cas;
	/**
	 * Set by getElements and read by getChildren when the annotation index is expanded, so
	 * getElements must run before that expansion.
	 */
	private AnnotationEditorWidget editor;

	public AnnotationContentProvider(CAS cas) {
		super();
		this.cas = cas;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof AnnotationEditorWidget) {
			AnnotationEditorWidget editor = (AnnotationEditorWidget) inputElement;
			this.editor = editor;

			// Roots are read from the editor's CAS, while style children later come from the CAS
			// given to the constructor.
			Iterator<FSIndex<FeatureStructure>> indexes = editor.getCas().getIndexRepository().getIndexes();

			List<FSIndex<FeatureStructure>> indexList = new ArrayList<>();

			while (indexes.hasNext()) {
				FSIndex<FeatureStructure> next = indexes.next();
				if (!next.getType().toString().matches("uima.cas.Sofa")) {
					indexList.add(next);
				}
			}

			// A CAS whose only non-Sofa index is the plain annotation index shows its style
			// entries at the root instead of a single index node.
			if(indexList.size() == 1 && indexList.get(0).getType().getName().equals(CAS.TYPE_NAME_ANNOTATION)) {
				List<TypeStyleDataStructure> styles = editor.getStyleStruct().getStylesFromLowestLayerToHighest();
				return styles.toArray(new TypeStyleDataStructure[] {});
			}
			else {
				return indexList.toArray(new FSIndex[] {});
			}
		}

		return null;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof FSIndex) {
			FSIndex<?> index = (FSIndex<?>) parentElement;
			
			// The plain annotation index expands into the same style entries as the root case; any
			// other index lists its feature structures in iteration order.
			if(index.getType().toString().equals(CAS.TYPE_NAME_ANNOTATION)) {
				List<TypeStyleDataStructure> styles = editor.getStyleStruct().getStylesFromLowestLayerToHighest();
				return styles.toArray(new TypeStyleDataStructure[] {});
			}
			else {
				List<FeatureStructure> fss = new ArrayList<>();
				FSIterator<?> iterator = index.iterator();
				while (iterator.hasNext()) {
					fss.add(iterator.next());
				}

				return fss.toArray(new FeatureStructure[] {});
			}
		} else if (parentElement instanceof TypeStyleDataStructure) {
			TypeStyleDataStructure style = (TypeStyleDataStructure) parentElement;

			AnnotationIndex<AnnotationFS> annotationIndex = this.cas.getAnnotationIndex(style.getAnnotationType());
			
			// The array is sized from the index and filled by iterating it, giving the annotations
			// in index order.
			AnnotationFS annoArr[] = new AnnotationFS[annotationIndex.size()];

			int index = 0;
			for (AnnotationFS annotation : annotationIndex) {
				annoArr[index] = annotation;
				index++;
			}

			return annoArr;
		} 
		else if (parentElement instanceof AnnotationFS) {
			AnnotationFS anno = (AnnotationFS) parentElement;
			
			List<Feature> features = anno.getType().getFeatures();
			
			List<FeatureValueWrapper> wrapperObjects = new ArrayList<>();
			
			for(Feature f : features) {
				// Primitive features are stored as their string form; reference features keep the
				// referenced structure, except features whose name contains ":sofa", such as the
				// sofa feature every annotation carries.
				if(f.getRange().isPrimitive()) {
					wrapperObjects.add(new FeatureValueWrapper(f, anno.getFeatureValueAsString(f)));
				}
				else {
					if(!f.getName().contains(":sofa")) {
						wrapperObjects.add(new FeatureValueWrapper(f, anno.getFeatureValue(f)));

					}
				}
			}
			
			return wrapperObjects.toArray(new FeatureValueWrapper[] {});
		}
		else if (parentElement instanceof FeatureStructure) {
			FeatureStructure anno = (FeatureStructure) parentElement;
			
			List<Feature> features = anno.getType().getFeatures();
			
			List<FeatureValueWrapper> wrapperObjects = new ArrayList<>();
			
			for(Feature f : features) {
				if(f.getRange().isPrimitive()) {
					wrapperObjects.add(new FeatureValueWrapper(f, anno.getFeatureValueAsString(f)));
				}
				else {
					if(!f.getName().contains(":sofa")) {
						wrapperObjects.add(new FeatureValueWrapper(f, anno.getFeatureValue(f)));
					}
				}
			}
			
			return wrapperObjects.toArray(new FeatureValueWrapper[] {});
		}
		else if(parentElement instanceof FeatureValueWrapper) {
			FeatureValueWrapper wrapper = (FeatureValueWrapper) parentElement;
			
			// Primitive wrappers are leaves; a wrapper whose value is null also ends at the final
			// null.
			if(wrapper.feature.getRange().isPrimitive()) {
				return null;	
			}
			
			if(wrapper.value != null) {
				// A single annotation range gives one child, and an annotation array range gives
				// each element cast to an annotation.
				if(wrapper.feature.getRange().toString().equals(CAS.TYPE_NAME_ANNOTATION)) {
					return new Object[] { (AnnotationFS)wrapper.value };
				}
				else if(wrapper.feature.getRange().toString().equals("uima.tcas.Annotation[]")) {
					List<AnnotationFS> annos = new ArrayList<>();
					
					ArrayFS arr = (ArrayFS) wrapper.value;
					
					for(int i=0;i<arr.size();i++) {
						annos.add((AnnotationFS) arr.get(i));
					}
					
					return annos.toArray(new AnnotationFS[] {});
				}
				else if(wrapper.feature.getRange().isArray()) {
					if(wrapper.value instanceof ArrayFS) {
						ArrayFS arr = (ArrayFS) wrapper.value;
						return arr.toArray();
					}
				}
				else {
					if(wrapper.value instanceof FeatureStructure) {
						FeatureStructure fs = (FeatureStructure)wrapper.value;
						return new FeatureStructure[]{ fs };
					}
				}
			}
		}

		return null;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof FSIndex) {
			FSIndex<?> index = (FSIndex<?>) element;

			return index.iterator().hasNext();
		} else if (element instanceof TypeStyleDataStructure) {
			TypeStyleDataStructure style = (TypeStyleDataStructure) element;

			// Style entries are checked against the constructor's CAS, the same source getChildren
			// uses.
			AnnotationIndex<AnnotationFS> annotationIndex = this.cas.getAnnotationIndex(style.getAnnotationType());

			if(annotationIndex.size() > 0) {
				return true;
			}
			
			return false;
		} else if (element instanceof AnnotationEditorWidget) {
			AnnotationEditorWidget editor = (AnnotationEditorWidget) element;
			
			// An editor input counts as having children when it has any style entry, even when
			// getElements would return indexes instead.
			List<TypeStyleDataStructure> styles = editor.getStyleStruct().getStylesFromLowestLayerToHighest();

			if(styles.size() > 0) {
				return true;
			}
			
			return false;
		}
		else if(element instanceof AnnotationFS) {
			// Annotations and other structures report children without inspecting their features.
			return true;
		}
		else if(element instanceof FeatureStructure) {
			return true;
		}
		else if(element instanceof FeatureValueWrapper) {
			FeatureValueWrapper wrapper = (FeatureValueWrapper) element;
			
			if(wrapper.feature.getRange().isPrimitive()) {
				return false;	
			}
			
			// A wrapper with a non-null reference value reports children for an annotation, an
			// annotation array, any other array or a single structure, the same branches
			// getChildren walks.
			if(wrapper.value != null) {
				if(wrapper.feature.getRange().toString().equals(CAS.TYPE_NAME_ANNOTATION)) {
					return true;
				}
				else if(wrapper.feature.getRange().toString().equals("uima.tcas.Annotation[]")) {
					return true;
				}
				else if(wrapper.feature.getRange().isArray()) {
					return true;
				}
				else if(wrapper.value instanceof FeatureStructure) {
					return true;
				}
			}
		}

		return false;
	}
}
