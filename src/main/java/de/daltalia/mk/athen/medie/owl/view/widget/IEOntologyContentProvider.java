/*
 * Supplies a JFace tree viewer with an ontology's class or property hierarchy. The content string
 * chosen at construction decides whether the input ontology yields the root class or the root
 * property. Below the root, each element's own wrapper type decides which branch of getChildren,
 * getParent and hasChildren applies, so one provider class serves both trees.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class IEOntologyContentProvider implements ITreeContentProvider {
	
	String content;
	
	public IEOntologyContentProvider(String content) {
		super();
		this.content = content;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
	
		// content is compared only when the input is an IEOntology, so it must be non-null then.
		// Any other input, or an unknown content value, gives null rather than an empty array.
		if(inputElement instanceof IEOntology  && content.equals(IProviderConstants.WIDGET_CLASS)) {
			IEOntology ontology = (IEOntology) inputElement;
			return new Object[]{OWLUtil.getRootClass(ontology.getOntology())};
		}
		else if(inputElement instanceof IEOntology  && content.equals(IProviderConstants.WIDGET_PROPERTIES)){
			IEOntology ontology = (IEOntology) inputElement;
			return new Object[]{OWLUtil.getRootProperty(ontology.getOntology())};
		}else
			return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof OWLOntologyClassWrapper) {
			// Each call copies the child list into a new typed array, so the viewer never holds
			// the wrapper's own list.
			return ((OWLOntologyClassWrapper) parentElement).getChildren().toArray(new OWLOntologyClassWrapper[0]);
		}
		else if (parentElement instanceof OWLOntologyPropertyWrapper) {
			return ((OWLOntologyPropertyWrapper) parentElement).getChildren().toArray(new OWLOntologyPropertyWrapper[0]);
		}
			return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	@Override
	public Object getParent(Object element) {
		if(element instanceof OWLOntologyClassWrapper) {
			return ((OWLOntologyClassWrapper) element).getParent();
		} else if (element instanceof OWLOntologyPropertyWrapper) {
			return ((OWLOntologyPropertyWrapper) element).getParent();
		} else {
			
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof OWLOntologyClassWrapper) {
			// An element is expandable only if its child list is non-empty; elements of other
			// types never expand.
			if(((OWLOntologyClassWrapper) element).getChildren().size() > 0) {
				return true;
			} else {
				return false;
			}
		} else if(element instanceof OWLOntologyPropertyWrapper) {
			if(((OWLOntologyPropertyWrapper) element).getChildren().size() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
