package de.daltalia.mk.kall.athen.goldstandardAnalyzer.util;

import java.util.Objects;

/**
 * Two values, equal to another pair when both elements are equal (either may be null). A JAXB bean
 * (no-arg constructor and setters), so mappings of name pairs can be written as XML.
 */
public class Pair<F, S> {

	private F firstElement;
	private S secondElement;

	public Pair() {
	}

	public Pair(F firstElement, S secondElement) {
		this.firstElement = firstElement;
		this.secondElement = secondElement;
	}

	public F getFirstElement() {
		return firstElement;
	}

	public void setFirstElement(F firstElement) {
		this.firstElement = firstElement;
	}

	public S getSecondElement() {
		return secondElement;
	}

	public void setSecondElement(S secondElement) {
		this.secondElement = secondElement;
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstElement, secondElement);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(firstElement, other.firstElement) && Objects.equals(secondElement, other.secondElement);
	}
}
