/*
 * Wraps an OWL object property as a node in a property hierarchy tree. addChild links both ways.
 * Equality and hashing go only by the wrapped property, and getAllSubsumedChildren walks the tree
 * below a node to list every descendant.
 */
package de.daltalia.mk.kall.ie.terminology.struct;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;

public class OWLOntologyPropertyWrapper
{
	private OWLOntologyPropertyWrapper parent;
	private Set<OWLOntologyPropertyWrapper> children;
	private OWLObjectProperty wrappedProperty;

	/**
	 * The node begins with no parent and an empty child set.
	 */
	public OWLOntologyPropertyWrapper(OWLOntology ontology, OWLObjectProperty owlObjectProperty)
	{
		this.wrappedProperty = owlObjectProperty;
		this.children = new HashSet<>();
	}

	public OWLOntologyPropertyWrapper getParent()
	{
		return parent;
	}

	public void setParent(OWLOntologyPropertyWrapper parent)
	{
		this.parent = parent;
	}

	public Set<OWLOntologyPropertyWrapper> getChildren()
	{
		return children;
	}

	public void setChildren(Set<OWLOntologyPropertyWrapper> children)
	{
		this.children = children;
	}

	public OWLObjectProperty getWrappedProperty()
	{
		return wrappedProperty;
	}

	public void setWrappedProperty(OWLObjectProperty wrappedProperty)
	{
		this.wrappedProperty = wrappedProperty;
	}

	public void addChild(OWLOntologyPropertyWrapper owlOntologyPropertyWrapper) {
		// An equal wrapper already in the set stays as it is, but the given wrapper is still
		// reparented to this node.
		this.children.add(owlOntologyPropertyWrapper);
		owlOntologyPropertyWrapper.parent = this;
		
	}

	@Override
	public int hashCode()
	{
		final int result = 1;
		// Only the wrapped property counts, so the hash agrees with equals.
		return 31 * result + ((this.wrappedProperty == null) ? 0 : this.wrappedProperty.hashCode());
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
		OWLOntologyPropertyWrapper other = (OWLOntologyPropertyWrapper) obj;
		if (this.wrappedProperty == null)
		{
			if (other.wrappedProperty != null)
				return false;
		} else if (!this.wrappedProperty.equals(other.wrappedProperty))
			return false;
		return true;
	}

	/**
	 * The walk is depth first in pre-order: each child comes right before its own descendants. For
	 * A with children B (which has child C) and D, the result is B, C, D or D, B, C, because the
	 * child set is a HashSet. The node itself is not included, and a cycle would recurse without
	 * end.
	 */
	public Collection<OWLOntologyPropertyWrapper> getAllSubsumedChildren()
	{
		List<OWLOntologyPropertyWrapper> allChildren = new LinkedList<>();
		
		for (OWLOntologyPropertyWrapper wrapper : children)
		{
			allChildren.add(wrapper);
			allChildren.addAll(wrapper.getAllSubsumedChildren());
		}
		
		return allChildren;
	}
}
