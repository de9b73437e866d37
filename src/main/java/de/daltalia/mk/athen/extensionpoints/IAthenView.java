/*
 * Implemented by contributed views; the returned id becomes the new part's contribution URI.
 */
package de.daltalia.mk.athen.extensionpoints;

public interface IAthenView {

	String getContributionViewId();

}
