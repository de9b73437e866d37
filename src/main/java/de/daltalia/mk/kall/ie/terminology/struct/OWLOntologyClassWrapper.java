/*
 * Wraps an OWL class as a node in a parent and child tree of classes. addChild links both ways: it
 * puts the child in this node's set and points the child back at this node. Two wrappers are equal
 * when they wrap equal classes, so a children set holds at most one wrapper per class.
 */
package de.daltalia.mk.kall.ie.terminology.struct;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

public class OWLOntologyClassWrapper
{
	private OWLOntologyClassWrapper parent;
	private Set<OWLOntologyClassWrapper> children;
	private OWLClass wrappedClass;

	/**
	 * The node starts with no parent and an empty, mutable child set.
	 */
	public OWLOntologyClassWrapper(OWLOntology ontology, OWLClass owlClass)
	{
		this.wrappedClass = owlClass;
		this.children = new HashSet<>();
	}

	public OWLOntologyClassWrapper getParent()
	{
		return parent;
	}

	public void setParent(OWLOntologyClassWrapper parent)
	{
		this.parent = parent;
	}

	public Set<OWLOntologyClassWrapper> getChildren()
	{
		return children;
	}

	public void setChildren(Set<OWLOntologyClassWrapper> children)
	{
		this.children = children;
	}

	public OWLClass getWrappedClass()
	{
		return wrappedClass;
	}

	public void setWrappedClass(OWLClass wrappedClass)
	{
		this.wrappedClass = wrappedClass;
	}

	public void addChild(OWLOntologyClassWrapper owlOntologyClassWrapper)
	{
		// A wrapper equal to one already in the set is not added again, yet its parent is still
		// set to this node.
		this.children.add(owlOntologyClassWrapper);
		owlOntologyClassWrapper.parent = this;
		
	}

	@Override
	public int hashCode()
	{
		final int result = 1;
		// The hash depends only on the wrapped class, matching equals. Changing the wrapped class
		// while the wrapper sits in a hash set breaks lookups in that set.
		return 31 * result + ((this.wrappedClass == null) ? 0 : this.wrappedClass.hashCode());
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OWLOntologyClassWrapper other = (OWLOntologyClassWrapper) obj;
		if (this.wrappedClass == null)
		{
			if (other.wrappedClass != null)
				return false;
		} else if (!this.wrappedClass.equals(other.wrappedClass))
			return false;
		return true;
	}
}
